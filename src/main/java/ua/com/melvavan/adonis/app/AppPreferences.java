/*
 * A process-wide singleton that reads and writes typed values in the default shared preferences of
 * the App context. It adds named wrappers for the client and server tokens and holds shared key
 * and statistic label constants. Every call looks the preferences up again through App.get(), so
 * the App instance must exist first. Each write commits synchronously before returning.
 */
package ua.com.melvavan.adonis.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    public static final String FIRST_LAUNCH_KEY = "first_launch";
    public static final String VERIFICATION_START_TIME_KEY = "verification_start";
    /**
     * Same key as the start time, so reading or writing either one touches a single stored entry.
     */
    public static final String VERIFICATION_STOP_TIME_KEY = VERIFICATION_START_TIME_KEY;
    public static final String WAITING_FOR_VERIFICATION_KEY = "verification_state";
    public static final String STAT_LOGOUT_KEY = "Logout";
    public static final String STAT_PROFILE_CHANGED_KEY = "Profile changed";
    public static final String STAT_ORDER_CANCELED_KEY = "Order canceled";
    public static final String STAT_ORDER_CREATED_KEY = "Order created";
    public static final String STAT_VERIFICATION_COMPLETED_KEY = "Verification completed";
    public static final String STAT_VERIFICATION_FAILED_KEY = "Verification failed";
    public static final String STAT_SERVER_ERRORS_CATEGORY_KEY = "Server errors";
    public static final String STAT_USER_ACTIONS_CATEGORY_KEY = "User actions";
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static final long VERIFICATION_MAX_TIME = 1000 * 60 * 5;
    private static final String CLIENT_TOKEN_KEY = "client_token";
    private static final String SERVER_TOKEN_KEY = "server_token";
    private static final String CLIENT_TOKEN_VERSION_KEY = "client_token_version";
    private static final AppPreferences INSTANCE = new AppPreferences();

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public String getClientToken() {
        // Empty when no token has been stored yet.
        return get(CLIENT_TOKEN_KEY, "");
    }

    public String getServerToken() {
        return get(SERVER_TOKEN_KEY, "");
    }

    public String getClientTokenVersion() {
        return get(CLIENT_TOKEN_VERSION_KEY, "");
    }

    public void putClientToken(String clientToken) {
        put(CLIENT_TOKEN_KEY, clientToken);
    }

    public void putServerToken(String serverToken) {
        put(SERVER_TOKEN_KEY, serverToken);
    }

    public void putClientTokenVersion(String clientTokenVersion) {
        put(CLIENT_TOKEN_VERSION_KEY, clientTokenVersion);
    }

    public void put(String key, String value) {
        // commit() writes to disk on the calling thread, and its boolean result is ignored.
        getPreferencesEditor().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        getPreferencesEditor().putBoolean(key, value).commit();
    }

    public void put(String key, int value) {
        getPreferencesEditor().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        getPreferencesEditor().putLong(key, value).commit();
    }

    public String get(String key, String defaultValue) {
        // If the key holds a value of another type, getString throws ClassCastException instead of
        // returning the default.
        return PreferenceManager.getDefaultSharedPreferences(App.get()).getString(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.get()).getBoolean(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.get()).getInt(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.get()).getLong(key, defaultValue);
    }

    public boolean contains(String key) {
        return PreferenceManager.getDefaultSharedPreferences(App.get()).contains(key);
    }

    private SharedPreferences.Editor getPreferencesEditor() {
        // Each put gets a fresh editor, so every value is committed on its own rather than in a
        // batch.
        return PreferenceManager.getDefaultSharedPreferences(App.get()).edit();
    }
}
