package com.welnonor.player.player;

/**
 * 播放回调; called on the player's worker threads, not on the main thread.
 */
public interface OnPlayListener {
    /** The stream header was read: video or picture track, duration in seconds, base timestamp. */
    void onPrepared(boolean isVideo, int duration, long timestamp);

    /**
     * Implementations must post to the main thread before touching views.
     */
    void onBufferUpdate(int position);

    void onProgress(int position);

    void onCacheComplete();

    void onTalkOpen(boolean isOpen);

    void onComplete();

    /** An HTTP status or one of the player's error numbers (109xx). */
    void onError(int errorCode);
}
