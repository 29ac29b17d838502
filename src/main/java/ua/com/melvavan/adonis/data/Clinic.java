/*
 * A clinic record with contact data, coordinates and an update date, plus a static catalogue of
 * all clinics. When the class is first loaded, it reads every clinics row through ClinicDatabase
 * into an id map and a name-sorted list. get and getAll then serve from these without further
 * database access.
 */
package ua.com.melvavan.adonis.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Clinic extends ClinicObject {
    private static final HashMap<Integer, Clinic> CLINICS_MAP = ClinicDatabase.getInstance().getClinicsMap();
    private static final ArrayList<Clinic> CLINICS = new ArrayList<>(CLINICS_MAP.values());

    static {
        // Sorted by name, ignoring case, through ClinicObject.compareTo.
        Collections.sort(CLINICS);
    }

    private int id;
    private String name;
    private String phone;
    private String address;
    private float longitude;
    private float latitude;
    private Date updateDate;

    public Clinic(int id, String name, String phone, String address, float longitude, float latitude, Date updateDate) {
        super(id, name);
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.updateDate = updateDate;
    }

    public static ArrayList<Clinic> getAll() {
        // Returns the shared list itself, so a caller that modifies it changes the catalogue.
        return CLINICS;
    }

    public static Clinic get(int id) {
        return CLINICS_MAP.get(id);
    }

    /**
     * Keeps the order of the ids. An unknown id gives a null slot, and a null array gives null.
     */
    public static Clinic[] get(int[] ids) {
        Clinic[] clinics = null;
        if (ids != null) {
            clinics = new Clinic[ids.length];
            for (int i = 0; i < ids.length; i++) {
                clinics[i] = get(ids[i]);
            }
        }
        return clinics;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getAddress() {
        return address;
    }

    public Date getUpdateDate() {
        return updateDate;
    }
}
