/*
 * A singleton over the private "baselib_config" SharedPreferences file. init must run before any
 * getter or setter, because sp stays null until then. The setters use apply, so the stored value
 * changes in memory at once and reaches disk in the background.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrelin.baselib.config.GlobalState;

/**
 * App settings kept in SharedPreferences.
 */
public class SPHelper {
    private static final SPHelper instance = new SPHelper();
    private SharedPreferences sp;

    private SPHelper() {
    }

    public static SPHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        sp = context.getSharedPreferences("baselib_config", Context.MODE_PRIVATE);
    }

    /**
     * @return -1 not chosen, 0 Wi-Fi, 1 USB
     */
    public int getConnectType() {
        // Returns -1 until a type has been stored.
        return sp.getInt("connect_type", -1);
    }

    public void setConnectType(int type) {
        sp.edit().putInt("connect_type", type).apply();
    }

    public void setMoLinkDevice(boolean isMoLink) {
        sp.edit().putBoolean("molink_device", isMoLink).apply();
    }

    public boolean isLastMoLinkDevice() {
        return sp.getBoolean("molink_device", false);
    }

    public String getUID() {
        return sp.getString("uid", null);
    }

    public void setUID(String uid) {
        sp.edit().putString("uid", uid).apply();
    }

    public GlobalState.Token getToken() {
        String token = sp.getString("token", null);
        // Null when no token is stored; a missing expiry reads as 0, which isTokenValid always
        // treats as expired.
        return token == null ? null : new GlobalState.Token(token, sp.getLong("token_expire", 0));
    }

    public void setDeviceModel(String model) {
        sp.edit().putString("device_model", model).apply();
    }

    public void setEmail(String email) {
        sp.edit().putString("email", email).apply();
    }

    public void setSkipRegister(boolean skip) {
        sp.edit().putBoolean("skip_register", skip).apply();
    }
}
