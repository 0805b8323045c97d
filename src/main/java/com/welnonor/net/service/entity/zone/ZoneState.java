/*
 * Holds six independent zone status flags: open, bypass, alarm, away, unknown and unready, each
 * false until set. No setter touches another flag, so several can be true at once. That matches
 * the comma-separated status string in the comment.
 */
package com.welnonor.net.service.entity.zone;

public class ZoneState {

    //    status": "bypass,unready,alarm,away"

    /**
     * open — open
     * bypass — bypassed
     * unknown — unknown
     * unready — unready
     */

    private boolean open;
    private boolean byPass;
    private boolean alarm;
    private boolean away;
    private boolean unknown;
    private boolean unReady;

    public boolean isByPass() {
        return byPass;
    }

    public void setByPass(boolean byPass) {
        this.byPass = byPass;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isAway() {
        return away;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    public boolean isUnReady() {
        return unReady;
    }

    public void setUnReady(boolean unReady) {
        this.unReady = unReady;
    }


}
