package app.cms;

/**
 * 流分块回调
 */
public interface StreamSink {
}
