/*
 * Manages one P2P link to a device through native connect calls and is shared as a lazily created
 * singleton. Construction initialises a native node. connect records the target, starts eventLoop
 * on a worker to pump native events, and posts message 88, which logs the node in and opens the
 * device. Results go to the StreamListener. Message 99 carries JSON replies, which are routed by
 * matching their req_id against loginReqId and queryReqId. Commands are built with nextSequence
 * and buildCommand and written over the opened handle with sendData.
 */
package app.p2p;

import app.player.capture.TaskExecutor;
import app.stream.StreamListener;
import app.talk.AudioSink;
import app.talk.TalkStarter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.player.player.CWPlayer;
import com.welnonor.player.player.OnPlayListener;
import com.peergine.connect.android.pgJniConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pManager {
    /**
     * A reply's req_id is compared with loginReqId and queryReqId to route it. deviceHandle comes
     * from opening the device, and sendData writes to it.
     */
    public String deviceId, loginReqId, queryReqId;
    public int nodeId, deviceHandle, reqCounter, channel, param;
    public boolean connected, firstConnect = true;
    /**
     * Bumped by each connect so an older eventLoop sees the change and exits. It is volatile so
     * the worker thread reads the new value.
     */
    private volatile int loopGen;
    public StreamListener listener;
    public ResponseListener responseListener;
    public static P2pManager instance;
    /**
     * Bound to the looper of the thread that first builds the instance; building it on a thread
     * without a looper throws.
     */
    public final Handler handler = new Handler(this::handleMessage);

    /**
     * Created lazily, with the null check repeated under the class lock for concurrent first
     * calls.
     */
    public static P2pManager getInstance() {
        if (instance == null)
            synchronized (P2pManager.class) {
                if (instance == null)
                    instance = new P2pManager();
            }
        return instance;
    }

    public P2pManager() {
        // Starting at 1 makes the first nextSequence call return "2".
        reqCounter = 1;
        initP2p();
    }

    public void connect(String deviceId, int channel, int param, StreamListener listener) {
        this.deviceId = deviceId;
        this.channel = channel;
        this.param = param;
        this.listener = listener;
        connected = false;
        // Incrementing before starting the new loop retires any loop left from an earlier connect.
        loopGen++;
        TaskExecutor.getInstance().execute(this::eventLoop);
        // Establish a device link.
        if (firstConnect) {
            firstConnect = false;
            // Message 88, which does the login and open, is delayed 3000 ms on the first connect
            // and 1000 ms on later ones.
            handler.sendEmptyMessageDelayed(88, 3000);
        } else
            handler.sendEmptyMessageDelayed(88, 1000);
    }

    public final void sendData(byte[] buf, int size) {
        Log.i("P2pManager", "send->" + new String(buf));
        pgJniConnect.jniWrite(nodeId, deviceHandle, buf, size);
    }

    private boolean handleMessage(Message msg) {
        if (msg.what == 88) {
            // Connect device.
            int errCode = pgJniConnect.jniLoginNow(nodeId, 0);
            if (errCode < 0) {
                Log.e("P2pManager", "p2p node login now failed code is " + errCode);
                connected = false;
                if (listener != null)
                    listener.onError2(errCode);
                return false;
            }
            Log.w("P2pManager", "connect  device is " + deviceId);
            deviceHandle = pgJniConnect.jniOpen(nodeId, deviceId);
            if (deviceHandle < 0) {
                Log.e("P2pManager", "p2p open device failed code is " + deviceHandle);
                connected = false;
                if (listener != null)
                    listener.onError2(deviceHandle);
            } else {
                if (listener != null)
                    listener.onStart();
            }
        } else if (msg.what == 99) {
            String reply = (String) msg.obj;
            Log.w("P2pManager", "response->  " + reply);
            // A reply missing req_id or code throws JSONException, which is logged and ignored.
            // Replies with unknown ids are ignored too.
            int code = -1;
            String reqId;
            try {
                JSONObject obj;
                if (!TextUtils.isEmpty(reply)) {
                    obj = new JSONObject(reply);
                    reqId = obj.getString("req_id");
                    code = obj.getInt("code");
                    if (!TextUtils.isEmpty(reqId)) {
                        // A nonzero code on the login reply becomes error 10934 on the stream
                        // listener.
                        if (reqId.equalsIgnoreCase(loginReqId)) {
                            if (code != 0 && listener != null)
                                listener.onError2(10934);
                        } else if (reqId.equalsIgnoreCase(queryReqId)) {
                            // For the query reply, responseListener must be a TalkStarter. Success
                            // calls onConnected. Failure reports 10935 through the player's
                            // OnPlayListener, which requires the connection's AudioSink to be a
                            // CWPlayer.
                            if (code == 0) {
                                if (responseListener != null) {
                                    TalkStarter starter = (TalkStarter) responseListener;
                                    starter.onConnected();
                                }
                            } else {
                                if (responseListener != null) {
                                    TalkStarter starter = (TalkStarter) responseListener;
                                    AudioSink sink = starter.connection.listener;
                                    if (sink != null) {
                                        OnPlayListener playListener = ((CWPlayer) sink).listener;
                                        if (playListener != null) {
                                            playListener.onError(10935);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returning false lets the Handler's own handleMessage run, and that method does nothing
        // in a plain Handler.
        return false;
    }

    /**
     * Pre-increments, so calls after construction return "2", "3" and so on.
     */
    public final String nextSequence() {
        reqCounter++;
        return String.valueOf(reqCounter);
    }

    /**
     * Every value is quoted as a string, and channel and param come from the last connect. For
     * example, cmd 5, channel 1, param 0 and reqId "2" give
     * {"cmd":"5","channel":"1","param":"0","req_id":"2"}.
     */
    public final String buildCommand(int cmd, String reqId) {
        return "{" +
                "\"cmd\":\"" + cmd + "\"" + "," +
                "\"channel\":\"" + channel + "\"" + "," +
                "\"param\":\"" + param + "\"" + "," +
                "\"req_id\":\"" + reqId + "\"}";
    }

    /**
     * A negative node id marks failure and is only logged. eventLoop then exits at once, since it
     * needs nodeId above 0.
     */
    public final void initP2p() {
        nodeId = pgJniConnect.jniInitialize(0, "TEST",
                "", "p2p.server.example:17781", "",
                "", 0, 0, 0, 0,
                0, 1, 0, 0);

        if (nodeId < 0) {
            Log.e("P2pManager", "p2p init failed code is " + nodeId);
        } else
            Log.i("P2pManager", "P2P init succeed id is " + nodeId);
    }

    public final void eventLoop() {
        int gen = loopGen;
        // Marks the link live. The loop ends when connected is cleared or a newer connect changes
        // loopGen.
        connected = true;
        while (connected && gen == loopGen) {
            if (nodeId <= 0)
                break;
            // Each pass lets the native layer process pending events, and the exit conditions are
            // checked between passes.
            pgJniConnect.jniEvent(nodeId, 500, new pgJniConnect.OutEvent());
        }
    }
}
