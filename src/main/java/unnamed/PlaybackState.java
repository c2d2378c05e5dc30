/*
 * Public static fields shared by every screen for the life of the process; nothing here resets
 * them, which is why the tests clear videoPaths before each case.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The static state that the screens hand each other: the video to open, the grid's list that the
 * player walks with next and previous, and the player's counters and flags.
 */
public class PlaybackState {
    public static List<String> videoPaths = new ArrayList<String>();
    public static String videoPath;
    public static int videoIndex;
    public static Uri videoUri;
    public static int playMode;
    public static int pausedFlag;
    public static int clickCount;
    public static int actionCount;
    public static int selectedDuration;
}
