/*
 * Holds the track, talk and playback description strings of a stream and pulls the video or audio
 * track id out of the track string. The track string is a semicolon-separated list of
 * comma-separated fields. Each id getter splits it, takes the first entry whose text matches its
 * codec test, and returns what follows the first field starting with "id". Both return null when
 * track is null or nothing matches.
 */
package com.welnonor.net.service.entity.stream;

import java.io.Serializable;

public class Meta implements Serializable {

    /**
     * evi{
     * track{ "<video>,codec=h264,int=p/1e6,width=1920,height=1080,id=2;<audio>,codec=alaw,int=p/1e6,channels=1,id=3;<meta>,id=183;"
     * talk{ "<audio>,codec=alaw,id=97,port=7170"
     * playback{"status=authorized"
     */
    private String track;
    private String talk;
    private String playback;

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getTalk() {
        return talk;
    }

    public void setTalk(String talk) {
        this.talk = talk;
    }

    public String getPlayback() {
        return playback;
    }

    public void setPlayback(String playback) {
        this.playback = playback;
    }

    public String getVideoTrackId(){
        if (track != null){
            String[] sources = track.split(";");
            for (String source:sources){
                // An entry counts as video if "264" or "265" appears anywhere in it, not only in
                // the codec field.
                if (source!=null&&(source.contains("264")||source.contains("265"))) {
                    String[] videoArray = source.split(",");
                    for (String s:videoArray){
                        if (s.startsWith("id")){
                            // substring(3) drops the "id=" prefix, so for the sample track the
                            // video entry's "id=2" gives "2".
                            return s.substring(3);
                        }
                    }
                }
            }
        }

        return null;
    }

    public String getAudioTrackId(){
        if (track != null){
            String[] sources = track.split(";");
            for (String source:sources){
                // Only entries mentioning alaw match, so for the sample track the audio entry's
                // "id=3" gives "3"; other audio codecs give null.
                if (source!=null&&(source.contains("alaw"))) {
                    String[] audioArray = source.split(",");
                    for (String s:audioArray){
                        if (s.startsWith("id")){
                            return s.substring(3);
                        }
                    }
                }
            }
        }
        return null;
    }
}
