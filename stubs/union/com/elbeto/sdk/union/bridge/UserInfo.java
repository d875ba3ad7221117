/*
 * Stand-in for the union SDK host's user (the host program can't be had here): a plain value with
 * the user id and token that passed the host's sign-in check.
 */
package com.elbeto.sdk.union.bridge;

public class UserInfo {
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", token=" + token + "}";
    }
}
