/*
 * Drives the about screens and checks what each line opens. On MainActivity's about-clinic tab it
 * checks the image picked for the screen width and the site, contacts and doctor-list lines. On
 * AboutActivity it checks the version text, the mail line and three link lines, and finally the
 * page AboutClinicActivity loads into its WebView.
 */
package ua.com.melvavan.adonis.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ua.com.melvavan.adonis.R;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    @Test
    public void aboutClinicTabShowsImageForWidthAndOpensSiteContactsAndDoctors() {
        // The about-clinic tab is page 1 of the pager, switched to before its lines are clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowActivity shadow = shadowOf(main);

        // The default screen is 320 pixels wide: the 320 px image.
        ImageView image = (ImageView) main.findViewById(R.id.about_clinic_image);
        assertEquals(320, image.getDrawable().getIntrinsicWidth());

        main.findViewById(R.id.about_clinic_line).performClick();
        Intent site = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Each click starts one activity, and getNextStartedActivity takes the oldest started
        // intent not yet read, so the checks follow the click order.
        assertEquals("http://clinic.example", site.getDataString());

        main.findViewById(R.id.contacts_line).performClick();
        assertEquals(ContactsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.doctors_line).performClick();
        Intent doctors = shadow.getNextStartedActivity();
        assertEquals(ClinicObjectsActivity.class.getName(), doctors.getComponent().getClassName());
        // Type 1 and ABOUT mode are the extras the doctor list is opened with.
        assertEquals(1, doctors.getIntExtra("type", -1));
        assertEquals(ClinicObjectsActivity.Mode.ABOUT, doctors.getIntExtra("mode", -1));
    }

    @Test
    public void aboutAppShowsVersionAndOpensMailAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(about);

        assertEquals("Версия 1.0", ((TextView) about.findViewById(R.id.about_version_line)).getText().toString());

        about.findViewById(R.id.about_email_line).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("support@clinic.example", mail.getData().getSchemeSpecificPart());

        int[] links = {R.id.about_market_line, R.id.about_facebook_line, R.id.about_vk_line};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent link = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // The three lines use ADDRESSES from index 1 on, so line i opens entry i + 1; entry 0
            // is not reached by these lines.
            assertEquals(AboutActivity.ADDRESSES[i + 1], link.getDataString());
        }
    }

    @Test
    public void aboutClinicActivityShowsTheClinicPage() {
        AboutClinicActivity activity = Robolectric.buildActivity(AboutClinicActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The shadow records the URL the activity loaded at setup, so no page is fetched.
        assertEquals("http://clinic.example/o-klinike/nasha-missiya/", shadowOf(webView).getLastLoadedUrl());
    }
}
