/*
 * Turns incoming push messages into system notifications. onHandleIntent runs on the IntentService
 * worker thread and hands any non-empty extras to sendNotification. That method looks up the order
 * the push refers to and picks a message from the "event" extra. For a changed order it also asks
 * RestClient to refresh that order. The notification's sound or vibration follows the current
 * ringer mode, and tapping it opens either the order screen or the main screen with a toast text.
 */
package ua.com.melvavan.adonis.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.ui.MainActivity;
import ua.com.melvavan.adonis.ui.OrderActivity;

public class GcmIntentService extends IntentService {

    /**
     * Worker thread name passed to the IntentService constructor.
     */
    private static final String NAME = "GcmIntentService";

    public GcmIntentService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        System.out.println("In GcmIntentService");
        final Bundle extras = intent.getExtras();

        // Null or empty extras produce no notification, only a log line.
        if (extras != null && !extras.isEmpty()) {
            sendNotification(extras);
            System.out.println("Push: " + extras.toString());
        } else {
            System.out.println("Push: Empty notification");
        }
    }

    private void sendNotification(final Bundle extras) {
        // Masking keeps the low 28 bits of the clock, so the id is always a non-negative int; for
        // example a clock value ending in hex A1234567 gives 0x1234567. The same id serves as the
        // notification id and the PendingIntent request code, so pushes arriving at different
        // milliseconds get separate notifications and separate PendingIntents (the value wraps
        // about every 74 hours).
        final int id = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        // The "id" extra is parsed as an integer order id; the null checks below cover the case
        // where no order is found.
        final Order order = Order.get(Integer.valueOf(extras.getString("id")));
        String message = null;

        final String event = extras.getString("event");
        // Only these two event values set a message; any other value leaves message null and
        // nothing is shown.
        if (event.equals("order_reminder")) {
            message = "Напоминание о предстоящем приеме";
        } else if (event.equals("order_change")) {
            message = "Внимание! Детали заказа изменены";

            // Update the changed order
            if (order != null) {
                // The refresh request is sent only when the changed order is known locally.
                RestClient.getInstance().updateOrder(order.getId());
            }
        }

        if (message != null) {
            final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Lights are always requested; vibration is added only in vibrate mode and sound only
            // in normal mode, so silent mode gets lights alone.
            int settings = Notification.DEFAULT_LIGHTS;

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    settings |= Notification.DEFAULT_VIBRATE;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    settings |= Notification.DEFAULT_SOUND;
                    break;
            }

            final Bundle toastBundle = new Bundle();
            final Intent intent;

            // With a known order, OrderActivity opens in info mode for that order id. Otherwise
            // MainActivity gets a toast text, and SINGLE_TOP reuses a MainActivity already on top
            // instead of stacking a new one.
            if (order != null) {
                intent = new Intent(this, OrderActivity.class);

                toastBundle.putBoolean("info_mode", true);
                toastBundle.putInt("order_id", order.getId());

                intent.putExtras(toastBundle);
            } else {
                intent = new Intent(this, MainActivity.class);

                toastBundle.putString("toast", "Заказ не найден");
                intent.putExtras(toastBundle);

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code.
            final PendingIntent pendingIntent
                    = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Auto-cancel removes the notification once it is tapped.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Adonis")
                    .setTicker(message)
                    .setContentText(message)
                    .setDefaults(settings)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            final NotificationManager notificationManager
                    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, builder.build());
        }
    }

}
