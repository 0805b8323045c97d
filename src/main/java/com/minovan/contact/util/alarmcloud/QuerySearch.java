package com.minovan.contact.util.alarmcloud;

import java.util.List;
import java.util.Map;

/**
 * The reply of /acw/query?type=searchclient: one map of field name to value per client.
 */
public class QuerySearch {

    private List<Map<String, String>> result;

    public List<Map<String, String>> getResult() {
        // Returns the held list itself, so changes to it change this result.
        return result;
    }
}
