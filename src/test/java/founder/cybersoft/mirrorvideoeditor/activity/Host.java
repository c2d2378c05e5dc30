/*
 * Plays the device's part for the tests: a paused executor holds AsyncTask work until runTasks
 * drains it, prepared reports a VideoView ready, a SQLite-backed provider serves media-store rows,
 * and the host's ffmpeg and ffprobe make and measure real video files. Each test calls setUp
 * first, and start returns an activity only after its pending tasks have run.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import founder.cybersoft.mirrorvideoeditor.R;
import unnamed.PlaybackState;

/** What the device does for the tests: AsyncTasks, video playback, the media store, ffmpeg files. */
class Host {
    private static PausedExecutorService executor;

    /** Called before each test: AsyncTasks wait for runTasks, and the app's storage is this test's. */
    static void setUp() {
        // Replaced in every setUp, so a task queued in one test never runs in another.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the activity's storage root at the sandbox's external storage, so the files the
        // app writes land there.
        VideoMirrorActivity.storageRoot = Environment.getExternalStorageDirectory() + "/";
        // Static, so it would otherwise keep the paths listed by an earlier test.
        PlaybackState.videoPaths.clear();
    }

    /** Runs the background work of every AsyncTask and what it posts, chained tasks included. */
    static void runTasks() {
        // Idling first runs posted work such as task starts, then the queued background work runs;
        // its onPostExecute may start another task, hence the loop until no work is left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        // Delivers the results posted by the last batch of background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        runTasks();
        return activity;
    }

    /** The player reports the video ready, with its length. */
    static void prepared(VideoView view, int duration) throws IOException {
        // The shadow VideoView never prepares on its own, so the duration and the listener call
        // are supplied here.
        String path = shadowOf(view).getVideoPath();
        shadowOf(view).setDuration(duration);
        // Registers the path with ShadowMediaPlayer, with no preparation delay; without it the
        // player below has no media info to prepare from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the listener that the activity set on the view, as a real view would once playback
        // is ready.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name));
        folder.mkdirs();
        return folder;
    }

    /** A small MP4 from ffmpeg's test source, one sync sample a second. */
    static File video(File file, String size, int seconds) throws Exception {
        // Needs ffmpeg on the host's PATH. At 10 frames a second with a key frame every 10 frames,
        // "320x240" for 3 seconds gives 30 frames and 3 key frames; -y overwrites any existing
        // file.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=10:duration=" + seconds,
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /** ffprobe's "width,height" of the first video stream. */
    static String frameSize(String path) throws Exception {
        // Example output: "320,240"; csv=p=0 drops the section name and run trims the line end.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", path);
    }

    static double duration(String path) throws Exception {
        // ffprobe prints seconds as a decimal, e.g. "3.000000" for a 3-second file.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path));
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into the output, so one stream carries everything and an unread
        // error pipe cannot fill up and block the tool.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        // The output is read to the end before waitFor, so a large output cannot fill the pipe and
        // stall the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }

    /** The device's media store: its video rows in SQLite, under the "media" authority. */
    public static class MediaStore extends ContentProvider {
        private SQLiteDatabase db;

        static MediaStore install() {
            return Robolectric.setupContentProvider(MediaStore.class, "media");
        }

        void add(long id, String path, long duration) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("_data", path);
            row.put("_display_name", new File(path).getName());
            // The size is the file's length, which is 0 for a path with no file; duration is in
            // milliseconds.
            row.put("_size", new File(path).length());
            row.put("duration", duration);
            db.insert("video", null, row);
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored: every query reads the single video table.
            return db.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("video", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert and update do nothing, so rows only come from add.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
