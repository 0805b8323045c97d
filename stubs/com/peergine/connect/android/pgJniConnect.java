package com.peergine.connect.android;

/**
 * Stand-in for the Peergine P2P link library (a native device link that can't be had here).
 * A plain stand-in: the node starts and logs in, but no device is reachable through it, so
 * jniOpen fails with -1, jniWrite sends nothing and jniEvent only waits for its timeout.
 */
public class pgJniConnect {
    /** One event read by jniEvent; the stand-in never fills it. */
    public static class OutEvent {
    }

    public static int jniInitialize(int mode, String user, String pass, String server, String relay,
                                    String param, int a, int b, int c, int d, int e, int f, int g, int h) {
        return 1;
    }

    public static int jniLoginNow(int node, int option) {
        return 0;
    }

    public static int jniOpen(int node, String deviceId) {
        return -1;
    }

    public static int jniWrite(int node, int handle, byte[] data, int option) {
        return -1;
    }

    public static int jniEvent(int node, int timeoutMs, OutEvent out) {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    public static int jniClose(int node, int handle) {
        return 0;
    }
}
