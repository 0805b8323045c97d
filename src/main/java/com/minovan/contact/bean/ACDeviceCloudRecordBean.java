package com.minovan.contact.bean;

import com.minovan.contact.util.alarmcloud.DetRecord;

/**
 * One record file of the device's cloud record list: its place in the day's list, whether it is the
 * one playing, its file name and the record it came from.
 */
public class ACDeviceCloudRecordBean {
    private int index;
    private boolean selected;
    /**
     * This file name is the text the record list shows.
     */
    private String name;
    private DetRecord detRecord;

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Kotlin reads getSelected/setSelected as the property "selected", as SiteACDeviceCloudAdapter
     * does. Renaming to isSelected changes that name.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DetRecord getDetRecord() {
        return detRecord;
    }

    public void setDetRecord(DetRecord detRecord) {
        this.detRecord = detRecord;
    }
}
