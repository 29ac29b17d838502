/*
 * Keeps the running Application in a static field so other classes can get a Context through
 * get(). On startup it configures Flurry and Google Analytics, and stores a tracker built from an
 * XML resource for getTracker().
 */
package ua.com.melvavan.adonis.app;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import ua.com.melvavan.adonis.R;

public class App extends Application {
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static App instance;
    private static Tracker tracker;

    public App() {
        // The constructor runs before onCreate, so get() already works when other components
        // start.
        instance = this;
    }

    public static Application get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder().build(this, FLURRY_API_KEY);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.setDryRun(false);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        // Analytics hits queued on the device are sent every 30 seconds.
        analytics.setLocalDispatchPeriod(30);
        tracker = analytics.newTracker(R.xml.app_tracker);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Tracker getTracker() {
        return tracker;
    }
}
