/*
 * Drives the catalogue screens with the bundled clinics and doctors. It covers the contacts list
 * with its dial and map buttons, the doctor list with its word search and details, a doctor's
 * details, and the choose mode that OrderActivity opens for a speciality and then a doctor. The
 * intents each screen starts are read back through Robolectric's shadows. Map links depend on
 * which apps are faked as installed, and the chosen items reach OrderActivity's fields.
 */
package ua.com.melvavan.adonis.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.data.Clinic;
import ua.com.melvavan.adonis.data.Doctor;

@RunWith(RobolectricTestRunner.class)
public class CatalogueScreensTest {

    @Test
    public void contactsShowClinicsAndOpenDialerAndMaps() {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.clinics_list);
        assertEquals(Clinic.getAll().size(), list.getCount());
        View row = list.getChildAt(0);
        Clinic clinic = Clinic.getAll().get(0);
        // A clinic row shows the name, phone and address with their labels, then the two buttons'
        // labels, since buttons are TextViews too.
        assertEquals(Arrays.asList(clinic.getName(), "Тел.: " + clinic.getPhone(), "Адрес: " + clinic.getAddress(),
                "Позвонить", "На карте"), TestSupport.texts(row));

        row.findViewById(R.id.call_button).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + clinic.getPhone(), dial.getDataString());

        // With only a browser installed, the geo URI finds no app and the web map opens.
        shadowOf(App.get()).checkActivities(true);
        // Activity checks make starting an intent that nothing resolves fail; with only https
        // handled, the map button must open the web map.
        install("https");
        row.findViewById(R.id.map_button).performClick();
        String place = clinic.getLatitude() + "," + clinic.getLongitude();
        // The place appears twice in the web URL, the second time followed by zoom 16z.
        assertEquals("https://www.google.com/maps/place/" + place + "/@" + place + ",16z",
                shadowOf(contacts).getNextStartedActivity().getDataString());

        install("geo");
        row.findViewById(R.id.map_button).performClick();
        // Once an app handles geo, the geo URI with a query and zoom 16 is started instead.
        assertEquals("geo:" + place + "?q=" + place + "&z=16", shadowOf(contacts).getNextStartedActivity().getDataString());
    }

    /**
     * Installs an app whose activity views URIs of the scheme.
     */
    private void install(String scheme) {
        ComponentName app = new ComponentName(scheme, scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        // startActivity resolves implicit intents only against filters with the DEFAULT category,
        // so without it the fake app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void doctorsListShowsDoctorsNarrowsBySearchAndOpensDetails() throws Exception {
        // Type 1 in ABOUT mode lists every doctor.
        Intent intent = new Intent(App.get(), ClinicObjectsActivity.class)
                .putExtra("type", 1).putExtra("mode", ClinicObjectsActivity.Mode.ABOUT);
        ClinicObjectsActivity activity = Robolectric.buildActivity(ClinicObjectsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.clinic_objects_list);
        assertEquals(Doctor.getAll().size(), list.getCount());
        Doctor first = Doctor.getAll().get(0);
        assertEquals(Arrays.asList(first.getName(), first.specialitiesToString() + ", стаж " + first.experienceToString()),
                TestSupport.texts(list.getChildAt(0)));

        SearchView search = (SearchView) activity.findViewById(R.id.action_search);
        // Search matches words by their start: пет finds a patronymic and a surname, while ров,
        // inside Петров, finds nothing.
        assertEquals(Arrays.asList("Иванова Анна Петровна", "Петров Сергей Иванович"), search(search, list, "пет"));
        assertEquals(Arrays.asList(), search(search, list, "ров"));
        // Words also match specialities: neither name holds хир, yet both doctors appear. A second
        // word must match as well, which leaves one doctor.
        assertEquals(Arrays.asList("Кравец Игорь Олегович", "Петров Сергей Иванович"), search(search, list, "хир"));
        assertEquals(Arrays.asList("Кравец Игорь Олегович"), search(search, list, "хир нев"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoctorDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The click is on the filtered list. Its first row after хир нев is the doctor at index 3
        // of the full list, so the details get that doctor's id.
        assertEquals(Doctor.getAll().get(3).getId(), details.getIntExtra("id", -1));
    }

    private List<String> search(SearchView search, ListView list, String query) {
        // false sets the query without submitting it; idling the looper lets the filter publish
        // its results before the rows are read.
        search.setQuery(query, false);
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        return names;
    }

    @Test
    public void doctorDetailsShowTheDoctor() {
        Doctor doctor = Doctor.get(3);
        Intent intent = new Intent(App.get(), DoctorDetailsActivity.class).putExtra("id", 3);
        DoctorDetailsActivity activity = Robolectric.buildActivity(DoctorDetailsActivity.class, intent).setup().get();
        // Only the first five texts are compared; 3 years is written as 3 года by the experience
        // rule.
        assertEquals(Arrays.asList("Карпенко Ольга Викторовна", "Педиатр", "Стаж работы: 3 года",
                "Врачебная категория: вторая", doctor.getDescription()),
                TestSupport.texts(activity.findViewById(R.id.clinic_object_name).getRootView()).subList(0, 5));
    }

    @Test
    public void chooseModeMarksCheckedItemFiltersAndHandsTheChoiceBack() {
        // With info_mode false, the order screen is opened for creating an order, where the edit
        // buttons start the choosers.
        Intent create = new Intent(App.get(), OrderActivity.class).putExtra("info_mode", false);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, create).setup().get();

        order.findViewById(R.id.speciality_edit_button).performClick();
        // The intent the order screen started is replayed into a real ClinicObjectsActivity, since
        // Robolectric records started activities without launching them.
        ActivityController<ClinicObjectsActivity> specialities = Robolectric.buildActivity(
                ClinicObjectsActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        ListView list = (ListView) specialities.get().findViewById(R.id.clinic_objects_list);
        int surgeon = positionOf(list, "Хирург");
        list.performItemClick(list.getChildAt(surgeon), surgeon, 0);
        assertTrue(specialities.get().isFinishing());
        // Picking finishes the chooser, and the speciality reaches the order screen's field.
        assertEquals("Хирург", ((TextView) order.findViewById(R.id.speciality_field)).getText().toString());

        order.findViewById(R.id.doctor_edit_button).performClick();
        ClinicObjectsActivity doctors = Robolectric.buildActivity(
                ClinicObjectsActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
        list = (ListView) doctors.findViewById(R.id.clinic_objects_list);
        shadowOf(getMainLooper()).idle();
        // With Хирург chosen, the doctor chooser lists only the two doctors who have that
        // speciality.
        assertEquals(2, list.getCount());
        // Typed words narrow within the chosen speciality.
        SearchView search = (SearchView) doctors.findViewById(R.id.action_search);
        // Only Петров Сергей Иванович has a word starting with с, so the search keeps one of the
        // two.
        assertEquals(Arrays.asList("Петров Сергей Иванович"), search(search, list, "с"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Петров Сергей Иванович", ((TextView) order.findViewById(R.id.doctor_field)).getText().toString());

        order.findViewById(R.id.doctor_edit_button).performClick();
        doctors = Robolectric.buildActivity(ClinicObjectsActivity.class, shadowOf(order).getNextStartedActivity()).setup().get();
        list = (ListView) doctors.findViewById(R.id.clinic_objects_list);
        shadowOf(getMainLooper()).idle();
        // Reopened, the chooser marks the doctor chosen before: Петров is the second of the two
        // rows, so only row 1 is checked.
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radio)).isChecked());
    }

    private int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(name)) {
                return i;
            }
        }
        // A missing name fails the test, with the name as its message.
        throw new AssertionError(name);
    }
}
