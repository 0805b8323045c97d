package com.welnonor.net.service.entity.message;

import java.io.Serializable;
import java.util.List;

/**
 * A video linkage of an alarm: the device and channel to play, the clip's start and duration in
 * seconds around the alarm time, and the server to fetch it from. Several linkages travel as the
 * extras of one.
 */
public class Linkage implements Serializable {

    private String tid;
    private String deviceName;
    private String channelName;
    /**
     * ch, start and duration have setters only; Gson and serialization go through the fields.
     */
    private int ch;
    private String eid;
    private int start;
    private int duration;
    /**
     * Named as the JSON key, since Gson fills fields by name; its getter is getTimeAlarm.
     */
    private String t_alarm;
    private String server;
    /**
     * Each extra is itself a Linkage, so serializing one writes its whole nested list too.
     */
    private List<Linkage> extras;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setCh(int ch) {
        this.ch = ch;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTimeAlarm() {
        return t_alarm;
    }

    public void setT_alarm(String t_alarm) {
        this.t_alarm = t_alarm;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public List<Linkage> getExtras() {
        return extras;
    }

    public void setExtras(List<Linkage> extras) {
        this.extras = extras;
    }
}
