package com.minovan.contact.bean;

/**
 * One recording kept on the phone: its place in the list, whether it is the one playing, and its
 * absolute path.
 */
public class ACDeviceLocalRecordBean {
    private int index;
    private boolean selected;
    /**
     * This holds the recording's absolute path, not just the file name.
     */
    private String name;

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Kotlin sees this pair as the property "selected".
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
}
