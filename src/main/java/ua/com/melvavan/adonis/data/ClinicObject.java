/*
 * Base for clinic, doctor and speciality items: it holds an id and a name, sorts by name ignoring
 * case, and prints as the name.
 */
package ua.com.melvavan.adonis.data;

import android.support.annotation.NonNull;

public class ClinicObject implements Comparable<ClinicObject> {
    private int id;
    private String name;

    ClinicObject(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public int compareTo(@NonNull ClinicObject another) {
        // A null name on either side throws NullPointerException.
        return name.compareToIgnoreCase(another.name);
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Type {
        public static final int CLINIC = 0;
        public static final int DOCTOR = 1;
        public static final int SPECIALITY = 2;
    }
}
