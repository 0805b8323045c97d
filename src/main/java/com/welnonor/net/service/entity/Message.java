/*
 * A Serializable record of one alarm-cloud message, filled through setters and read through
 * getters. transform is its only logic. It changes content and cmd in place, and the message's
 * format stays "cmd" afterwards, so calling transform a second time hands the already-rendered
 * text back to the interceptor. toString prints a fixed subset of the fields.
 */
package com.welnonor.net.service.entity;

import android.content.Context;

import com.welnonor.net.service.entity.message.Linkage;
import com.welnonor.net.service.interceptor.Interceptor;

import java.io.Serializable;

/**
 * One message of the alarm cloud, pushed ("im", "e") or read from the history. target: 1 device,
 * 2 user, 3 group, 4 task.
 */
public class Message implements Serializable {

    private String mid;
    private String time;
    private String from;
    private String to;
    private String type;
    private String format;
    private String content;
    private String cmd;
    private String code;
    private int target;
    private boolean local;
    private String eid;
    private String cid;
    private String uid;
    private String alarmTime;
    private Linkage linkage;
    private boolean hardLinkage;
    private String image;
    private String url;
    private String taskType;

    /**
     * A "cmd" message's content is the raw command, as "away,1234,": it becomes the interceptor's
     * text, and the command name is kept in cmd. Other formats, and commands the interceptor does
     * not describe, stay as they are.
     */
    public void transform(Context context, Interceptor<String> interceptor) {
        if ("cmd".equals(format) && content != null) {
            // A limit of 2 splits only at the first comma, so "away,1234," gives the name "away",
            // and content without a comma makes the whole content the name.
            String name = content.split(",", 2)[0];
            // The interceptor receives both the command name and the full original content.
            String text = interceptor.intercept(context, name, content);
            // A null answer means the interceptor does not describe this command. Both cmd and
            // content then keep their earlier values, including any cmd set through setCmd.
            if (text != null) {
                cmd = name;
                content = text;
            }
        }
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public Linkage getLinkage() {
        return linkage;
    }

    public void setLinkage(Linkage linkage) {
        this.linkage = linkage;
    }

    public void setHardLinkage(boolean hardLinkage) {
        this.hardLinkage = hardLinkage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    @Override
    public String toString() {
        // Leaves out eid, cid, uid, alarmTime, linkage, hardLinkage, url and taskType, and prints
        // content as it stands, rendered or raw depending on whether transform has run.
        return "Message{mid=" + mid + ", time=" + time + ", from=" + from + ", to=" + to + ", type=" + type
                + ", format=" + format + ", cmd=" + cmd + ", code=" + code + ", target=" + target
                + ", local=" + local + ", content=" + content + ", image=" + image + "}";
    }
}
