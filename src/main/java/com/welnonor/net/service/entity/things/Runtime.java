package com.welnonor.net.service.entity.things;

import com.welnonor.net.service.entity.stream.Stream;

import java.io.Serializable;
import java.util.Map;

/**
 * The runtime part of a session: streams, zones (zones for video devices, z for the others),
 * areas and the device ids, each keyed as the session record gives them.
 */
public class Runtime implements Serializable {

    /**
     * The maps keep the session record's own keys; Gson leaves any absent one null.
     */
    private Map<String, Stream> streams;
    private Map<String, Zones> zones;
    private Map<String, Z> z;
    private Map<String, Areas> areas;
    /**
     * One object, unlike the keyed maps around it.
     */
    private Devs devs;

    public Map<String, Stream> getStreams() {
        return streams;
    }

    public Map<String, Zones> getZones() {
        return zones;
    }

    public Map<String, Z> getZ() {
        return z;
    }

    public Map<String, Areas> getAreas() {
        return areas;
    }

    public Devs getDevs() {
        return devs;
    }

    /**
     * A zone of a video device; t_stat is the time of the last state change in seconds.
     */
    public class Zones implements Serializable {
        private String id;
        private String name;
        private String stat;
        /**
         * A long count of seconds, while Areas.t_stat is date-and-time text; the two are not
         * interchangeable.
         */
        private long t_stat;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

        public long getT_stat() {
            return t_stat;
        }
    }

    /**
     * An area (partition); t_stat is the date and time of its last state change.
     */
    public static class Areas implements Serializable {
        private String stat;
        /**
         * Kept as the text the record gives; it is not parsed here.
         */
        private String t_stat;

        public String getStat() {
            return stat;
        }

        public String getT_stat() {
            return t_stat;
        }
    }

    /**
     * A zone of a panel that is not a video device.
     */
    public static class Z implements Serializable {
        /**
         * Named status, not stat as in Zones and Areas, since Gson matches this record's key by
         * field name.
         */
        private String name;
        private String status;

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }
    }

    public static class Devs implements Serializable {
        private String deviceId;
        private String deviceSN;

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceSN() {
            return deviceSN;
        }
    }

    /**
     * The video access settings (sessions.<i>.runtime.devs.videos.default.access).
     */
    public static class Access implements Serializable {
    }
}
