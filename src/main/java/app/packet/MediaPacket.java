/*
 * Holds one media packet as public fields: type, timestamp, name, index, flags and payload bytes.
 * The second constructor leaves data null, both leave label null, and callers fill fields in
 * directly.
 */
package app.packet;

public class MediaPacket {
    public String label;
    public int type;
    public long timestamp;
    public String name;
    public int index;
    public int flags;
    public byte[] data;

    public MediaPacket(int type, long timestamp, String name, int index, byte[] data, int flags) {
        this.type = type;
        this.timestamp = timestamp;
        this.name = name;
        this.index = index;
        this.data = data;
        this.flags = flags;
    }

    public MediaPacket(int type, long timestamp, String name, int index, int flags) {
        this.type = type;
        this.timestamp = timestamp;
        this.name = name;
        this.index = index;
        this.flags = flags;
    }
}
