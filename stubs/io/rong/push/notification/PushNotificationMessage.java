// Stand-in for RongCloud's io.rong.push.notification.PushNotificationMessage: an offline push with
// the app's data ("appData") and its extra.
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {
    private final String pushData;
    private final String extra;

    public PushNotificationMessage(String pushData, String extra) {
        this.pushData = pushData;
        this.extra = extra;
    }

    public String getPushData() { return pushData; }

    public String getExtra() { return extra; }
}
