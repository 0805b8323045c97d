/*
 * Carries one channel's index, address and login, all written through setters. Channels compare by
 * channelIndex alone, so sorting a list orders them by ascending index, and two channels with the
 * same index compare as equal whatever their addresses.
 */
package com.welnonor.net.service.entity;

/**
 * A video channel with its access address; channels sort by their index.
 */
public class Channel implements Comparable<Channel> {

    private int channelIndex;
    private String ip;
    private int port;
    private String user;
    private String password;
    private String p2pServer;

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setP2pServer(String p2pServer) {
        this.p2pServer = p2pServer;
    }

    @Override
    public int compareTo(Channel channel) {
        // Integer.compare gives the sign without subtracting, so extreme indices such as MIN_VALUE
        // against 1 still order correctly.
        return Integer.compare(channelIndex, channel.channelIndex);
    }
}
