/*
 * Follows the push token through MainActivity resumes. A signed-in resume registers a client token
 * with the server and stores it as the server token, with app version 1.0. A resume with matching
 * stored tokens sends nothing, while a stored version other than the app's gets a new token. A
 * signed-out resume clears all three stored values.
 */
package ua.com.melvavan.adonis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private static final String PHONE = "+380971234567";
    private ClinicServer server;

    private String serverToken() throws Exception {
        // optString gives an empty text when the account has no token.
        return server.account(PHONE).optString("token");
    }

    @Test
    public void aSignedInResumeRegistersTheTokenOnceAndANewVersionRenewsIt() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, PHONE);
        AppPreferences preferences = AppPreferences.getInstance();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !preferences.getServerToken().isEmpty());
        String token = preferences.getClientToken();
        assertEquals(token, preferences.getServerToken());
        assertEquals("1.0", preferences.getClientTokenVersion());
        assertEquals(token, serverToken());

        // While the stored tokens match, a resume sends nothing.
        String sid = Profile.getInstance().getSid();
        // Another client of the account replaces the server's token, so a request from the next
        // resume would show up as that value being overwritten.
        assertEquals(200, TestSupport.call(server, "POST", "token/?sid=" + sid, "{\"token\":\"other device\"}"));
        main.pause().resume();
        TestSupport.idle();
        // There is no condition to wait for, so the test idles, sleeps and idles again to let any
        // request finish.
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals("other device", serverToken());

        // A token of another app version is renewed.
        preferences.putClientTokenVersion("0.9");
        main.pause().resume();
        idleUntil(() -> !preferences.getServerToken().equals(token));
        assertNotEquals(token, preferences.getClientToken());
        assertEquals(preferences.getClientToken(), serverToken());
        assertEquals("1.0", preferences.getClientTokenVersion());

        // Signed out, the stored tokens are cleared.
        Profile.getInstance().setSignedIn(false);
        // No wait follows, because the clearing happens within the resume itself.
        main.pause().resume();
        assertEquals("", preferences.getClientToken());
        assertEquals("", preferences.getServerToken());
        assertEquals("", preferences.getClientTokenVersion());
    }
}
