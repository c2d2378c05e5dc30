/*
 * Small file helpers for an ffmpeg run: making folders, deleting a file, copying a file into a
 * folder under its own name, and reading the outcome line from a log.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files around an ffmpeg run: its work and output folders, and the log it writes.
 */
public class FfmpegFileUtils {

    public static void prepareWorkFolder(Context context, String dir) {
        // The boolean from mkdirs is not read, so an existing folder is left as it is.
        new File(dir).mkdirs();
    }

    public static void prepareOutputFolder(Context context, String dir) {
        new File(dir).mkdirs();
    }

    public static boolean deleteFile(String path) {
        // False when there is no such file or it cannot be removed.
        return new File(path).delete();
    }

    public static void copyFileToFolder(String path, String folder) throws IOException {
        File file = new File(path);
        new File(folder).mkdirs();
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(folder, file.getName()))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The outcome that ffmpeg's log ends with: its last non-empty line, or "" without a log.
     */
    public static String getResultFromLog(String logPath) {
        String result = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(logPath))) {
            // Example: the lines "frame=10", "" and "  done " give "done".
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    result = line.trim();
                }
            }
        } catch (IOException e) {
            // A missing file arrives here as FileNotFoundException, so it is logged and handled
            // like any other read failure.
            Log.i("ffmpeg4android", "No log read from " + logPath);
        }
        return result;
    }
}
