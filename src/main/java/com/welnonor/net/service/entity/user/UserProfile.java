package com.welnonor.net.service.entity.user;

/**
 * The logged-in user's profile: the role and what the user may do.
 */
public class UserProfile {

    private String role;
    /**
     * Null when the profile has no able object, so check it before reading the flags.
     */
    private Able able;

    public String getRole() {
        return role;
    }

    public Able getAble() {
        return able;
    }

    /**
     * Video, arm/disarm and bypass rights; all false until a profile grants them.
     */
    public static class Able {
        public boolean ableVideo;
        public boolean ableDefense;
        public boolean ableBypass;
    }
}
