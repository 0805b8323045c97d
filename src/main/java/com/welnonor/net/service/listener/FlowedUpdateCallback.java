/*
 * Callback with a single no-argument signal that a flowed update has ended.
 */
package com.welnonor.net.service.listener;

public interface FlowedUpdateCallback {

    void onFlowedEnd();

}
