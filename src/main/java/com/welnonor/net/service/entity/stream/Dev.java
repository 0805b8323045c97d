package com.welnonor.net.service.entity.stream;

import java.io.Serializable;

/**
 * The device side of a stream: its type (0 means none) and the keys of the video channel and the
 * audio entry it carries, such as "ch1".
 */
public class Dev implements Serializable {

    /**
     * A missing type reads as 0, the same as none.
     */
    private int type;
    private String videos;
    private String audios;

    public int getType() {
        return type;
    }

    public String getVideos() {
        return videos;
    }

    public String getAudios() {
        return audios;
    }
}
