/*
 * Holds one connection's values in plain fields filled from three places. Setters provide the
 * login address, account, session, tid and picture port. parserProfile takes the role and rights
 * from a UserProfile. parserNBConfig takes the outside and intranet stream servers from a reply's
 * JSON text. clearCache puts every field back to null, zero or a fresh Able, so values from one
 * session do not carry into the next.
 */
package com.welnonor.net.service.agent;

import android.app.Application;
import android.util.Log;

import com.welnonor.net.service.entity.user.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection's values: the login's address and account, the session and own tid from the
 * connect, the role and rights from the profile, the stream servers (out: reached from outside,
 * intranet: inside the site's network) from the profile's "nb" part, and the picture port.
 */
public class Arguments {

    private static final String TAG = "Arguments";

    private String ip;
    private String port;
    private String account;
    private String password;
    private String session;
    private String tid;
    private String role;
    private String outIP;
    private String outPort;
    private String intranetIP;
    private String intranetPort;
    private int picturePort;
    /**
     * This starts as a new Able, and parserProfile replaces it only with a non-null one, so
     * getAble does not return null, even before a profile arrives or after clearCache.
     */
    private UserProfile.Able able = new UserProfile.Able();

    public Arguments(Application application) {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public int getPicturePort() {
        return picturePort;
    }

    public void setPicturePort(int picturePort) {
        this.picturePort = picturePort;
    }

    public String getRole() {
        return role;
    }

    public UserProfile.Able getAble() {
        return able;
    }

    public String getOutIP() {
        return outIP;
    }

    public String getOutPort() {
        return outPort;
    }

    public String getIntranetIP() {
        return intranetIP;
    }

    public String getIntranetPort() {
        return intranetPort;
    }

    public void clearCache() {
        ip = port = account = password = session = tid = role = null;
        outIP = outPort = intranetIP = intranetPort = null;
        picturePort = 0;
        able = new UserProfile.Able();
    }

    public void parserProfile(UserProfile profile) {
        // A null profile changes nothing. The role is copied as given, even when it is null, while
        // a null Able keeps the previous rights.
        if (profile == null) {
            return;
        }
        role = profile.getRole();
        if (profile.getAble() != null) {
            able = profile.getAble();
        }
    }

    /**
     * Reads result.nb of the profile's reply: out_ip, out_port, intranet_ip, intranet_port. Values
     * that are missing stay as they were.
     */
    public void parserNBConfig(String json) {
        try {
            // If either level is missing, the method returns with all four fields unchanged. Text
            // that does not parse only logs a warning.
            JSONObject result = new JSONObject(json).optJSONObject("result");
            JSONObject nb = result == null ? null : result.optJSONObject("nb");
            if (nb == null) {
                return;
            }
            outIP = nb.optString("out_ip", outIP);
            outPort = nb.optString("out_port", outPort);
            intranetIP = nb.optString("intranet_ip", intranetIP);
            intranetPort = nb.optString("intranet_port", intranetPort);
        } catch (JSONException e) {
            Log.w(TAG, "parserNBConfig() " + e);
        }
    }
}
