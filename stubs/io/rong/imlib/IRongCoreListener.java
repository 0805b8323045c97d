// Stand-in for RongCloud's io.rong.imlib.IRongCoreListener: the message listener's type.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCoreListener {
    interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }
}
