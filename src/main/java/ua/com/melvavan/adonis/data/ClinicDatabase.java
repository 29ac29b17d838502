/*
 * An SQLite helper singleton that builds the clinics, doctors and specialities tables from the
 * bundled JSON assets and turns their rows back into Clinic, Doctor and Speciality objects.
 * onCreate makes the three tables and fills them row by row through SqliteQueriesMaker, storing
 * each listed key as a string. onUpgrade drops the tables and rebuilds them, so a version bump
 * reloads the assets. getClinicObjectsMap reads a whole table, closes the database and converts
 * each row by table name. Doctor rows resolve their clinic and speciality ids through the Clinic
 * and Speciality static maps, so loading doctors also loads those tables.
 */
package ua.com.melvavan.adonis.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.melvavan.adonis.app.App;

class ClinicDatabase extends SQLiteOpenHelper {
    /**
     * Created when the class loads, with App.get() as its context, so the Application must already
     * exist by then.
     */
    private static final ClinicDatabase INSTANCE = new ClinicDatabase();
    private static final String DATABASE_NAME = "clinic_database";
    private static final String CLINICS_TABLE = "clinics_table";
    private static final String DOCTORS_TABLE = "doctors_table";
    private static final String SPECIALITIES_TABLE = "specialities_table";
    /**
     * Raising this number runs onUpgrade, which discards and reloads all three tables from the
     * assets.
     */
    private static final int DATABASE_VERSION = 3;
    private SqliteQueriesMaker queriesMaker;
    private AssetsReader assetsReader;

    private ClinicDatabase() {
        super(App.get(), DATABASE_NAME, null, DATABASE_VERSION);
        assetsReader = AssetsReader.getInstance();
        queriesMaker = SqliteQueriesMaker.getInstance();
    }

    static ClinicDatabase getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        queriesMaker.createTable(db, CLINICS_TABLE, ClinicsKeys.KEYS);
        queriesMaker.createTable(db, DOCTORS_TABLE, DoctorsKeys.KEYS);
        queriesMaker.createTable(db, SPECIALITIES_TABLE, SpecialitiesKeys.KEYS);

        loadFromJsonArray(db, CLINICS_TABLE, assetsReader.getClinicsJsonArray(), ClinicsKeys.KEYS);
        loadFromJsonArray(db, DOCTORS_TABLE, assetsReader.getDoctorsJsonArray(), DoctorsKeys.KEYS);
        loadFromJsonArray(db, SPECIALITIES_TABLE, assetsReader.getSpecialitiesJsonArray(), SpecialitiesKeys.KEYS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        queriesMaker.dropTables(db, CLINICS_TABLE, DOCTORS_TABLE, SPECIALITIES_TABLE);
        onCreate(db);
    }

    HashMap<Integer, Clinic> getClinicsMap() {
        // The unchecked double cast holds because getClinicObjectsMap puts only Clinic objects in
        // the map for this table.
        return (HashMap<Integer, Clinic>) (HashMap<Integer, ?>) getClinicObjectsMap(CLINICS_TABLE);
    }

    HashMap<Integer, Speciality> getSpecialitiesMap() {
        return (HashMap<Integer, Speciality>) (HashMap<Integer, ?>) getClinicObjectsMap(SPECIALITIES_TABLE);
    }

    HashMap<Integer, Doctor> getDoctorsMap() {
        return (HashMap<Integer, Doctor>) (HashMap<Integer, ?>) getClinicObjectsMap(DOCTORS_TABLE);
    }

    private HashMap<Integer, ClinicObject> getClinicObjectsMap(String table) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<HashMap<String, String>> tableMaps = queriesMaker.readTable(db, table, null);
        ClinicObject clinicObject;
        // Closed right after reading, since the rows are already copied into maps.
        db.close();
        HashMap<Integer, ClinicObject> objectsMap = new HashMap<>();

        for (HashMap<String, String> tableMap : tableMaps) {
            clinicObject = null;
            switch (table) {
                case CLINICS_TABLE:
                    clinicObject = getClinic(tableMap);
                    break;
                case SPECIALITIES_TABLE:
                    clinicObject = getSpeciality(tableMap);
                    break;
                case DOCTORS_TABLE:
                    clinicObject = getDoctor(tableMap);
                    break;
            }
            // A row from an unlisted table gives null and is skipped. A duplicate id replaces the
            // earlier object.
            if (clinicObject != null) {
                objectsMap.put(clinicObject.getId(), clinicObject);
            }
        }
        return objectsMap;
    }

    private Clinic getClinic(HashMap<String, String> map) {
        // The updated value is read as seconds and multiplied by 1000 to get Date milliseconds. An
        // unparsable value becomes -1, which gives -1000 ms.
        return new Clinic(getInt(map.get(ClinicsKeys.ID)), map.get(ClinicsKeys.NAME), map.get(ClinicsKeys.PHONE), map.get(ClinicsKeys.ADDRESS), getFloat(map.get(ClinicsKeys.LONGITUDE)), getFloat(map.get(ClinicsKeys.LATITUDE)), new Date(getLong(map.get(ClinicsKeys.UPDATED)) * 1000));
    }

    private Speciality getSpeciality(HashMap<String, String> map) {
        return new Speciality(getInt(map.get(SpecialitiesKeys.ID)), map.get(SpecialitiesKeys.NAME), new Date(getLong(map.get(SpecialitiesKeys.UPDATED)) * 1000));
    }

    private Doctor getDoctor(HashMap<String, String> map) {
        // Unknown clinic ids give null entries in the clinics array. Id text without brackets
        // gives a null clinics array.
        return new Doctor(getInt(map.get(DoctorsKeys.ID)), map.get(DoctorsKeys.NAME), Speciality.get(idsArrayStringToIntegerArray(map.get(DoctorsKeys.SPECIALITIES))), map.get(DoctorsKeys.CATEGORY), getInt(map.get(DoctorsKeys.EXPERIENCE)), Clinic.get(idsArrayStringToIntegerArray(map.get(DoctorsKeys.CLINICS))), map.get(DoctorsKeys.DESCRIPTION), new Date(getLong(map.get(DoctorsKeys.UPDATED)) * 1000));
    }

    private int getInt(String string) {
        // Null or non-numeric text gives -1, because Integer.valueOf throws NumberFormatException
        // for both.
        int result = -1;
        try {
            result = Integer.valueOf(string);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    private long getLong(String string) {
        long result = -1;
        try {
            result = Long.valueOf(string);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    private float getFloat(String string) {
        // Non-numeric text gives -1, which is stored as a coordinate like any other value.
        float result = -1;
        try {
            result = Float.valueOf(string);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Expects text such as "[1, 2,3]", which gives {1, 2, 3}, and "[]", which gives {}. Anything
     * without brackets gives null. Non-numeric items throw NumberFormatException.
     */
    private int[] idsArrayStringToIntegerArray(String idsArray) {
        int[] result = null;
        if (idsArray.startsWith("[") && idsArray.endsWith("]")) {
            // Removing every space lets "[1, 2]" split into "1" and "2".
            String ids = idsArray.replace("[", "").replace("]", "").replace(" ", "");
            // The empty check is needed because "".split(",") returns one empty item, which would
            // fail to parse.
            String[] temp = ids.isEmpty() ? new String[0] : ids.split(",");
            result = new int[temp.length];
            for (int i = 0; i < temp.length; i++) {
                result[i] = Integer.valueOf(temp[i]);
            }
        }
        return result;
    }

    private void loadFromJsonArray(SQLiteDatabase db, String table, JSONArray jsonArray, String... keys) {
        for (int i = 0; i < jsonArray.length(); i++) {
            addRowFromJsonArray(db, table, jsonArray, i, keys);
        }
    }

    private void addRowFromJsonArray(SQLiteDatabase db, String table, JSONArray jsonArray, int clinicNumber, String... keys) {
        try {
            ContentValues newRow = new ContentValues();

            for (String key : keys) {
                // String.valueOf stores each JSON value as text, so an id array becomes "[1,2]"
                // text for idsArrayStringToIntegerArray to parse later. A missing key throws
                // JSONException and drops the whole row.
                newRow.put(key, String.valueOf(jsonArray.getJSONObject(clinicNumber).get(key)));
            }

            queriesMaker.addRow(db, table, newRow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static class ClinicsKeys {
        static final String ID = "id";
        static final String NAME = "name";
        static final String PHONE = "phone";
        static final String LONGITUDE = "longitude";
        static final String LATITUDE = "latitude";
        static final String ADDRESS = "address";
        static final String UPDATED = "updated";
        /**
         * KEYS names both the columns created for the table and the JSON fields copied into each
         * row.
         */
        static final String[] KEYS = {ID, NAME, PHONE, LONGITUDE, LATITUDE, ADDRESS, UPDATED};
    }

    private static class DoctorsKeys {
        static final String ID = "id";
        static final String NAME = "name";
        static final String CATEGORY = "category";
        static final String EXPERIENCE = "experience";
        static final String DESCRIPTION = "description";
        static final String UPDATED = "updated";
        static final String SPECIALITIES = "specials";
        static final String CLINICS = "clinics";
        static final String[] KEYS = {CLINICS, SPECIALITIES, UPDATED, ID, NAME, CATEGORY, EXPERIENCE, DESCRIPTION};
    }

    private static class SpecialitiesKeys {
        static final String ID = "id";
        static final String NAME = "name";
        static final String UPDATED = "updated";
        static final String[] KEYS = {UPDATED, ID, NAME};
    }
}
