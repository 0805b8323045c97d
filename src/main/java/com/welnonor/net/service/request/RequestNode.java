package com.welnonor.net.service.request;

/**
 * A sent request with the id the SDK gave it, so that its reply finds it.
 */
public class RequestNode {

    /**
     * A raw type, so one node class holds requests of any result type.
     */
    private final Request request;
    private final int requestId;

    public RequestNode(Request request, int requestId) {
        this.request = request;
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public Request getRequestCallback() {
        return request;
    }
}
