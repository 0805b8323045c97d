package app.stream;

/**
 * onError2 takes either an HTTP status or an internal error code.
 */
public interface StreamListener {
    void onStart();
    void onData(byte[] data);
    void onStop();
    void onError2(int status);
}
