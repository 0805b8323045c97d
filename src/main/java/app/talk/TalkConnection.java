/*
 * Captures microphone audio at 8000 Hz, 16-bit mono, encodes it to A-law and uploads it as a
 * chunked HTTP POST to baseUrl/stream/streamId. startAsync sets sending and queues openStream on
 * the TaskExecutor; openStream sends headers and tells the player the talk is open. streamAudio
 * then writes a text preamble and one multipart frame per recorded block until sending is cleared.
 * Whatever ends the loop, openStream clears sending, closes the connection and notifies the player
 * that talk closed. TalkStarter reuses this class's recorder, sending flag and listener for the
 * peer-to-peer path.
 */
package app.talk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import app.player.capture.TaskExecutor;

import com.welnonor.player.player.CWPlayer;
import com.welnonor.player.player.OnPlayListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TalkConnection implements TalkHandle {
    /**
     * Created once in the constructor and reused across talk sessions; streamAudio starts and
     * stops it for each session.
     */
    public AudioRecord recorder;
    /**
     * Written from other threads to end the send loop, hence volatile.
     */
    public volatile boolean sending;
    /**
     * Cast to CWPlayer wherever it is used, for error reports and talk-open and talk-closed
     * notices.
     */
    public AudioSink listener;
    public String baseUrl;
    public String streamId;
    public String token;

    public TalkConnection() {
        initRecorder();
    }

    public final void initRecorder() {
        // getMinBufferSize gives the smallest internal buffer for this rate and format; each read
        // in streamAudio takes 960 bytes from it.
        int bufferSize = AudioRecord.getMinBufferSize(8000
                , AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * Blocks on the calling thread until sending turns false or a write throws; the recorder is
     * stopped on either exit.
     */
    public final void streamAudio(OutputStream stream) throws IOException {
        if (null == recorder) {
            if (listener != null) ((CWPlayer) listener).reportError(10940);
            return;
        }
        recorder.startRecording();
        try {
            long elapsedMillis = System.currentTimeMillis();
            // The preamble's ts is absolute wall-clock milliseconds, and each frame's ts below is
            // relative to it.
            String header = "format:cms\r\n"
                    + "boundary:XHFs29zHSUTjXw\r\n"
                    + "track:id=1,codec=alaw,rate=8000\r\n"
                    + "ts:" + elapsedMillis + "\r\n\r\n";
            byte[] bytes = header.getBytes();
            stream.write(bytes, 0, bytes.length);
            stream.flush();

            // Encode each PCM block to A-law and send it as one multipart frame
            while (sending) {
                // 960 bytes of 16-bit mono PCM are 480 samples, or 60 ms at 8000 Hz; A-law stores
                // one byte per sample, so the frame payload is 480 bytes.
                byte[] out = new byte[960];
                int len = recorder.read(out, 0, 960);
                if (len > 0) {
                    byte[] send = new byte[480];
                    PcmLookupTable.encode(out, 0, 960, send);

                    // Example: a block recorded 2000 ms after the preamble gets the boundary line,
                    // then ts:2000 and l:480.
                    String fileHeader = "\r\n"
                            + "--XHFs29zHSUTjXw\r\n"
                            + "t:" + 1 + "\r\n"
                            + "f:" + "a" + "\r\n"
                            + "ts:" + (System.currentTimeMillis() - elapsedMillis) + "\r\n"
                            + "l:"  + send.length + "\r\n"
                            + "\r\n";
                    byte[] fileHeaderBytes = fileHeader.getBytes();
                    stream.write(fileHeaderBytes);
                    stream.write(send);
                    stream.flush();
                }
            }
        } finally {
            // Stopping in finally releases the microphone even when a write throws, which is how a
            // broken connection ends the session.
            recorder.stop();
        }
    }
    /**
     * Runs on the executor thread and blocks for the whole talk session.
     */
    public final void openStream() {
        OutputStream outputStream = null;
        HttpURLConnection closeableHttpClient = null;
        try {
            String reqUrl = baseUrl + "/stream/" + streamId ;
            Log.i("CWTalker", "request stream url is : " + reqUrl);
            URL url = new URL(reqUrl);
            closeableHttpClient = (HttpURLConnection) url.openConnection();
            closeableHttpClient.setConnectTimeout(20000);
            closeableHttpClient.setReadTimeout(20000);
            closeableHttpClient.setRequestProperty("Connection", "Keep-Alive");
            closeableHttpClient.setRequestProperty("token", token);
            closeableHttpClient.setRequestProperty("User-Agent", "SAMPLECO");
            closeableHttpClient.setRequestProperty("Transfer-Encoding", "chunked");
            // This boundary must match the one in the preamble and frame headers of streamAudio,
            // or the receiver cannot split the frames.
            closeableHttpClient.setRequestProperty("Content-Type", "multipart/form-data; boundary=XHFs29zHSUTjXw");
            closeableHttpClient.setRequestProperty("ts", "" + System.currentTimeMillis());
            closeableHttpClient.setRequestProperty("format", "cms");
            closeableHttpClient.setRequestProperty("track", "id=1,codec=alaw,rate=8000");
            // Chunked streaming mode sends the body as it is written instead of buffering it all
            // to compute a length, which an open-ended live stream needs.
            closeableHttpClient.setChunkedStreamingMode(2);
            closeableHttpClient.setRequestMethod("POST");
            closeableHttpClient.setDoOutput(true);
            closeableHttpClient.connect();
            if (listener != null) {
                OnPlayListener onPlayListener = ((CWPlayer) listener).listener;
                // The player hears that the session is open before the first audio byte is
                // written.
                if (onPlayListener != null) onPlayListener.onTalkOpen(true);
            }
            outputStream = closeableHttpClient.getOutputStream();
            // sending is set in startAsync; clearing it from another thread ends the loop in
            // streamAudio.
            streamAudio(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            sending = false;
            // Connect or write failures report 10941 to the player; notifyTalkClosed still follows
            // in finally.
            if (listener != null) ((CWPlayer) listener).reportError(10941);
        } finally {
            // Cleared on every exit so the flag shows that no session is running, and the next
            // talk needs startAsync again.
            sending = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (closeableHttpClient != null) {
                closeableHttpClient.disconnect();
            }
            if (listener != null) ((CWPlayer) listener).notifyTalkClosed();
        }
    }

    public final void startAsync() {
        // Set before the task is queued, so that a stop that comes before the stream opens holds.
        sending = true;
        TaskExecutor.getInstance().execute(this::openStream);
    }
}
