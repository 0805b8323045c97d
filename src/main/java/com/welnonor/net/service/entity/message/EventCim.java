/*
 * Models an event payload whose msg.dat is an object holding a list of content entries, not the
 * text it holds in Event. The usr and ext parts are empty subclasses of Event's nested classes, so
 * both payload shapes give the same ids, alarm time and linkage getters, and only the message part
 * differs between them.
 */
package com.welnonor.net.service.entity.message;

import java.util.List;

/**
 * An event payload whose msg.dat holds a list of content entries (text or a base64 jpg).
 */
public class EventCim {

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

    public static class Msg {
        private Dat dat;

        public Dat getDat() {
            return dat;
        }
    }

    public static class Dat {
        private List<Content> content;

        public List<Content> getContent() {
            return content;
        }
    }

    public static class Content {
        private String format;
        private String data;
        private String url;

        public String getFormat() {
            return format;
        }

        public String getData() {
            return data;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Usr extends Event.Usr {
    }

    public static class Ext extends Event.Ext {
    }
}
