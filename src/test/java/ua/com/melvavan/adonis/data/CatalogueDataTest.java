/*
 * Checks the clinic catalogue against the bundled JSON assets and the SQLite tables behind it. The
 * first test reads clinics.json, specialities.json and doctors.json and compares each row with
 * what Clinic, Speciality and Doctor give for its id. The others check the Russian wording of a
 * doctor's experience, and a doctor row with empty lists inserted straight into doctors_table.
 */
package ua.com.melvavan.adonis.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.melvavan.adonis.app.App;

@RunWith(RobolectricTestRunner.class)
public class CatalogueDataTest {

    private JSONArray asset(String name) throws Exception {
        try (InputStream in = App.get().getAssets().open(name)) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token; an empty asset would make next() throw.
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void everyAssetRowIsSeededAndDoctorsShareTheCatalogueObjects() throws Exception {
        JSONArray clinics = asset("clinics.json");
        assertEquals(clinics.length(), Clinic.getAll().size());
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject json = clinics.getJSONObject(i);
            Clinic clinic = Clinic.get(json.getInt("id"));
            assertEquals(json.getString("name"), clinic.getName());
            assertEquals(json.getString("phone"), clinic.getPhone());
            assertEquals(json.getString("address"), clinic.getAddress());
            assertEquals(json.getDouble("latitude"), clinic.getLatitude(), 1e-4);
            // The asset holds seconds and the Date holds milliseconds, so an updated value of
            // 1500000000 must read back as 1500000000000.
            assertEquals(json.getLong("updated") * 1000, clinic.getUpdateDate().getTime());
        }
        JSONArray specialities = asset("specialities.json");
        assertEquals(specialities.length(), Speciality.getAll().size());
        for (int i = 0; i < specialities.length(); i++) {
            JSONObject json = specialities.getJSONObject(i);
            assertEquals(json.getString("name"), Speciality.get(json.getInt("id")).getName());
        }
        JSONArray doctors = asset("doctors.json");
        assertEquals(doctors.length(), Doctor.getAll().size());
        for (int i = 0; i < doctors.length(); i++) {
            JSONObject json = doctors.getJSONObject(i);
            Doctor doctor = Doctor.get(json.getInt("id"));
            assertEquals(json.getString("name"), doctor.getName());
            assertEquals(json.getInt("experience"), doctor.getExperience());
            assertEquals(json.getString("category"), doctor.getCategory());
            JSONArray specials = json.getJSONArray("specials");
            assertEquals(specials.length(), doctor.getSpecialities().length);
            for (int j = 0; j < specials.length(); j++) {
                // assertSame, not assertEquals: a doctor must point at the very Speciality objects
                // the catalogue hands out, in the asset's order; clinics are checked the same way
                // below.
                assertSame(Speciality.get(specials.getInt(j)), doctor.getSpecialities()[j]);
            }
            JSONArray doctorClinics = json.getJSONArray("clinics");
            for (int j = 0; j < doctorClinics.length(); j++) {
                assertSame(Clinic.get(doctorClinics.getInt(j)), doctor.getClinics()[j]);
            }
        }
    }

    @Test
    public void experienceIsDeclinedByRussianRules() {
        // Pairs with years by index. 0 gives an empty text; 1 and 21 take год, 3 and 24 take года,
        // while 5, 20 and the teens 11 and 12 take лет, so the last digit decides except in the
        // teens.
        String[] expected = {"", "1 год", "3 года", "5 лет", "11 лет", "12 лет", "20 лет", "21 год", "24 года"};
        int[] years = {0, 1, 3, 5, 11, 12, 20, 21, 24};
        for (int i = 0; i < years.length; i++) {
            Doctor doctor = new Doctor(1, "", new Speciality[0], "", years[i], new Clinic[0], "", null);
            assertEquals(expected[i], doctor.experienceToString());
        }
    }

    @Test
    public void aDoctorWithNoSpecialitiesOrClinicsIsReadAndShown() {
        SQLiteDatabase db = ClinicDatabase.getInstance().getWritableDatabase();
        ContentValues row = new ContentValues();
        // The id goes in as text yet is looked up below as the integer 99; only the listed columns
        // are set, with empty JSON arrays for both lists.
        row.put("id", "99");
        row.put("name", "Новый Врач");
        row.put("specials", "[]");
        row.put("clinics", "[]");
        db.insert("doctors_table", null, row);

        Doctor doctor = ClinicDatabase.getInstance().getDoctorsMap().get(99);
        assertEquals(0, doctor.getSpecialities().length);
        assertEquals(0, doctor.getClinics().length);
        assertEquals("", doctor.specialitiesToString());
        Order order = Order.newInstance(99);
        order.setDoctor(doctor);
        // With no specialities, the order's text is just the doctor's name and a newline.
        assertEquals("Новый Врач\n", order.toString());
    }
}
