/*
 * Plain data holder for one linkage rule, which ties an alarm event type from a client to a video
 * channel, with recording durations before and after the event, a delay and display names. Every
 * field has a simple getter and setter, and none of them checks, limits or converts the values.
 */
package com.welnonor.net.service.entity.linkage;

/**
 * 联动规则
 */

public class LinkageRule {
    /**
     * The getter and setter for this field keep its leading underscore, as get_id and set_id.
     */
    private int _id;////本地数据库数据

    private String clientid;//clientid master

    private String eventcode;//联动报警类型

    private String videotid;

    //联动视频通道号
    private int channel;

    //联动前时长
    private int beforesec;

    //联动后时长
    private int aftersec;

    //联动前时长
    private int beforesecEx;

    //联动后时长
    private int aftersecEx;

    //主画面索引
    private int mainchannel;

    //延时分钟
    private int delay;

    //只显示用的联动内容
    private String eventtext;

    //联动的播放终端名
    private String videoname;

    //联动的视频通道名
    private String channelname;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getEventcode() {
        return eventcode;
    }

    public void setEventcode(String eventcode) {
        this.eventcode = eventcode;
    }

    public String getVideotid() {
        return videotid;
    }

    public void setVideotid(String videotid) {
        this.videotid = videotid;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getBeforesec() {
        return beforesec;
    }

    public void setBeforesec(int beforesec) {
        this.beforesec = beforesec;
    }

    public int getAftersec() {
        return aftersec;
    }

    public void setAftersec(int aftersec) {
        this.aftersec = aftersec;
    }

    /**
     * The Ex pair has getters and setters that mirror those of beforesec and aftersec, and nothing
     * in this class relates the two pairs.
     */
    public int getBeforesecEx() {
        return beforesecEx;
    }

    public void setBeforesecEx(int beforesecEx) {
        this.beforesecEx = beforesecEx;
    }

    public int getAftersecEx() {
        return aftersecEx;
    }

    public void setAftersecEx(int aftersecEx) {
        this.aftersecEx = aftersecEx;
    }

    public int getMainchannel() {
        return mainchannel;
    }

    public void setMainchannel(int mainchannel) {
        this.mainchannel = mainchannel;
    }

    /**
     * delay is stored exactly as given, in minutes according to its field comment, while the other
     * duration fields are named in seconds.
     */
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * eventtext is for display only, so nothing here reads it to decide behaviour.
     */
    public String getEventtext() {
        return eventtext;
    }

    public void setEventtext(String eventtext) {
        this.eventtext = eventtext;
    }

    public String getVideoname() {
        return videoname;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }
}
