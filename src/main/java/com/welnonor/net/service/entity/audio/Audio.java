package com.welnonor.net.service.entity.audio;

/**
 * An audio entry of a device; channel holds its key in the audios map.
 */
public class Audio {

    private String name;
    /**
     * Equals this entry's key in the audios map, such as "ch1".
     */
    private String channel;

    public String getName() {
        return name;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
