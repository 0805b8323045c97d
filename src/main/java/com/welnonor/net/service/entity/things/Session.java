/*
 * Carries the details of one connection session as plain fields. These are a session id, a peer
 * address, the connection time, remote and local host and port, a Runtime object, and lost-sync
 * and connected flags. Ports and the time stay as strings, so callers parse them themselves. The
 * getters and setters do no checking or conversion.
 */
package com.welnonor.net.service.entity.things;

import java.io.Serializable;

public class Session implements Serializable {

///z/sessions.me {"by": "system", "sid": "rtsp://192.168.1.6:8554;rtsp://::1:8554/0;0", "addr": "192.168.1.6:57301", "t_connection": "2018-04-17T19:30:25.435206", "raddr": "192.168.1.6", "rport": "57301", "laddr": "192.168.1.6", "lport": "51518"}

    private String by;
    private String sid;
    /**
     * In the sample, addr joins host and port with a colon, while raddr and rport hold the same
     * two parts separately.
     */
    private String addr;
    /**
     * Kept as the raw text received, including fractional seconds in the sample, not as a parsed
     * time.
     */
    private String t_connection;
    private String raddr;
    /**
     * rport and lport are strings, so compare them as text or parse them before doing arithmetic.
     */
    private String rport;
    private String laddr;
    private String lport;
    private Runtime runtime;
    /**
     * Both flags default to false until set.
     */
    private boolean lost_sync, connected;

    public Runtime getRuntime() {
        return runtime;
    }

    public void setRuntime(Runtime runtime) {
        this.runtime = runtime;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public boolean isLost_sync() {
        return lost_sync;
    }

    public void setLost_sync(boolean lost_sync) {
        this.lost_sync = lost_sync;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getT_connection() {
        return t_connection;
    }

    public void setT_connection(String t_connection) {
        this.t_connection = t_connection;
    }

    public String getRaddr() {
        return raddr;
    }

    public void setRaddr(String raddr) {
        this.raddr = raddr;
    }

    public String getRport() {
        return rport;
    }

    public void setRport(String rport) {
        this.rport = rport;
    }

    public String getLaddr() {
        return laddr;
    }

    public void setLaddr(String laddr) {
        this.laddr = laddr;
    }

    public String getLport() {
        return lport;
    }

    public void setLport(String lport) {
        this.lport = lport;
    }
}
