/*
 * Checks booking from the doctor details screen. A click made before anyone signs in is only
 * answered with a toast asking the user to register. After a test server starts and a phone number
 * signs in, the test picks a date and time and confirms two dialogs. It then checks that the
 * server holds one order with the doctor, day, hour and minute that were picked.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.App;

@RunWith(RobolectricTestRunner.class)
public class DoctorBookingTest {

    @Test
    public void booksTheDoctorForTheChosenDateAndTime() throws Exception {
        // The screen is opened for doctor id 2 through the "id" extra; the same id is expected
        // later in the order's info.doctor.
        Intent intent = new Intent(App.get(), DoctorDetailsActivity.class).putExtra("id", 2);
        DoctorDetailsActivity activity = Robolectric.buildActivity(DoctorDetailsActivity.class, intent).setup().get();
        // No server is started and nobody is signed in yet, so this click only produces the
        // registration toast.
        activity.findViewById(R.id.action_order).performClick();
        assertEquals("Чтобы записаться на приём, необходимо сначала зарегистрироваться",
                ShadowToast.getTextOfLatestToast());

        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, "+380661234567");
        // The same button is clicked again after sign-in, and it now opens the date and time
        // dialog instead of the toast.
        activity.findViewById(R.id.action_order).performClick();
        idle();
        Calendar day = Calendar.getInstance();
        // Two days after today, so the booking is for a future day.
        day.add(Calendar.DAY_OF_MONTH, 2);
        TestSupport.pickDate(TestSupport.dialog().findViewById(R.id.date_picker),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TestSupport.pickTime(TestSupport.dialog().findViewById(R.id.time_picker), 9, 15);
        // The first positive press accepts the date and time and opens the confirmation dialog;
        // the second positive press below sends the order.
        press(DialogAction.POSITIVE);
        assertTrue(TestSupport.dialog().getTitleView().getText().toString().equals("Подтверждение записи"));
        press(DialogAction.POSITIVE);

        // The request runs asynchronously, so the test waits until the account on the server has
        // exactly one item.
        idleUntil(() -> server.account("+380661234567").getJSONArray("items").length() == 1);
        JSONObject order = server.account("+380661234567").getJSONArray("items").getJSONObject(0);
        assertEquals(2, order.getJSONObject("info").getInt("doctor"));
        Calendar reception = Calendar.getInstance();
        // reception_date is in seconds, so it is multiplied by 1000 before it is given to Calendar
        // as milliseconds.
        reception.setTimeInMillis(order.getLong("reception_date") * 1000);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), reception.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, reception.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, reception.get(Calendar.MINUTE));
    }
}
