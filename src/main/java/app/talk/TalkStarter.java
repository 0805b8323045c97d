/*
 * Sends microphone audio over the peer-to-peer session instead of HTTP, using the recorder,
 * sending flag and listener of a TalkConnection. P2pManager calls onConnected, which sets sending,
 * queues runRecording on the TaskExecutor and tells the player the talk is open. runRecording
 * sends the same preamble and A-law frames as TalkConnection.streamAudio through
 * P2pManager.sendData until sending is cleared. It then stops the recorder and reports that talk
 * closed.
 */
package app.talk;

import android.util.Log;

import app.p2p.P2pManager;
import app.p2p.ResponseListener;
import app.player.capture.TaskExecutor;

import com.welnonor.player.player.CWPlayer;
import com.welnonor.player.player.OnPlayListener;

public class TalkStarter implements ResponseListener {

    public final TalkConnection connection;

    public TalkStarter(TalkConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnected() {
        // Set before the task is queued, so that a stop that comes before the task starts holds.
        connection.sending = true;
        TaskExecutor.getInstance().execute(this::runRecording);
        if (connection.listener != null) {
            OnPlayListener onPlayListener = ((CWPlayer) connection.listener).listener;
            if (onPlayListener != null) onPlayListener.onTalkOpen(true);
        }
    }

    private void runRecording() {
        if (null == connection.recorder) {
            if (connection.listener != null) ((CWPlayer) connection.listener).reportError(10940);
            return;
        }
        connection.recorder.startRecording();
        long elapsedMillis = System.currentTimeMillis();
        String header = "format:cms\r\n"
                + "boundary:XHFs29zHSUTjXw\r\n"
                + "track:id=1,codec=alaw,rate=8000\r\n"
                + "ts:" + elapsedMillis + "\r\n\r\n";
        Log.w("CWTalker", header);
        byte[] bytes = header.getBytes();
        // Each send passes 2 as the second argument, for the preamble, frame headers and payloads
        // alike.
        P2pManager.getInstance().sendData(bytes, 2);

        while (connection.sending) {
            byte[] out = new byte[960];
            int len = connection.recorder.read(out, 0, 960);
            if (len > 0) {
                byte[] send = new byte[480];
                PcmLookupTable.encode(out, 0, 960, send);

                String fileHeader = "\r\n"
                        + "--XHFs29zHSUTjXw\r\n"
                        + "t:" + 1 + "\r\n"
                        + "f:" + "a" + "\r\n"
                        + "ts:" + (System.currentTimeMillis() - elapsedMillis) + "\r\n"
                        + "l:"  + send.length + "\r\n"
                        + "\r\n";
                byte[] fileHeaderBytes = fileHeader.getBytes();
                // Header and payload go as two sends in this order, so the receiver reads l:480
                // before the 480 bytes it announces.
                P2pManager.getInstance().sendData(fileHeaderBytes, 2);
                P2pManager.getInstance().sendData(send, 2);
            }
        }
        // Reached when the loop ends after sending is cleared; the player is then told talk
        // closed, as in TalkConnection.
        if (null != connection.recorder) {
            connection.recorder.stop();
        }
        if (connection.listener != null) ((CWPlayer) connection.listener).notifyTalkClosed();
    }
}
