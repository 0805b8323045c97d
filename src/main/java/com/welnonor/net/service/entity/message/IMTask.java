package com.welnonor.net.service.entity.message;

import com.google.gson.annotations.SerializedName;

/**
 * The content of a "task" instant message: its type and the case it carries.
 */
public class IMTask {

    private String type;
    /**
     * case is a Java keyword, so the JSON key is mapped onto taskCase.
     */
    @SerializedName("case")
    private Case taskCase;

    public String getType() {
        return type;
    }

    public Case getCase() {
        return taskCase;
    }

    public static class Case {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
