package com.minovan.contact.util.alarmcloud;

/**
 * One record file on a device; file is the id that /cms/record/download takes.
 */
public class DetRecord {

    private String file;

    /**
     * Null until filled, since this class has no setter.
     */
    public String getFile() {
        return file;
    }
}
