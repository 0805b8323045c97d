/*
 * Collects a streamed playlist index response into a byte buffer and, when the stream stops,
 * parses its body into the player's packet list. onData appends each chunk, and onStop splits off
 * the HTTP header and passes each non-empty line to the player's parserIndexLine. onError2
 * forwards errors to the player's listener.
 */
package app.player.capture;

import android.text.TextUtils;

import app.stream.StreamListener;

import com.welnonor.player.player.CWPlayer;
import com.welnonor.player.player.OnPlayListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PlaylistCacheTask implements StreamListener {
    public final CWPlayer player;
    /**
     * The buffer must be array-backed for onStop and large enough for the whole response, or put
     * throws BufferOverflowException.
     */
    public final ByteBuffer buffer;

    public PlaylistCacheTask(CWPlayer player, ByteBuffer buffer) {
        this.player = player;
        this.buffer = buffer;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onData(byte[] data) {
        if (data.length > 0) {
            this.buffer.put(data);
        }
    }

    @Override
    public void onStop() {
        String indexText = new String(this.buffer.array(), StandardCharsets.UTF_8);
        CWPlayer player = this.player;
        if (!TextUtils.isEmpty(indexText)) {
            String httpHeaderEnd = "\r\n\r\n";
            // Only the text between the first and any second blank-line separator is parsed.
            String[] headerSplit = indexText.split(httpHeaderEnd);
            if (headerSplit.length > 1) {
                String body = headerSplit[1].trim();
                String newline = "\n";
                String[] entries = body.split(newline);
                // The list is created or cleared first so entries from an earlier index do not
                // remain.
                if (player.packetList == null) {
                    player.packetList = new ArrayList<>();
                }
                else {
                    player.packetList.clear();
                }

                for (String line : entries) {
                    if (!TextUtils.isEmpty(line)) {
                        player.parserIndexLine(line);
                    }
                }

                // An empty or header-only response notifies nothing.
                if (player.packetList.size() > 0) {
                    OnPlayListener listener = player.listener;
                    if (listener != null) {
                        listener.onCacheComplete();
                    }
                }
            }
        }
    }

    @Override
    public void onError2(int errorCode) {
        OnPlayListener listener = this.player.listener;
        if (listener != null) {
            listener.onError(errorCode);
        }
    }
}
