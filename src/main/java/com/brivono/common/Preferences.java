/*
 * Gives static, typed access to one private SharedPreferences file, IdentityVerify, which is
 * opened once when the class loads. Each getter returns a fixed default when its key is absent: an
 * empty string for text and 0 for numbers. Each setter writes one key with apply(), which updates
 * memory at once and saves to disk in the background.
 */
package com.brivono.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.symetor.szeasybankone.App;

/**
 * Key names mix styles, for example login_name and cityCode. Renaming any key leaves values saved
 * under the old name unread.
 */
public class Preferences {

    private static SharedPreferences mPreferences;

    static {
        // Runs on first use of the class and needs App.getContext() to be ready. If it is not, the
        // class fails to initialize and every later call fails too.
        mPreferences = App.getContext().getSharedPreferences("IdentityVerify", Context.MODE_PRIVATE);
    }

    public static String getLoginName() {
        return mPreferences.getString("login_name", "");
    }

    public static void setLoginName(String loginName) {
        mPreferences.edit().putString("login_name", loginName).apply();
    }

    /**
     * Stores whatever string the caller passes; nothing here computes a hash.
     */
    public static String getSHA256Pwd() {
        return mPreferences.getString("sha256_pwd", "");
    }

    public static void setSHA256Pwd(String sha256Pwd) {
        mPreferences.edit().putString("sha256_pwd", sha256Pwd).apply();
    }


    public static String getRefreshToken() {
        return mPreferences.getString("refresh_token", "");
    }

    public static void setRefreshToken(String refreshToken) {
        mPreferences.edit().putString("refresh_token", refreshToken).apply();
    }

    /**
     * An absent key also reads as 0, so a stored 0 cannot be told apart from no stored id.
     */
    public static long getDownloadApkId() {
        return mPreferences.getLong("download_id", 0);
    }

    public static void setDownloadApkId(long downloadApkId) {
        mPreferences.edit().putLong("download_id", downloadApkId).apply();
    }

    public static String getAddress() {
        return mPreferences.getString("address", "");
    }

    public static void setAddress(String address) {
        mPreferences.edit().putString("address", address).apply();
    }

    public static String getCity() {
        return mPreferences.getString("city", "");
    }

    public static void setCity(String city) {
        mPreferences.edit().putString("city", city).apply();
    }

    public static String getCityCode() {
        return mPreferences.getString("cityCode", "");
    }

    public static void setCityCode(String cityCode) {
        mPreferences.edit().putString("cityCode", cityCode).apply();
    }

    public static String getAdCode() {
        return mPreferences.getString("adCode", "");
    }

    public static void setAdCode(String adCode) {
        mPreferences.edit().putString("adCode", adCode).apply();
    }

    /**
     * Stored as a float, so only about seven significant digits survive; for example, 116.397128
     * comes back near 116.39713. An absent value reads as 0.
     */
    public static float getLatitude() {
        return mPreferences.getFloat("latitude", 0);
    }

    public static void setLatitude(float latitude) {
        mPreferences.edit().putFloat("latitude", latitude).apply();
    }

    public static float getLongitude() {
        return mPreferences.getFloat("longitude", 0);
    }

    public static void setLongitude(float longitude) {
        mPreferences.edit().putFloat("longitude", longitude).apply();
    }

    public static String getNewVersionName() {
        return mPreferences.getString("newVersionName", "");
    }

    public static void setNewVersionName(String newVersionName) {
        mPreferences.edit().putString("newVersionName", newVersionName).apply();
    }
}
