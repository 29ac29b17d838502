/*
 * Covers the registration paths other than the normal flow, using the verification flag and window
 * end that the app keeps in AppPreferences. A pending verification makes a freshly started
 * MainActivity launch RegistrationActivity. The window's end closes RegistrationActivity even
 * after it has been recreated. A verify failure other than a wrong code closes it and leaves the
 * user signed out. Skipping both profile pages uploads the profile unchanged. Every test shares
 * the AppPreferences and Profile singletons.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;

@RunWith(RobolectricTestRunner.class)
public class RegistrationBranchesTest {
    private final AppPreferences preferences = AppPreferences.getInstance();

    /**
     * Marks a verification as under way and stores "verification_start" as now plus millis, so the
     * key holds the end of the window (RegistrationTest shows the app writing now + 300 000
     * there); openWindow(60000) means the window closes 60 s from now.
     */
    private void openWindow(long millis) {
        preferences.put("verification_state", true);
        preferences.put("verification_start", System.currentTimeMillis() + millis);
    }

    @Test
    public void pendingVerificationReopensRegistrationOnStart() {
        openWindow(60000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next started activity is the one MainActivity launched while it was being set up.
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWindowsEndClosesRegistration() {
        openWindow(60000);
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // The looper's clock is advanced in steps, and the activity is recreated between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Recreated, as on rotation: the new screen is the one that closes.
        RegistrationActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // 10 + 40 = 50 s have passed, which is still inside the 60 s window.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After another 31 s (81 s in all) the window has closed, and the recreated screen has
        // finished.
        assertTrue(activity.isFinishing());
        assertFalse(preferences.get("verification_state", true));
    }

    @Test
    public void aFailureOtherThanAWrongCodeClosesRegistration() throws Exception {
        TestSupport.startServer();
        // The server has no session under this id, so the verify request gets 401 rather than the
        // 404 that a wrong code gets.
        Profile.getInstance().setSid("a-session-the-server-does-not-know");
        openWindow(60000);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.verification_code_field)).setText("1234");
        activity.findViewById(R.id.verification_button).performClick();
        idleUntil(activity::isFinishing);
        assertFalse(preferences.get("verification_state", true));
        assertFalse(Profile.getInstance().isSignedIn());
    }

    @Test
    public void skippingBothPagesUploadsTheProfileAsItIs() throws Exception {
        ClinicServer server = TestSupport.startServer();
        openWindow(60000);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The sign-in happens after the activity is already up; once it is noticed, the pager
        // moves on to page 1.
        TestSupport.signIn(server, "+79031234567");
        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager);
        idleUntil(() -> pages.getCurrentItem() == 1);

        activity.findViewById(R.id.registration_skip_button).performClick();
        assertEquals(2, pages.getCurrentItem());
        activity.findViewById(R.id.skip_button).performClick();
        idleUntil(activity::isFinishing);
        JSONObject data = server.account("+79031234567").getJSONObject("data");
        assertEquals("", data.getString("name"));
        assertEquals(Profile.Gender.UNDEFINED, data.getInt("gender"));
        // Converting the server's seconds to milliseconds keeps the birthday below the app's
        // minimum, so it is stored as unset; the server records any birthday at or below its
        // minimum as one second below that minimum.
        assertTrue(data.getLong("birthday") * 1000 < Profile.MIN_BIRTHDATE);
    }
}
