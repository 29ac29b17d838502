/*
 * Checks the order form in OrderActivity. The first test signs in and picks a speciality and a
 * doctor through ClinicObjectsActivity lists, where a conflicting speciality clears the doctor. It
 * then writes a description, picks a date and time and sends the order. It checks what the server
 * stored and the row the orders list shows. The second test checks that the order button needs a
 * date plus at least one more field, here the description. The order field is shared by the
 * helpers, so it must be set before they run.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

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
import ua.com.melvavan.adonis.data.Doctor;
import ua.com.melvavan.adonis.data.Speciality;

@RunWith(RobolectricTestRunner.class)
public class OrderCreationTest {
    /**
     * The form under test; choose, field and describe all read it.
     */
    private OrderActivity order;

    /**
     * Clicks the edit button, builds the ClinicObjectsActivity from the intent that the form
     * started, and clicks the first item whose toString equals name. The position is also passed
     * as the item id; an AssertionError carrying the name is thrown when no item matches.
     */
    private void choose(int button, String name) {
        order.findViewById(button).performClick();
        ClinicObjectsActivity list = Robolectric.buildActivity(
                ClinicObjectsActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
        idle();
        ListView items = (ListView) list.findViewById(R.id.clinic_objects_list);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(name)) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private String field(int id) {
        // Reads the text of a TextView on the form.
        return ((TextView) order.findViewById(id)).getText().toString();
    }

    @Test
    public void createsAnOrderThatTheListShows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not signed in yet, so the button only produces the registration toast.
        main.findViewById(R.id.create_order_button).performClick();
        assertEquals("Чтобы записаться на приём, необходимо сначала зарегистрироваться",
                ShadowToast.getTextOfLatestToast());

        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, "+380509998877");
        main.findViewById(R.id.create_order_button).performClick();
        // The main screen may have started other activities first, so queued intents are skipped
        // until the one for OrderActivity.
        Intent create = shadowOf(main).getNextStartedActivity();
        while (!create.getComponent().getClassName().equals(OrderActivity.class.getName())) {
            create = shadowOf(main).getNextStartedActivity();
        }
        order = Robolectric.buildActivity(OrderActivity.class, create).setup().get();
        Button orderButton = (Button) order.findViewById(R.id.order_button);

        choose(R.id.speciality_edit_button, "Хирург");
        choose(R.id.doctor_edit_button, "Петров Сергей Иванович");
        // A speciality that the chosen doctor lacks drops the doctor.
        choose(R.id.speciality_edit_button, "Терапевт");
        assertEquals("", field(R.id.doctor_field));
        choose(R.id.doctor_edit_button, "Белова Мария Сергеевна");
        describe("Кашель третий день");
        // A speciality, a doctor and a description are set, but there is no date yet, so the
        // button stays disabled.
        assertFalse(orderButton.isEnabled());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        order.findViewById(R.id.reception_date_edit_button).performClick();
        idle();
        TestSupport.pickDate(TestSupport.dialog().findViewById(R.id.date_picker),
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Tomorrow at 00:30, a time that would be in the past if it were today.
        TestSupport.pickTime(TestSupport.dialog().findViewById(R.id.time_picker), 0, 30);
        press(DialogAction.POSITIVE);
        assertTrue(orderButton.isEnabled());
        // Reopened on that later day, the dialog keeps the picked time: now is no floor there.
        order.findViewById(R.id.reception_date_edit_button).performClick();
        idle();
        TimePicker shown = (TimePicker) ((ViewGroup) TestSupport.dialog().findViewById(R.id.time_picker)).getChildAt(0);
        // 0 hours * 60 + 30 minutes = 30, the minutes since midnight of the time that was picked.
        assertEquals(30, shown.getHour() * 60 + shown.getMinute());
        // The negative press closes the dialog without changing the chosen date.
        press(DialogAction.NEGATIVE);

        orderButton.performClick();
        idle();
        // Back is blocked while the request runs; its answer comes on the main looper.
        TestSupport.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        order.onBackPressed();
        assertFalse(order.isFinishing());
        assertEquals("Дождитесь окончания обработки", ShadowToast.getTextOfLatestToast());
        // The form finishes once the server's answer is handled.
        idleUntil(order::isFinishing);

        JSONObject sent = server.account("+380509998877").getJSONArray("items").getJSONObject(0);
        JSONObject info = sent.getJSONObject("info");
        // The doctor and speciality ids are compared with the local catalog entries 6 and 1, which
        // the two last picks chose.
        assertEquals(Doctor.get(6).getId(), info.getInt("doctor"));
        assertEquals(Speciality.get(1).getId(), info.getInt("specials"));
        assertEquals("Кашель третий день", info.getString("description"));
        // No clinic was picked, so "clinic" is sent as JSON null.
        assertTrue(info.isNull("clinic"));
        Calendar reception = Calendar.getInstance();
        reception.setTimeInMillis(sent.getLong("reception_date") * 1000);
        // reception_date is in seconds; the expected day, hour 0 and minute 30 match the picked
        // time.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), reception.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, reception.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, reception.get(Calendar.MINUTE));

        ListView orders = (ListView) main.findViewById(R.id.orders_list);
        idle();
        // 3 children are the first row, the one order and the last row; OrdersListTest likewise
        // skips the first and last child.
        assertEquals(3, orders.getCount());
        // Child 1 is the new order: text 0 is the doctor and the speciality on two lines, and text
        // 2 is its status.
        assertEquals("Белова Мария Сергеевна\nТерапевт", TestSupport.texts(orders.getChildAt(1)).get(0));
        assertEquals("В обработке", TestSupport.texts(orders.getChildAt(1)).get(2));
    }

    /**
     * Opens the description editor, types the text and confirms it, which updates the form and the
     * state of the order button.
     */
    private void describe(String text) {
        order.findViewById(R.id.illness_description_edit_button).performClick();
        ((EditText) order.findViewById(R.id.illness_description_edit)).setText(text);
        order.findViewById(R.id.illness_description_ok_button).performClick();
    }

    @Test
    public void theOrderButtonNeedsTheDateAndOneMoreCriterion() {
        // Starts the form directly with info_mode false, without a server or a sign-in, to check
        // only the button rule.
        Intent create = new Intent().putExtra("info_mode", false);
        order = Robolectric.buildActivity(OrderActivity.class, create).setup().get();
        Button orderButton = (Button) order.findViewById(R.id.order_button);
        order.findViewById(R.id.reception_date_edit_button).performClick();
        idle();
        // Accepts the default date and time in the dialog.
        press(DialogAction.POSITIVE);
        // A date alone does not enable the button.
        assertFalse(orderButton.isEnabled());
        describe("Болит голова");
        assertTrue(orderButton.isEnabled());
        // An empty description disables the button again.
        describe("");
        assertFalse(orderButton.isEnabled());
    }
}
