// Stand-in for the Easemob helpdesk UI kit's voice player (easeui.recorder.MediaManager): no
// voice messages here, so there is nothing to release.
package com.hyphenate.helpdesk.easeui.recorder;

public class MediaManager {
    public static void release() { }
}
