/*
 * Hosts a three-page pager holding the verification page and the profile pages after it, and
 * closes itself in response to REST callbacks and a stored verification deadline. onCreate posts
 * the deadline runnable and registers this activity for verification, profile updating and profile
 * uploading responses. onDestroy cancels the runnable and removes the listener. A successful
 * verification clears the waiting flag and requests a profile update, whose response either moves
 * past the verification page (empty profile) or finishes. The waiting-for-verification preference
 * is shared by the runnable, the callbacks and the back handling, and each reads it with its own
 * default.
 */
package ua.com.melvavan.adonis.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class RegistrationActivity extends BaseActivity implements RestClient.VerificationListener,
        RestClient.ProfileUpdatingListener, RestClient.ProfileUploadingListener {
    private static final int VERIFICATION_FRAGMENT_POSITION = 0;
    /**
     * Position 1 has no constant, so a profile update or upload response that arrives while that
     * page is shown changes nothing.
     */
    private static final int BIRTHDATE_FRAGMENT_POSITION = 2;

    /**
     * Assigned in onCreate and returned by getInstance.
     */
    private static RegistrationActivity instance;

    /**
     * Fragment instances are created once and handed out by the adapter, so the position constants
     * must match the order of this array. Fragments that the pager restores after the activity is
     * recreated take their slots.
     */
    private final Fragment[] fragments = {
            new VerificationFragment(),
            new NameAndGenderFragment(),
            new BirthdateFragment()
    };

    private AppPreferences preferences = AppPreferences.getInstance();
    private Profile profile = Profile.getInstance();

    private Handler handler = new Handler();
    /**
     * Fires when the stored verification stop time is reached. It finishes only if the user is
     * still waiting (a missing flag counts as waiting), and it clears the flag first so later
     * checks treat the wait as over.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (preferences.get(AppPreferences.WAITING_FOR_VERIFICATION_KEY, true)) {
                preferences.put(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false);
                finish();
            }
        }
    };

    public static RegistrationActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        Theme.getInstance().apply(this);
        instance = this;

        // The stored value is the stop time; when it is absent the default equals now, so the delay
        // is zero and the runnable fires at once.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long verificationStopTime = preferences.get(AppPreferences.VERIFICATION_STOP_TIME_KEY, currentTime);
        long showTime = verificationStopTime - currentTime;
        // For example, a stop time 30000 ms ahead gives a 30000 ms delay, while a stop time
        // already passed gives a negative difference that is clamped to 0.
        handler.postDelayed(runnable, showTime > 0 ? showTime : 0);

        // onDestroy undoes these three registrations with a single removeListener call.
        RestClient.getInstance().addVerificationListener(this);
        RestClient.getInstance().addProfileUpdatingListener(this);
        RestClient.getInstance().addProfileUploadingListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // FragmentPagerAdapter may return a fragment restored by the fragment manager
                // instead of calling getItem. Storing whatever it returns keeps fragments[]
                // pointing at the instance actually on screen, which onVerificationResponse casts
                // and calls.
                return fragments[position] = (Fragment) super.instantiateItem(container, position);
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps the deadline runnable from finishing a destroyed activity or
        // writing the waiting flag after it is gone.
        handler.removeCallbacks(runnable);
        RestClient.getInstance().removeListener(this);
    }

    @Override
    public void onVerificationResponse(boolean isSuccessful, int... errorCodes) {
        // On success the profile and orders are refreshed, and the later profile updating response
        // decides which page comes next.
        if (isSuccessful) {
            preferences.put(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false);
            RestClient.getInstance().updateProfile();
            RestClient.getInstance().updateOrders();

            FlurryAgent.logEvent(AppPreferences.STAT_VERIFICATION_COMPLETED_KEY);
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_VERIFICATION_COMPLETED_KEY)
                    .build());
        } else if (errorCodes[0] == RestClient.ErrorsCodes.NOT_FOUND) {
            // NOT_FOUND keeps the user on the verification page and unlocks the code field for
            // another try. Only the first error code is read, so a failed response must carry at
            // least one code.
            FlurryAgent.logEvent(AppPreferences.STAT_VERIFICATION_FAILED_KEY);
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_VERIFICATION_FAILED_KEY)
                    .build());

            if (fragments[VERIFICATION_FRAGMENT_POSITION] != null) {
                ((VerificationFragment) fragments[VERIFICATION_FRAGMENT_POSITION]).setEditable(true);
            }
        } else {
            FlurryAgent.logEvent(AppPreferences.STAT_VERIFICATION_FAILED_KEY);
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_VERIFICATION_FAILED_KEY)
                    .build());

            // Any other failure ends registration, and clearing the flag stops the deadline
            // runnable and onBackPressed from treating the user as still waiting.
            preferences.put(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false);
            finish();
        }
    }

    @Override
    public void onProfileUpdatingResponse(boolean isSuccessful, int... errorCodes) {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        // isSuccessful is ignored: on the verification page the response acts only once waiting is
        // over, and on the birthdate page it always finishes.
        if (pager.getCurrentItem() == VERIFICATION_FRAGMENT_POSITION) {
            if (!preferences.get(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false)) {
                // An empty profile (no name, no gender, birthdate before 1900) continues to the next page
                if (profile.getName().equals("")
                        && profile.getGender() == Profile.Gender.UNDEFINED
                        && profile.getBirthdate() < Profile.MIN_BIRTHDATE) {
                    // Moves from position 0 to position 1, the name and gender page, so a new user
                    // fills in the profile.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        } else if (pager.getCurrentItem() == BIRTHDATE_FRAGMENT_POSITION) {
            finish();
        }
    }

    @Override
    public void onProfileUploadingResponse(boolean isSuccessful, int... errorCodes) {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        // A missing flag counts as not waiting here, the opposite of the runnable's default, so an
        // upload response from the birthdate page finishes unless waiting is explicitly set.
        if (pager.getCurrentItem() == BIRTHDATE_FRAGMENT_POSITION) {
            if (!preferences.get(AppPreferences.WAITING_FOR_VERIFICATION_KEY, false)) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If the flag is set or absent, the user is leaving before verifying, so the activity
        // returned by MainActivity.getInstance() is finished as well. Otherwise only this activity
        // closes.
        if (preferences.get(AppPreferences.WAITING_FOR_VERIFICATION_KEY, true)) {
            MainActivity.getInstance().finish();
        }

        finish();
    }
}
