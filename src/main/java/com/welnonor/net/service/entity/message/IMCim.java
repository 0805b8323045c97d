package com.welnonor.net.service.entity.message;

import java.util.List;

/**
 * The content of a "cim" instant message: entries of text or a base64 jpg with its url.
 */
public class IMCim {

    private List<Content> content;

    public List<Content> getContent() {
        return content;
    }

    /**
     * Adds nothing; format, data and url come from EventCim.Content.
     */
    public static class Content extends EventCim.Content {
    }
}
