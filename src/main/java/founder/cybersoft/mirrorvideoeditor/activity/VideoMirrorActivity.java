/*
 * Lets the user choose a time range of a video, play it within that range, and save a mirrored
 * copy of it. onCreate reads the video path from the launching intent through LoadVideoTask, which
 * wires the slice seek bar and play button once the player is prepared. A mirror button sets
 * mirrorMode and starts TrimTask, which cuts the selected range with mp4parser into
 * processedFilePath. On success it chains FfmpegTask, which builds one of four ffmpeg filter
 * commands from mirrorMode, runs it through LoadJNI, and hands the output path to
 * PlayVideoActivity through PlaybackState. Playback is driven by togglePlayback together with
 * PlaybackHandler ticks and PositionUpdater, which share currentPosition and startPosition.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.netcompss.loader.LoadJNI;

import founder.cybersoft.mirrorvideoeditor.R;
import founder.cybersoft.mirrorvideoeditor.widget.VideoSliceSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import unnamed.FfmpegFileUtils;
import unnamed.PlaybackState;
import unnamed.VideoSizeChecker;
import unnamed.VideoPathHolder;

public class VideoMirrorActivity extends AppCompatActivity {
    /**
     * External storage root with a trailing slash; FfmpegTask appends the app_name string and a
     * timestamped file name to it to form the output path.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory() + "/";

/////for Ad //////


    AdView adView;
    /**
     * Reloaded after each dismissal, so a later mirror click can show a fresh ad.
     */
    InterstitialAd interstitialAd;

    private Toolbar toolbar;
    private ImageView playButton;
    private VideoView videoView;
    private VideoSliceSeekBar sliceSeekBar;
    private TextView leftPointer;
    private TextView rightPointer;
    private String videoFileName;
    private ProgressDialog loadingDialog;
    /**
     * Holds the path from the intent; LoadVideoTask.onPostExecute sets it and the VideoView reads
     * it back straight away.
     */
    private VideoPathHolder videoSource = new VideoPathHolder();
    /**
     * Built during field initialisation with the no-argument Handler constructor, so it binds to
     * the Looper of the thread creating the activity, and its ticks touch views on that thread.
     */
    private PlaybackHandler playbackHandler = new PlaybackHandler();
    private ProgressDialog progressDialog;
    /**
     * Path of the trimmed intermediate written by trimTrack. It stays null until the first
     * successful trim, becomes the input of the ffmpeg command, and is deleted in onDestroy.
     */
    private String processedFilePath;
    /**
     * Receives a copy of the ffmpeg log after a run that does not throw.
     */
    private String outputDirectory = null;
    /**
     * App-private files folder with a trailing slash; it is passed to vk.run as its working folder
     * and holds vk.log.
     */
    private String filesDirectory = null;
    private String vkLogPath = null;


    /**
     * Millisecond position that playback resumes from. It equals startPosition whenever playback
     * should begin at the left edge of the slice.
     */
    private int currentPosition = 0;
    /**
     * Left edge of the slice in milliseconds, set whenever the seek bar reports a change.
     */
    private int startPosition = 0;
    private Runnable positionUpdater = new PositionUpdater();
    private boolean wasPlaying = false;
    /**
     * Written on FfmpegTask's background thread and read afterwards in onPostExecute and
     * ResultRunnable; each run resets it to false before starting.
     */
    private boolean ffmpegFailed = false;


    /**
     * Selects the command builder in FfmpegTask: 0 top-to-bottom, 1 left-to-right, 2
     * right-to-left, 3 bottom-to-top. Any other value leaves the command as an empty array.
     */
    int mirrorMode = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_mirror);
        videoView = findViewById(R.id.videoView1);
        playButton = findViewById(R.id.buttonply);
        leftPointer = findViewById(R.id.left_pointer);
        rightPointer = findViewById(R.id.right_pointer);
        sliceSeekBar = findViewById(R.id.sbVideo);

        // Both ads are requested before the toolbar is set up; neither blocks the rest of
        // onCreate.
        setupBannerAd();
        setupInterstitialAd();

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Video");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Folder that only receives the log copy; the mirrored video itself is written under
        // storageRoot in FfmpegTask.
        outputDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mirror Video Editor/";
        filesDirectory = getApplicationContext().getFilesDir() + "/";
        vkLogPath = filesDirectory + "vk.log";

        // Both folders are handed to FfmpegFileUtils here, before any trim or ffmpeg run can
        // start.
        FfmpegFileUtils.prepareWorkFolder(this, filesDirectory);
        FfmpegFileUtils.prepareOutputFolder(this, outputDirectory);

        setupMirrorButtons();

        // Started last, so the views, toolbar and buttons already exist when its onPostExecute
        // wires listeners to them.
        new LoadVideoTask().execute();
    }


    private void setupBannerAd() {
        // Placement id comes from resources; the banner is added to its container before loading,
        // and a failed load is only logged.
        adView = new AdView(getApplicationContext(), getResources().getString(R.string.banner_fb),
                AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_ad_container);
        adContainer.addView(adView);


        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Error::", adError.getErrorMessage() + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });
        adView.loadAd();
    }

    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext(), getResources().getString(R.string.interstitial_fb));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Requests the next ad as soon as the current one closes.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Interstitial Error:: ", adError.getErrorMessage() + " " + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Shows the ad only when one has finished loading; otherwise the click goes straight on to the
     * mirror step.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (processedFilePath != null) {
            if (new File(processedFilePath).exists()) {
                new File(processedFilePath).delete();
            }
        }
        super.onDestroy();
    }

    private void setupMirrorButtons() {
        // Button-to-mode mapping: right_mirror gives 1, left_mirror 2, top_mirror 3 and
        // bottom_mirror 0, and each value is resolved to a builder in FfmpegTask.
        findViewById(R.id.right_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitialAd();
                startMirror(1);
            }
        });

        findViewById(R.id.left_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitialAd();
                startMirror(2);
            }
        });

        findViewById(R.id.top_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitialAd();
                startMirror(3);
            }
        });
        findViewById(R.id.bottom_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitialAd();
                startMirror(0);
            }
        });

    }

    /**
     * Pauses playback first, then trims in the background. TrimTask reads the slice edges from the
     * seek bar on its worker thread, so it uses the values present when it runs.
     */
    private void startMirror(int mode) {
        mirrorMode = mode;


        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // Relies on LoadVideoTask having set videoFileName, because new File(null) throws
        // NullPointerException.
        new TrimTask().execute(new File(videoFileName));
    }

    @Override
    protected void onPause() {
        // Dismisses whichever dialog TrimTask or FfmpegTask last stored in progressDialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Handles three cases. If the video is playing, it pauses and unblocks the slice edges. If it
     * is stopped at the slice start, it seeks to currentPosition before starting. If it is paused
     * inside the slice, it resumes without seeking. Both start branches block edge dragging, post
     * PositionUpdater after 1 s and queue a PlaybackHandler tick, which stops playback at the
     * right edge.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            wasPlaying = true;
            videoView.pause();
            sliceSeekBar.setSliceBlocked(false);
            playButton.setImageResource(R.drawable.mirror_play);
            sliceSeekBar.hidePlayingProgress();
        } else if (currentPosition == startPosition) {
            wasPlaying = false;
            playButton.setImageResource(R.drawable.mirror_pause);
            sliceSeekBar.postDelayed(positionUpdater, 1000);
            videoView.seekTo(currentPosition);
            videoView.start();
            sliceSeekBar.setSliceBlocked(true);
            sliceSeekBar.setPlayingProgress(currentPosition);
            playbackHandler.queueTick();
        } else {
            playButton.setImageResource(R.drawable.mirror_pause);
            sliceSeekBar.setSliceBlocked(true);
            videoView.start();
            sliceSeekBar.postDelayed(positionUpdater, 1000);
            playbackHandler.queueTick();
        }
    }

    /**
     * Converts milliseconds to "mm:ss". Example: 125000 gives min=2 and
     * sec=(125000-120000)/1000=5, so the result is "02:05" (or "2:05" with padMinutes false).
     * Minutes of 10 or more get no leading zero, so 600000 gives "10:00".
     */
    public static String formatTime(int millis, boolean padMinutes) {
        int min = millis / 60000;
        int sec = (millis - min * 60 * 1000) / 1000;
        // PlaybackHandler compares this output with the right pointer's text, so both must be
        // formatted with padMinutes true for the texts to match.
        String formattedTime = padMinutes && min < 10 ? "0" : "";
        formattedTime += min + ":";
        if (sec < 10) {
            formattedTime += "0";
        }
        formattedTime += sec;
        return formattedTime;
    }


    /**
     * Builds the ffmpeg arguments: input, one filter graph, libx264 with the ultrafast preset,
     * then output. The graph halves the height, splits the stream, flips one copy vertically and
     * pads it to twice the height as [top], then overlays the unflipped copy at H/2. The result is
     * a flipped copy above the original. Example: 1280x720 with exceedsSize false becomes 640x360
     * after scaling, and the final frame is 640x720.
     */
    public String[] buildTopToBottomCommand(String sourcePath, String outputPath) {
        // When this returns true, both scale filters switch to fixed 640-pixel sizes instead of
        // halving.
        boolean oversized = VideoSizeChecker.exceedsSize(sourcePath, 1280, 720);
        // Rotation metadata in degrees selects a pre-rotation, so the mirror is applied to upright
        // frames. 90 uses transpose=1 (clockwise), 270 uses transpose=2 (counter-clockwise), and
        // any other value except 180 applies no rotation.
        int rotation = getVideoRotation(sourcePath);

        String scaleCommand = "scale=-1:ih/2";
        if (oversized) {
            scaleCommand = "scale=640:-1";
        }

        String rotateScaleCommand = "scale=-1:ih/2";
        if (oversized) {
            rotateScaleCommand = "scale=-1:640";
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        cmd.add("-i");
        cmd.add(sourcePath);

        cmd.add("-filter_complex");
        switch (rotation) {
            case 90:
                cmd.add("transpose=1," + rotateScaleCommand + ",split[bottom],vflip,pad=0:2*ih[top]; [top][bottom] overlay=0:H/2");
                break;
            case 180:
                // transpose=1:landscape passes landscape input through untransposed, then
                // rotate=PI turns the frame half a turn; rotate keeps the frame size, so portrait
                // input stays transposed and ends up rotated three quarters.
                cmd.add("transpose=1:landscape,rotate=PI," + scaleCommand + ",split[bottom],vflip,pad=0:2*ih[top]; [top][bottom] overlay=0:H/2");
                break;
            case 270:
                cmd.add("transpose=2," + rotateScaleCommand + ",split[bottom],vflip,pad=0:2*ih[top]; [top][bottom] overlay=0:H/2");
                break;
            default:
                cmd.add(scaleCommand + ",split[bottom],vflip,pad=0:2*ih[top]; [top][bottom] overlay=0:H/2");
                break;
        }

        //-----------------------------h.264-------------------------
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add("-threads");
        cmd.add("5");
        cmd.add("-preset");
        cmd.add("ultrafast");

        cmd.add(outputPath);

        String[] command = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
            command[i] = cmd.get(i);

        return command;
    }

    /**
     * Halves the width, splits the stream, pads the unflipped copy to twice the width as [left],
     * flips the other copy horizontally as [right], and overlays it at W/2. The result is the
     * original on the left and its mirror on the right. Example: 1280x720 becomes 640x360 and then
     * a 1280x360 frame.
     */
    public String[] buildLeftToRightCommand(String sourcePath, String outputPath) {
        boolean oversized = VideoSizeChecker.exceedsSize(sourcePath, 1280, 720);
        int rotation = getVideoRotation(sourcePath);

        String scaleCommand = "scale=iw/2:-1";
        if (oversized) {
            scaleCommand = "scale=640:-1";
        }

        // Rotated inputs are halved by height after transposing. For example, a 1280x720 frame
        // with rotation 90 becomes 720x1280 and then 360x640, so the output is 720x640.
        String rotateScaleCommand = "scale=-1:ih/2";
        if (oversized) {
            rotateScaleCommand = "scale=-1:640";
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        cmd.add("-i");
        cmd.add(sourcePath);

        cmd.add("-filter_complex");
        switch (rotation) {
            case 90:
                cmd.add("transpose=1," + rotateScaleCommand + ",split[tmp],pad=2*iw:0[left]; [tmp]hflip[right]; [left][right] overlay=W/2:0");
                break;
            case 180:
                cmd.add("transpose=1:landscape,rotate=PI," + scaleCommand + ",split[tmp],pad=2*iw:0[left]; [tmp]hflip[right]; [left][right] overlay=W/2:0");
                break;
            case 270:
                cmd.add("transpose=2," + rotateScaleCommand + ",split[tmp],pad=2*iw:0[left]; [tmp]hflip[right]; [left][right] overlay=W/2:0");
                break;
            default:
                cmd.add(scaleCommand + ",split[tmp],pad=2*iw:0[left]; [tmp]hflip[right]; [left][right] overlay=W/2:0");
                break;
        }

        //-----------------------------h.264-------------------------
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add("-threads");
        cmd.add("5");
        cmd.add("-preset");
        cmd.add("ultrafast");

        cmd.add(outputPath);

        String[] command = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
            command[i] = cmd.get(i);

        return command;
    }


    /**
     * Same sizing as buildLeftToRightCommand, but the copy that passes through hflip is the one
     * padded as [left], and the unflipped copy is overlaid at W/2. This puts the mirror on the
     * left and the original on the right.
     */
    public String[] buildRightToLeftCommand(String sourcePath, String outputPath) {
        boolean oversized = VideoSizeChecker.exceedsSize(sourcePath, 1280, 720);
        int rotation = getVideoRotation(sourcePath);

        String scaleCommand = "scale=iw/2:-1";
        if (oversized) {
            scaleCommand = "scale=640:-1";
        }

        String rotateScaleCommand = "scale=-1:ih/2";
        if (oversized) {
            rotateScaleCommand = "scale=-1:640";
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        cmd.add("-i");
        cmd.add(sourcePath);

        cmd.add("-filter_complex");
        switch (rotation) {
            case 90:
                cmd.add("transpose=1," + rotateScaleCommand + ",split[right],hflip,pad=2*iw:0[left]; [left][right] overlay=W/2:0");
                break;
            case 180:
                cmd.add("transpose=1:landscape,rotate=PI," + scaleCommand + ",split[right],hflip,pad=2*iw:0[left]; [left][right] overlay=W/2:0");
                break;
            case 270:
                cmd.add("transpose=2," + rotateScaleCommand + ",split[right],hflip,pad=2*iw:0[left]; [left][right] overlay=W/2:0");
                break;
            default:
                cmd.add(scaleCommand + ",split[right],hflip,pad=2*iw:0[left]; [left][right] overlay=W/2:0");
                break;
        }

        //-----------------------------h.264-------------------------
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add("-threads");
        cmd.add("5");
        cmd.add("-preset");
        cmd.add("ultrafast");

        cmd.add(outputPath);

        String[] command = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
            command[i] = cmd.get(i);

        return command;
    }

    /**
     * Same sizing as buildTopToBottomCommand, but the unflipped copy is padded as [top] and the
     * vflipped copy is overlaid at H/2. This puts the original above and the mirror below.
     */
    public String[] buildBottomToTopCommand(String sourcePath, String outputPath) {
        boolean oversized = VideoSizeChecker.exceedsSize(sourcePath, 1280, 720);
        int rotation = getVideoRotation(sourcePath);

        String scaleCommand = "scale=-1:ih/2";
        if (oversized) {
            scaleCommand = "scale=640:-1";
        }

        String rotateScaleCommand = "scale=-1:ih/2";
        if (oversized) {
            rotateScaleCommand = "scale=-1:640";
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        cmd.add("-i");
        cmd.add(sourcePath);

        cmd.add("-filter_complex");
        switch (rotation) {
            case 90:
                cmd.add("transpose=1," + rotateScaleCommand + ",split[tmp],pad=0:2*ih[top]; [tmp]vflip[bottom]; [top][bottom] overlay=0:H/2");
                break;
            case 180:
                cmd.add("transpose=1:landscape,rotate=PI," + scaleCommand + ",split[tmp],pad=0:2*ih[top]; [tmp]vflip[bottom]; [top][bottom] overlay=0:H/2");
                break;
            case 270:
                cmd.add("transpose=2," + rotateScaleCommand + ",split[tmp],pad=0:2*ih[top]; [tmp]vflip[bottom]; [top][bottom] overlay=0:H/2");
                break;
            default:
                cmd.add(scaleCommand + ",split[tmp],pad=0:2*ih[top]; [tmp]vflip[bottom]; [top][bottom] overlay=0:H/2");
                break;
        }

        //-----------------------------h.264-------------------------
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-strict");
        cmd.add("experimental");
        cmd.add("-threads");
        cmd.add("5");
        cmd.add("-preset");
        cmd.add("ultrafast");

        cmd.add(outputPath);

        String[] command = new String[cmd.size()];
        for (int i = 0; i < cmd.size(); i++)
            command[i] = cmd.get(i);

        return command;
    }

    /**
     * Reads the container's rotation tag as an integer in degrees; a missing tag yields 0. A
     * non-numeric tag would make parseInt throw NumberFormatException.
     */
    public static int getVideoRotation(String videoFilePath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(videoFilePath);
        String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            // release() declares IOException, so a catch is required even though nothing is done
            // with it.
            mediaMetadataRetriever.release();
        } catch (IOException ignored) {
        }
        if (orientation == null) {
            return 0;
        } else {
            return Integer.parseInt(orientation);
        }
    }

    /**
     * Runs the trim off the UI thread behind a non-cancelable dialog. FfmpegTask is started only
     * when no IOException was caught.
     */
    class TrimTask extends AsyncTask<File, Void, Void> {
        private boolean trimFailed = false;

        private TrimTask() {
        }

        @Override
        protected Void doInBackground(File... sampleFile) {
            try {
                // The slice edges are in milliseconds. getDefaultPath is the external storage
                // root, so the intermediate MP4 is written there.
                trimToDirectory(sampleFile[0], getDefaultPath(), sliceSeekBar.getLeftProgress(), sliceSeekBar.getRightProgress());
            } catch (IOException e) {
                // If the trim fails, processedFilePath keeps its earlier value, so FfmpegTask
                // must not start.
                e.printStackTrace();
                trimFailed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(VideoMirrorActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed before FfmpegTask's onPreExecute replaces progressDialog with its own
            // dialog.
            progressDialog.dismiss();
            if (trimFailed) {
                Toast.makeText(VideoMirrorActivity.this, "Trim Failed", Toast.LENGTH_LONG).show();
            } else {
                new FfmpegTask(VideoMirrorActivity.this).execute();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Loads the source with mp4parser, snaps the cut times to keyframes, crops every track to the
     * sample range that covers them, and writes the new movie to dst. processedFilePath is updated
     * only after writeContainer returns.
     */
    private void trimTrack(File src, File dst, long startTime, long endTime) throws IOException {
        Movie movie = null;
        try {
            movie = MovieCreator.build(new FileDataSourceImpl(src.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        List<Track> tracks = movie.getTracks();
        // The original tracks are kept in the local list while the movie is emptied, so it can be
        // refilled with the cropped versions.
        movie.setTracks(new LinkedList<Track>());
        boolean timeCorrected = false;
        // Milliseconds become seconds here; for example, 2500 becomes 2.5, matching the per-sample
        // times computed below.
        double startSeconds = startTime / 1000.0;
        double endSeconds = endTime / 1000.0;
        // Cut points are moved to sync samples of the (single) track that has them
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                if (timeCorrected) {
                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                }
                // The start snaps back to the preceding keyframe time and the end snaps forward to
                // the next one, so the cut begins on a keyframe and the selected span is not
                // shortened.
                startSeconds = correctedTime(track, startSeconds, false);
                endSeconds = correctedTime(track, endSeconds, true);
                timeCorrected = true;
            }
        }
        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            double lastTime = -1;
            long startSample = -1;
            long endSample = -1;

            // startSample ends up as the last sample whose start time is at or before the start
            // cut. endSample is the same for the end cut. Example: with samples of 1/30 s and a
            // start of 2.0 s, startSample = 60. The check currentTime > lastTime skips
            // zero-duration samples, so the first sample at a given time wins.
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];
                if (currentTime > lastTime && currentTime <= startSeconds) {
                    startSample = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endSeconds) {
                    endSample = currentSample;
                }
                lastTime = currentTime;
                // Sample duration divided by the track timescale gives seconds; for example, 1001
                // units at a timescale of 30000 is about 0.0334 s.
                currentTime += (double) delta / track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            // Each track is cropped with the same cut times. The indices come from that track's
            // own sample durations, so audio and video are cut at matching times.
            movie.addTrack(new AppendTrack(new Track[]{new CroppedTrack(track, startSample, endSample)}));
        }
        dst.getParentFile().mkdirs();
        if (!dst.exists()) {
            dst.createNewFile();
        }

        // The movie is built in memory before writing. The finally block closes the channel and
        // the stream even when the write throws, and in that case processedFilePath keeps its
        // earlier value.
        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(dst);
        WritableByteChannel fc = fos.getChannel();
        try {
            out.writeContainer(fc);
            processedFilePath = dst.getPath();
        } finally {
            fc.close();
            fos.close();
        }

        Log.e("Clicked", "..............................................." + dst);

    }

    // Returns the sync sample time just before (or, with next, just after) the given cut time
    private static double correctedTime(Track track, double cutHere, boolean next) {
        // The first pass records the start time of each sync sample. Sync sample numbers are
        // 1-based and sorted, which is why the search uses currentSample + 1 and why binarySearch
        // applies.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];
            int index = Arrays.binarySearch(track.getSyncSamples(), currentSample + 1);
            if (index >= 0) {
                timeOfSyncSamples[index] = currentTime;
            }
            currentTime += (double) delta / track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        // Example: sync times 0, 2 and 4 s with a cut at 2.5 s. Without next, the walk passes 0
        // and 2 and returns 2 when it reaches 4; with next, it returns 4.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // A cut at or after the last keyframe returns that keyframe's time in both directions.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }


    public void trimToDirectory(File sampleFile, String parentPath, long startMs, long endMs) throws IOException {
        // The name has one-second resolution. Two trims in the same second get the same name, and
        // the second write replaces the first file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String videoSamplePath = "MP4_" + dateFormat.format(new Date()) + ".mp4";
        String newFilePath = parentPath + videoSamplePath;
        File tempSampleFile = new File(newFilePath);
        tempSampleFile.getParentFile().mkdirs();
        Log.d("1.0", "Generated file path " + newFilePath);
        trimTrack(sampleFile, tempSampleFile, startMs, endMs);
    }

    private String defaultPath = null;

    /**
     * Computed on first use and cached; the value is the external storage root followed by a
     * separator.
     */
    private String getDefaultPath() {
        if (defaultPath == null) {
            defaultPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
            Log.d("1.0", "Using default path " + defaultPath);
        }
        return defaultPath;
    }

    /**
     * Reads the video path on a worker thread behind a dialog, then sets up the player on the UI
     * thread.
     */
    class LoadVideoTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // The launching intent must carry extras with the videofilename key; getExtras returns
            // null when there are none. The null return value is never read.
            videoFileName = getIntent().getExtras().getString("videofilename");
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(VideoMirrorActivity.this);
            loadingDialog.setMessage("Please wait...");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }


        @Override
        protected void onPostExecute(final Boolean result) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            videoSource.setPath(videoFileName);

            // The player gets the path back from videoSource. seekTo is queued until the player is
            // prepared.
            videoView.setVideoPath(videoSource.getPath());
            videoView.seekTo(100);

            File file = new File(Environment.getExternalStorageDirectory() + "/Mirror Video Editor");
            if (!file.exists()) {
                file.mkdir();
            }
            // Returning true marks the error as handled, so the player does not go on to report
            // completion for it.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Toast.makeText(getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_LONG).show();
                    return true;
                }
            });


            // The seek bar and play button are wired only here, because they need
            // mp.getDuration(); play clicks before preparation do nothing.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    sliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                        @Override
                        public void onSeekBarValueChanged(int newLeftProgress, int newRightProgress) {
                            // Moving either edge resets both positions to the new left edge, so
                            // the next play starts there. Example: edges of 2000 and 9000 give a
                            // selected duration of 7000 and labels "00:02" and "00:09".
                            currentPosition = newLeftProgress;
                            startPosition = newLeftProgress;
                            PlaybackState.selectedDuration = newRightProgress - newLeftProgress;
                            leftPointer.setText(formatTime(newLeftProgress, true));
                            rightPointer.setText(formatTime(newRightProgress, true));
                        }
                    });

                    sliceSeekBar.setMaxValue(mp.getDuration());
                    sliceSeekBar.setLeftProgress(0);
                    if (startPosition == 0) {
                        startPosition = sliceSeekBar.getLeftProgress();
                    }

                    sliceSeekBar.setRightProgress(mp.getDuration());
                    // Integer division sets the minimum slice width to a tenth of the duration;
                    // for example, 60000 ms gives 6000.
                    sliceSeekBar.setProgressMinDiff(mp.getDuration() / 10);

                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            togglePlayback();
                        }
                    });
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves every touch to the VideoView's own handling.
                    return false;
                }
            });
        }
    }

    /**
     * Polls the player on the UI thread about every 50 ms while it plays and is still before the
     * right edge. When either condition fails, it stops and decides where the next play resumes.
     * tickQueued keeps at most one message pending.
     */
    class PlaybackHandler extends Handler {
        private boolean tickQueued = false;
        private Runnable tickRunnable = new TickRunnable();

        @SuppressLint("HandlerLeak")
        private PlaybackHandler() {
        }

        private void queueTick() {
            if (!tickQueued) {
                tickQueued = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared first so that TickRunnable's later queueTick call can send the
            // next message.
            tickQueued = false;
            sliceSeekBar.setPlayingProgress(videoView.getCurrentPosition());

            if (videoView.isPlaying() && videoView.getCurrentPosition() < sliceSeekBar.getRightProgress()) {
                // A posted Runnable does not reach handleMessage. TickRunnable calls queueTick,
                // which sends message 0, and that message comes back here.
                postDelayed(tickRunnable, 50);

            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // Treats the stop as reaching the slice end when currentPosition plus one second
                // formats to the right label. Example: currentPosition 8200 and a right edge of
                // 9000 both give "00:09", so the playhead resets to the slice start. A user pause
                // reaches this point on the next tick as well, and the else branch keeps
                // currentPosition where playback stopped, so the next start resumes from there.
                if (formatTime(currentPosition + 1000, true).equals(rightPointer.getText().toString().trim())) {
                    sliceSeekBar.setSliceBlocked(false);
                    currentPosition = startPosition;
                    videoView.seekTo(startPosition);
                    leftPointer.setText(formatTime(startPosition, true));
                    playButton.setImageResource(R.drawable.mirror_play);
                    sliceSeekBar.hidePlayingProgress();
                } else {
                    videoView.pause();
                    sliceSeekBar.setSliceBlocked(false);
                    playButton.setImageResource(R.drawable.mirror_play);
                    sliceSeekBar.hidePlayingProgress();
                    currentPosition = videoView.getCurrentPosition();
                }
            }
        }

        class TickRunnable implements Runnable {
            @Override
            public void run() {
                queueTick();
            }
        }

    }

    /**
     * Runs once a second while playing and copies the playback time into currentPosition and the
     * left label. That value is what PlaybackHandler compares against the right label.
     */
    class PositionUpdater implements Runnable {
        @Override
        public void run() {
            if (sliceSeekBar != null) {

                // Detects the end of the whole video at one-second granularity. Example: a
                // duration of 30500 gives "00:29", so any currentPosition from 29000 to 29999
                // resets to startPosition and pauses.
                if (formatTime(currentPosition, true).equals(formatTime(videoView.getDuration() - 1000, true))) {
                    currentPosition = startPosition;
                    videoView.seekTo(startPosition);
                    videoView.pause();
                    sliceSeekBar.setPlayingProgress(startPosition);
                    leftPointer.setText(formatTime(startPosition, true));
                    playButton.setImageResource(R.drawable.mirror_play);
                    sliceSeekBar.setSliceBlocked(false);
                    sliceSeekBar.hidePlayingProgress();
                } else {
                    currentPosition = videoView.getCurrentPosition();
                    leftPointer.setText(formatTime(currentPosition, true));
                }
            }
            // Reschedules only while playing, so the loop ends after a pause and togglePlayback
            // starts it again.
            if (videoView.isPlaying()) {
                sliceSeekBar.postDelayed(positionUpdater, 1000);
            }
        }
    }

    /**
     * Runs the mirror command in the background while holding a partial wake lock, which keeps the
     * CPU running if the screen turns off. It reports the outcome through ffmpegFailed and then
     * opens the result screen.
     */
    public class FfmpegTask extends AsyncTask<String, Integer, Integer> {
        private Activity activity;
        String outputFile;

        @SuppressLint("Wakelock")
        @Override
        protected Integer doInBackground(String... url) {
            Log.i("ffmpeg4android", "doInBackground started...");
            // Removes the previous log and failure, so the result read in onPostExecute comes from
            // this run only.
            Log.i("ffmpeg4android", "vk deleted: " + FfmpegFileUtils.deleteFile(filesDirectory + "/vk.log"));
            ffmpegFailed = false;

            final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            Log.d("ffmpeg4android", "Acquire wake lock");
            // Acquired without a timeout; the finally block below is the only place it is
            // released.
            wakeLock.acquire();


            // Output name uses the current time to the second, with the pattern
            // hh_mm_ss_dd_MM_yyyy.
            String timestamp = DateFormat.format("hh_mm_ss_dd_MM_yyyy", new Date()).toString();


            // Output goes under storageRoot in a folder named after the app_name string. mkdir
            // creates only that one level when it is missing.
            outputFile = storageRoot + getResources().getString(R.string.app_name) + "/" + timestamp + ".mp4";
            File file = new File(storageRoot + getResources().getString(R.string.app_name));
            if (!file.exists()) {
                file.mkdir();
            }


            String[] complexCommand = new String[]{};
            switch (mirrorMode) {
                case 0:
                    complexCommand = buildTopToBottomCommand(processedFilePath, outputFile);
                    break;
                case 1:
                    complexCommand = buildLeftToRightCommand(processedFilePath, outputFile);
                    break;
                case 2:
                    complexCommand = buildRightToLeftCommand(processedFilePath, outputFile);
                    break;
                case 3:
                    complexCommand = buildBottomToTopCommand(processedFilePath, outputFile);
                    break;
            }

            LoadJNI vk = new LoadJNI();

            try {
                // Runs with filesDirectory as the working folder. The log is copied to
                // outputDirectory only when run returns without throwing.
                vk.run(complexCommand, filesDirectory, getApplicationContext());
                FfmpegFileUtils.copyFileToFolder(vkLogPath, outputDirectory);
            } catch (Throwable e) {
                Log.e("ffmpeg4android", "vk run exeption.", e);
                ffmpegFailed = true;
            } finally {
                // Released in finally so the lock is not left held after a failure. The isHeld
                // check avoids the RuntimeException that releasing an unheld wake lock throws.
                if (wakeLock.isHeld())
                    wakeLock.release();
                else {
                    Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                }
            }
            Log.i("ffmpeg4android", "doInBackground finished");
            // The return value is not used for the outcome; onPostExecute reads ffmpegFailed
            // instead.
            return 0;
        }

        /**
         * The activity is stored for the wake lock's system service lookup and as the dialog
         * context.
         */
        public FfmpegTask(Activity a) {
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field, so onPause and onDestroy dismiss this
            // dialog from now on.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please Wait a Moment...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {

            progressDialog.dismiss();
            super.onPostExecute(result);
            String ffmpegOutput = "";
            if (ffmpegFailed) {
                ffmpegOutput = "Command Vaidation Failed";
            } else {
                // On success the message is read from the log at vkLogPath; on failure a fixed
                // text is used instead.
                ffmpegOutput = FfmpegFileUtils.getResultFromLog(vkLogPath);
            }
            // After a successful run, opens the result screen and finishes this activity.
            // onDestroy then deletes the trimmed intermediate.
            runOnUiThread(new ResultRunnable(ffmpegOutput));
        }

        class ResultRunnable implements Runnable {
            final String message;

            ResultRunnable(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                // A failed run shows its message and keeps the editor open, as there is no video
                // to play.
                if (ffmpegFailed) {
                    Toast.makeText(VideoMirrorActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(VideoMirrorActivity.this, "Successfully  Created " + outputFile, Toast.LENGTH_LONG).show();
                // The output path reaches PlayVideoActivity through PlaybackState. Only the
                // is_create_video flag travels in the intent.
                PlaybackState.playMode = 0;
                PlaybackState.videoPath = outputFile;
                Intent intent = new Intent(VideoMirrorActivity.this, PlayVideoActivity.class);
                intent.putExtra("is_create_video", true);
                startActivity(intent);
                finish();
            }
        }
    }

}
