// Stand-in for the native ffmpeg loader: it hands the command to the ffmpeg program on this
// machine (Debian's package) instead of a library built into the app.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import unnamed.FfmpegException;

public class LoadJNI {

    /**
     * Runs the command with no standard input, writes ffmpeg's output to vk.log in the work
     * folder and returns when ffmpeg ends. An empty command or one that is not ffmpeg's is refused.
     */
    public void run(String[] command, String workFolder, Context context) throws FfmpegException {
        if (command.length == 0 || !"ffmpeg".equals(command[0])) {
            throw new FfmpegException("Not an ffmpeg command");
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(workFolder, "vk.log"))
                    .start();
            process.getOutputStream().close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new FfmpegException(e.toString());
        }
    }
}
