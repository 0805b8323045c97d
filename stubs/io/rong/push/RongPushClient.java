// Stand-in for RongCloud's push client (io.rong.push.RongPushClient): vendor push is a device
// service, so the settings are only taken.
package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

public class RongPushClient {
    /**
     * The config is dropped, unlike RongCloud, which uses it to set up vendor push.
     */
    public static void setPushConfig(PushConfig config) { }
}
