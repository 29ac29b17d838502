/*
 * Shows the clinic list from Clinic.getAll(), one row per clinic with its name, phone and address.
 * Each row's call button opens the dialer with the clinic's number, and its map button opens the
 * clinic's coordinates in a map app, falling back to a Google Maps web address when no app takes a
 * geo: link. The action bar's home arrow acts as the back button.
 */
package ua.com.melvavan.adonis.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Clinic;

public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_activity);
        Theme.getInstance().apply(this);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        ListView listView = (ListView) findViewById(R.id.clinics_list);
        // ArrayAdapter fills the clinic_name TextView of each row with the Clinic's toString(),
        // while getView below fills the remaining fields.
        ClinicsAdapter adapter = new ClinicsAdapter(this, R.layout.clinics_list_item, R.id.clinic_name, Clinic.getAll());
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private class ClinicsAdapter extends ArrayAdapter<Clinic> {

        /**
         * This is the same list handed to ArrayAdapter, so clinics.get(position) and
         * getItem(position) give the same clinic.
         */
        ArrayList<Clinic> clinics;

        public ClinicsAdapter(Context context, int resource, int textViewId, ArrayList<Clinic> clinics) {
            super(context, resource, textViewId, clinics);
            this.clinics = clinics;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row comes back recycled or freshly inflated, so its texts and both click
            // listeners are set again on every call, replacing those of the clinic it showed
            // before.
            View view = super.getView(position, convertView, parent);

            TextView phoneView = (TextView) view.findViewById(R.id.phone);
            phoneView.setText("Тел.: " + clinics.get(position).getPhone());

            TextView addressView = (TextView) view.findViewById(R.id.address);
            addressView.setText("Адрес: " + clinics.get(position).getAddress());

            view.findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only pre-fills the number in the dialer, and the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getItem(position).getPhone()));
                    startActivity(intent);
                }
            });

            view.findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Clinic clinic = getItem(position);

                    float latitude = clinic.getLatitude();
                    float longitude = clinic.getLongitude();

                    // For latitude 50.45 and longitude 30.52 this builds
                    // "geo:50.45,30.52?q=50.45,30.52&z=16", where q puts a marker on the point and
                    // z sets the zoom.
                    String uriBegin = "geo:" + latitude + "," + longitude;
                    String query = latitude + "," + longitude;
                    String uriString = uriBegin + "?q=" + query + "&z=16";

                    Uri uri = Uri.parse(uriString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        uriBegin = "https://www.google.com/maps/place/" + latitude + "," + longitude + "/";
                        query = "@" + latitude + "," + longitude + ",16z";
                        uri = Uri.parse(uriBegin + query);

                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
    }
}
