/*
 * Reads single values from the current row of a media-store cursor; getColumnIndexOrThrow throws
 * IllegalArgumentException when the column is missing.
 */
package unnamed;

import android.database.Cursor;

import founder.cybersoft.mirrorvideoeditor.activity.PlayVideoActivity;

/**
 * Reads the media-store columns that SelectVideoActivity shows.
 */
public class CursorHelper {

    /**
     * The column's milliseconds as "mm:ss". A missing duration reads "00:00".
     */
    public static String getColumnTime(Cursor cursor, String column) {
        // The tests expect 65000 here to read "01:05".
        return PlayVideoActivity.formatTime((int) cursor.getLong(cursor.getColumnIndexOrThrow(column)), true);
    }

    public static String getVideoId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("_id"));
    }
}
