/*
 * Gson model for a cloud video message: the JSON key stream-push-info maps to a Linkage object,
 * and desc holds the nested user and message parts. Desc, Msg and Usr are non-static inner
 * classes, so creating one outside deserialization needs an enclosing SoftLinkage instance. Every
 * accessor returns or stores the value directly, and a field stays null when its key is missing
 * from the JSON.
 */
package com.welnonor.net.service.entity.message;

import com.google.gson.annotations.SerializedName;

/**
 * 云视频实体类
 */

public class SoftLinkage {
    /**
     * SerializedName is needed because the JSON key contains hyphens, which a Java field name
     * cannot. Gson reads and writes the field under that key, while the accessors call it
     * getLinkage and setLinkage.
     */
    @SerializedName("stream-push-info")
    private Linkage streamPushInfo;
    private Desc desc;

    public Linkage getLinkage() {
        return streamPushInfo;
    }

    public void setLinkage(Linkage video) {
        this.streamPushInfo = video;
    }

    public Desc getDesc() {
        return desc;
    }

    public void setDesc(Desc desc) {
        this.desc = desc;
    }

    public class Desc {
        private Usr usr;
        private Msg msg;

        public Msg getMsg() {
            return msg;
        }

        public void setMsg(Msg msg) {
            this.msg = msg;
        }

        public Usr getUsr() {
            return usr;
        }

        public void setUsr(Usr usr) {
            this.usr = usr;
        }
    }

    public class Msg {

        /**
         * dat keeps the message payload as one raw string, and nothing here parses it.
         */
        private String dat;

        public String getDat() {
            return dat;
        }

        public void setDat(String dat) {
            this.dat = dat;
        }
    }

    public class Usr {
        /*
        *"uid":"123456",//19位
        *"eid":"54321",//5位
        *"cid":"98765",//5位
        *"pnlAlarmTime":"2017-9-9 19:24:00.998",//"2017-9-9 19:24:00"
        *"alarmTime":"2017-9-9 19:23:59.222",//"2017-9-9 19:24:00"
        *"fr":"1920*1080,50"
        * */

        private String uid;
        /**
         * All Usr fields are strings, including the ids and the times, so values are kept exactly
         * as sent and are never parsed into numbers or dates here.
         */
        private String eid;
        private String cid;
        private String pnlAlarmTime;
        private String alarmTime;
        private String fr;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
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

        public String getPnlAlarmTime() {
            return pnlAlarmTime;
        }

        public void setPnlAlarmTime(String pnlAlarmTime) {
            this.pnlAlarmTime = pnlAlarmTime;
        }

        public String getAlarmTime() {
            return alarmTime;
        }

        public void setAlarmTime(String alarmTime) {
            this.alarmTime = alarmTime;
        }

        public String getFr() {
            return fr;
        }

        public void setFr(String fr) {
            this.fr = fr;
        }
    }


}
