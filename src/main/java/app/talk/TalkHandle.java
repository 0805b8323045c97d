package app.talk;

/**
 * 对讲连接
 */
public interface TalkHandle {
}
