/*
 * Runs media stream requests and feeds the received bytes to a StreamListener. dispatch records
 * the request's timestamp as the current requestId, then either hands peer requests to P2pManager
 * or fetches URL requests on a TaskExecutor thread through connect and readStream. Each callback
 * first compares the request's timestamp with requestId, so a later dispatch silently retires an
 * earlier request still running on its thread. stop ends reading through the stopped flag and
 * tears down the P2pManager session, while paused briefly suspends the read loop.
 */
package app.stream;

import app.p2p.P2pManager;
import app.p2p.ResponseListener;
import app.player.capture.TaskExecutor;
import app.talk.AudioSink;
import app.talk.TalkStarter;

import android.util.Log;

import com.welnonor.player.player.CWPlayer;
import com.peergine.connect.android.pgJniConnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StreamConnection {
    /**
     * Extra request headers for the next HTTP connect only; connect clears the map after copying
     * them onto the connection.
     */
    public Map<String, String> headers = new HashMap<>();
    /**
     * Volatile because callers such as stop write them while the executor thread reads them in
     * readStream.
     */
    public volatile boolean stopped, paused;
    public StreamListener listener;
    public String token;
    /**
     * Timestamp of the most recently dispatched request; work whose request timestamp differs
     * stops reporting to the listener.
     */
    public volatile long requestId;

    public StreamConnection() {
    }

    private void connect(StreamRequest request) {

        // Skips a request that was superseded while it waited in the executor queue.
        if (request.timestamp != requestId) {
            return;
        }

        InputStream inputStream = null;
        HttpURLConnection closeableHttpClient = null;
        URL url = null;
        try {
            Log.w("StreamConnection", request.url);
            url = new URL(request.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed URL is only logged: url stays null and no listener callback fires.
        if (url != null) {
            try {
                closeableHttpClient = (HttpURLConnection) url.openConnection();
                closeableHttpClient.setConnectTimeout(14000);
                closeableHttpClient.setReadTimeout(14000);
                closeableHttpClient.setRequestProperty("token", token);
                closeableHttpClient.setRequestProperty("Connection", "Keep-Alive");
                closeableHttpClient.setRequestMethod("GET");
                if (null != headers && headers.size() > 0) {
                    for (String key : headers.keySet()) {
                        closeableHttpClient.setRequestProperty(key, headers.get(key));
                    }
                    headers.clear();
                }
                closeableHttpClient.connect();
                // getInputStream runs before getResponseCode, and HttpURLConnection throws from it
                // on error statuses (400 and up), so such responses reach the IOException branch
                // with 10930 rather than onError2(responseCode).
                inputStream = closeableHttpClient.getInputStream();
                int responseCode = closeableHttpClient.getResponseCode();
                Log.w("StreamConnection", "responseCode <" + responseCode + ">");
                if (200 == responseCode) {
                    if (request.timestamp == requestId) {
                        if (null != listener) {
                            listener.onStart();
                        }
                        // readStream blocks this executor thread until the stream ends, fails, is
                        // stopped or is superseded.
                        readStream(inputStream, request.timestamp);
                    }
                } else if (null != listener
                        && request.timestamp == requestId) {
                    listener.onError2(responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (null != listener
                        && request.timestamp == requestId) {
                    listener.onError2(10930);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (closeableHttpClient != null) {
                    closeableHttpClient.disconnect();
                }
                // onStop fires for every current attempt that had a valid URL, after onError2 when
                // one was sent.
                if (null != listener
                        && request.timestamp == requestId) {
                    listener.onStop();
                }
            }
        }
    }

    /**
     * Ends reading and closes any peer session; an HTTP read ends at its next loop check, since
     * the connection itself is not closed here.
     */
    public void stop() {
        stopped = true;
        P2pManager p2pManager = P2pManager.getInstance();
        ResponseListener responseListener = p2pManager.responseListener;
        if (responseListener != null) {
            // Expects the registered response listener to be a TalkStarter; the sink of its
            // connection is told that talk has closed.
            AudioSink sink = ((TalkStarter) responseListener).connection.listener;
            if (sink != null) {
                ((CWPlayer) sink).notifyTalkClosed();
            }
        }
        // Tell the peer the session ends, then close it
        if (p2pManager.deviceHandle > 0) {
            p2pManager.sendData(p2pManager.buildCommand(2, p2pManager.nextSequence()).getBytes(), 0);
            p2pManager.sendData(p2pManager.buildCommand(4, p2pManager.nextSequence()).getBytes(), 0);
            pgJniConnect.jniClose(p2pManager.nodeId, p2pManager.deviceHandle);
            // Zeroing the handle makes a repeated stop skip the close commands.
            p2pManager.deviceHandle = 0;
        }
        p2pManager.connected = false;
    }

    /**
     * requestId is the id this read belongs to; the loop ends on end of stream, on stop, or once
     * dispatch moves to a newer request.
     */
    public final void readStream(InputStream inputStream, long requestId) {
        try {
            int available;
            while ((available = inputStream.available()) != -1
                    && !stopped
                    && requestId == this.requestId) {
                // available may be 0: a one-byte read then waits for data or the end of the stream (-1).
                byte[] buffer = new byte[Math.max(available, 1)];
                int read = inputStream.read(buffer);
                if (read > 0
                        && null != listener
                        && requestId == this.requestId) {
                    // Example: with 4096 bytes available and 1000 read, the listener gets a new
                    // 1000-byte copy; a full read passes the buffer itself.
                    listener.onData(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
                }
                if (-1 == read) {
                    break;
                }
                // While paused, hold this thread for up to two seconds
                if (paused) {
                    synchronized (Thread.currentThread()) {
                        try {
                            Thread.currentThread().wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Clearing paused here means one pause request costs at most one wait,
                            // and it must be set again to pause further.
                            paused = false;
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            if (null != listener
                    && requestId == this.requestId) {
                listener.onError2(10932);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (null != listener
                    && requestId == this.requestId) {
                listener.onError2(10931);
            }
        }
    }

    /**
     * Runs connect on the shared TaskExecutor so the blocking read stays off the caller's thread.
     */
    public final void connectAsync(StreamRequest request) {
        TaskExecutor.getInstance().execute(() -> this.connect(request));
    }

    /**
     * Clears stopped and makes this request current before branching, so an older request still
     * running stops reporting.
     */
    public void dispatch(StreamRequest request) {
        stopped = false;
        requestId = request.timestamp;
        if (request.kind == 1) {
            if (null != listener) {
                listener.onError2(10901);
            }
        } else if (request.kind == 2) {
            // Peer requests go to P2pManager together with this connection's listener.
            P2pManager.getInstance().connect(request.tag, request.param, request.extra, this.listener);
        } else if (request.kind == 3) {
            connectAsync(request);
        }
    }
}
