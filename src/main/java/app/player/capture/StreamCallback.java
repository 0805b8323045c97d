package app.player.capture;

/**
 * 抓图结果的接收方 (the player)
 */
public interface StreamCallback {
}
