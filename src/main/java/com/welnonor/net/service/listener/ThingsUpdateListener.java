/*
 * Receives a path string in separate callbacks for an update and for a removal.
 */
package com.welnonor.net.service.listener;

public interface ThingsUpdateListener {

    void onUpdate(String path);

    void onRemove(String path);

}
