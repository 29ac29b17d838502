/*
 * Checks the orders list on the main screen against a test server. Orders are posted to the server
 * first, one is confirmed and one is deleted, and then the test checks which orders are listed and
 * in what order. It also checks that pull to refresh asks the server again only after 30 seconds,
 * and that details open read only and take the server's update. Last, it checks that cancelling a
 * confirmed order sends the CANCELED status and removes the row. Order ids follow the order of
 * posting, from 1.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

/**
 * A 1000dp tall screen lets every row become a child view, since ListView only creates children
 * for visible rows and the test reads rows by child index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OrdersListTest {
    /**
     * The one account that the whole test uses.
     */
    private static final String PHONE = "+380631234567";
    private ClinicServer server;
    private MainActivity main;
    private ListView list;

    /**
     * Makes an order as another client of the account would (the clinic's site), days from now.
     */
    private void orderOnServer(String info, int days) throws Exception {
        // The time is in seconds; for example, days = 3 adds 259200, and the L suffix makes the
        // multiplication long.
        long reception = System.currentTimeMillis() / 1000 + days * 86400L;
        assertEquals(200, TestSupport.call(server, "POST", "order/?sid=" + Profile.getInstance().getSid(),
                "{\"info\":" + info + ",\"reception_date\":" + reception + "}"));
    }

    /**
     * Runs the looper first, then reads the order rows between the first and last children as
     * "text 0 / text 2", which is the title and the status.
     */
    private List<String> shown() {
        idle();
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < list.getChildCount() - 1; i++) {
            List<String> texts = TestSupport.texts(list.getChildAt(i));
            shown.add(texts.get(0) + " / " + texts.get(2));
        }
        return shown;
    }

    /**
     * Finds the OrdersFragment among the fragments of the main screen and fails with an
     * AssertionError if there is none.
     */
    private OrdersFragment ordersFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrdersFragment) {
                return (OrdersFragment) fragment;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void listShowsActiveOrdersSortedRefreshesOpensDetailsAndCancels() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, PHONE);
        orderOnServer("{\"specials\":2}", 3);
        orderOnServer("{\"description\":\"Плановый осмотр\"}", 1);
        orderOnServer("{\"doctor\":1}", 2);
        orderOnServer("{\"specials\":4}", 4);
        // Order 3, posted for doctor 1, is confirmed by the staff side.
        server.confirmOrder(3);
        // Order 4 is deleted on the server, so it must not be listed.
        assertEquals(200, TestSupport.call(server, "DELETE", "order/4/?sid=" + Profile.getInstance().getSid(), null));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.orders_list);
        // Locally there are 4 orders, the deleted one included, yet only 3 are listed.
        idleUntil(() -> Order.getAll().size() == 4);
        // The two unconfirmed orders come first, day 1 then day 3, ahead of the confirmed order
        // for day 2.
        assertEquals(Arrays.asList("Плановый осмотр / В обработке", "Хирург / В обработке",
                "Иванова Анна Петровна\nТерапевт, Кардиолог / Подтверждена"), shown());
        // Order 2 carries only a description, so it has no doctor, clinic or speciality.
        Order described = Order.get(2);
        assertNull(described.getDoctor());
        assertNull(described.getClinic());
        assertNull(described.getSpeciality());

        // Pull to refresh asks the server once 30 seconds have passed since the last time.
        orderOnServer("{\"specials\":5}", 5);
        // The list loaded just now, so this refresh does not reach the server and the new order
        // stays hidden.
        ordersFragment().onRefresh();
        idle();
        assertEquals(3, shown().size());
        // Backdates the last update by 31 seconds, past the 30 second limit, so the next refresh
        // asks the server.
        Order.setOrdersUpdateDate(new Date(System.currentTimeMillis() - 31000));
        ordersFragment().onRefresh();
        idleUntil(() -> shown().size() == 4);
        // The day 5 order falls after the day 1 and day 3 orders and ahead of the confirmed one.
        assertEquals("Невролог / В обработке", shown().get(2));

        // Details, read only; the server's update of the order reaches them.
        described.setIllnessDescription("Устаревшее описание");
        // Child 1 is the first order row, order 2; the item id passed is 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        OrderActivity details = Robolectric.buildActivity(OrderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView description = (TextView) details.findViewById(R.id.illness_description_field);
        assertEquals("Устаревшее описание", description.getText().toString());
        for (int button : new int[]{R.id.speciality_edit_button, R.id.doctor_edit_button,
                R.id.illness_description_edit_button, R.id.reception_date_edit_button, R.id.order_button}) {
            // Every edit button and the order button are gone when an existing order is opened.
            assertEquals(View.GONE, details.findViewById(button).getVisibility());
        }
        RestClient.getInstance().updateOrder(2);
        // The update loads order 2 from the server and the open details screen shows the server's
        // description.
        idleUntil(() -> description.getText().toString().equals("Плановый осмотр"));

        // Cancelling the order that the staff confirmed.
        View confirmed = list.getChildAt(4);
        // The cancel button is only visible on the confirmed row; on an unconfirmed row it is
        // invisible.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.order_cancel_button).getVisibility());
        confirmed.findViewById(R.id.order_cancel_button).performClick();
        idle();
        press(DialogAction.POSITIVE);
        // After the confirm press the cancel request runs, and the list shrinks from 4 rows to 3.
        idleUntil(() -> shown().size() == 3);
        // The third item on the server is order 3, which now has the CANCELED status.
        JSONObject cancelled = server.account(PHONE).getJSONArray("items").getJSONObject(2);
        assertEquals(3, cancelled.getInt("order_id"));
        assertEquals(Order.Status.CANCELED, cancelled.getInt("order_status"));
        assertTrue(shown().indexOf("Иванова Анна Петровна\nТерапевт, Кардиолог / Подтверждена") < 0);
    }
}
