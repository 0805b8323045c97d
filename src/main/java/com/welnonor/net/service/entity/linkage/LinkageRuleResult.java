package com.welnonor.net.service.entity.linkage;

import java.util.List;
import java.util.Map;

/**
 * Linkage rules as the linkage server returns them, grouped under its keys.
 */
public class LinkageRuleResult {

    /**
     * Gson leaves this null when the reply has no result field.
     */
    private Map<String, List<LinkageRule>> result;

    public Map<String, List<LinkageRule>> getResult() {
        return result;
    }
}
