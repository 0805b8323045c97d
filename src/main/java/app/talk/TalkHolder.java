/*
 * Process-wide holder for talk playback state: a state code, an AudioTrack and its sample rate.
 * getInstance creates it lazily with double-checked locking, and the volatile field makes the new
 * object visible to other threads.
 */
package app.talk;

import android.media.AudioTrack;

public class TalkHolder {
    public int state;
    public AudioTrack audioTrack;
    public int sampleRate;

    public static volatile TalkHolder instance;
    public static TalkHolder getInstance() {
        if (instance == null) {
            synchronized (TalkHolder.class) {
                if (instance == null) {
                    instance = new TalkHolder();
                }
            }
        }
        return instance;
    }

}
