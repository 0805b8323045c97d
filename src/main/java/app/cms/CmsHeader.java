/*
 * Holds the header values that CmsParser reads and then hands to the player.
 */
package app.cms;

public class CmsHeader {
    public String format;
    public long baseTimestamp;
    public long duration;
    public long indexShift;
    public long indexSize;
    public String tracks;
}
