/*
 * Exercises the profile tab of MainActivity under Robolectric against a local ClinicServer, after
 * signing a phone in on the server side. It edits the name, gender, birthdate and SMS flag, saves
 * them, and reads the server's stored account to check each value. It then shows that leaving the
 * tab with an unsaved edit opens a dialog whose Cancel drops the edit. It also checks that a
 * refresh picks up a change posted straight to the server, and that a refresh after the server
 * forgets the session signs the user out. The helpers all read the `main` field and the shared
 * Profile singleton, so the activity must be built before any of them runs.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.com.melvavan.adonis.TestSupport.chooseItem;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.data.Profile;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditingTest {
    private static final String PHONE = "+380671112233";
    /**
     * Set once in the test, right after the server sign-in; every helper dereferences it.
     */
    private MainActivity main;

    /**
     * Returns the second of the texts that TestSupport.texts collects under a profile line, which
     * the assertions compare with the stored value (for the phone line, PHONE itself).
     */
    private String value(int line) {
        return TestSupport.texts(main.findViewById(line)).get(1);
    }

    /**
     * findViewById gives null when the save action is not in the view tree at all, so that case
     * counts as hidden just like an invisible action.
     */
    private boolean saveShown() {
        View save = main.findViewById(R.id.action_save);
        return save != null && save.isShown();
    }

    /**
     * Opens the name line's inline editor, types the name and confirms it; the final idle runs the
     * queued main-looper work so the edit is applied before the caller asserts.
     */
    private void editName(String name) {
        View line = main.findViewById(R.id.profile_name_line);
        line.findViewById(R.id.edit_button).performClick();
        ((EditText) line.findViewById(R.id.illness_description_edit)).setText(name);
        line.findViewById(R.id.illness_description_ok_button).performClick();
        idle();
    }

    /**
     * Finds the attached ProfileRootFragment and takes its first child as the ProfileFragment; if
     * no root fragment is attached, the AssertionError fails the test.
     */
    private ProfileFragment profileFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileRootFragment) {
                return (ProfileFragment) ((ProfileRootFragment) fragment).getChildren()[0];
            }
        }
        throw new AssertionError();
    }

    private void pullToRefresh() {
        // Moves the profile's update date 31 000 ms into the past, then calls the fragment's
        // refresh callback directly in place of a swipe.
        Profile.getInstance().setUpdateDate(new Date(System.currentTimeMillis() - 31000));
        profileFragment().onRefresh();
    }

    @Test
    public void editsAreSavedDroppedOrRefreshedAndA401SignsOut() throws Exception {
        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, PHONE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update date is set once the initial profile load finishes, so waiting for it keeps
        // the later assertions from racing that load.
        idleUntil(() -> Profile.getInstance().getUpdateDate() != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 3 of the pager holds the profile screen.
        pager.setCurrentItem(3);
        idle();
        assertEquals(PHONE, value(R.id.profile_phone_line));
        // Nothing has been edited yet, so no save action is offered.
        assertFalse(saveShown());

        editName("Коваленко Ирина");
        assertTrue(saveShown());
        main.findViewById(R.id.profile_gender_line).findViewById(R.id.edit_button).performClick();
        // The third item (index 2) is the one that shows as "Женский" and is stored on the server
        // as Profile.Gender.FEMALE.
        chooseItem(2);
        press(DialogAction.POSITIVE);
        assertEquals("Женский", value(R.id.profile_gender_line));
        main.findViewById(R.id.profile_birthdate_line).findViewById(R.id.edit_button).performClick();
        idle();
        TestSupport.pickDate(TestSupport.dialog().findViewById(R.id.date_picker), 1985, Calendar.MARCH, 10);
        press(DialogAction.POSITIVE);
        // The SMS setting toggles on a click of the whole line; a new server account starts with
        // every notification flag false, so one click turns it on.
        main.findViewById(R.id.profile_sms_line).performClick();
        assertTrue(Profile.getInstance().isSmsNotifications());

        main.findViewById(R.id.action_save).performClick();
        // The save action is hidden again only after the upload finishes, so the account can be
        // read safely afterwards.
        idleUntil(() -> !saveShown());
        JSONObject data = server.account(PHONE).getJSONObject("data");
        assertEquals("Коваленко Ирина", data.getString("name"));
        assertEquals(Profile.Gender.FEMALE, data.getInt("gender"));
        // The app keeps the birthdate in milliseconds and the server keeps it in seconds; for
        // example, 479 260 800 000 ms compares as 479 260 800 s.
        assertEquals(Profile.getInstance().getBirthdate() / 1000, data.getLong("birthday"));
        assertTrue(data.getBoolean("sms_notify"));

        // Leaving the tab with an unsaved edit asks; Cancel drops the edit.
        editName("Черновик");
        pager.setCurrentItem(0);
        idle();
        assertEquals("Сохранение профиля", TestSupport.dialog().getTitleView().getText().toString());
        // NEGATIVE is the dialog's Cancel, which throws away the unsaved draft name.
        press(DialogAction.NEGATIVE);
        assertEquals("Коваленко Ирина", Profile.getInstance().getName());
        pager.setCurrentItem(3);
        idle();
        assertEquals("Коваленко Ирина", value(R.id.profile_name_line));

        // Pull to refresh shows what another client saved.
        String sid = Profile.getInstance().getSid();
        // Posting with the app's own session id stands in for another client; the server merges
        // only the keys it is sent, so only the name changes.
        assertEquals(200, TestSupport.call(server, "POST", "profile/?sid=" + sid, "{\"name\":\"Коваленко И. П.\"}"));
        pullToRefresh();
        idleUntil(() -> value(R.id.profile_name_line).equals("Коваленко И. П."));

        // The server no longer knows the session: the user is signed out.
        assertEquals(200, TestSupport.call(server, "GET", "logout/?sid=" + sid, null));
        // After logout the server no longer has the session, so the refresh request fails with
        // 401.
        pullToRefresh();
        idleUntil(() -> !Profile.getInstance().isSignedIn());
        // The extra idle lets the UI switch to the signed-out layout before its field is checked.
        idle();
        assertTrue(main.findViewById(R.id.registration_phone_field).isShown());
    }
}
