/*
 * Callback interface that reports a delete state and a drag state as booleans.
 */
package com.minovan.contact.ui.listener;

public interface DragListener {
    void deleteState(boolean state);

    void dragState(boolean state);
}
