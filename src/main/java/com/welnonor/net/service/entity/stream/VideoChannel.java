/*
 * Groups streams under one named channel and orders channels by the number in their name.
 * addStreamChannel creates the list on first use, so getStreamList returns null until a stream is
 * added or a list is set.
 */
package com.welnonor.net.service.entity.stream;

import java.util.ArrayList;
import java.util.List;

public class VideoChannel implements Comparable<VideoChannel> {
    //{"by": "all", "stream_key": "----5b6b,----5b6a", "name": "CH01"},
    private String name;
    private List<Stream> streamList;
    private int compare;

    public VideoChannel() {
    }

    public VideoChannel(String name, List<Stream> streamList) {
        this.name = name;
        this.streamList = streamList;
    }


    /**
     * The list is created here so that adding works after the no-argument constructor.
     */
    public void addStreamChannel(Stream streamChannel) {
        if (streamList == null) {
            streamList = new ArrayList<>();
        }
        streamList.add(streamChannel);
    }

    /**
     * index must lie between 0 and the current size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void addStreamChannel(int index, Stream streamChannel) {
        if (streamList == null) {
            streamList = new ArrayList<>();
        }
        streamList.add(index, streamChannel);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Stream> getStreamList() {
        return streamList;
    }

    public void setStreamList(List<Stream> streamstream_key) {
        this.streamList = streamstream_key;
    }

    public int getCompare() {
        return compare;
    }

    public void setCompare(int compare) {
        this.compare = compare;
    }

    /**
     * Subtracts the integers parsed after the first two characters of each name, so "CH01" against
     * "CH10" gives 1 - 10 = -9. A null, too short or non-numeric name throws inside the try. The
     * exception is printed and the pair then compares as equal (0).
     */
    @Override
    public int compareTo(VideoChannel channel) {
        int val = 0;
        try {
            val = Integer.parseInt(getName().substring(2)) - Integer.parseInt(channel.getName().substring(2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }
}
