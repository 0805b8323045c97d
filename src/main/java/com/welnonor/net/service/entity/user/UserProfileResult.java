/*
 * Wraps a UserProfile in a field named result, read and written through getUserProfile and
 * setUserProfile. It stays null until set.
 */
package com.welnonor.net.service.entity.user;

public class UserProfileResult {

    private UserProfile result;

    public UserProfile getUserProfile() {
        return result;
    }

    public void setUserProfile(UserProfile result) {
        this.result = result;
    }

}
