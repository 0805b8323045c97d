package com.welnonor.net.service.utils;

/**
 * Address helpers.
 */
public class IpUtils {

    /**
     * "192.168.1.6" as one number (3232235782); 0 for anything that is not a dotted IPv4 address.
     */
    public static long ipToLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        long value = 0;
        for (String part : parts) {
            int n;
            try {
                n = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (n < 0 || n > 255) {
                return 0;
            }
            // Each part takes the next 8 bits: 192*2^24 + 168*2^16 + 1*2^8 + 6 = 3232235782.
            value = (value << 8) | n;
        }
        return value;
    }

    /**
     * The kind of a client identifier: 4 for an IPv4 address, 6 for an IPv6 one, 0 otherwise.
     */
    public static int getCidType(String cid) {
        if (ipToLong(cid) != 0) {
            return 4;
        }
        return cid != null && cid.contains(":") ? 6 : 0;
    }
}
