/*
 * Listener with separate callbacks for start, for each new cmd and value pair, and for end.
 */
package com.welnonor.net.service.listener;

public interface FlowedUpdateListener {

    void onStart();

    void onNew(String cmd, String value);

    void onEnd();
}
