/*
 * Plain holder for one user's profile as an SNS plugin reports it: ids, names, avatar links, city,
 * gender and introduction. Every string field starts as null, gender starts as 0, and no setter
 * validates its value. KTSNSUtils stores only KTSNSAccount, so a profile lasts only as long as
 * this object.
 */
package com.lanvotec.plugin.sns;

/**
 * A user profile from an SNS platform. Gender: 0 unknown, 1 male, 2 female.
 */
public class KTSNSUser {
    private String userId;
    private String nickname;
    private String screenName;
    private String snsType;
    private String avatarUrl;
    private String largeAvatarUrl;
    private String city;
    /**
     * setGender stores any int as given, so values other than the three listed are kept unchanged.
     */
    private int gender;
    private String introduction;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getSnsType() {
        return snsType;
    }

    public void setSnsType(String snsType) {
        this.snsType = snsType;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    public void setLargeAvatarUrl(String largeAvatarUrl) {
        this.largeAvatarUrl = largeAvatarUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with gender as its number.
        return "KTSNSUser{userId=" + userId + ", nickname=" + nickname
                + ", screenName=" + screenName + ", snsType=" + snsType
                + ", avatarUrl=" + avatarUrl + ", largeAvatarUrl=" + largeAvatarUrl
                + ", city=" + city + ", gender=" + gender
                + ", introduction=" + introduction + "}";
    }
}
