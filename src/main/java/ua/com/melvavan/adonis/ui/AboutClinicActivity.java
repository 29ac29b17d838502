/*
 * Clinic description screen: it applies the app theme, enables the up arrow, and loads a fixed
 * page of the clinic site into a WebView.
 */
package ua.com.melvavan.adonis.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;

import ua.com.melvavan.adonis.R;

public class AboutClinicActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_clinic_activity);

        Theme.getInstance().apply(this);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("http://clinic.example/o-klinike/nasha-missiya/");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back, closing this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
