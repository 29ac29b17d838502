package ua.com.melvavan.adonis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

/**
 * Shared steps of the tests: the clinic server replacement, the main looper, the shown texts.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Started on first use and never stopped here, so every caller gets the same server.
     */
    private static ClinicServer server;

    /**
     * Starts the server replacement, once for the tests of a class since OkHttp keeps its
     * connections, and points the app's HTTPS requests at it by the JVM's proxy settings.
     */
    public static ClinicServer startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = new ClinicServer(0);
            // Only HTTPS goes through the proxy settings, and it reaches the TLS port of the
            // replacement; plain HTTP stays direct.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getTlsPort()));
        }
        return server;
    }

    /**
     * Runs the main looper, where Volley hands its answers, until the condition holds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Fifteen seconds of wall time, checked after each pass, so a condition that never holds
        // fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the condition did not hold in time");
            }
            // Gives the network threads time to deliver before the next pass.
            Thread.sleep(10);
        }
    }

    /**
     * Signs in with the code that the server sent by SMS, before any screen is open.
     */
    public static void signIn(ClinicServer server, String phone) throws Exception {
        // authorize has been answered once the sid changes, so the old sid is kept to compare
        // against.
        String oldSid = Profile.getInstance().getSid();
        RestClient.getInstance().authorize(phone);
        idleUntil(() -> !Profile.getInstance().getSid().equals(oldSid));
        // The SMS code is read only after the sid changed, when the server has had the authorize
        // request.
        RestClient.getInstance().verify(server.lastSmsCode(phone));
        idleUntil(() -> Profile.getInstance().isSignedIn());
        Profile.getInstance().save();
    }

    /**
     * The texts of the TextViews shown under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when any ancestor is hidden, so texts under a hidden group are left out
        // too.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Runs what is due on the main looper, and the next frame's layout.
     */
    public static void idle() {
        // Advancing the clock by 20 ms also runs messages delayed within that span, such as the
        // next layout pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Null when no dialog was shown; a dialog that is not a MaterialDialog throws
     * ClassCastException.
     */
    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the button of the dialog shown last.
     */
    public static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /**
     * Taps an item of the list in the dialog shown last.
     */
    public static void chooseItem(int position) {
        // Idles first so the list has laid out its rows; getChildAt only counts rows on screen, so
        // the position must be visible.
        idle();
        ListView items = dialog().getListView();
        // The position also serves as the item id.
        items.performItemClick(items.getChildAt(position), position, position);
    }

    /**
     * Picks a date on one of the app's date pickers, which holds the platform's picker.
     */
    public static void pickDate(View picker, int year, int month, int day) {
        ((DatePicker) ((ViewGroup) picker).getChildAt(0)).updateDate(year, month, day);
    }

    /**
     * Picks a time on the app's time picker, which holds the platform's picker.
     */
    public static void pickTime(View picker, int hour, int minute) {
        TimePicker platformPicker = (TimePicker) ((ViewGroup) picker).getChildAt(0);
        platformPicker.setHour(hour);
        platformPicker.setMinute(minute);
    }

    /**
     * Calls the server replacement directly, as another client of the account would, and gives
     * the answer's status.
     */
    public static int call(ClinicServer server, String method, String path, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/api/v1/" + path);
        // Goes straight to the plain HTTP port, past the JVM proxy settings the app uses.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request; an error status is returned, not thrown.
        return connection.getResponseCode();
    }
}
