package app.stream;

/**
 * kind is fixed by the constructor: 2 for a tagged peer request, 3 for a URL request.
 */
public class StreamRequest {
    public final int kind;
    public String url;
    public String tag;
    public int param;
    public int extra;
    public long timestamp;

    public StreamRequest(String tag, int param, int extra) {
        this.kind = 2;
        this.tag = tag;
        this.param = param;
        this.extra = extra;
        // nanoTime doubles as the request id that StreamConnection compares to discard stale work.
        this.timestamp = System.nanoTime();
    }

    public StreamRequest(String url) {
        this.kind = 3;
        this.url = url;
        this.timestamp = System.nanoTime();
    }
}
