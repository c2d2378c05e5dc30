/*
 * Reads a video's width and height with MediaMetadataRetriever and compares them, strictly, with
 * the bounds.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

/**
 * Tells whether a video's frame is larger than the given bounds.
 */
public class VideoSizeChecker {

    /**
     * True when the frame is wider or taller than the bounds. A video whose size can't be read
     * does not exceed them.
     */
    public static boolean exceedsSize(String path, int maxWidth, int maxHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing key gives null, and parseInt then throws NumberFormatException, which the
            // catch below turns into false.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Strict: 1280 by 720 against bounds of 1280 by 720 is false, and 720 by 1280 is true.
            return width > maxWidth || height > maxHeight;
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                // Errors from release are swallowed so that they cannot replace the answer.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
