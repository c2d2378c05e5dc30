/*
 * Checks under Robolectric the smaller rules that the editing and playing jobs depend on, from
 * time formatting and key-frame trimming to clamping, list ends, the store link and refused ffmpeg
 * commands. Each test builds an activity or widget through the Host and JobsTest helpers and
 * drives it with setters or clicks. It then checks shadows (toasts, dialogs, started intents) or
 * the files written under VideoMirrorActivity.storageRoot. For the mirror layouts, the video on
 * disk and the size and rotation the retriever reports are set separately, so they can differ.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.netcompss.loader.LoadJNI;

import founder.cybersoft.mirrorvideoeditor.R;
import founder.cybersoft.mirrorvideoeditor.widget.VideoSliceSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaybackState;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void formatTimeCutsToWholeSecondsAndPadsOnlyMinutesUnderTen() {
        // Each value is cut, not rounded, to whole seconds. 59999 ms gives 59 s, shown as 00:59 or
        // 0:59. 125000 ms is 2 min 5 s, so 02:05 or 2:05. 600000 ms gives 10:00 either way, as
        // only minutes below ten get the leading zero.
        int[] millis = {0, 59999, 125000, 600000};
        String[] padded = {"00:00", "00:59", "02:05", "10:00"};
        String[] plain = {"0:00", "0:59", "2:05", "10:00"};
        for (int i = 0; i < millis.length; i++) {
            assertEquals(padded[i], PlayVideoActivity.formatTime(millis[i], true));
            assertEquals(plain[i], PlayVideoActivity.formatTime(millis[i], false));
            // Both activities must format every value identically.
            assertEquals(padded[i], VideoMirrorActivity.formatTime(millis[i], true));
            assertEquals(plain[i], VideoMirrorActivity.formatTime(millis[i], false));
        }
    }

    @Test
    public void trimMovesItsCutsOutToTheNearestSyncSamples() throws Exception {
        File input = Host.video(new File(VideoMirrorActivity.storageRoot, "five.mp4"), "160x120", 5);
        VideoMirrorActivity editor = JobsTest.editor(input.getPath(), 5000);
        File folder = new File(VideoMirrorActivity.storageRoot, "trimmed");
        // One second is asked for, from 1.5 s to 2.5 s. The check below expects about two seconds,
        // so the cuts widen outward rather than shrinking to the request.
        editor.trimToDirectory(input, folder.getPath() + "/", 1500, 2500);
        File[] trimmed = folder.listFiles();
        // Exactly one output file must land in the folder.
        assertEquals(1, trimmed.length);
        assertEquals(2.0, Host.duration(trimmed[0].getPath()), 0.15);
    }

    @Test
    public void eachMirrorCommandLaysOutItsCopiesByRotationAndSize() throws Exception {
        File input = Host.video(new File(VideoMirrorActivity.storageRoot, "in.mp4"), "320x240", 1);
        String path = input.getPath();
        VideoMirrorActivity editor = JobsTest.editor(path, 1000);
        // mode (as FfmpegTask numbers them), rotation, frame that the device reports, result
        Object[][] cases = {
                {1, null, "1920x1080", "1280,480"},
                {2, "90", "320x240", "240,160"},
                {3, "270", "1920x1080", "480,1280"},
                {0, "180", "1920x1080", "640,960"},
        };
        for (Object[] c : cases) {
            // Clears the previous case's metadata, so a rotation set for one case does not carry
            // into the next.
            ShadowMediaMetadataRetriever.reset();
            // The file itself is always 320x240. Only the reported size and rotation change per
            // case, so each expected frame follows from those reported values.
            String[] frame = ((String) c[2]).split("x");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, frame[0]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, frame[1]);
            if (c[1] != null) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, (String) c[1]);
            }
            // Naming the output by the hash of the case text gives each case its own file.
            String output = new File(VideoMirrorActivity.storageRoot, "out" + Arrays.toString(c).hashCode() + ".mp4").getPath();
            String[][] commands = {editor.buildTopToBottomCommand(path, output), editor.buildLeftToRightCommand(path, output),
                    editor.buildRightToLeftCommand(path, output), editor.buildBottomToTopCommand(path, output)};
            // c[0] indexes this array, so 0 is top-to-bottom, 1 left-to-right, 2 right-to-left and
            // 3 bottom-to-top.
            new LoadJNI().run(commands[(Integer) c[0]], editor.getFilesDir().getPath(), editor);
            assertEquals(Arrays.toString(c), c[3], Host.frameSize(output));
        }
    }

    @Test
    public void sliceBarKeepsItsThumbsWithinTheVideoAndTheMinimumApart() {
        VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
        List<String> told = new ArrayList<>();
        bar.setSeekBarChangeListener((left, right) -> told.add(left + "-" + right));
        bar.setMaxValue(10000);
        bar.setRightProgress(10000);
        // setMaxValue and setProgressMinDiff add nothing to told; only the five thumb moves below
        // each add one entry.
        bar.setProgressMinDiff(1000);
        bar.setLeftProgress(9500);
        bar.setRightProgress(20000);
        bar.setLeftProgress(-100);
        bar.setRightProgress(300);
        // Traced: right 10000 gives 0-10000. Left 9500 stops at 9000, one minimum gap below the
        // right. Right 20000 is held at the 10000 maximum. Left -100 is raised to 0. Right 300 is
        // pushed up to 1000, one gap above the left.
        assertEquals(Arrays.asList("0-10000", "9000-10000", "9000-10000", "0-10000", "0-1000"), told);
    }

    @Test
    public void playerSkipsStayInsideTheVideoAndTheListEndsSayNoMoreFound() throws Exception {
        PlaybackState.videoPaths.addAll(Arrays.asList("/v/a.mp4", "/v/b.mp4"));
        PlaybackState.videoIndex = 0;
        PlayVideoActivity player = JobsTest.player("/v/a.mp4", false);
        VideoView video = player.findViewById(R.id.videoView1);
        Host.prepared(video, 12000);

        // The backward skip from 3000 ms must stop at 0 rather than go negative, and the forward
        // skip from 9000 ms must stop at the 12000 ms length.
        video.seekTo(3000);
        player.findViewById(R.id.btnbackword).performClick();
        assertEquals(0, video.getCurrentPosition());
        video.seekTo(9000);
        player.findViewById(R.id.btnforword).performClick();
        assertEquals(12000, video.getCurrentPosition());
        // The seek bar follows the clamped position, not the unclamped skip.
        assertEquals(12000, ((SeekBar) player.findViewById(R.id.sbVideo)).getProgress());

        // At index 0 there is no previous video, so a toast shows and the path stays a.mp4.
        player.findViewById(R.id.btnpreviose).performClick();
        assertEquals("No More Found", ShadowToast.getTextOfLatestToast());
        assertEquals("/v/a.mp4", shadowOf(video).getVideoPath());
        player.findViewById(R.id.btnnext).performClick();
        assertEquals("/v/b.mp4", shadowOf(video).getVideoPath());
        // Clearing the toasts makes the next check see a new toast, not the one left by the
        // previous-button click.
        ShadowToast.reset();
        player.findViewById(R.id.btnnext).performClick();
        assertEquals("No More Found", ShadowToast.getTextOfLatestToast());
        assertEquals("/v/b.mp4", shadowOf(video).getVideoPath());
    }

    @Test
    public void rateOpensTheAmazonStoreWhenTheManifestSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("amazon_market", 1);
        // The meta-data is put in place before MainActivity starts, so it is already there
        // whenever the activity reads it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        MainActivity home = Host.start(MainActivity.class, null);
        // The back press is what opens the dialog holding the rate button.
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateBtn).performClick();
        assertEquals("amzn://apps/android?p=founder.cybersoft.mirrorvideoeditor",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void myVideosWithoutTheAppFolderSaysNoVideoFound() {
        MyVideoActivity grid = Host.start(MyVideoActivity.class, null);
        // Without the folder, the grid gets only a toast and no adapter.
        assertEquals("No Video Found", ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) grid.findViewById(R.id.VideogridView)).getAdapter());
    }

    @Test
    public void aRefusedFfmpegCommandWritesNoVideoAndNoLog() throws Exception {
        VideoMirrorActivity editor = JobsTest.editor("/v/clip.mp4", 3000);
        // Mode 4 is outside the 0 to 3 that pick a builder in the mirror test above.
        editor.mirrorMode = 4;
        editor.new FfmpegTask(editor).execute();
        // Runs the queued task so that its result is in place before the checks.
        Host.runTasks();
        assertEquals("Command Vaidation Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The app folder must stay empty, because no output video is written for the refused
        // command.
        assertEquals(0, Host.appFolder().list().length);
        assertFalse(new File(VideoMirrorActivity.storageRoot, "Mirror Video Editor/vk.log").exists());
    }
}
