/*
 * A mutable holder whose path stays null until setPath is called.
 */
package unnamed;

/**
 * Holds the path of the video on screen.
 */
public class VideoPathHolder {
    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
