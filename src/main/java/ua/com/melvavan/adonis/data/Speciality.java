/*
 * Keeps the clinic specialities, loaded once from ClinicDatabase when the class first loads, and
 * offers lookup by id and a list sorted by the class's natural ordering.
 */
package ua.com.melvavan.adonis.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Speciality extends ClinicObject{

    private static final HashMap<Integer, Speciality> SPECIALITIES_MAP =
            ClinicDatabase.getInstance().getSpecialitiesMap();
    private static final ArrayList<Speciality> SPECIALITIES = new ArrayList<>(SPECIALITIES_MAP.values());

    static {
        Collections.sort(SPECIALITIES);
    }

    private int id;
    private String name;
    private Date updateDate;

    public Speciality(int id, String name, Date updateDate){
        super(id, name);
        this.id = id;
        this.name = name;
        this.updateDate = updateDate;
    }

    /**
     * Returns the shared list itself, so a caller's changes are seen by every later caller.
     */
    public static ArrayList<Speciality> getAll(){
        return SPECIALITIES;
    }

    public static Speciality get(int id){
        return SPECIALITIES_MAP.get(id);
    }

    /**
     * A null array gives null, and each unknown id gives a null entry: ids {3, 99} with no
     * speciality 99 give {get(3), null}.
     */
    public static Speciality[] get(int[] ids){
        Speciality[] specialities;
        if(ids != null){
            specialities = new Speciality[ids.length];
            for(int i = 0; i < ids.length; i++){
                specialities[i] = get(ids[i]);
            }
        }else {
            specialities = null;
        }
        return specialities;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName(){
        return name;
    }
}
