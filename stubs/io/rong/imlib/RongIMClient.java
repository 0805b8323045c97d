// Stand-in for RongCloud's IM client (io.rong.imlib.RongIMClient), a push/IM service that can't
// be had: a plain client that keeps the app key, connects with the token it is given, holds the
// listeners the app registers and hands them what is delivered, and logs out.
package io.rong.imlib;

import android.content.Context;

import io.rong.common.SystemUtils;
import io.rong.imlib.model.Message;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static String appKey;
    private static String token;
    private static IRongCoreListener.OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;

    public enum ConnectionErrorCode { RC_CONN_TOKEN_INCORRECT, RC_CONN_NOT_INITIALIZED }

    public enum DatabaseOpenStatus { DATABASE_OPEN_SUCCESS }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public abstract static class OnReceiveMessageWrapperListener implements IRongCoreListener.OnReceiveMessageListener {
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus { CONNECTED, DISCONNECTED }

        void onChanged(ConnectionStatus status);
    }

    public static RongIMClient getInstance() { return INSTANCE; }

    public static void init(Context context, String key, boolean enablePush) {
        SystemUtils.setApplicationContext(context);
        appKey = key;
    }

    /**
     * Callbacks run at once on the calling thread and the token is only checked for being empty,
     * unlike RongCloud, which connects to its server and calls back later.
     */
    public static void connect(String userToken, ConnectCallback callback) {
        if (appKey == null) {
            callback.onError(ConnectionErrorCode.RC_CONN_NOT_INITIALIZED);
        } else if (userToken == null || userToken.isEmpty()) {
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
        } else {
            token = userToken;
            callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
            callback.onSuccess(userToken);
            if (statusListener != null) statusListener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        }
    }

    public static void setOnReceiveMessageListener(IRongCoreListener.OnReceiveMessageListener listener) { receiveListener = listener; }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) { statusListener = listener; }

    /** The token of the open connection, null when there is none. */
    public static String getConnectedToken() { return token; }

    /** Hands a message to the registered listener, as the service does when one arrives; false if none is connected. */
    public static boolean deliver(Message message) {
        return token != null && receiveListener != null && receiveListener.onReceived(message, 0, false, false);
    }

    public void logout() {
        token = null;
        if (statusListener != null) statusListener.onChanged(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }
}
