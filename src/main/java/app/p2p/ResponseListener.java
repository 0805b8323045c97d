/*
 * Declares one callback, onConnected, for a P2P request's listener.
 */
package app.p2p;

/**
 * P2P请求应答回调
 */
public interface ResponseListener {
    void onConnected();
}
