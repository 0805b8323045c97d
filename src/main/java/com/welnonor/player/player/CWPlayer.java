/*
 * Plays a media stream in the CMS container format and can also record it, cache it and replay it
 * from local files. Bytes come from a StreamConnection, either over HTTP from the server or over
 * P2P, or from a local file read on a worker thread, and are handed to a CmsParser. Packets
 * waiting in the shared queue are drained by an RxJava interval timer. The timer sends audio to
 * the shared AudioTrack, video to a MediaCodec that draws on videoView, and still pictures to
 * bitmapView's canvas. The flags playFile, cacheStream and startLocalFile decide how resume and
 * seekTo restart playback, and stopped and streamEnded tell the loops when to finish. A recording
 * is written with placeholder header values, then the header is rewritten once the index has been
 * appended.
 */
package com.welnonor.player.player;

import app.player.capture.CaptureCallback;
import app.player.capture.CaptureManager;
import app.player.capture.StreamCallback;
import app.player.capture.TaskExecutor;
import app.cms.CmsHeader;
import app.cms.CmsParser;
import app.cms.ParserListener;
import app.cms.StreamSink;
import app.player.codec.VideoCodec;
import app.p2p.P2pManager;
import app.packet.MediaPacket;
import app.packet.PacketInfo;
import app.storage.ReviewDirs;
import app.stream.StreamConnection;
import app.stream.StreamListener;
import app.stream.StreamRequest;
import app.talk.AudioSink;
import app.talk.PcmLookupTable;
import app.talk.TalkConnection;
import app.talk.TalkHandle;
import app.talk.TalkHolder;
import app.talk.TalkStarter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces so that the stream connection, the CMS parser and the talk
 * connection all call back into this one instance. The stream and parser listeners are wired in
 * initComponents, and the talk listener in openTalk.
 */
public class CWPlayer implements Player, StreamListener, ParserListener, AudioSink, StreamCallback {

    public OnPlayListener listener;
    public FrameLayout playWindow;
    public SurfaceView videoView;
    public SurfaceView bitmapView;
    public VideoCodec videoDecoder;
    public String pictureDir;
    public TalkHandle talkManager;
    public StreamConnection httpClient;
    public StreamSink parser;
    public CmsHeader cmsHeader;
    /**
     * Concurrent because loader tasks on TaskExecutor threads offer packets while the timer thread
     * peeks at and polls them.
     */
    public Queue<MediaPacket> queue;
    /**
     * Created in onStart only when caching. Each entry holds a packet's type, timestamp, name and
     * label; index is the payload length and flags is the offset in the cache file where the
     * payload ends. loadCachedFrames uses these to find payloads again.
     */
    public List<MediaPacket> alarmPictures;
    /**
     * Index entries built by parseIndex. findSeekTime reads key as a timestamp in milliseconds and
     * value as a byte offset.
     */
    public List<PacketInfo> packetList;
    public CaptureCallback captureCallback;
    public boolean debugMode;

    // 3: stream from the server, 2: stream over P2P
    public int mode;

    /**
     * Track numbers that packet.type is compared with in the timer. -1 matches no track until it
     * is assigned, and initState puts all three back to -1.
     */
    public int audioChannel = -1;
    public int videoChannel = -1;
    public int pictureChannel = -1;

    public String p2pAddress;
    public int p2pChannel;
    public int p2pSession;
    public String server;
    public String token;
    /**
     * The timer ends playback only when this is set and the queue is empty.
     */
    public boolean streamEnded;
    public boolean listening;
    public boolean playFile;
    public boolean cacheStream;
    public boolean recording; //录制中
    public boolean recordRequested, isH26x;
    public int lastBufferSecond;
    public String streamUrl;
    public boolean stopped;

    public String cacheFile;
    public FileOutputStream cache;

    public String streamId;
    /**
     * Timestamp base for pacing: a packet is released once its timestamp is below tick count * 20
     * + timeStamp. findSeekTime and playCachedFile move it to the seek point.
     */
    public long timeStamp;
    public long baseTimestamp;
    public int partCount;

    /**
     * Open only between startRecord and stopRecord; writeRecordData writes nothing while it is
     * null.
     */
    public RandomAccessFile recordFile;
    public StringBuilder recordIndexCached;
    public long recordStartTime;
    public long recordEndTime;
    public boolean pauseRecord;
    public boolean startLocalFile;

    /**
     * Subtracted from packet timestamps to get progress in seconds, and added to position * 1000
     * when searching the index.
     */
    public long startTime;
    /**
     * Playback position in whole seconds. It is set by seekTo and updated from video and picture
     * packets.
     */
    public int position;
    public String terminalId;
    public String captureFilename;
    public boolean supportCapture;
    public boolean captureReady;

    /**
     * Handle of the running timer subscription; disposeSubscription uses it to stop the timer.
     */
    public Disposable mDisposable;
    public boolean saveCapture;
    public int duration;

    /**
     * Timer period in milliseconds. 20 is normal speed, and setPlaySpeed shortens or lengthens it.
     */
    public int timeInterval = 20;
    /**
     * Byte offset in the cache file that loadCachedFrames has already read up to.
     */
    public int readPos;

    public FileInputStream fis;

    /**
     * The surface callback that is still waiting, kept so that a later initDecoder can remove it
     * before adding a new one.
     */
    private SurfaceHolder.Callback surfaceCallback;


    public CWPlayer() {
        initComponents();
    }

    /**
     * Both listeners are set before any data can arrive, so the parser and the connection report
     * back from the first byte on.
     */
    public final void initComponents() {
        httpClient = new StreamConnection();
        httpClient.listener = this;

        CmsParser cmsParser = new CmsParser();
        parser = cmsParser;
        cmsParser.listener = this;

        queue = new ConcurrentLinkedQueue<>();
    }

    public static Player newInstance() {
        return new CWPlayer();
    }

    @Override
    public void setPlayWindow(FrameLayout playWindow) {
        this.playWindow = playWindow;
    }

    /**
     * Only the timer period changes; every tick still moves the clock forward by 20 ms. Rate 2
     * gives a 10 ms period, so playback runs twice as fast, and rate 0.5 gives 40 ms. The new
     * value only takes effect when startTimerTask is next called.
     */
    @Override
    public void setPlaySpeed(float rate) {
        this.timeInterval = (int) (20 / rate);
    }

    @Override
    public void setToken(String token) {
        this.token = token;
        httpClient.token = token;
    }

    @Override
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Live playback from the server. It sets none of the replay flags, so resume and seekTo do
     * nothing for this stream.
     */
    @Override
    public void play(String streamId) {
        this.streamId = streamId;
        streamUrl = "/stream/" + this.streamId;
        mode = 3;
        openStream();
    }

    /**
     * Frees resources for good, whereas stop leaves them so they can be used again. The parser is
     * dropped, so later onData calls and file reads no longer parse anything.
     */
    @Override
    public void release() {
        if (debugMode) {
            Log.d("CWPlayer", "release()");
        }

        if (null != parser) {
            CmsParser cmsParser = (CmsParser) parser;
            ByteBuffer buffer = cmsParser.buffer;
            if (null != buffer) {
                ((Buffer) buffer).clear();
                cmsParser.buffer = null;
            }
            // With parser null, initState no longer resets a parser and onData skips parsing.
            parser = null;
        }

        TalkHolder talkHolder = TalkHolder.getInstance();
        Log.d("AudioTrackPlayer", "stop()");
        AudioTrack audioTrack = talkHolder.audioTrack;
        if (null != audioTrack) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // release() is called even when stop() threw, so the native track is still freed.
            talkHolder.audioTrack.release();
            talkHolder.audioTrack = null;
        }

        if (null != videoDecoder) {
            videoDecoder.release();
            videoDecoder = null;
        }

        if (null != talkManager) {
            TalkConnection connection = (TalkConnection) talkManager;
            AudioRecord audioRecord = connection.recorder;
            if (null != audioRecord) {
                audioRecord.release();
                connection.recorder = null;
            }
            if (null != connection.listener) {
                connection.listener = null;
            }
            talkManager = null;
        }

        // The capture codec is a process-wide singleton, so releasing it here affects every user
        // of CaptureManager.
        CaptureManager captureManager = CaptureManager.getInstance();
        MediaCodec captureCodec = captureManager.codec;
        if (null != captureCodec) {
            captureCodec.release();
            captureManager.codec = null;
        }
    }

    /**
     * Halts playback but keeps the decoder, the audio track and the parser so that openStream can
     * start again. All three replay flags are cleared, so a later resume does nothing.
     */
    @Override
    public void stop() {
        if (debugMode) {
            Log.d("CWPlayer", "stop()");
        }

        stopped = true;
        listening = false;
        playFile = false;
        cacheStream = false;
        startLocalFile = false;
        httpClient.stop();

        if (null != parser) {
            CmsParser cmsParser = (CmsParser) parser;
            // Unlike pause, the interrupted flag stays set here; initState clears it on the next
            // openStream.
            cmsParser.interrupted = true;
            ByteBuffer buffer = cmsParser.buffer;
            if (null != buffer) {
                ((Buffer) buffer).clear();
            }
        }

        if (null != queue) {
            queue.clear();
        }

        disposeSubscription();

        TalkHolder talkHolder = TalkHolder.getInstance();
        Log.d("AudioTrackPlayer", "stop()");
        AudioTrack audioTrack = talkHolder.audioTrack;
        if (null != audioTrack) {
            // pause followed by flush throws away queued audio without releasing the shared track.
            audioTrack.pause();
            talkHolder.audioTrack.flush();
        }

        if (null != videoDecoder) {
            Log.d("VideoCodec", "stop()");
            MediaCodec codec = videoDecoder.codec;
            if (null != codec) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null != talkManager) {
            TalkConnection connection = (TalkConnection) talkManager;
            connection.sending = false;
            AudioRecord audioRecord = connection.recorder;
            if (null != audioRecord) {
                audioRecord.stop();
            }
        }

        closeCacheOutput();

        MediaCodec captureCodec = CaptureManager.getInstance().codec;
        if (null != captureCodec) {
            try {
                captureCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops fetching and the timer but keeps the replay flags, so resume can restart from
     * position.
     */
    @Override
    public void pause() {
        stopped = true;
        streamEnded = false;
        if (null != httpClient) {
            httpClient.stop();
        }
        disposeSubscription();

        if (null != parser) {
            CmsParser cmsParser = (CmsParser) parser;
            cmsParser.interrupted = true;
            ByteBuffer buffer = cmsParser.buffer;
            if (null != buffer) {
                ((Buffer) buffer).clear();
            }
            cmsParser.interrupted = false;
            cmsParser.readLength = 0;
            // The parser waits for a part header rather than the file header, because a resumed
            // fetch starts at a part boundary in the middle of the file and has no file header.
            cmsParser.state = CmsParser.CmsState.CMS_PART_HEADER;
        }

        if (null != queue) {
            queue.clear();
        }
    }

    /**
     * Picks the restart path from the flags set by the two playFile methods and playRecord. They
     * are checked in order, so playFile wins when more than one is set.
     */
    @Override
    public void resume() {
        if (playFile) {
            resumeFromOffset();
        } else if (cacheStream) {
            playCachedFile();
        } else if (startLocalFile) {
            playRecordFile();
        }
    }

    @Override
    public void openListen() {
        // The timer writes audio only while listening is true, so the flag mutes playback even if
        // the track has no volume control.
        listening = true;
        AudioTrack audioTrack = TalkHolder.getInstance().audioTrack;
        if (null != audioTrack) {
            audioTrack.setVolume(1.0F);
        }
    }

    @Override
    public void closeListen() {
        listening = false;
        AudioTrack audioTrack = TalkHolder.getInstance().audioTrack;
        if (null != audioTrack) {
            audioTrack.setVolume(0.0F);
        }
    }

    @Override
    public void enableCapture() {
        this.supportCapture = true;
    }

    /**
     * An empty name is ignored without calling the callback. When capture is not enabled, error
     * 10946 is reported instead. The capture output path is passed on only if initDecoder has
     * already prepared the capture codec; otherwise only the file name and the saveCapture request
     * are stored.
     */
    @Override
    public void capture(String pictureName, CaptureCallback callback) {
        if (TextUtils.isEmpty(pictureName)) {
            return;
        }
        if (supportCapture) {
            captureCallback = callback;
            captureFilename = pictureName + ".jpeg";
            if (captureReady) {
                CaptureManager.getInstance().outputPath = captureFilename;
            }
            saveCapture = true;
        } else {
            if (null != listener) {
                listener.onError(10946);
            }
        }
    }

    @Override
    public void playFile(String streamId) {
        this.streamId = streamId;
        mode = 3;
        // Server-side recording download. A later seek resumes it through an HTTP Range request in
        // resumeFromOffset.
        streamUrl = "/cms/record/download?file=" + this.streamId + "&tid=" + terminalId;
        playFile = true;
        openStream();
    }

    @Override
    public void playFile(String streamId, int startPosition, int duration) {
        this.streamId = streamId;
        mode = 3;
        // Fetches a time slice of a file. onStart then opens a local cache file, and seeks replay
        // from that cache.
        streamUrl = "/file/" + this.streamId + "?start=" + startPosition + "&duration=" + duration;
        this.duration = duration;
        cacheStream = true;
        openStream();
    }

    /**
     * Only stores the P2P address, channel and session and selects mode 2. Nothing is fetched
     * until openStream is called.
     */
    @Override
    public void playRealByP2p(String p2pAddress, int streamChannel, int streamSession) {
        this.p2pAddress = p2pAddress;
        this.p2pChannel = streamChannel;
        this.p2pSession = streamSession;
        mode = 2;
    }

    @Override
    public void playRecord(String recordFilePath) {
        // In this mode streamUrl holds a local path; streamFromFile and readIndexFile open it
        // directly.
        this.streamUrl = recordFilePath;
        mode = 3;
        startLocalFile = true;
        openStream();
    }

    /**
     * Performs the same reset as pause, then restarts through the same path as resume, using the
     * new position.
     */
    @Override
    public void seekTo(int pos) {
        this.position = pos;
        stopped = true;
        streamEnded = false;
        if (null != httpClient) {
            httpClient.stop();
        }
        disposeSubscription();

        if (null != parser) {
            CmsParser cmsParser = (CmsParser) parser;
            cmsParser.interrupted = true;
            ByteBuffer buffer = cmsParser.buffer;
            if (null != buffer) {
                ((Buffer) buffer).clear();
            }
            cmsParser.interrupted = false;
            cmsParser.readLength = 0;
            cmsParser.state = CmsParser.CmsState.CMS_PART_HEADER;
        }

        if (null != queue) {
            queue.clear();
        }

        if (playFile) {
            resumeFromOffset();
        } else if (cacheStream) {
            playCachedFile();
        } else if (startLocalFile) {
            playRecordFile();
        }
    }

    @Override
    public void setTid(String tid) {
        this.terminalId = tid;
    }

    /**
     * Turns on listening first so the other side is heard. The talk connection is created once and
     * reused. In server mode it starts with the current streamId. In P2P mode it sends command 3
     * with a fresh sequence number, stores that number as queryReqId, and leaves the reply to
     * TalkStarter.
     */
    @Override
    public void openTalk() {
        openListen();

        if (null == talkManager) {
            TalkConnection connection = new TalkConnection();
            talkManager = connection;
            connection.baseUrl = server;
            connection.token = token;
            connection.listener = this;
        }

        if (mode == 3) {
            TalkConnection connection = (TalkConnection) talkManager;
            connection.streamId = streamId;
            connection.startAsync();
        } else if (mode == 2) {
            TalkConnection connection = (TalkConnection) talkManager;
            P2pManager p2pManager = P2pManager.getInstance();
            p2pManager.responseListener = new TalkStarter(connection);
            p2pManager.sendData(p2pManager.buildCommand(3, p2pManager.queryReqId = p2pManager.nextSequence()).getBytes(), 0);
        }
    }

    /**
     * Stops microphone capture and mutes playback but keeps the connection for a later openTalk.
     */
    @Override
    public void closeTalk() {
        closeListen();
        if (null != talkManager) {
            TalkConnection connection = (TalkConnection) talkManager;
            connection.sending = false;
            AudioRecord audioRecord = connection.recorder;
            if (null != audioRecord) {
                audioRecord.stop();
            }
        }
    }

    /**
     * Requires terminalId; without it error 10914 is reported. If the record directory cannot be
     * created, the file name is used alone and so resolves against the process working directory.
     * cmsHeader must already have been parsed, because its tracks value goes into the header.
     */
    @Override
    public void startRecord() {
        if (TextUtils.isEmpty(terminalId)) {
            if (null != listener) {
                listener.onError(10914);
            }
            return;
        }
        StringBuilder recordFilePath = new StringBuilder();
        String recordDir = ReviewDirs.getStorageDir(playWindow.getContext()) + "/record/" + terminalId + "/";
        File recordDirFile = new File(recordDir);
        if (!recordDirFile.exists()) {
            if (!recordDirFile.mkdirs()) {
                recordDir = "";
            }
        }
        recordFilePath.append(recordDir).append(System.currentTimeMillis()).append(".cms");

        if (debugMode) {
            Log.w("CWPlayer", "record video save path is: " + recordFilePath.toString());
        }

        try {
            if (null != recordFile) {
                recordFile.close();
                recordFile = null;
            }
            // Mode "rw" lets stopRecord seek back to offset 0 and overwrite the header.
            recordFile = new RandomAccessFile(recordFilePath.toString(), "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder head = new StringBuilder();
        head.append("format:cms").append("\r\n");
        head.append("boundary:XHFs29zHSUTjXw").append("\r\n");
        // The zero values are placeholders. padTimestamp makes every number 20 digits wide, so the
        // header stopRecord writes later has exactly the same length and overwrites this one
        // without touching the data after it.
        head.append("ts:").append(padTimestamp(0)).append("\r\n");
        head.append("track:").append(cmsHeader.tracks).append("\r\n");
        head.append("duration:").append(padTimestamp(0)).append("\r\n");
        head.append("index-shift:").append(padTimestamp(0)).append("\r\n");
        head.append("index-size:").append(padTimestamp(0)).append("\r\n");
        head.append("\r\n");

        writeRecordData(head.toString().getBytes());

        recordIndexCached = new StringBuilder();
        // recordRequested asks for recording to begin; the packets themselves are written by code
        // outside this class.
        recordRequested = true;
    }

    /**
     * Finishes the file: appends an index part, then a closing boundary, then rewrites the header
     * at offset 0 with the real values. The flags are cleared before any write, so if a write
     * fails, writeRecordData does not call back into this method.
     */
    @Override
    public void stopRecord() {
        if (debugMode) {
            Log.w("CWPlayer", "stop record stream");
        }
        recording = recordRequested = false;
        pauseRecord = false;
        if (null == recordFile) {
            return;
        }

        long indexShift = 0;
        long indexSize = 0;

        try {
            // The index starts where the media data ends. Its offset and length go into the header
            // so that readIndexFile can jump straight to it.
            indexShift = recordFile.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String indexStart = "--" + "XHFs29zHSUTjXw" + "\r\n" +
                "t:0" + "\r\n" +
                "f:index" + "\r\n" + "\r\n";
        writeRecordData(indexStart.getBytes());
        if (null != recordIndexCached) {
            writeRecordData(recordIndexCached.toString().getBytes());
        }

        try {
            indexSize = recordFile.getFilePointer() - indexShift;
        } catch (IOException e) {
            e.printStackTrace();
        }

        String lastLine = "\r\n" + "--" + "XHFs29zHSUTjXw" + "--";
        writeRecordData(lastLine.getBytes());

        // Both times come from packet timestamps stored outside this class. padTimestamp drops the
        // sign, so a negative difference is written as its absolute value.
        long duration = recordEndTime - recordStartTime;

        StringBuilder head = new StringBuilder();
        head.append("format:cms").append("\r\n");
        head.append("boundary:XHFs29zHSUTjXw").append("\r\n");
        head.append("ts:").append(padTimestamp(cmsHeader.baseTimestamp)).append("\r\n");
        head.append("track:").append(cmsHeader.tracks).append("\r\n");
        head.append("duration:").append(padTimestamp(duration)).append("\r\n");
        head.append("index-shift:").append(padTimestamp(indexShift)).append("\r\n");
        head.append("index-size:").append(padTimestamp(indexSize)).append("\r\n");
        head.append("\r\n");

        try {
            recordFile.seek(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeRecordData(head.toString().getBytes());

        try {
            if (null != recordFile) {
                recordFile.close();
                recordFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }


    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        Log.w("CWPlayer", "================================");
        Log.w("CWPlayer", "|  version:1.5.0  code:5  |");
        Log.w("CWPlayer", "================================");
    }

    /**
     * Bytes are parsed first and then written unchanged to the cache file, so the cache is a copy
     * of the CMS stream that the offsets in alarmPictures point into.
     */
    @Override
    public void onData(byte[] data) {
        if (null != parser) {
            ((CmsParser) parser).parse(data);
        }
        if (cacheStream) {
            try {
                if (null != cache) {
                    cache.write(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The timer starts with the connection, so packets play as soon as they reach the queue. The
     * cache file gets a new name based on the current time, and any cache left open from before is
     * closed first.
     */
    @Override
    public void onStart() {
        if (debugMode) {
            Log.w("CWPlayer", "onStreamStart()");
        }

        startTimerTask();

        if (cacheStream) {
            alarmPictures = new ArrayList<>();
            StringBuilder cacheFilePath = new StringBuilder();
            String cacheDir = ReviewDirs.getReviewDir(playWindow.getContext()) + "/video/";
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists()) {
                if (!cacheDirFile.mkdirs()) {
                    cacheDir = "";
                }
            }
            cacheFilePath.append(cacheDir).append(System.currentTimeMillis()).append(".cms");
            cacheFile = cacheFilePath.toString();
            if (debugMode) {
                Log.w("CWPlayer", "Cache File Path: " + cacheFile);
            }
            try {
                if (null != cache) {
                    cache.close();
                    cache = null;
                }
                cache = new FileOutputStream(cacheFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing the cache before calling onCacheComplete makes sure the file is fully written before
     * the listener reads it.
     */
    @Override
    public void onStop() {
        if (debugMode) {
            Log.w("CWPlayer", "onStreamEnd()");
        }
        if (cacheStream) {
            closeCacheOutput();
            if (null != listener) {
                listener.onCacheComplete();
            }
        }
    }

    @Override
    public void onError2(int errCode) {
        if (debugMode) {
            Log.w("CWPlayer", "onStreamFailed() " + errCode);
        }
        if (null != listener) {
            listener.onError(errCode);
        }
    }

    public void notifyError(int errCode) {
        //cms解析失败，返回错误信息
        if (debugMode) {
            Log.i("CWPlayer", "onParserError()");
        }
        if (null != listener) {
            listener.onError(errCode);
        }
    }

    /**
     * Checks are made in this order: play window (10910), then for server mode server (10911),
     * streamId (10912) and token (10913), then for P2P mode address (10915). The two surface views
     * are created once and reused. Local files skip the network checks because startLocalPlay
     * reads from disk.
     */
    public final void openStream() {
        if (null == playWindow) {
            if (null != listener) {
                listener.onError(10910); //播放失败
            }
            return;
        }
        //创建SurfaceView
        if (null == bitmapView) {
            bitmapView = new SurfaceView(playWindow.getContext());
            bitmapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            playWindow.addView(bitmapView);
        }
        if (null == videoView) {
            videoView = new SurfaceView(playWindow.getContext());
            videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            playWindow.addView(videoView);
        }
        // startLocalPlay runs initState itself, so the shared reset below is not repeated.
        if (startLocalFile) {
            startLocalPlay();
            return;
        }

        if (mode == 3) {
            if (TextUtils.isEmpty(server)) {
                if (null != listener) {
                    listener.onError(10911);
                }
                return;
            }

            if (TextUtils.isEmpty(streamId)) {
                if (null != listener) {
                    listener.onError(10912);
                }
                return;
            }

            if (TextUtils.isEmpty(token)) {
                if (null != listener) {
                    listener.onError(10913);
                }
                return;
            }
        }

        if (mode == 2) {
            if (TextUtils.isEmpty(p2pAddress)) {
                if (null != listener) {
                    listener.onError(10915);
                }
                return;
            }
        }

        // Resets timing, channels and the parser before the request, so no data from the previous
        // stream can mix with the new one.
        initState();

        if (mode == 3) {
            httpClient.dispatch(new StreamRequest(server + streamUrl));
        } else if (mode == 2) {
            //P2P流，直接赋值p2pSession
            httpClient.dispatch(new StreamRequest(p2pAddress, p2pChannel, p2pSession));
        }
    }

    /**
     * Returns the parser to expecting the file header, empties the queue and drops buffered audio,
     * so the next stream starts clean.
     */
    public final void initState() {
        audioChannel = -1;
        videoChannel = -1;
        pictureChannel = -1;

        timeStamp = -1;
        startTime = -1;

        stopped = false;
        listening = false;
        streamEnded = false;
        saveCapture = false;

        if (null != parser) {
            CmsParser cmsParser = (CmsParser) parser;
            cmsParser.state = CmsParser.CmsState.CMS_HEADER;
            ByteBuffer buffer = cmsParser.buffer;
            if (null == buffer) {
                // A 2 MiB buffer is allocated once and then cleared and reused, so repeated opens
                // do not allocate again.
                cmsParser.buffer = ByteBuffer.allocate(2097152);
            } else {
                ((Buffer) buffer).clear();
            }
            cmsParser.readLength = 0;
            cmsParser.frameType = -1;
            cmsParser.partSize = 0;
            cmsParser.interrupted = false;
        }

        if (null != queue) {
            queue.clear();
        }

        TalkHolder talkHolder = TalkHolder.getInstance();
        Log.d("AudioTrackPlayer", "stop()");
        AudioTrack audioTrack = talkHolder.audioTrack;
        if (null != audioTrack) {
            audioTrack.pause();
            talkHolder.audioTrack.flush();
        }
    }


    /**
     * The first tick comes after 100 ms and the later ones every timeInterval ms. count is the
     * tick number, so the release threshold count * 20 + timeStamp moves 20 ms per tick. With
     * timeStamp 5000 at tick 10 the threshold is 5200: a packet stamped 5180 is played and one
     * stamped 5210 waits. At most one packet leaves the queue per tick.
     */
    public final void startTimerTask() {
        Observable.interval(100, timeInterval, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long count) {

                // streamEnded on its own is not enough; queued packets still play before
                // onComplete is called.
                if (streamEnded && queue.size() == 0) {
                    disposeSubscription();
                    if (null != listener) {
                        listener.onComplete();
                    }
                    return;
                }

                MediaPacket packet = queue.peek();

                if (null == packet) {
                    return;
                }
                long packetTime = packet.timestamp;
                if (packetTime < count * 20 + timeStamp) {
                    queue.poll();
                    if (packet.type == audioChannel) {
                        // Audio is written only at normal speed (timeInterval 20), so playback at
                        // other speeds is silent.
                        if (listening && timeInterval == 20) {
                            TalkHolder talkHolder = TalkHolder.getInstance();
                            byte[] audioData = packet.data;
                            if (null != talkHolder.audioTrack) {
                                // expand each 8-bit sample to 16-bit little-endian PCM
                                byte[] pcm = new byte[audioData.length * 2];
                                int offset = 0;
                                for (int i = 0; i < audioData.length; i++) {
                                    // Each 8-bit code becomes one 16-bit sample written low byte
                                    // first, doubling the length: 160 input bytes give 320 bytes
                                    // of PCM.
                                    short sample = PcmLookupTable.table[audioData[i] & 0xff];
                                    pcm[offset++] = (byte) sample;
                                    pcm[offset++] = (byte) (sample >> 8);
                                }
                                talkHolder.audioTrack.write(pcm, 0, pcm.length);
                                try {
                                    // play() is called after every write so the track starts as
                                    // soon as it has data. The IllegalStateException catch covers
                                    // a track that is not ready.
                                    talkHolder.audioTrack.play();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (packet.type == videoChannel) {
                        // release() on another thread may drop the decoder and its codec between frames
                        VideoCodec decoder = videoDecoder;
                        MediaCodec codec = null != decoder ? decoder.codec : null;
                        if (null != videoView && null != codec) {
                            byte[] frame = packet.data;
                            // packet.index holds the number of valid payload bytes, which may be
                            // fewer than frame.length.
                            int length = packet.index;
                            if (Build.VERSION.SDK_INT >= 21) {
                                try {
                                    // A timeout of -1 blocks the timer thread until the decoder
                                    // has a free input buffer.
                                    int inputIndex = codec.dequeueInputBuffer(-1L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                                        if (null != inputBuffer) {
                                            ((Buffer) inputBuffer).clear();
                                            inputBuffer.put(frame, 0, length);
                                            codec.queueInputBuffer(inputIndex, 0, length, 0L, 0);
                                        }
                                    }
                                    // Output is polled with a zero timeout, and every output
                                    // buffer ready so far is released, so the codec does not run
                                    // short of output buffers.
                                    int outputIndex = codec.dequeueOutputBuffer(decoder.bufferInfo, 0L);
                                    while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        if (outputIndex >= 0) {
                                            // Only buffers with data are rendered to the surface;
                                            // empty ones are released without drawing.
                                            codec.releaseOutputBuffer(outputIndex, decoder.bufferInfo.size > 0);
                                        }
                                        outputIndex = codec.dequeueOutputBuffer(decoder.bufferInfo, 0L);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    ByteBuffer[] inputBuffers = codec.getInputBuffers();
                                    int inputIndex = codec.dequeueInputBuffer(-1L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                                        if (null != inputBuffer) {
                                            ((Buffer) inputBuffer).clear();
                                            inputBuffer.put(frame, 0, length);
                                            codec.queueInputBuffer(inputIndex, 0, length, 0L, 0);
                                        }
                                    }
                                    int outputIndex = codec.dequeueOutputBuffer(decoder.bufferInfo, 0L);
                                    while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        if (outputIndex >= 0) {
                                            codec.releaseOutputBuffer(outputIndex, decoder.bufferInfo.size > 0);
                                        }
                                        outputIndex = codec.dequeueOutputBuffer(decoder.bufferInfo, 0L);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (playFile || cacheStream || startLocalFile) {
                            // Progress is in whole seconds from startTime and is reported only
                            // when the second changes. With startTime 1000, a packet at 4500 gives
                            // (4500 - 1000) / 1000 = 3.
                            int stamp = (int) ((packet.timestamp - startTime) / 1000);
                            if (stamp == position) {
                                return;
                            }
                            position = stamp;
                            if (null != listener) {
                                listener.onProgress(position);
                            }
                        }
                    } else if (packet.type == pictureChannel) {
                        byte[] pictureData = packet.data;
                        if (null != bitmapView) {
                            if (null != bitmapView.getHolder() && null != bitmapView.getHolder().getSurface()) {
                                if (bitmapView.getHolder().getSurface().isValid()) {
                                    // The canvas is locked only on a valid surface, and the
                                    // finally block always posts it, even when decoding fails.
                                    Canvas canvas = bitmapView.getHolder().lockCanvas();
                                    try {
                                        if (null != pictureData) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                                            // The bitmap is scaled into a rectangle the size of
                                            // the measured view, so aspect ratio is not kept.
                                            Rect src = new Rect(0, 0, bitmapView.getMeasuredWidth(), bitmapView.getMeasuredHeight());
                                            canvas.drawBitmap(bitmap, null, src, new Paint());
                                            if (!bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        bitmapView.getHolder().unlockCanvasAndPost(canvas);
                                    }
                                }
                            }
                        }

                        // For pictures, progress is reported only for downloaded and cached
                        // playback, not for local record files.
                        if (playFile || cacheStream) {
                            int stamp = (int) ((packet.timestamp - startTime) / 1000);
                            if (stamp == position) {
                                return;
                            }
                            position = stamp;
                            if (null != listener) {
                                listener.onProgress(position);
                            }
                        }
                    }
                }

            }

            // Any error raised in the timer chain is reported as code 10933.
            @Override
            public void onError(Throwable e) {
                if (null != listener) {
                    listener.onError(10933);
                }
            }

            @Override
            public void onComplete() {
                if (null != listener) {
                    listener.onComplete();
                }
            }
        });

    }

    /**
     * If the mime type changes, the old decoder is released together with the shared capture
     * codec, which was set up for the same type. If the surface does not exist yet, setup waits
     * for a surfaceCreated callback, and any earlier waiting callback is removed so only one
     * remains. When capture is enabled, a second decoder is configured without a surface; if that
     * fails, 10943 is reported through onCaptureResult.
     */
    public final void initDecoder(String mime, int frameRate, int width, int height) {
        if (null != bitmapView) {
            // Posting hides the picture overlay on the UI thread, because initDecoder may run on a
            // worker thread.
            bitmapView.post(() -> hideOverlay());
        }

        if (null != videoDecoder) {
            if (!videoDecoder.mimeType.equalsIgnoreCase(mime)) {
                videoDecoder.release();
                videoDecoder = null;
                CaptureManager captureManager = CaptureManager.getInstance();
                MediaCodec captureCodec = captureManager.codec;
                if (null != captureCodec) {
                    captureCodec.release();
                    captureManager.codec = null;
                }
            }
        }

        if (null == videoDecoder) {
            videoDecoder = new VideoCodec();
        }

        if (null != videoView) {
            if (!videoView.getHolder().getSurface().isValid()) {
                if (null != surfaceCallback) {
                    videoView.getHolder().removeCallback(surfaceCallback);
                }
                surfaceCallback = new SurfaceHolder.Callback2() {
                    @Override
                    public void surfaceRedrawNeeded(SurfaceHolder holder) {

                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // The callback removes itself so that initialize runs once per initDecoder
                        // call and not again when the surface is recreated.
                        holder.removeCallback(this);
                        surfaceCallback = null;
                        // The field is read at callback time, so a decoder released in the
                        // meantime is skipped.
                        VideoCodec decoder = videoDecoder;
                        if (null != decoder) {
                            decoder.initialize(holder.getSurface(), width, height, frameRate, mime);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {

                    }
                };
                videoView.getHolder().addCallback(surfaceCallback);
            } else {
                videoDecoder.initialize(videoView.getHolder().getSurface(), width, height, frameRate, mime);
            }
        }

        if (supportCapture) {
            CaptureManager captureManager = CaptureManager.getInstance();
            Log.d("CaptureManager", "init()");
            captureManager.player = this;
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            // Bitrate is set to one bit per pixel per second, so 1280x720 gives 921600.
            format.setInteger("bitrate", width * height);
            format.setInteger("frame-rate", frameRate);
            try {
                if (null == captureManager.codec) {
                    captureManager.codec = MediaCodec.createDecoderByType(mime);
                }
                captureManager.codec.configure(format, null, null, 0);
                captureManager.codec.start();
                captureReady = true;
            } catch (Exception e) {
                e.printStackTrace();
                StreamCallback captureListener = captureManager.player;
                if (null != captureListener) {
                    ((CWPlayer) captureListener).onCaptureResult(10943);
                }
            }
        }
    }

    /**
     * An "i" line such as "i0:1500,4096,800" gives key 1500 and value 4096. A "tag" line needs at
     * least seven fields after the colon and uses the second and third of them. Lines that match
     * neither form, or have too few fields, still add an entry with null key and value, which
     * findSeekTime skips when parsing fails. packetList must already exist; parseIndex creates it.
     */
    public final void parserIndexLine(String line) {

        PacketInfo packetInfo = new PacketInfo();
        if (line.startsWith("i")) {
            String[] items = line.split(":");
            if (items.length >= 2) {
                String frameId = items[0];
                String[] frameInfo = items[1].split(",");
                if (frameInfo.length >= 3) {
                    packetInfo.key = frameInfo[0];
                    packetInfo.value = frameInfo[1];
                    String frameLength = frameInfo[2];
                }
            }
        } else if (line.startsWith("tag")) {
            String[] items = line.split(":");
            if (items.length >= 2) {
                String[] frameInfo = items[1].split(",");
                if (frameInfo.length >= 7) {
                    String frameId = items[0];
                    packetInfo.key = frameInfo[1];
                    packetInfo.value = frameInfo[2];
                    String tagKind = frameInfo[3];
                    String tagLabel = frameInfo[4];
                    String tagData = frameInfo[6];
                }
            }
        }

        packetList.add(packetInfo);
    }

    /**
     * Runs on a TaskExecutor thread: it waits 500 ms, starts the timer, then reads the file in
     * 2048-byte chunks from startAt and feeds each chunk to the parser. It ends when stopped is
     * set or when the end of the file is reached.
     */
    public final void streamFromFile(long startAt) {
        try {
            Thread.sleep(500);
            int index = 0;
            stopped = false;

            startTimerTask();

            RandomAccessFile accessFile = new RandomAccessFile(streamUrl, "r");

            accessFile.seek(startAt);

            while (true) {
                if (stopped) {
                    return;
                }

                byte[] buffer = new byte[2048];
                index = accessFile.read(buffer);
                if (index > 0) {
                    if (null != parser) {
                        ((CmsParser) parser).parse(buffer);
                    }
                }

                // throttle reading while the playback queue is filling up
                int sleepNum = 0;
                int size = queue.size();
                // No delay at 70 queued packets or fewer, then 40, 80 and 160 ms as the queue
                // passes 70, 200 and 300, and 300 ms above 400.
                if (size <= 400) {
                    if (size > 300) {
                        sleepNum = 160;
                    } else if (size > 200) {
                        sleepNum = 80;
                    } else if (size > 70) {
                        sleepNum = 40;
                    }
                } else {
                    sleepNum = 300;
                }

                Thread.sleep(sleepNum);

                // End of file is checked after the sleep, so the loop ends only on the read that
                // returns -1.
                if (-1 == index) {
                    break;
                }
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads the absolute value with zeros to 20 characters, so 1234 becomes sixteen zeros
     * followed by 1234. Longer values are returned unchanged, and the sign is dropped.
     */
    public final String padTimestamp(long stamp) {
        String input = String.valueOf(Math.abs(stamp));
        StringBuilder str = new StringBuilder(input);
        for (int i = input.length(); i < 20; i++) {
            str.insert(0, "0");
        }
        return str.toString();
    }

    private void showOverlay() {
        bitmapView.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        bitmapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the picture overlay and creates a new time-stamped image directory for each call. If
     * the directory cannot be created, pictureDir becomes empty.
     */
    public final void preparePictureDir() {
        if (null != bitmapView) {
            bitmapView.post(() -> showOverlay());
        }
        String dir = ReviewDirs.getReviewDir(playWindow.getContext()) + "/image/" + System.currentTimeMillis() + "/";
        File dirFile = new File(dir);
        pictureDir = !dirFile.exists() && !dirFile.mkdirs() ? "" : dir;
    }

    /**
     * Skips everything up to the first blank line, which is the part header, then passes each
     * non-empty line of the body to parserIndexLine. The list is cleared for every parse, and
     * onCacheComplete is called only when at least one entry was added.
     */
    public final void parseIndex(String index) {
        if (TextUtils.isEmpty(index)) {
            return;
        }
        String[] items = index.split("\r\n\r\n");
        if (items.length > 1) {
            items = items[1].trim().split("\n");
            if (null == packetList) {
                packetList = new ArrayList<>();
            } else {
                packetList.clear();
            }
            for (String item : items) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                parserIndexLine(item);
            }
            if (packetList.size() > 0) {
                if (null != listener) {
                    listener.onCacheComplete();
                }
            }
        }
    }

    /**
     * Reads exactly indexSize bytes starting at indexShift, both taken from the file header, and
     * decodes them with the platform default charset.
     */
    private void readIndexFile() {
        try {
            RandomAccessFile file = new RandomAccessFile(streamUrl, "r");
            file.seek(cmsHeader.indexShift);
            byte[] indexBytes = new byte[(int) (cmsHeader.indexSize)];
            file.read(indexBytes);
            file.close();
            parseIndex(new String(indexBytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed write ends a recording that is in progress, as stated below.
     */
    public final void writeRecordData(byte[] data) {
        try {
            if (null != recordFile) {
                recordFile.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write ends the recording. Writes made by stopRecord itself, after the
            // flags are cleared, do not call it again.
            if (recording || recordRequested) {
                stopRecord();
            }
        }
    }

    /**
     * Safe to call when no cache is open; the stream is set to null so a second call does nothing.
     */
    public final void closeCacheOutput() {
        if (debugMode) {
            Log.w("CWPlayer", "stop download stream");
        }
        try {
            if (null != cache) {
                cache.close();
                cache = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to resume from the byte offset of the nearest index entry, for example
     * "Range: bytes=4096-". findSeekTime has already moved timeStamp to match that entry.
     */
    public final void resumeFromOffset() {
        long timeStart = findSeekTime();
        httpClient.headers.put("Range", "bytes=" + timeStart + "-");
        httpClient.dispatch(new StreamRequest(server + streamUrl));
    }

    public final void playFromSeekTime() {
        long startAt = findSeekTime();
        streamFromFile(startAt);
    }

    public final void playFromStart() {
        streamFromFile(0);
    }

    /**
     * Runs on a worker thread because streamFromFile sleeps and blocks on file reads.
     */
    public final void playRecordFile() {
        TaskExecutor.getInstance().execute(this::playFromSeekTime);
    }

    /**
     * First picks the video key frame ("i") or picture nearest to position * 1000 ms, within 2000
     * ms, and stops searching once the distance starts growing; if none is that close, it starts
     * from entry 0. It then reads each payload from that point on in file order and queues it.
     * With readPos 0, a packet with flags 5000 and index 800 skips 4200 bytes and reads 800; a
     * next packet with flags 7000 and index 500 then skips 7000 - 500 - 5000 = 1500.
     */
    public final void loadCachedFrames() {
        int index = 0;
        int time = 2000;
        for (int i = 0; i < alarmPictures.size(); i++) {
            MediaPacket packet = alarmPictures.get(i);
            if ((packet.type == videoChannel && packet.name.equalsIgnoreCase("i")) ||
                    packet.type == pictureChannel) {
                int diff = (int) Math.abs(packet.timestamp - position * 1000);
                if (diff < time) {
                    time = diff;
                    index = i;
                }
                if (time != 2000) {
                    if (diff > time) {
                        break;
                    }
                }
            }

        }

        // readPos holds the stream offset already consumed, so the first skip is flags - index.
        readPos = 0;

        for (int i = index; i < alarmPictures.size(); i++) {
            MediaPacket packet = alarmPictures.get(i);
            byte[] bytes = new byte[packet.index];
            try {
                if (null != fis) {
                    fis.skip(packet.flags - packet.index - readPos);
                    fis.read(bytes);

                    readPos = packet.flags;

                    if (null != queue) {
                        queue.offer(new MediaPacket(packet.type, packet.timestamp, packet.name, packet.index, bytes, packet.flags));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The stream is closed after one pass, so the next playCachedFile opens the cache file
        // again from the beginning; readPos is reset to match.
        try {
            if (null != fis) {
                fis.close();
                fis = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting timeStamp to position * 1000 lines the timer clock up with the packets loaded from
     * the seek point. Nothing starts if the cache file cannot be opened.
     */
    public final void playCachedFile() {
        try {
            if (null == fis) {
                fis = new FileInputStream(cacheFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != fis) {
            timeStamp = position * 1000;

            TaskExecutor.getInstance().execute(this::loadCachedFrames);

            startTimerTask();
        }
    }

    /**
     * initState runs here because openStream returns before its own call to initState when a local
     * file is played.
     */
    public final void startLocalPlay() {
        initState();
        TaskExecutor.getInstance().execute(this::playFromStart);
    }

    /**
     * Searches for the entry whose timestamp is closest to startTime + position * 1000, accepting
     * it only within 2000 ms. With startTime 10000 and position 5 the target is 15000. Given
     * entries 14000 (diff 1000), 15500 (diff 500) and 17000 (diff 2000), it returns the offset of
     * 15500 as soon as the distance grows again. It also sets timeStamp to the chosen key. It
     * returns 0, meaning the start of the file, when the list is null or no entry is close enough.
     */
    public final long findSeekTime() {
        if (null == packetList) {
            return 0;
        }
        long seekPoint = 0;
        int differ = 2000;
        for (PacketInfo packet : packetList) {
            int diff;
            try {
                diff = (int) (Math.abs(Long.parseLong(packet.key) - startTime - position * 1000));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                continue;
            }
            if (diff < differ) {
                try {
                    seekPoint = Long.parseLong(packet.value);
                    timeStamp = Long.parseLong(packet.key);
                    differ = diff;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    differ = diff;
                    continue;
                }
            }
            // Until an entry within range has been found, the early exit is skipped, so entries
            // before the target do not end the search.
            if (differ == 2000) {
                continue;
            }
            if (diff > differ) {
                return seekPoint;
            }
        }

        return seekPoint;
    }

    /**
     * Only a live subscription is disposed and set to null; a handle that is already disposed is
     * left as it is.
     */
    public final void disposeSubscription() {
        if (null != mDisposable) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
                mDisposable = null;
            }
        }
    }

    /**
     * Clears the pending capture request and reports failure to the caller with resultCode,
     * together with the requested file name.
     */
    public void onCaptureResult(int resultCode) {
        saveCapture = false;
        if (null != captureCallback) {
            captureCallback.onCaptured(false, captureFilename, resultCode);
        }
    }

    @Override
    public List<PacketInfo> getIndexList() {
        return packetList;
    }

    /**
     * Returns the label of each cached packet in order, or an empty list before any caching.
     */
    @Override
    public List<String> getAlarmPicture() {
        List<String> files = new ArrayList<>();
        for (int i = 0; null != alarmPictures && i < alarmPictures.size(); i++) {
            MediaPacket packet = alarmPictures.get(i);
            files.add(packet.label);
        }
        return files;
    }

    public void notifyTalkClosed() {
        if (null != listener) {
            listener.onTalkOpen(false);
        }
    }

    /**
     * An index larger than this limit is rejected with 10942 before any memory is allocated for
     * it. Otherwise it is read on a worker thread.
     */
    public final void startLoadIndex() {
        if (cmsHeader.indexSize > 28748867L) {
            if (null != listener) {
                listener.onError(10942);
            }
            return;
        }
        TaskExecutor.getInstance().execute(this::readIndexFile);
    }

    /**
     * Passes parser or component error codes straight on to the listener, if one is set.
     */
    public void reportError(int errCode) {
        if (null != listener) {
            listener.onError(errCode);
        }
    }
}
