/*
 * Holds an unread count together with start and end mid values and the time text that goes with
 * each.
 */
package com.welnonor.net.service.entity.user;

public class UnReads {
    /*{"cnt": 0, "start_mid": 122475, "start_time":"2019-02-22 14:15:32.935289",  "end_mid": 0, "end_time": "0  ", }*/

    private int cnt;
    private int start_mid;
    private String start_time;
    private int end_mid;
    /**
     * end_time is plain text; in the sample, with end_mid 0, it is "0" followed by spaces, so
     * check it before parsing it as a time.
     */
    private String end_time;

    /**
     * The getter is named getCount while the setter keeps the field name setCnt.
     */
    public int getCount() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public int getStart_mid() {
        return start_mid;
    }

    public void setStart_mid(int start_mid) {
        this.start_mid = start_mid;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getEnd_mid() {
        return end_mid;
    }

    public void setEnd_mid(int end_mid) {
        this.end_mid = end_mid;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }
}
