/*
 * Drives the app through Robolectric the way a person would. Each test starts from the screen
 * where a job begins, clicks views, and checks what is shown, which activity starts with what
 * intent, which toast appears and which files change. next follows navigation by taking the queued
 * intent, checking its target class and starting that class with it, so extras reach the new
 * screen.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.AdView;

import founder.cybersoft.mirrorvideoeditor.R;
import founder.cybersoft.mirrorvideoeditor.widget.VideoSliceSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import unnamed.PlaybackState;
import unnamed.VideoItem;

/** One test a job of shared/JOBS.md, each from where a person starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class JobsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static MainActivity home() {
        return Host.start(MainActivity.class, null);
    }

    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes the intent off the queue, so later calls see only intents started afterwards.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Host.start(type, intent);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The grid's row as laid out on the screen: its tile must have room to be seen and tapped. */
    private static View shownRow(GridView grid, int position) {
        // getChildAt counts laid-out children, which match adapter positions only while the grid
        // is at its top; the bottom check asks that the row lie fully inside the grid.
        View row = grid.getChildAt(position);
        View tile = row.findViewById(R.id.image_preview);
        assertTrue(tile.getWidth() > 0 && tile.getHeight() > 0 && row.getBottom() <= grid.getHeight());
        return row;
    }

    private static int image(android.app.Activity activity, int id) {
        // The resource id the drawable was made from, to compare with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Drags across the view from one fraction of its width to another. */
    private static void drag(View view, float from, float to) {
        // All three events share one timestamp; x is a fraction of the width in pixels, and y is
        // the vertical centre.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from * view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to * view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to * view.getWidth(), y, 0));
    }

    static VideoMirrorActivity editor(String path, int duration) throws Exception {
        // The editor takes its file from the videofilename extra; Host.prepared then reports the
        // given duration, which the tapping test sees become the bar's right end.
        Intent intent = new Intent().putExtra("videofilename", path);
        VideoMirrorActivity editor = Host.start(VideoMirrorActivity.class, intent);
        Host.prepared(editor.findViewById(R.id.videoView1), duration);
        return editor;
    }

    static PlayVideoActivity player(String path, boolean created) {
        // The player reads its file from PlaybackState, so the path is set before the start; only
        // the created flag travels in the intent.
        PlaybackState.videoPath = path;
        return Host.start(PlayVideoActivity.class, new Intent().putExtra("is_create_video", created));
    }

    @Test
    public void startShowsTheHomeScreenAndAsksForPermissions() {
        MainActivity home = home();
        assertTrue(home.findViewById(R.id.btnSelectVideo).isShown());
        assertTrue(home.findViewById(R.id.btnMyVideo).isShown());
        // Order matters: assertArrayEquals compares position by position.
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                        "android.permission.CAMERA"},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.native_ad_container)).getChildCount());
    }

    @Test
    public void pickListsTheMediaStoreVideosNewestFirstWithoutEmptyOnes() {
        Host.MediaStore store = Host.MediaStore.install();
        // The rows need no real files; their size reads 0.
        store.add(1, "/v/old.mp4", 5000);
        store.add(2, "/v/empty.mp4", 0);
        store.add(3, "/v/new.mp4", 65000);
        store.add(4, "/v/short.mp4", 999);
        MainActivity home = home();
        home.findViewById(R.id.btnSelectVideo).performClick();
        SelectVideoActivity select = next(home, SelectVideoActivity.class);
        GridView grid = select.findViewById(R.id.VideogridViewlist);

        assertTrue(((ViewGroup) select.findViewById(R.id.banner_ad_container)).getChildAt(0) instanceof AdView);
        // Of four rows only two are expected: durations 0 and 999 are left out, and id 3 comes
        // before id 1.
        assertEquals(2, grid.getChildCount());
        String[][] expected = {{"/v/new.mp4", "01:05"}, {"/v/old.mp4", "00:05"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], ((VideoItem) grid.getAdapter().getItem(i)).path);
            View row = shownRow(grid, i);
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tv_vedio_duration)).getText().toString());
            assertNotNull(row.findViewById(R.id.image_preview));
        }

        // A second list screen, built without runTasks, so its loading work is still pending and
        // its wait dialog is showing.
        ActivityController<SelectVideoActivity> loading = Robolectric.buildActivity(SelectVideoActivity.class).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Destroying the screen must dismiss the dialog; the pending work then runs against the
        // destroyed screen and must not throw.
        loading.destroy();
        assertFalse(wait.isShowing());
        Host.runTasks();
    }

    @Test
    public void tappingAVideoOpensTheEditorOnIt() throws Exception {
        Host.MediaStore.install().add(7, "/v/clip.mp4", 8000);
        SelectVideoActivity select = Host.start(SelectVideoActivity.class, null);
        GridView grid = select.findViewById(R.id.VideogridViewlist);
        // A row made by the adapter on demand; clicking it needs no layout.
        grid.getAdapter().getView(0, null, grid).performClick();
        VideoMirrorActivity editor = next(select, VideoMirrorActivity.class);

        VideoView video = editor.findViewById(R.id.videoView1);
        assertTrue(video.getHeight() > 0);
        assertEquals("/v/clip.mp4", shadowOf(video).getVideoPath());
        Host.prepared(video, 8000);
        VideoSliceSeekBar bar = editor.findViewById(R.id.sbVideo);
        assertEquals(0, bar.getLeftProgress());
        assertEquals(8000, bar.getRightProgress());
        assertEquals("00:00", text(editor, R.id.left_pointer));
        assertEquals("00:08", text(editor, R.id.right_pointer));
    }

    @Test
    public void theSliceBarChoosesTheSliceAndPlayStopsAtItsEnd() throws Exception {
        VideoMirrorActivity editor = editor("/v/clip.mp4", 10000);
        VideoSliceSeekBar bar = editor.findViewById(R.id.sbVideo);
        // Down at 0 grabs the left thumb, and moving to half of 10000 sets it to 5000.
        drag(bar, 0f, 0.5f);
        assertEquals(5000, bar.getLeftProgress());
        // Down at the far right is nearer the right thumb; the request for 5000 is raised to 6000,
        // so the editor keeps a gap of 1000 between the thumbs.
        drag(bar, 1f, 0.5f);
        assertEquals(6000, bar.getRightProgress());
        assertEquals("00:05", text(editor, R.id.left_pointer));
        assertEquals("00:06", text(editor, R.id.right_pointer));

        editor.findViewById(R.id.buttonply).performClick();
        VideoView video = editor.findViewById(R.id.videoView1);
        assertTrue(video.isPlaying());
        // Playing starts from the left end of the slice.
        assertEquals(5000, video.getCurrentPosition());
        assertEquals(R.drawable.mirror_pause, image(editor, R.id.buttonply));
        // Down at 5000 is nearer the left thumb, yet the thumb stays put: the slice is blocked
        // while the video plays.
        drag(bar, 0.5f, 0f);
        assertEquals(5000, bar.getLeftProgress());

        // Seeking to the right end and letting 50 ms of main-looper time pass lets the editor see
        // that the end of the slice is reached.
        video.seekTo(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.mirror_play, image(editor, R.id.buttonply));
        // With playback stopped the bar takes touches again, and the same drag now moves the left
        // thumb to 0.
        drag(bar, 0.5f, 0f);
        assertEquals(0, bar.getLeftProgress());
    }

    @Test
    public void eachMirrorButtonTrimsTheSliceAndOpensItsMirroredVideo() throws Exception {
        // A real 3-second 320 by 240 file, since the frame size of the output is measured.
        File input = Host.video(new File(VideoMirrorActivity.storageRoot, "input.mp4"), "320x240", 3);
        VideoMirrorActivity editor = editor(input.getPath(), 3000);
        int[] buttons = {R.id.top_mirror, R.id.bottom_mirror, R.id.left_mirror, R.id.right_mirror};
        // Expected ffprobe sizes: top and bottom give 160 by 240, left and right give 320 by 120.
        String[] frames = {"160,240", "160,240", "320,120", "320,120"};
        for (int i = 0; i < buttons.length; i++) {
            editor.findViewById(buttons[i]).performClick();
            // Runs the trim and mirror work queued by the click, including any task that one task
            // starts.
            Host.runTasks();

            PlayVideoActivity player = next(editor, PlayVideoActivity.class);
            String output = PlaybackState.videoPath;
            // The two spaces are part of the expected toast text.
            assertEquals("Successfully  Created " + output, ShadowToast.getTextOfLatestToast());
            assertEquals(Host.appFolder(), new File(output).getParentFile());
            assertEquals(frames[i], Host.frameSize(output));
            assertEquals(output, shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoPath());
            // Deleting also proves the output exists, and empties the folder before the next
            // button.
            assertTrue(new File(output).delete());
        }

        // A path with no file behind it: trimming fails, a toast says so and no screen opens.
        VideoMirrorActivity gone = editor(new File(VideoMirrorActivity.storageRoot, "gone.mp4").getPath(), 3000);
        gone.findViewById(R.id.top_mirror).performClick();
        Host.runTasks();
        assertEquals("Trim Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void myVideosShowsTheAppFolder() throws Exception {
        File folder = Host.appFolder();
        // Empty files are enough, because only their names are listed.
        assertTrue(new File(folder, "a.mp4").createNewFile());
        assertTrue(new File(folder, "b.mp4").createNewFile());
        MainActivity home = home();
        home.findViewById(R.id.btnMyVideo).performClick();
        GridView grid = next(home, MyVideoActivity.class).findViewById(R.id.VideogridView);

        assertEquals(2, grid.getChildCount());
        shownRow(grid, 0);
        shownRow(grid, 1);
        // contains is used because the listing order is not asserted.
        assertTrue(PlaybackState.videoPaths.contains(new File(folder, "a.mp4").getPath()));
        assertTrue(PlaybackState.videoPaths.contains(new File(folder, "b.mp4").getPath()));
    }

    @Test
    public void tappingAVideoOfTheGridPlaysIt() throws Exception {
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            assertTrue(new File(Host.appFolder(), name).createNewFile());
        }
        MyVideoActivity grid = Host.start(MyVideoActivity.class, null);
        GridView view = grid.findViewById(R.id.VideogridView);
        // Row 1 must play videoPaths.get(1), because grid positions index the shared static list.
        shownRow(view, 1).performClick();
        PlayVideoActivity player = next(grid, PlayVideoActivity.class);

        VideoView video = player.findViewById(R.id.videoView1);
        assertTrue(video.getHeight() > 0);
        assertEquals(PlaybackState.videoPaths.get(1), shadowOf(video).getVideoPath());
        Host.prepared(video, 20000);
        assertEquals("00:20", text(player, R.id.right_pointer));
        player.findViewById(R.id.puaseplay).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.mirror_pause, image(player, R.id.puaseplay));
        player.findViewById(R.id.puaseplay).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.mirror_play, image(player, R.id.puaseplay));
        // Forward moves 5000 ms and the player's plain SeekBar follows; backward then returns to
        // 0.
        player.findViewById(R.id.btnforword).performClick();
        assertEquals(5000, video.getCurrentPosition());
        assertEquals(5000, ((SeekBar) player.findViewById(R.id.sbVideo)).getProgress());
        player.findViewById(R.id.btnbackword).performClick();
        assertEquals(0, video.getCurrentPosition());

        // Next goes from index 1 to 2, and previous twice goes back to 0.
        player.findViewById(R.id.btnnext).performClick();
        assertEquals(PlaybackState.videoPaths.get(2), shadowOf(video).getVideoPath());
        player.findViewById(R.id.btnpreviose).performClick();
        player.findViewById(R.id.btnpreviose).performClick();
        assertEquals(PlaybackState.videoPaths.get(0), shadowOf(video).getVideoPath());
        player.onBackPressed();
        next(player, MyVideoActivity.class);
    }

    @Test
    public void shareSendsTheVideoAsAContentUri() throws Exception {
        File file = new File(Host.appFolder(), "shared.mp4");
        assertTrue(file.createNewFile());
        // true sets the is_create_video extra.
        PlayVideoActivity player = player(file.getPath(), true);

        player.findViewById(R.id.toolbar).findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is a content URI under the app's provider
        // authority, not a file path.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("founder.cybersoft.mirrorvideoeditor.my.package.name.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/shared.mp4"));

        // Each button sends the same URI straight to one app's package.
        int[] ids = {R.id.shareWhatsapp, R.id.shareFb, R.id.shareInsta, R.id.shareTwitter};
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.twitter.android"};
        for (int i = 0; i < ids.length; i++) {
            player.findViewById(ids[i]).performClick();
            Intent send = shadowOf(player).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(packages[i], send.getPackage());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        player.findViewById(R.id.shareMore).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity handles, so the not-installed toast shows.
        shadowOf(player.getApplication()).checkActivities(true);
        player.findViewById(R.id.shareWhatsapp).performClick();
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsMediaStoreRow() throws Exception {
        File file = new File(Host.appFolder(), "gone.mp4");
        assertTrue(file.createNewFile());
        Host.MediaStore store = Host.MediaStore.install();
        // A row for the file, so deleting must remove it from the store too.
        store.add(1, file.getPath(), 4000);
        PlayVideoActivity player = player(file.getPath(), false);

        player.findViewById(R.id.toolbar).findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure , you want to delete?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A negative answer keeps the file and starts no screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.runTasks();
        assertTrue(file.exists());
        assertTrue(shadowOf(player).getNextStartedActivity() == null);

        player.findViewById(R.id.toolbar).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runTasks();
        assertFalse(file.exists());
        // A null uri is fine here, because this provider's query ignores it.
        assertEquals(0, store.query(null, null, null, null, null).getCount());
        assertEquals("Video Deleted Successfully.", ShadowToast.getTextOfLatestToast());
        next(player, MyVideoActivity.class);
    }

    @Test
    public void backShowsTheRateDialogWhoseButtonsLetTheAppClose() throws Exception {
        MainActivity home = home();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView rate = dialog.findViewById(R.id.imgRate);
        // The rate image is not set at once, so the test polls in real time, up to 100 rounds of
        // 20 ms, idling the looper each round.
        for (int i = 0; i < 100 && rate.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(rate.getDrawable());
        dialog.findViewById(R.id.cancelBtn).performClick();
        // Cancel only closes the dialog, and the next back then finishes the activity.
        assertFalse(dialog.isShowing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = home();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateBtn).performClick();
        // Rate opens the store listing for the app's package name, and a back afterwards still
        // finishes the activity.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=founder.cybersoft.mirrorvideoeditor", store.getDataString());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = home();
        // Now no activity can handle the market URI, so rate falls back to a toast.
        shadowOf(home.getApplication()).checkActivities(true);
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateBtn).performClick();
        assertEquals("No app found to open the store", ShadowToast.getTextOfLatestToast());
    }
}
