/*
 * A plain record whose public, mutable fields are set once by the constructor; size is held as a
 * String like duration, and no argument is checked.
 */
package unnamed;

import android.net.Uri;

/**
 * One video of the device's media store, as SelectVideoActivity lists it. The duration is the
 * "mm:ss" text that the grid shows.
 */
public class VideoItem {
    public String displayName;
    public Uri uri;
    public String path;
    public String duration;
    public String size;

    public VideoItem(String displayName, Uri uri, String path, String duration, String size) {
        this.displayName = displayName;
        this.uri = uri;
        this.path = path;
        this.duration = duration;
        this.size = size;
    }
}
