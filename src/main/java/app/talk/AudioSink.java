package app.talk;

/**
 * 对讲回调的接收方 (the player)
 */
public interface AudioSink {
}
