/*
 * Lists clinics, doctors or specialities, either to pick one or to browse doctor details. The
 * launching intent supplies the type, the mode, an optional checked name and an optional primary
 * filter. In CHOOSE mode a tap records the name, reports the item id to the static listener and
 * closes the screen. In ABOUT mode a tapped doctor opens DoctorDetailsActivity. The inner adapter
 * filters on search text plus the primary filter, always against the full list of the type, and
 * copies the matches into the list it displays.
 */
package ua.com.melvavan.adonis.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.data.Clinic;
import ua.com.melvavan.adonis.data.ClinicObject;
import ua.com.melvavan.adonis.data.Doctor;
import ua.com.melvavan.adonis.data.Speciality;

/**
 * BaseActivity to display clinics/doctors/specialities list
 */
public class ClinicObjectsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener {

    /**
     * Values for the "mode" extra: CHOOSE shows radio buttons and returns a choice, while ABOUT
     * only browses and only doctor rows react to taps.
     */
    public static class Mode {
        public static final int CHOOSE = 0;
        public static final int ABOUT = 1;
    }

    // A ClinicObject.Type: clinics, doctors, otherwise specialities
    private int type;
    private int mode;
    /**
     * Display name of the row whose radio is checked, compared with each item's toString in
     * getView.
     */
    private String checkedItemName;
    /**
     * Text prepended to every search query, or null when none was given.
     */
    private String primaryFilter;

    private ClinicObjectsAdapter adapter;

    public static interface Listener {
        void onChoice(int id);
    }

    /**
     * Static, so one listener receives choices from every instance of this screen until it is
     * replaced.
     */
    private static Listener listener;

    public static void setListener(final Listener newListener) {
        listener = newListener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clinic_objects_activity);
        Theme.getInstance().apply(this);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
        );

        // A missing "mode" reads as 0, which is CHOOSE; "checked" and "filter" may be null.
        type = getIntent().getExtras().getInt("type");
        mode = getIntent().getExtras().getInt("mode");
        checkedItemName = getIntent().getExtras().getString("checked");
        primaryFilter = getIntent().getExtras().getString("filter");

        ArrayList objects;
        // The type picks both the data set and the title; any type other than clinic or doctor is
        // treated as specialities.
        if (type == ClinicObject.Type.CLINIC) {
            // Copied into a new list, so clearing and refilling during filtering changes only this
            // copy.
            objects = new ArrayList(Clinic.getAll());
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_clinics));
        } else if (type == ClinicObject.Type.DOCTOR) {
            objects = new ArrayList(Doctor.getAll());
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_doctors));
        } else {
            objects = new ArrayList(Speciality.getAll());
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_specialities));
        }
        adapter = new ClinicObjectsAdapter(this, R.layout.clinic_objects_list_item,
                R.id.clinic_object_name, objects);
        if (primaryFilter != null) {
            // Filter runs its work off the main thread, and the list updates when publishResults
            // runs.
            adapter.getFilter().filter(primaryFilter);
        }
        final ListView listView = (ListView) findViewById(R.id.clinic_objects_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_clinic_objects, menu);

        // Get the SearchView and listen for query changes
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // Only doctor rows in ABOUT mode open details; taps on clinics or specialities in ABOUT
        // mode do nothing.
        if ((mode == Mode.ABOUT) && (type == ClinicObject.Type.DOCTOR)) {
            final Intent intent = new Intent(this, DoctorDetailsActivity.class);
            intent.putExtra("id",
                    ((ClinicObject) adapter.getItem(position)).getId());
            startActivity(intent);
        } else if (mode == Mode.CHOOSE) {
            // Updating checkedItemName and notifying redraws the radio on the chosen row before
            // finish closes the screen.
            checkedItemName = adapter.getItem(position).toString();
            adapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onChoice(((ClinicObject) adapter.getItem(position)).getId());
            }
            // The screen closes after a choice even when no listener is set.
            finish();
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String s) {
        // Returning false leaves submit handling to the SearchView default; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // Example: with primary filter "cardio" and typed "iv", the query becomes "cardio iv", so
        // an item must match both words. Cleared text with no primary filter splits into one empty
        // word, which every field starts with, so the full list returns.
        adapter.getFilter()
                .filter(primaryFilter == null ? s : primaryFilter + " " + s);
        return true;
    }

    /**
     * ArrayAdapter over the displayed list "objects"; initialObjects holds the full unfiltered
     * list of the type and is the source for every filtering pass.
     */
    private class ClinicObjectsAdapter extends ArrayAdapter {

        ArrayList objects;
        ArrayList initialObjects;

        public ClinicObjectsAdapter(final Context context, final int resource,
                final int textViewResourceId, final ArrayList objects) {
            super(context, resource, textViewResourceId, objects);
            // Keeps a reference to the same list the superclass displays, so changes from
            // publishResults appear after notifyDataSetChanged.
            this.objects = objects;

            if (type == ClinicObject.Type.CLINIC) {
                initialObjects = Clinic.getAll();
            } else if (type == ClinicObject.Type.DOCTOR) {
                initialObjects = Doctor.getAll();
            } else {
                initialObjects = Speciality.getAll();
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);

            // Doctor rows make the subtitle and avatar visible. The subtitle shows specialities,
            // plus an experience suffix only when experienceToString is non-empty.
            if (type == ClinicObject.Type.DOCTOR) {
                final TextView shortAbout = (TextView) view.findViewById(R.id.short_about);
                shortAbout.setVisibility(View.VISIBLE);

                final ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                avatar.setVisibility(View.VISIBLE);

                final Doctor doctor = (Doctor) getItem(position);
                final String specialities = doctor.specialitiesToString();

                final String experience = doctor.experienceToString();

                shortAbout.setText(specialities
                        + (experience.equals("") ? "" : ", стаж " + experience));

                // Looks up a drawable named after the doctor id, e.g. "doctor_id_12" for id 12;
                // getIdentifier returns 0 when no such drawable exists, which selects the default
                // picture.
                final int doctorPictureResId
                        = getResources()
                        .getIdentifier("doctor_id_" + doctor.getId(), "drawable", getPackageName());

                if (doctorPictureResId != 0) {
                    avatar.setImageResource(doctorPictureResId);
                } else {
                    avatar.setImageResource(R.drawable.doctor_default);
                }
            }

            if (mode == Mode.CHOOSE) {
                final RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
                radio.setVisibility(View.VISIBLE); // turn on

                // Set on every row in CHOOSE mode, so a recycled row view does not keep an earlier
                // check.
                radio.setChecked(getItem(position).toString().equals(checkedItemName));
            }

            return view;
        }

        /**
           * Returns a {@link android.widget.Filter} that matches objects by name
           * and, for doctors, by specialities.
           *
           * @return A Filter object
           */
        @Override
        public Filter getFilter() {
            return filter;
        }

        private Filter filter = new Filter() {
            // Regex that splits on a space, a comma followed by a space, a hyphen or a slash.
            private static final String WORDS_SEPARATORS = "( )|(, )|(-)|(/)";

            /**
               * {@inheritDoc}
               */
            @Override
            protected FilterResults performFiltering(final CharSequence prefix) {
                // Query is lowercased and split into the words that must all match.
                final String[] words = prefix.toString().toLowerCase().split(WORDS_SEPARATORS);
                FilterResults results = new FilterResults();
                ArrayList filteredObjects = new ArrayList();

                // Always filters initialObjects, not the shown list, so widening a query brings
                // hidden items back.
                for (Object item : initialObjects) {
                    ClinicObject object = (ClinicObject) item;
                    StringBuilder searchFieldBuilder = new StringBuilder();
                    searchFieldBuilder.append(object.toString());

                    // Doctors also match on their specialities text.
                    if (type == ClinicObject.Type.DOCTOR) {
                        searchFieldBuilder.append(" ")
                                .append(((Doctor) object).specialitiesToString());
                    }
                    String[] searchFields
                            = searchFieldBuilder
                            .toString()
                            .toLowerCase()
                            .split(WORDS_SEPARATORS);

                    boolean wordFound = true;
                    // An item matches only when every query word is a prefix of some field word.
                    // Example: fields "alpha", "beta" match query "al be" but not "al x".
                    for (String word : words) {
                        boolean isCurrentWordFound = false;
                        for (String field : searchFields) {
                            if (field.startsWith(word)) {
                                isCurrentWordFound = true;
                                break;
                            }
                        }
                        // Scanning continues after a word fails, but the result stays false: it is
                        // the AND over all words.
                        wordFound = wordFound && isCurrentWordFound;
                    }

                    if (wordFound) {
                        filteredObjects.add(object);
                    }
                }

                // count and values are read by publishResults on the UI thread.
                results.count = filteredObjects.size();
                results.values = filteredObjects;

                return results;
            }

            /**
               * {@inheritDoc}
               */
            @Override
            protected void publishResults(final CharSequence constraint,
                    final FilterResults results) {
                // Replaces the displayed list contents with the matches; nothing changes when no
                // values came back.
                if ((results != null) && (results.values != null)) {
                    objects.clear();
                    objects.addAll((ArrayList) results.values);
                    notifyDataSetChanged();
                }
            }
        };
    }

}
