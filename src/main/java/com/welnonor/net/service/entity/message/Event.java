package com.welnonor.net.service.entity.message;

/**
 * The payload of an event message: usr holds the alarm's ids and time, msg the text and ext a
 * linkage; msg.dat is text here, EventCim has the shape where it holds content.
 */
public class Event {

    private Usr usr;
    private Msg msg;
    private Ext ext;

    public Usr getUsr() {
        return usr;
    }

    public Msg getMsg() {
        return msg;
    }

    public Ext getExt() {
        return ext;
    }

    /**
     * EventCim's Usr and Ext extend these, so both payload shapes share the fields.
     */
    public static class Usr {
        private String eid;
        private String cid;
        private String uid;
        private String alarmTime;

        public String getEid() {
            return eid;
        }

        public String getCid() {
            return cid;
        }

        public String getUid() {
            return uid;
        }

        public String getAlarmTime() {
            return alarmTime;
        }
    }

    public static class Msg {
        /**
         * A string here; a payload whose dat is an object must be read as EventCim, as Gson
         * rejects an object for a string.
         */
        private String dat;

        public String getDat() {
            return dat;
        }
    }

    public static class Ext {
        private Linkage linkage;

        public Linkage getLinkage() {
            return linkage;
        }
    }
}
