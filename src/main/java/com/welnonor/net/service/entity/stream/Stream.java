/*
 * Describes one media stream: its id, format, mode, name, key, a Dev object and the Meta that
 * holds its track text. getVideoWidth and isPicture both read the Meta track string. They fall
 * back to 0 or false when meta or its track is unset.
 */
package com.welnonor.net.service.entity.stream;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Stream implements Serializable {

    public static final int SD = 0x1;
    public static final int HD = 0x2;
    public static final int PICTURE = 0x3;
    public static final int TALK= 4;

    private String streamid;
    private String format;
    private int mode;
    private Dev dev;
    private Meta meta;
    private String name;
    private String key;

    /**
     * Finds the first "width=<digits>" in the track and parses the digits, so
     * "...,width=1920,height=1080,..." gives 1920. It returns 0 when nothing matches. A digit run
     * too large for an int makes parseInt throw NumberFormatException.
     */
    public int getVideoWidth() {
        int width = 0;
        if (getMeta() != null) {
            String track = getMeta().getTrack();
            if (track != null) {
                Pattern pattern = Pattern.compile("width=\\d+");
                Matcher matcher = pattern.matcher(track);
                if (matcher.find()) {
                    String s = matcher.group();
                    String[] split = s.split("=");
                    if (split.length > 1) {
                        width = Integer.parseInt(split[1]);
                    }
                }
            }
        }
        return width;
    }

    /**
     * True when "codec=jpg" appears anywhere in the track text, whichever entry holds it. The
     * sample h264/alaw track gives false.
     */
    public boolean isPicture() {
        boolean result = false;
        Meta meta = getMeta();
        if (meta != null) {
            String track = getMeta().getTrack();
            if (track != null && track.contains("codec=jpg")) {
                result = true;
            }
        }
        return result;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getStreamId() {
        return streamid;
    }

    public void setStreamId(String streamId) {
        this.streamid = streamId;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Dev getDev() {
        return dev;
    }

    public void setDev(Dev dev) {
        this.dev = dev;
    }


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }


}
