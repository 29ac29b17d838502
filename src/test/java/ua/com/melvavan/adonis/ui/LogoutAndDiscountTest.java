/*
 * Walks the discount tab and logout across three accounts on a test server. The test checks that
 * the drawn CODE_128 barcode and the code text match the discount the server gives each account.
 * Logout is started from the profile tab after a recreate, and the test checks that it clears the
 * session, the orders and the card. The main field always holds the current MainActivity, because
 * the barcode reader and the wait conditions look views up through it.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.com.melvavan.adonis.TestSupport.idle;
import static ua.com.melvavan.adonis.TestSupport.idleUntil;
import static ua.com.melvavan.adonis.TestSupport.press;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutAndDiscountTest {
    /**
     * Reassigned after recreate(), so lambdas and barcode() read views from the live activity and
     * not from the destroyed one.
     */
    private MainActivity main;

    /**
     * Reads the CODE_128 barcode that the discount tab draws, with white space added around it.
     */
    private String barcode() throws Exception {
        // The bitmap is taken from the drawable of the barcode ImageView, so the view must already
        // be shown and drawn; the class uses native graphics mode so this bitmap holds real
        // pixels.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        int margin = 40;
        // For example, a 300 px wide bitmap becomes a 380 px wide row, with 40 white pixels on
        // each side, so the bars do not touch the image edge.
        int width = bitmap.getWidth() + 2 * margin;
        int[] pixels = new int[width * bitmap.getHeight()];
        // Opaque white in ARGB fills the whole buffer first, so the margins stay white.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Copies one row at a time into the wider buffer: row y starts at offset
            // y*width+margin and uses width as the stride.
            bitmap.getPixels(pixels, y * width + margin, width, 0, y, bitmap.getWidth(), 1);
        }
        RGBLuminanceSource source = new RGBLuminanceSource(width, bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white; decode throws when no CODE_128
        // barcode is found, and the test then fails.
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private String discountOf(ClinicServer server, String phone) throws Exception {
        // The expected code comes from the server's own record of the account, in data.discount.
        return server.account(phone).getJSONObject("data").getString("discount");
    }

    @Test
    public void discountCardShowsTheAccountsBarcodeAndLogoutSignsOut() throws Exception {
        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, "+380501110001");
        String sid = Profile.getInstance().getSid();
        // Posts an order for the next day (now in seconds plus 86400) before the screen starts, so
        // the first load brings in exactly one order.
        assertEquals(200, TestSupport.call(server, "POST", "order/?sid=" + sid,
                "{\"info\":{\"specials\":1},\"reception_date\":" + (System.currentTimeMillis() / 1000 + 86400) + "}"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits for both the order load and the profile's discount, because the barcode is drawn
        // only when a discount is present.
        idleUntil(() -> Order.getAll().size() == 1 && !Profile.getInstance().getDiscount().isEmpty());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Index 2 is the discount tab; the tab order is orders, clinic, discount, profile.
        pager.setCurrentItem(2);
        idleUntil(() -> main.findViewById(R.id.barcode).isShown());

        String discount = discountOf(server, "+380501110001");
        assertEquals(discount, barcode());
        assertEquals(discount, ((TextView) main.findViewById(R.id.code)).getText().toString());
        // While the user is signed in, the card message is hidden and the barcode is shown in its
        // place.
        assertFalse(main.findViewById(R.id.card_message).isShown());
        main.findViewById(R.id.info_button).performClick();
        assertTrue(TestSupport.dialog().getTitleView().getText().toString().startsWith("Условия использования"));
        press(DialogAction.POSITIVE);

        // Index 3 is the profile tab, which holds the logout button.
        pager.setCurrentItem(3);
        idle();
        // Recreated on the profile tab, as on rotation: the logout still clears the orders.
        main = controller.recreate().get();
        // The pager is looked up again, because recreate() builds new views.
        pager = (ViewPager) main.findViewById(R.id.pager);
        idle();
        main.findViewById(R.id.logout).performClick();
        idle();
        // The positive press confirms the logout dialog that the logout click opened.
        press(DialogAction.POSITIVE);
        idleUntil(() -> main.findViewById(R.id.registration_phone_field) != null
                && main.findViewById(R.id.registration_phone_field).isShown());
        assertFalse(Profile.getInstance().isSignedIn());
        // The old sid now gets 401 from the server, which shows that the logout reached the server
        // as well as the local profile.
        assertEquals(401, TestSupport.call(server, "GET", "profile/?sid=" + sid, null));
        assertTrue(Order.getAll().isEmpty());

        pager.setCurrentItem(2);
        idle();
        // When signed out, the discount tab shows the card message and hides the barcode.
        assertTrue(main.findViewById(R.id.card_message).isShown());
        assertFalse(main.findViewById(R.id.barcode).isShown());
        main.findViewById(R.id.card_message).performClick();
        // A click on the card message moves the pager to the profile tab, at index 3.
        assertEquals(3, pager.getCurrentItem());

        // Another account signs in, a minute later: its own code is drawn.
        TestSupport.signIn(server, "+380501110002");
        // Sets the profile's last update 60000 ms in the past before the discount tab is shown
        // again.
        Profile.getInstance().setUpdateDate(new Date(System.currentTimeMillis() - 60000));
        pager.setCurrentItem(2);
        idleUntil(() -> main.findViewById(R.id.barcode).isShown());
        assertEquals(discountOf(server, "+380501110002"), barcode());

        // The server ends that session: the 401 signs out, and a third account's own code is drawn.
        TestSupport.call(server, "GET", "logout/?sid=" + Profile.getInstance().getSid(), null);
        Profile.getInstance().setUpdateDate(new Date(System.currentTimeMillis() - 60000));
        // This update gets a 401 with the dead sid, which signs the app out and brings back the
        // card message.
        RestClient.getInstance().updateProfile();
        idleUntil(() -> main.findViewById(R.id.card_message).isShown());
        TestSupport.signIn(server, "+380501110003");
        // A fresh update after the third sign-in loads that account's discount, which is then
        // drawn.
        RestClient.getInstance().updateProfile();
        idleUntil(() -> main.findViewById(R.id.barcode).isShown());
        assertEquals(discountOf(server, "+380501110003"), barcode());
        assertEquals(discountOf(server, "+380501110003"), ((TextView) main.findViewById(R.id.code)).getText().toString());
    }
}
