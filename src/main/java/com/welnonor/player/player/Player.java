/*
 * Declares a streaming player's operations: setters for its window, speed, token, server and tid,
 * playback of live streams by id, stored files, P2P channels or local record paths, and controls
 * for pausing, seeking, listening, talking, capture and recording. Progress, completion and errors
 * go back through the OnPlayListener given to setOnPlayListener, and getIndexList and
 * getAlarmPicture return the packet index and alarm pictures as lists.
 */
package com.welnonor.player.player;

import android.widget.FrameLayout;

import app.packet.PacketInfo;
import app.player.capture.CaptureCallback;

import java.util.List;

/**
 * 流媒体播放器: live streams, cloud and local .cms records, listen, talk, capture and recording.
 */
public interface Player {
    void setPlayWindow(FrameLayout playWindow);

    void setPlaySpeed(float rate);

    void setToken(String token);

    void setServer(String server);

    void play(String streamId);

    void release();

    void stop();

    void pause();

    void resume();

    void openListen();

    void closeListen();

    void enableCapture();

    void capture(String pictureName, CaptureCallback callback);

    void playFile(String streamId);

    void playFile(String streamId, int startPosition, int duration);

    void playRealByP2p(String p2pAddress, int streamChannel, int streamSession);

    void playRecord(String recordFilePath);

    void seekTo(int pos);

    void setTid(String tid);

    void openTalk();

    void closeTalk();

    void startRecord();

    void stopRecord();

    void setOnPlayListener(OnPlayListener listener);

    void setDebugMode(boolean debugMode);

    List<PacketInfo> getIndexList();

    List<String> getAlarmPicture();
}
