/*
 * Keeps the device's GCM registration token in step with the signed-in profile and the installed
 * app version. The lazily created singleton reads the version name once. updateTokenIfNeeded then
 * chooses one of three actions: register again, resend a client token that differs from the server
 * copy, or clear every stored token when signed out. updateToken checks Play Services, then
 * registers on a background thread, storing the token and its version before passing the token to
 * RestClient.
 */
package ua.com.melvavan.adonis.net;

import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.ui.MainActivity;

/**
 * The GcmManager class that manages GCM tokens
 */
public class GcmManager {

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Stored when the version name cannot be read; isNewTokenRequired treats it as always needing
     * a new token.
     */
    private static final String UNKNOWN_APP_VERSION = "-1";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GcmManager instance = null;

    private AppPreferences preferences;
    private String appVersion;

    private GcmManager() {
        preferences = AppPreferences.getInstance();
        try {
            // Version name of the installed package, used to tag each stored token.
            appVersion = App.get().getPackageManager()
                    .getPackageInfo(App.get().getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = GcmManager.UNKNOWN_APP_VERSION;
        }
    }

    public static GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        return instance;
    }

    public void updateToken() {
        if (checkPlayServices()) {
            // register() performs network work, so it runs off the caller's thread; an IOException
            // is only printed and the stored tokens stay as they were.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String newRegId
                                = GoogleCloudMessaging.getInstance(App.get())
                                .register(GCM_SENDER_ID);

                        System.out.println("Obtained new token: " + newRegId);
                        System.out.println("New token version: " + appVersion);

                        // Token and version are stored before sendPushToken is called, so later
                        // version checks see the new version.
                        preferences.putClientToken(newRegId);
                        preferences.putClientTokenVersion(appVersion);

                        RestClient.getInstance().sendPushToken(newRegId);
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void updateTokenIfNeeded() {
        if (Profile.getInstance().isSignedIn()) {
            if (isNewTokenRequired()) {
                updateToken();
            } else if (!preferences.getClientToken().equals(preferences.getServerToken())) {
                RestClient.getInstance().sendPushToken(preferences.getClientToken());
            }
        } else {
            // Signed out: all three values are reset to empty strings, so a later signed-in call
            // sees a version mismatch (unless the version name is itself empty) and registers
            // anew.
            preferences.putClientToken("");
            preferences.putClientTokenVersion("");
            preferences.putServerToken("");
        }

        System.out.println("Current client token: " + preferences.getClientToken());
        System.out.println("Current client token version: " + preferences.getClientTokenVersion());
        System.out.println("Current server token: " + preferences.getServerToken());
    }

    /**
     * Returns true only for SUCCESS; for errors the user can fix, an error dialog is shown over
     * MainActivity's current instance before returning false.
     */
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.get());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.getInstance(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private boolean isNewTokenRequired() {
        // A new token is needed when the version is unknown or the stored token belongs to another
        // version.
        return appVersion.equals(UNKNOWN_APP_VERSION)
                || !preferences.getClientTokenVersion().equals(appVersion);
    }

}
