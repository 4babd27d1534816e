/*
 * Wraps the app's default SharedPreferences to keep the login state (connected flag, email,
 * password, token, product list) and a cached device id. login writes all five login keys, logout
 * clears only the flag, and relogin sets the flag again when the given credentials match the
 * stored ones. Every write commits at once.
 */
package fr.obderia.playmusic.databases;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class MyPreferences {
    private SharedPreferences mPrefs;
    private Context mContext;

    public MyPreferences(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Tries the stored "uid", then TitaniumSQLite's getTiUID, then ANDROID_ID. A null value given
     * to putString removes the key, so if every source is null the lookups run again on the next
     * call.
     */
    public String getUID() {
        String uid = mPrefs.getString("uid", null);
        if (uid == null) {
            TitaniumSQLite ds = new TitaniumSQLite(mContext);
            uid = ds.getTiUID();
            if (uid == null) {
                // if no titanium application on the device, we generate an unique id from the android application
                uid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // we save the UID to avoid querying the database again
            putString("uid", uid);
        }
        return uid;
    }

    public void login(String email, String password, String token, String products) {
        putBoolean("userConnected", true);
        putString("userEmail", email);
        putString("userPassword", password);
        putString("userToken", token);
        putString("remoteProducts", products);
    }

    public String getEmail() {
        return mPrefs.getString("userEmail", null);
    }

    public String getPassword() {
        return mPrefs.getString("userPassword", null);
    }

    public boolean relogin(String email, String password) {
        if (mPrefs.getString("userEmail", "").equalsIgnoreCase(email) &&
                mPrefs.getString("userPassword", "").equals(password)
                ) {
            putBoolean("userConnected", true);
            return true;
        }
        return false;
    }

    public void logout() {
        putBoolean("userConnected", false);
    }

    public boolean isConnected() {
        return mPrefs.getBoolean("userConnected", false);
    }

    public String getToken() {
        return mPrefs.getString("userToken", null);
    }

    public String getRemoteProducts() {
        return mPrefs.getString("remoteProducts", null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously before returning, so a read right after sees the new value.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
