package com.minovan.contact.util.alarmcloud;

import java.util.List;

/**
 * The reply of /record/query-by-time-range: the device's record files.
 */
public class DetRecordResult {

    private List<DetRecord> result;

    /**
     * Returns the held list itself, so changes to it change this result.
     */
    public List<DetRecord> getResult() {
        return result;
    }
}
