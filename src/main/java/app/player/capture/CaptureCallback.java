/*
 * Receives the outcome of a frame capture: success flag, file name and error code.
 */
package app.player.capture;

public interface CaptureCallback {
    public abstract void onCaptured(boolean result, String name, int errorCode);
}
