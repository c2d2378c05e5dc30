/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package unnamed;

/**
 * Thrown by LoadJNI.run for a command that it refuses.
 */
public class FfmpegException extends Exception {
    public FfmpegException(String message) {
        super(message);
    }
}
