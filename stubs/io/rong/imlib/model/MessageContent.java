// Stand-in for RongCloud's io.rong.imlib.model.MessageContent: the base of message contents.
package io.rong.imlib.model;

public abstract class MessageContent {
}
