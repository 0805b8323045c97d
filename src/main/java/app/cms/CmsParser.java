/*
 * Parses a CMS media stream byte by byte with a four-state machine. All progress lives in fields,
 * so parse can be called repeatedly on chunks of any size. Header lines are read until a blank
 * line; the listener, cast to CWPlayer, is then prepared, tracks configure audio and decoders, and
 * an index range download may start. After that the parser loops: it matches the boundary, reads
 * the part's key:value lines, then reads data up to the next \r\n--. Each media frame goes to the
 * player's queue and, depending on player flags, to capture, picture cache, buffer progress and
 * recording.
 */
package app.cms;

import app.packet.MediaPacket;
import app.player.capture.CaptureCallback;
import app.player.capture.CaptureManager;
import app.player.capture.PlaylistCacheTask;
import app.stream.StreamConnection;
import app.stream.StreamRequest;
import app.talk.TalkHolder;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.player.player.CWPlayer;
import com.welnonor.player.player.OnPlayListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

/**
 * CMS状态机解析器
 */
public class CmsParser implements StreamSink {
    /**
     * Processing order is HEADER once, then DETECT_BOUNDARY, PART_HEADER and PART_BLOCK repeating
     * for each frame until an end marker is seen.
     */
    public enum CmsState {
        CMS_HEADER,  //解析CMS文件属性
        CMS_DETECT_BOUNDARY,  //解析到Frame前的分隔符
        CMS_PART_HEADER,  //解析到Frame的帧头
        CMS_PART_BLOCK,  //解析到Frame的数据区
    }

    /**
     * Every callback site casts this to CWPlayer, so it must be one when set. When it is null,
     * parsing still advances state but nothing is delivered.
     */
    public ParserListener listener;
    /**
     * Built from the header's boundary line as \r\n--value\r\n; for example boundary:abc gives a
     * 9-byte marker.
     */
    public String boundary;
    /**
     * matchIndex is the next byte of boundaryBytes to match. readLength counts every byte
     * processed across all parse calls and yields frame offsets. frameType comes from a part's t:
     * line.
     */
    public int matchIndex, readLength, frameType, partSize;
    /**
     * Counts '-' bytes that did not match the expected boundary byte; the second one ends the
     * stream.
     */
    public byte dashCount;
    /**
     * Must be set, normally to CMS_HEADER, before the first parse call, because a switch on a null
     * enum throws NullPointerException.
     */
    public CmsState state;
    public byte[] boundaryBytes;
    /**
     * frameTag and timestamp keep their last values across parts, so a part header without an f:
     * or ts: line reuses the previous frame's value.
     */
    public String frameTag;
    public long timestamp;
    public CmsHeader header = new CmsHeader();

    /**
     * Checked before each byte, so setting it stops parsing mid-chunk and makes later calls return
     * at their first byte.
     */
    public boolean interrupted; //结束解析
    /**
     * Holds one header line, one part header line or one frame body at a time and is cleared
     * between them.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024 * 2); //2MB

    /**
     * Feeds one chunk. A line or frame may span calls because partial data stays in buffer and
     * matchIndex. Inside the loop, continue moves to the next byte, break leaves only the switch,
     * and return abandons the rest of the chunk.
     */
    public void parse(byte[] buf) {
        for (byte b : buf) {
            if (interrupted) break;
            readLength++;
            switch (state) {
                case CMS_HEADER: {  //解析CMS文件属性
                    // Header lines end at \n and \r is dropped, so both CRLF and LF endings parse
                    // the same.
                    if (b == '\r') {
                        continue;
                    } else if (b == '\n') {
                        int len = buffer.position();
                        // An empty line ends the header. Its \r\n already supplied the boundary's
                        // leading CRLF, so matching starts at index 2, the first '-'.
                        if (len == 0) {
                            state = CmsState.CMS_DETECT_BOUNDARY;
                            matchIndex = 2;
                            if (null != listener) {
                                // Completing the header requires the listener to be a CWPlayer.
                                CWPlayer player = (CWPlayer) listener;
                                if (player.debugMode) {
                                    Log.i("CWPlayer", "onParserHeader() format:" + header.format + "  baseTimestamp:"
                                            + header.baseTimestamp + "  duration:" + header.duration + "  indexShift:"
                                            + header.indexShift + "  indexSize:" + header.indexSize);
                                }
                                player.cmsHeader = header;
                                // The player keeps the base timestamp so that media frame
                                // timestamps can later be made relative to it.
                                long baseTimestamp = player.baseTimestamp = header.baseTimestamp;
                                OnPlayListener playListener = player.listener;
                                if (playListener != null) {
                                    // header.duration is treated as milliseconds and divided by
                                    // 1000 for onPrepared; 125000 gives 125. When it is 0 with a
                                    // player default of 60, it becomes 60000 and then 60.
                                    int duration = (int) header.duration;
                                    if (duration == 0) {
                                        //Header无时长时使用播放器的默认时长(秒)
                                        duration = player.duration * 1000;
                                    }
                                    playListener.onPrepared(player.isH26x, duration / 1000, baseTimestamp);
                                }
                                //按Range请求下载索引区
                                if (player.playFile && header.duration != 0L) {
                                    long indexShift = header.indexShift;
                                    if (indexShift != 0L) {
                                        long indexSize = header.indexSize;
                                        // The upper bound keeps the int cast and the +10 slack
                                        // from overflowing. For example, shift 1000 and size 200
                                        // request bytes=1000-1199 into a 210-byte buffer that
                                        // PlaylistCacheTask fills.
                                        if (indexSize > 0L && indexSize <= Integer.MAX_VALUE - 10) {
                                            ByteBuffer indexBuffer = ByteBuffer.allocate((int) indexSize + 10);
                                            StreamConnection request = new StreamConnection();
                                            request.token = player.token;
                                            String range = "bytes=" + indexShift + "-" + (indexShift + indexSize - 1L);
                                            request.headers.put("Range", range);
                                            request.listener = new PlaylistCacheTask(player, indexBuffer);
                                            request.dispatch(new StreamRequest(player.server + player.streamUrl));
                                        }
                                    }
                                }
                                // Local-file playback loads the index itself and needs all three
                                // header values to be nonzero.
                                if (player.startLocalFile && header.duration != 0L && header.indexShift != 0L
                                        && header.indexSize != 0L) {
                                    player.startLoadIndex();
                                }
                            }
                            continue;
                        }
                        // Copies the line out of the shared buffer. The clear at the end resets
                        // the buffer for the next line, whichever key this line carried.
                        byte[] bytes = new byte[len];
                        buffer.position(0);
                        buffer.get(bytes, 0, len);
                        //打印Header的每一行
                        String line = new String(bytes, StandardCharsets.UTF_8);
                        Log.w("CMSParser", line);
                        // Keys are matched by prefix without the colon, and the value starts after
                        // the key plus its colon, so format:x yields x. Unknown keys are ignored.
                        // A numeric value that fails to parse is logged and leaves its field
                        // unchanged, which is 0 by default.
                        if (line.startsWith("format")) {
                            header.format = line.substring("format:".length());
                        } else if (line.startsWith("ts")) {
                            String sTs = line.substring("ts:".length());
                            try {
                                header.baseTimestamp = Long.parseLong(sTs);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("boundary")) {
                            // The CRLF on both sides lets one pattern serve two cases: the first
                            // boundary matches from index 2, and boundaries after a frame match
                            // from index 4.
                            boundary = "\r\n--" + line.substring("boundary:".length()) + "\r\n";
                            boundaryBytes = boundary.getBytes();
                        } else if (line.startsWith("duration")) {
                            String sDur = line.substring("duration:".length());
                            try {
                                header.duration = Long.parseLong(sDur);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("index-shift")) {
                            String sShift = line.substring("index-shift:".length());
                            try {
                                header.indexShift = Long.parseLong(sShift);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("index-size")) {
                            String sSize = line.substring("index-size:".length());
                            try {
                                header.indexSize = Long.parseLong(sSize);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("track")) {
                            String sTrack = line.substring("track:".length());
                            header.tracks = sTrack;

                            //第一层是用;（中文或英文）分割
                            if (!TextUtils.isEmpty(sTrack)) {
                                // Tracks are separated by ASCII or full-width semicolons and
                                // fields by commas, for example
                                // id:1,codec:h264,rate:25,width:1920,height:1080;id:2,codec:alaw,rate:8000.
                                String[] trackArray = sTrack.split("[;；]");
                                for (String oneTrack : trackArray) {
                                    //第二层是用,分割
                                    String[] values = oneTrack.split(",");
                                    // Values reset for each track, and a track without a codec
                                    // field is skipped by the dispatch below.
                                    int trackId = 0, trackRate = 0, width = 0, height = 0;
                                    String trackCodec = null;
                                    for (String oneValue : values) {
                                        if (TextUtils.isEmpty(oneValue)) continue;
                                        if (oneValue.startsWith("id")) {
                                            String sId = oneValue.substring("id:".length());
                                            if (!TextUtils.isEmpty(sId)) {
                                                // A non-numeric id, width or height is not caught,
                                                // unlike rate, so its NumberFormatException
                                                // propagates out of parse.
                                                trackId = Integer.parseInt(sId);
                                            }
                                        } else if (oneValue.startsWith("codec")) {
                                            trackCodec = oneValue.substring("codec:".length());
                                        } else if (oneValue.startsWith("rate")) {
                                            String sRate = oneValue.substring("rate:".length());
                                            if (!TextUtils.isEmpty(sRate)) {
                                                try {
                                                    trackRate = Integer.parseInt(sRate);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else if (oneValue.startsWith("width")) {
                                            String sWidth = oneValue.substring("width:".length());
                                            if (!TextUtils.isEmpty(sWidth)) {
                                                width = Integer.parseInt(sWidth);
                                            }
                                        } else if (oneValue.startsWith("height")) {
                                            String sHeight = oneValue.substring("height:".length());
                                            if (!TextUtils.isEmpty(sHeight)) {
                                                height = Integer.parseInt(sHeight);
                                            }
                                        }
                                    }
                                    if (null != listener) {
                                        CWPlayer player = (CWPlayer) listener;
                                        if (player.debugMode) {
                                            Log.i("CWPlayer", "onParserTrack()  trackId:" + trackId + "  codec:"
                                                    + trackCodec + "  rate:" + trackRate + "  " + width + "x" + height);
                                        }
                                        if (trackCodec != null) {
                                            // Codec names match case-insensitively; any other
                                            // codec leaves the player untouched.
                                            if (trackCodec.equalsIgnoreCase("alaw")) {
                                                player.audioChannel = trackId;
                                                TalkHolder holder = TalkHolder.getInstance();
                                                //采样率变化时重建AudioTrack
                                                if (holder.sampleRate != trackRate) {
                                                    holder.sampleRate = trackRate;
                                                    AudioTrack track = holder.audioTrack;
                                                    if (track != null) {
                                                        try {
                                                            track.stop();
                                                        } catch (IllegalStateException e) {
                                                            e.printStackTrace();
                                                        }
                                                        holder.audioTrack.release();
                                                        holder.audioTrack = null;
                                                    }
                                                }
                                                // The track is recreated at the current rate with
                                                // its minimum buffer size. A rejected argument
                                                // leaves audioTrack null.
                                                if (holder.audioTrack == null) {
                                                    int minBufferSize = AudioTrack.getMinBufferSize(holder.sampleRate, 2, 2);
                                                    try {
                                                        holder.audioTrack = new AudioTrack(3, holder.sampleRate, 2, 2,
                                                                minBufferSize, 1);
                                                    } catch (IllegalArgumentException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else if (trackCodec.equalsIgnoreCase("h264")) {
                                                // Either H.26x codec sets isH26x, which later routes
                                                // capture frames to CaptureManager and keeps cached
                                                // frames from being written as JPEG files.
                                                player.isH26x = true;
                                                player.videoChannel = trackId;
                                                player.initDecoder("video/avc", trackRate, width, height);
                                            } else if (trackCodec.equalsIgnoreCase("h265")) {
                                                player.isH26x = true;
                                                player.videoChannel = trackId;
                                                player.initDecoder("video/hevc", trackRate, width, height);
                                            } else if (trackCodec.equalsIgnoreCase("jpg")) {
                                                // jpg tracks clear isH26x, so captured and cached
                                                // frames of this stream are written straight to
                                                // files as pictures.
                                                player.isH26x = false;
                                                player.pictureChannel = trackId;
                                                player.preparePictureDir();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reset after every non-empty line so the next line starts at position 0.
                        buffer.clear();
                    } else {
                        try {
                            buffer.put(b);
                        } catch (BufferOverflowException e) {
                            e.printStackTrace();
                            if (null != listener) {
                                ((CWPlayer) listener).notifyError(10920);
                            }
                        }
                    }
                    break;
                }
                case CMS_DETECT_BOUNDARY: {  //解析到Frame前的分隔符
                    // Without a boundary line in the header no part can be framed. Error 10921 is
                    // reported, the chunk is abandoned, and every later call repeats this.
                    if (TextUtils.isEmpty(boundary)) {
                        Log.e("CMSParser", "Boundary Is Empty!");
                        if (null != listener) {
                            ((CWPlayer) listener).notifyError(10921);
                        }
                        return;
                    }
                    // Matching is tested first, so the boundary's own dashes advance matchIndex
                    // instead of counting as end dashes. After a frame matchIndex is 4, and for
                    // \r\n--abc\r\n the bytes a, b, c, \r, \n complete the match.
                    if (b == boundaryBytes[matchIndex]) {  //匹配分隔符
                        matchIndex++;
                    } else if (b == '-') {  //匹配结束标志
                        dashCount++;
                        if (dashCount == 2) {
                            dashCount = 0;
                            //解析结束
                            Log.w("CMSParser", "End of Stream!");
                            if (null != listener) {
                                CWPlayer player = (CWPlayer) listener;
                                if (player.debugMode) {
                                    Log.i("CWPlayer", "onParserEnd()");
                                }
                                // streamEnded tells the player that no more frames follow. The
                                // return drops any bytes after the marker in this chunk.
                                player.streamEnded = true;
                            }
                            return;
                        }
                    } else {
                        // Any other mismatch restarts matching from the first byte of the pattern.
                        matchIndex = 0;
                    }
                    if (matchIndex == boundaryBytes.length) {  //分隔符匹配成功
                        matchIndex = 0;
                        // A full match leads on to the part's header lines.
                        state = CmsState.CMS_PART_HEADER;
                    }
                    break;
                }
                case CMS_PART_HEADER: {  //解析到Frame的帧头
                    // Lines are handled as in the file header, and an empty line switches to the
                    // data block.
                    if (b == '\r') {
                        continue;
                    } else if (b == '\n') {
                        int len = buffer.position();
                        if (len == 0) {
                            state = CmsState.CMS_PART_BLOCK;
                            continue;
                        }
                        byte[] bytes = new byte[len];
                        buffer.position(0);
                        buffer.get(bytes, 0, len);
                        String line = new String(bytes, StandardCharsets.UTF_8);
                        // Prefixes are tested in order. A ts: line does not start with t:, so the
                        // two never collide. Only t:, ts: and f: values are kept for the frame.
                        if (line.startsWith("tag")) {
                            String tag = line.substring(4);
                        } else if (line.startsWith("t:")) {
                            String type = line.substring("t:".length());
                            try {
                                frameType = Integer.parseInt(type);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("ts:")) {
                            String sTs = line.substring("ts:".length());
                            try {
                                timestamp = Long.parseLong(sTs);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (line.startsWith("f")) {
                            frameTag = line.substring("f:".length());
                        } else if (line.startsWith("l")) {
                            String len2 = line.substring("l:".length());
                        }
                        buffer.clear();
                    } else {
                        try {
                            buffer.put(b);
                        } catch (BufferOverflowException e) {
                            e.printStackTrace();
                            if (null != listener) {
                                ((CWPlayer) listener).notifyError(10920);
                            }
                        }
                    }
                    break;
                }
                case CMS_PART_BLOCK: {  //解析到Frame的数据区
                    // Every data byte is stored, CR and LF included. Bytes beyond 2MB are dropped
                    // without reporting an error.
                    try {
                        buffer.put(b);
                    } catch (BufferOverflowException e) {
                        e.printStackTrace();
                    }
                    // Only a '-' can complete the \r\n-- terminator, so other bytes skip the
                    // check.
                    if (b == '\r' || b == '\n') continue;
                    if (b == '-') {
                        int size = buffer.position();
                        // Fewer than four stored bytes cannot hold the terminator.
                        if (size < "\r\n--".length()) break;
                        byte prev1 = buffer.get(size - 4);
                        byte prev2 = buffer.get(size - 3);
                        byte prev3 = buffer.get(size - 2);
                        // The terminator is the last four stored bytes. For example, ABC\r\n--
                        // gives size 7 and a 3-byte frame.
                        if (prev1 == '\r' && prev2 == '\n' && prev3 == '-') {
                            //匹配到帧结束符\r\n--
                            int len = size - "\r\n--".length();
                            byte[] bytes = new byte[len];
                            buffer.position(0);
                            buffer.get(bytes, 0, len);
                            if (null != listener) {
                                // Parts with frameType 0 are index parts and are only logged; any
                                // other type is a media frame.
                                if (frameType == 0) {
                                    //Index frame.
                                    if (null != frameTag && frameTag.equalsIgnoreCase("index")
                                            && ((CWPlayer) listener).debugMode) {
                                        Log.i("CWPlayer", "onParserIndex() length:" + len);
                                    }
                                } else {
                                    //Media frame.
                                    long ts = timestamp;
                                    String tag = frameTag;
                                    // readLength includes this final '-', so readLength - 4 is the
                                    // zero-based stream offset where the terminator starts. For
                                    // example, 100 earlier bytes, 3 data bytes and the terminator
                                    // make readLength 107 and offset 103.
                                    int offset = readLength - 4;
                                    CWPlayer player = (CWPlayer) listener;
                                    long baseTimestamp = player.baseTimestamp;
                                    //转换为相对时间戳
                                    if (ts > baseTimestamp) {
                                        ts -= baseTimestamp;
                                    }
                                    // startTime stays negative until the first media frame, which
                                    // sets it.
                                    if (player.startTime < 0L) {
                                        player.startTime = ts;
                                    }
                                    Queue<MediaPacket> queue = player.queue;
                                    if (queue != null) {
                                        queue.offer(new MediaPacket(frameType, ts, tag, len, bytes, offset));
                                        // Backpressure: once more than 300 packets are queued, the
                                        // HTTP client's paused flag is set. Nothing in parse
                                        // clears it.
                                        if (player.queue.size() > 300) {
                                            player.httpClient.paused = true;
                                        }
                                    }
                                    //截图
                                    if (player.supportCapture && player.saveCapture && !player.playFile
                                            && !player.cacheStream && !player.startLocalFile) {
                                        // H.26x frames go to CaptureManager: decodeFrame on API 21
                                        // or later, feedInput before that. saveCapture stays set
                                        // on this path. A NullPointerException there is logged and
                                        // parsing continues.
                                        if (player.isH26x) {
                                            CaptureManager captureManager = CaptureManager.getInstance();
                                            try {
                                                if (Build.VERSION.SDK_INT >= 21) {
                                                    captureManager.decodeFrame(bytes, len);
                                                } else {
                                                    captureManager.feedInput(bytes, len);
                                                }
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A JPEG frame is the picture itself. saveCapture is
                                            // cleared first so only this one frame is written, and
                                            // the callback then reports the filename.
                                            player.saveCapture = false;
                                            String path = player.captureFilename;
                                            try {
                                                File file = new File(path);
                                                FileOutputStream stream = new FileOutputStream(file);
                                                stream.write(bytes, 0, len);
                                                stream.flush();
                                                stream.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            CaptureCallback callback = player.captureCallback;
                                            if (callback != null) {
                                                callback.onCaptured(true, player.captureFilename, 0);
                                            }
                                        }
                                    }
                                    if (player.cacheStream) {
                                        // Cached packets leave out the frame bytes. A JPEG frame
                                        // is written to pictureDir + ts + .jpeg, so ts 500 gives
                                        // 500.jpeg, and that path is stored as the label.
                                        MediaPacket packet = new MediaPacket(frameType, ts, tag, len, offset);
                                        if (!player.isH26x) {
                                            String path = packet.label = player.pictureDir + ts + ".jpeg";
                                            try {
                                                File file = new File(path);
                                                FileOutputStream stream = new FileOutputStream(file);
                                                stream.write(bytes, 0, len);
                                                stream.flush();
                                                stream.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        player.alarmPictures.add(packet);
                                    }
                                    if (player.playFile || player.cacheStream || player.startLocalFile) {
                                        // Progress is reported in whole seconds and only when the
                                        // second changes. ts 2500 and ts 2900 both give 2, so
                                        // onBufferUpdate(2) fires once.
                                        int second = (int) (ts / 1000L);
                                        if (second != player.lastBufferSecond) {
                                            player.lastBufferSecond = second;
                                            OnPlayListener playListener = player.listener;
                                            if (playListener != null) {
                                                playListener.onBufferUpdate(second);
                                            }
                                        }
                                    }
                                    if (player.startTime == -1L) {
                                        player.startTime = ts;
                                    }
                                    //录像从关键帧开始
                                    if (player.recordRequested && !player.recording && !TextUtils.isEmpty(tag)
                                            && (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("j"))) {
                                        player.recording = true;
                                        player.recordStartTime = ts;
                                    }
                                    if (player.recording) {
                                        player.recordEndTime = ts;
                                        if (!TextUtils.isEmpty(tag)
                                                && (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("j"))) {
                                            // For i and j frames an index line
                                            // tag:ts,filePointer,len is cached, for example
                                            // i:500,2048,3000. The record file position is read
                                            // before this frame's writes, and an IOException
                                            // records 0.
                                            long filePointer;
                                            try {
                                                filePointer = player.recordFile.getFilePointer();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                filePointer = 0L;
                                            }
                                            player.recordIndexCached.append(tag).append(":").append(ts).append(",")
                                                    .append(filePointer).append(",").append(len)
                                                    .append("\r\n");
                                        }
                                        // Each frame is written as its own part: a fixed boundary
                                        // line, then ts, t, f and l lines, a blank line, the data
                                        // and a closing CRLF. This is the same layout this parser
                                        // reads.
                                        player.writeRecordData(("--XHFs29zHSUTjXw\r\nts:" + ts + "\r\nt:" + frameType
                                                + "\r\nf:" + tag + "\r\nl:" + len + "\r\n\r\n").getBytes());
                                        player.writeRecordData(bytes);
                                        player.writeRecordData("\r\n".getBytes());
                                    }
                                }
                            }
                            //重置状态变量
                            buffer.clear();
                            // The block state already consumed the \r\n-- of the next boundary, so
                            // matching resumes at index 4, right after those bytes.
                            state = CmsState.CMS_DETECT_BOUNDARY;
                            matchIndex = "\r\n--".length();
                        }
                    }
                    break;
                }
            }
        }
    }
}
