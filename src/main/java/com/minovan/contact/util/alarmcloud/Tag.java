/*
 * Holds one tag record as plain string fields with matching getters and setters: a key and value,
 * tag and clip timestamps, an offset, a creation time, and chunk and clip values. Nothing is
 * converted or validated, so each field stays null until it is set.
 */
package com.minovan.contact.util.alarmcloud;

public class Tag {

    private String key;//字段名称
    private String value;//字段数值
    /**
     * Both timestamps are stored as strings, so callers must parse them to use them as numbers.
     */
    private String tag_ts;//标签时间戳
    private String clip_ts;//文件时间戳
    /**
     * The offset is also stored as a string, exactly as it was set.
     */
    private String shift;//标签偏移
    private String t_create;//标签创建时间
    private String chunk;
    private String clip;

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getClip() {
        return clip;
    }

    public void setClip(String clip) {
        this.clip = clip;
    }
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTag_ts() {
        return tag_ts;
    }

    public void setTag_ts(String tag_ts) {
        this.tag_ts = tag_ts;
    }

    public String getClip_ts() {
        return clip_ts;
    }

    public void setClip_ts(String clip_ts) {
        this.clip_ts = clip_ts;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getT_create() {
        return t_create;
    }

    public void setT_create(String t_create) {
        this.t_create = t_create;
    }
}
