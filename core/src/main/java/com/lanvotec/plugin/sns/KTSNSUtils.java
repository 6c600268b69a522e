/*
 * Persists each SNS plugin's account between launches. saveAccount replaces the whole file,
 * loadAccount rebuilds a KTSNSAccount from it, and clearAuthorization empties it. A "stored" flag
 * tells a saved account apart from none, and each name gets its own file: name x uses kt_sns_x.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores one KTSNSAccount per plugin name, in a SharedPreferences file "kt_sns_" + name.
 */
public class KTSNSUtils {
    private static final String PREFIX = "kt_sns_";

    private static SharedPreferences prefs(Context context, String snsName) {
        return context.getSharedPreferences(PREFIX + snsName, Context.MODE_PRIVATE);
    }

    public static void saveAccount(Context context, KTSNSAccount account, String snsName) {
        if (account == null) {
            clearAuthorization(context, snsName);
            return;
        }
        // Clearing first means a field that is now null does not keep an older value, since
        // putString with null removes the key. commit writes synchronously before returning.
        prefs(context, snsName).edit().clear()
                .putBoolean("stored", true)
                .putString("userId", account.getUserId())
                .putString("accessToken", account.getAccessToken())
                .putString("snsId", account.getSnsId())
                .putString("tokenExitTime", account.getTokenExitTime())
                .putString("accessTokenSecret", account.getAccessTokenSecret())
                .putString("refreshToken", account.getRefreshToken())
                .commit();
    }

    /**
     * Returns the stored account, or null when none is stored.
     */
    public static KTSNSAccount loadAccount(Context context, String snsName) {
        SharedPreferences sp = prefs(context, snsName);
        // The flag decides, not the fields: an account saved with every field null still loads as
        // an account whose fields are null.
        if (!sp.getBoolean("stored", false)) {
            return null;
        }
        KTSNSAccount account = new KTSNSAccount();
        account.setUserId(sp.getString("userId", null));
        account.setAccessToken(sp.getString("accessToken", null));
        account.setSnsId(sp.getString("snsId", null));
        account.setTokenExitTime(sp.getString("tokenExitTime", null));
        account.setAccessTokenSecret(sp.getString("accessTokenSecret", null));
        account.setRefreshToken(sp.getString("refreshToken", null));
        return account;
    }

    public static void clearAuthorization(Context context, String snsName) {
        // Clearing also removes the flag, so loadAccount returns null afterwards.
        prefs(context, snsName).edit().clear().commit();
    }
}
