/*
 * Plain holder for the credentials of one signed-in SNS account; every field is a string that
 * starts as null. KTSNSUtils saves each field under a key of the same name and rebuilds the object
 * from those keys, so a new field here also needs a new key there.
 */
package com.lanvotec.plugin.sns;

/**
 * An account signed in on an SNS platform. Stored per plugin name by KTSNSUtils.
 */
public class KTSNSAccount {
    private String userId;
    private String accessToken;
    private String snsId;
    /**
     * Stored as text exactly as set; nothing here parses or checks its format.
     */
    private String tokenExitTime;
    private String accessTokenSecret;
    private String refreshToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getTokenExitTime() {
        return tokenExitTime;
    }

    public void setTokenExitTime(String tokenExitTime) {
        this.tokenExitTime = tokenExitTime;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        // Lists every field, token values included, and prints null fields as null.
        return "KTSNSAccount{userId=" + userId + ", accessToken=" + accessToken
                + ", snsId=" + snsId + ", tokenExitTime=" + tokenExitTime
                + ", accessTokenSecret=" + accessTokenSecret
                + ", refreshToken=" + refreshToken + "}";
    }
}
