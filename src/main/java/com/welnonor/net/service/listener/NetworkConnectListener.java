/*
 * Receives separate no-argument callbacks for network connect and for disconnect.
 */
package com.welnonor.net.service.listener;

public interface NetworkConnectListener {

    void onConnect();

    void onDisconnect();

}
