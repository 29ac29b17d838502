/*
 * A doctor record that links specialities and clinics and holds a category, experience and
 * description. A static catalogue is loaded from ClinicDatabase when the class is first used, kept
 * as an id map and as a list sorted by name. Its string helpers format the speciality names and
 * give the experience in years with Russian plural forms.
 */
package ua.com.melvavan.adonis.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Doctor extends ClinicObject {
    private static final HashMap<Integer, Doctor> DOCTORS_MAP = ClinicDatabase.getInstance().getDoctorsMap();
    private static final ArrayList<Doctor> DOCTORS = new ArrayList<>(DOCTORS_MAP.values());

    static {
        // Sorted by name, ignoring case, through ClinicObject.compareTo.
        Collections.sort(DOCTORS);
    }

    private int id;
    private String name;
    private Speciality[] specialities;
    private String category;
    private int experience;
    private Clinic[] clinics;
    private String description;
    private Date updateDate;

    public Doctor(int id, String name, Speciality[] specialities, String category, int experience, Clinic[] clinics, String description, Date updateDate) {
        super(id, name);
        this.id = id;
        this.name = name;
        this.specialities = specialities;
        this.category = category;
        this.experience = experience;
        this.clinics = clinics;
        this.description = description;
        this.updateDate = updateDate;
    }

    public static ArrayList<Doctor> getAll() {
        return DOCTORS;
    }

    public static Doctor get(int id) {
        return DOCTORS_MAP.get(id);
    }

    /**
     * Keeps the order of the ids. An unknown id gives a null slot, and a null array gives null.
     */
    public static Doctor[] get(int[] ids) {
        Doctor[] doctors = null;
        if (ids != null) {
            doctors = new Doctor[ids.length];
            for (int i = 0; i < ids.length; i++) {
                doctors[i] = get(ids[i]);
            }
        }
        return doctors;
    }

    public Clinic[] getClinics() {
        return clinics;
    }

    public Speciality[] getSpecialities() {
        return specialities;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getExperience() {
        return experience;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins the names with the splitter, then trims the final splitter. With "; " the result is
     * "A; B"; no specialities give "".
     */
    public String specialitiesToString(String splitter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Speciality speciality : specialities) {
            stringBuilder.append(speciality).append(splitter);
        }
        // Math.max keeps the length at zero when nothing was appended.
        stringBuilder.setLength(Math.max(0, stringBuilder.length() - splitter.length()));
        return stringBuilder.toString();
    }

    public String specialitiesToString() {
        return specialitiesToString(", ");
    }

    /**
     * Chooses the Russian word for years from the number. 1 and 21 give "1 год" and "21 год", 3
     * gives "3 года", and 5 and 11 give "5 лет" and "11 лет".
     */
    public String experienceToString() {
        String yearDeclension;
        // experience / 10 == 1 catches 10 to 19, which all take лет whatever their last digit.
        if (experience / 10 == 1 || experience % 10 == 0 || experience % 10 > 4)
            yearDeclension = "лет";
        else if (experience % 10 == 1)
            yearDeclension = "год";
        else
            yearDeclension = "года";
        // Zero or negative years give an empty string.
        return experience < 1 ? "" : (experience + " " + yearDeclension);
    }
}
