/*
 * Public mutable key/value pair of strings, both null until assigned.
 */
package app.packet;

public class PacketInfo {
    public String key;
    public String value;
}
