/*
 * Feeds push messages to GcmIntentService as GCM would and inspects the notifications it posts.
 * The tests check each notification's text and icon and the intent it opens, and the refresh an
 * order change triggers. They also check the fallback to MainActivity for an order the app does
 * not know, the sound and vibration defaults chosen by the ringer mode, and that the news event
 * posts nothing.
 */
package ua.com.melvavan.adonis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.ui.MainActivity;
import ua.com.melvavan.adonis.ui.OrderActivity;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Delivers a push message as GCM's receiver would, and gives the notification it posted.
     */
    private Notification push(String event, int orderId, int ringerMode) {
        // Notifications already posted are removed from the result below, so only this message's
        // notification is returned, or null if it posted none.
        List<Notification> before = notifications.getAllNotifications();
        Intent message = new Intent(App.get(), GcmIntentService.class)
                .putExtra("event", event).putExtra("id", String.valueOf(orderId));
        IntentServiceController<GcmIntentService> service =
                Robolectric.buildIntentService(GcmIntentService.class, message).create();
        ((AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        // Runs after the ringer mode is set on the created service, so the notification is built
        // under that mode.
        service.handleIntent();
        List<Notification> posted = notifications.getAllNotifications();
        posted.removeAll(before);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private Notification push(String event, int orderId) {
        return push(event, orderId, AudioManager.RINGER_MODE_NORMAL);
    }

    private Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesAboutAnOrderOpenItsDetailsAndAChangeRefreshesIt() throws Exception {
        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, "+380951234567");
        // Places an order directly on the server, with a reception time one day ahead in seconds
        // since the epoch. The orders are then fetched, so the app holds order 1.
        assertEquals(200, TestSupport.call(server, "POST", "order/?sid=" + Profile.getInstance().getSid(),
                "{\"info\":{\"doctor\":3},\"reception_date\":" + (System.currentTimeMillis() / 1000 + 86400) + "}"));
        RestClient.getInstance().updateOrders();
        idleUntil(() -> Order.get(1) != null);

        Notification reminder = push("order_reminder", 1);
        assertEquals("Напоминание о предстоящем приеме", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, reminder.getSmallIcon().getResId());
        Intent details = opened(reminder);
        assertEquals(OrderActivity.class.getName(), details.getComponent().getClassName());
        // A reminder opens OrderActivity in info mode for the order named by the push.
        assertTrue(details.getBooleanExtra("info_mode", false));
        assertEquals(1, details.getIntExtra("order_id", -1));

        server.confirmOrder(1);
        Notification change = push("order_change", 1);
        assertEquals("Внимание! Детали заказа изменены", change.extras.getString(Notification.EXTRA_TEXT));
        // The change push makes the app fetch the order again; the wait ends when the status
        // confirmed on the server arrives.
        idleUntil(() -> Order.get(1).getStatus() == Order.Status.ACTIVE);
        assertEquals("Заявка подтверждена", Order.get(1).getStatusDescription());
    }

    @Test
    public void unknownOrdersOpenTheMainScreenOtherEventsPostNothingAndTheRingerSetsDefaults() {
        // No order 9999 is stored, so the notification opens MainActivity with a toast text
        // instead of the details.
        Notification unknown = push("order_reminder", 9999);
        Intent main = opened(unknown);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Заказ не найден", main.getStringExtra("toast"));
        // With the normal ringer the defaults add sound, vibrate mode adds vibration, and silent
        // mode keeps only lights.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, unknown.defaults);

        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE,
                push("order_change", 9999, AudioManager.RINGER_MODE_VIBRATE).defaults);
        assertEquals(Notification.DEFAULT_LIGHTS, push("order_reminder", 9999, AudioManager.RINGER_MODE_SILENT).defaults);

        // A news event posts no notification.
        assertEquals(null, push("news", 9999));
    }
}
