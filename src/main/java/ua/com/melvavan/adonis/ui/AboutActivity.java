/*
 * About screen that shows the app version and turns four contact lines into links. The order of
 * linesIds must match ADDRESSES: onClick finds the clicked view's index in linesIds and uses the
 * same index into ADDRESSES. The email line opens a mail compose intent and the others open a view
 * intent.
 */
package ua.com.melvavan.adonis.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ua.com.melvavan.adonis.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read by index in parallel with linesIds; entry 0 is the email address and the rest are web
     * links.
     */
    public static final String[] ADDRESSES = new String[]{"support@clinic.example",
            "https://play.google.com/store/apps/details?id=ua.com.melvavan.adonis",
            "https://m.facebook.com/sampleclinic",
            "https://vk.com/sampleclinic"};
    private int[] linesIds;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Theme.getInstance().apply(this);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        // Order matters: index 0 is the email line, matching ADDRESSES[0].
        linesIds = new int[]{R.id.about_email_line, R.id.about_market_line,
                R.id.about_facebook_line, R.id.about_vk_line};
        for (final int id : linesIds) {
            findViewById(id).setOnClickListener(this);
        }

        final TextView versionLine = (TextView) findViewById(R.id.about_version_line);
        try {
            // Appends the version name to the label's layout text; if the package lookup fails,
            // the label keeps its original text.
            versionLine.setText(versionLine.getText() + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        // Example: tapping the third line matches at i = 2 and opens ADDRESSES[2] with
        // ACTION_VIEW. The email line matches at i = 0 and builds a mailto URI for ACTION_SENDTO,
        // so only mail apps respond.
        for (int i = 0; i < linesIds.length; i++) {
            if ((view.getId() == linesIds[i]) && (view.getId() != R.id.about_email_line)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADDRESSES[i]));
                startActivity(intent);
            } else if ((view.getId() == linesIds[i]) && (view.getId() == R.id.about_email_line)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", ADDRESSES[i], null));
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
