/*
 * Follows a new user from the signed-out profile tab of MainActivity through the whole of
 * registration. The phone field is checked against the length rules of each region code.
 * Registering then starts RegistrationActivity and stores a 300 000 ms verification window in
 * AppPreferences. After a recreate, a wrong SMS code is refused and the user may retry, while the
 * code the server recorded signs the user in. The test then fills in the name, gender and
 * birthdate pages and checks the server's account. Finally it brings MainActivity back and checks
 * that it shows the new profile.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.melvavan.adonis.TestSupport.chooseItem;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Calendar;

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
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registersByPhoneVerifiesTheSmsCodeAndFillsTheProfile() throws Exception {
        ClinicServer server = TestSupport.startServer();
        // The controller is kept so that main can be paused and stopped under RegistrationActivity
        // and later restarted, as when the user comes back to it.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        idle();

        // +380 takes 9 digits, +7 takes 10; the button is enabled at the exact length only.
        TextView region = (TextView) main.findViewById(R.id.region_code_field);
        EditText phone = (EditText) main.findViewById(R.id.registration_phone_field);
        Button register = (Button) main.findViewById(R.id.registration_button);
        assertEquals("+380", region.getText().toString());
        phone.setText("50123456");
        // Eight digits are one short for +380.
        assertFalse(register.isEnabled());
        phone.setText("501234567");
        assertTrue(register.isEnabled());
        region.performClick();
        // Index 1 of the region list is +7.
        chooseItem(1);
        press(DialogAction.POSITIVE);
        assertEquals("+7", region.getText().toString());
        // Nine digits are one short once the region is +7.
        assertFalse(register.isEnabled());
        phone.setText("91612345678");
        // The field holds at most 10 digits for +7, so the eleventh typed digit is dropped.
        assertEquals("9161234567", phone.getText().toString());
        assertTrue(register.isEnabled());
        region.performClick();
        chooseItem(0);
        press(DialogAction.POSITIVE);
        // Back on +380 with nine digits, which gives the full number +380501234567 used below.
        phone.setText("501234567");

        // Taken before the click so that it gives a lower bound for the stored window end.
        long start = System.currentTimeMillis();
        register.performClick();
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below then
        // takes it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        AppPreferences preferences = AppPreferences.getInstance();
        assertTrue(preferences.get("verification_state", false));
        long windowEnd = preferences.get("verification_start", 0L);
        // The window ends 300 000 ms after the click; with start = 1 000 000, the stored end must
        // lie between 1 300 000 and the current time plus 300 000.
        assertTrue(windowEnd >= start + 300000 && windowEnd <= System.currentTimeMillis() + 300000);
        mainController.pause().stop();

        ActivityController<RegistrationActivity> registration =
                Robolectric.buildActivity(RegistrationActivity.class, started).setup();
        // Recreated, as on rotation: the pager shows the fragments that it restores.
        RegistrationActivity activity = registration.recreate().get();
        EditText codeField = (EditText) activity.findViewById(R.id.verification_code_field);
        Button verify = (Button) activity.findViewById(R.id.verification_button);
        // This is the code the server generated and recorded for the full number when the app
        // registered.
        String code = server.lastSmsCode("+380501234567");

        // A wrong code: the server answers 404, and the user may try again.
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        verify.performClick();
        // The button stays disabled while the request is in flight and is enabled again after the
        // refusal.
        assertFalse(verify.isEnabled());
        idleUntil(verify::isEnabled);
        assertFalse(activity.isFinishing());
        assertFalse(Profile.getInstance().isSignedIn());

        codeField.setText(code);
        verify.performClick();
        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager);
        // The right code moves the pager on to page 1, the name page.
        idleUntil(() -> pages.getCurrentItem() == 1);
        assertTrue(Profile.getInstance().isSignedIn());
        assertFalse(preferences.get("verification_state", true));
        // A set orders update date shows that the app fetched the orders after signing in.
        assertNotNull(Order.getOrdersUpdateDate());
        // The push token reaches the server asynchronously, so the test waits for the account to
        // hold it.
        idleUntil(() -> server.account("+380501234567").has("token"));

        // Name and gender: the two boxes exclude each other.
        ((EditText) activity.findViewById(R.id.registration_surname_field)).setText("Шевченко");
        ((EditText) activity.findViewById(R.id.registration_name_field)).setText("Оксана");
        ((EditText) activity.findViewById(R.id.registration_patronymic_field)).setText("");
        CheckBox male = (CheckBox) activity.findViewById(R.id.male_check_box);
        CheckBox female = (CheckBox) activity.findViewById(R.id.female_check_box);
        male.performClick();
        female.performClick();
        // Checking female unchecks male, so only female stays checked.
        assertFalse(male.isChecked());
        activity.findViewById(R.id.registration_done_button).performClick();
        // Finishing the name page moves on to page 2, the birthdate page.
        assertEquals(2, pages.getCurrentItem());

        // The birthdate: 16 years or older.
        Button done = (Button) activity.findViewById(R.id.done_button);
        Calendar fifteen = Calendar.getInstance();
        fifteen.add(Calendar.YEAR, -15);
        TestSupport.pickDate(activity.findViewById(R.id.datePicker), fifteen.get(Calendar.YEAR), 0, 1);
        // January 1 of the year 15 years back makes the user 15 today, which is under the 16-year
        // minimum.
        assertFalse(done.isEnabled());
        TestSupport.pickDate(activity.findViewById(R.id.datePicker), 1990, Calendar.MAY, 15);
        assertTrue(done.isEnabled());
        done.performClick();
        idleUntil(activity::isFinishing);

        JSONObject data = server.account("+380501234567").getJSONObject("data");
        // The uploaded name is the surname and the first name joined by one space; the empty
        // patronymic adds nothing.
        assertEquals("Шевченко Оксана", data.getString("name"));
        assertEquals(Profile.Gender.FEMALE, data.getInt("gender"));
        Calendar birthday = Calendar.getInstance();
        // The server stores seconds, so they are multiplied by 1000 and read back in the local
        // time zone.
        birthday.setTimeInMillis(data.getLong("birthday") * 1000);
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals(15, birthday.get(Calendar.DAY_OF_MONTH));

        // Restarting and resuming main shows the profile that registration has just uploaded.
        mainController.restart().resume();
        assertEquals("Шевченко Оксана", TestSupport.texts(main.findViewById(R.id.profile_name_line)).get(1));
        assertEquals("+380501234567", TestSupport.texts(main.findViewById(R.id.profile_phone_line)).get(1));
        assertEquals("Женский", TestSupport.texts(main.findViewById(R.id.profile_gender_line)).get(1));
    }
}
