/*
 * Persists the profile as one row of TEXT columns and copies it to and from the shared Profile
 * object, with numbers and booleans written as their String.valueOf text. onCreate seeds the row
 * from the Profile's current fields. initializeProfile reads the first row, and saveProfile
 * updates without a WHERE clause, so it rewrites every row the table holds. Upgrades rebuild the
 * table in the current layout and carry over the columns both layouts share.
 */
package ua.com.melvavan.adonis.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import ua.com.melvavan.adonis.app.App;

class ProfileDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "profile_database";
    private static final int DATABASE_VERSION = 3;
    private static final String PROFILE_TABLE = "profile_table";
    /**
     * Built when the class loads; the constructor takes Profile.getInstance(), so both singletons
     * point at each other from the start.
     */
    private static final ProfileDatabase INSTANCE = new ProfileDatabase();

    private SqliteQueriesMaker queriesMaker;
    private Profile profile;

    private ProfileDatabase(){
        super(App.get(), DATABASE_NAME, null, DATABASE_VERSION);
        queriesMaker = SqliteQueriesMaker.getInstance();
        profile = Profile.getInstance();
    }

    public static ProfileDatabase getInstance(){
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        queriesMaker.createTable(sqLiteDatabase, PROFILE_TABLE, Columns.PHONE + " TEXT", Columns.NAME + " TEXT",
                Columns.DISCOUNT + " TEXT", Columns.GENDER + " TEXT", Columns.BIRTHDATE + " TEXT",
                Columns.SMS_NOTIFICATIONS + " TEXT", Columns.PROMOTIONS_NOTIFICATIONS + " TEXT",
                Columns.NEWS_NOTIFICATIONS + " TEXT", Columns.ORDERS_NOTIFICATIONS + " TEXT",
                Columns.SIGNED_IN + " TEXT", Columns.SID + " TEXT");
        // When the database is first opened from initializeProfile, the Profile still has its
        // defaults, so the seeded row holds empty strings, gender 0 and false flags, and get(0)
        // has a row to read.
        queriesMaker.addRow(sqLiteDatabase, PROFILE_TABLE, profileToMap());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String oldProfileTable = "old_profile_table";
        queriesMaker.renameTable(sqLiteDatabase, PROFILE_TABLE, oldProfileTable);
        queriesMaker.createTable(sqLiteDatabase, PROFILE_TABLE, Columns.PHONE + " TEXT", Columns.NAME + " TEXT",
                Columns.DISCOUNT + " TEXT", Columns.GENDER + " TEXT", Columns.BIRTHDATE + " TEXT",
                Columns.SMS_NOTIFICATIONS + " TEXT", Columns.PROMOTIONS_NOTIFICATIONS + " TEXT",
                Columns.NEWS_NOTIFICATIONS + " TEXT", Columns.ORDERS_NOTIFICATIONS + " TEXT",
                Columns.SIGNED_IN + " TEXT", Columns.SID + " TEXT");
        queriesMaker.insertFromOldTable(sqLiteDatabase, PROFILE_TABLE, oldProfileTable);
        queriesMaker.dropTables(sqLiteDatabase, oldProfileTable);
    }

    public void initializeProfile(){
        SQLiteDatabase db = this.getReadableDatabase();
        // At least one row is needed; an empty table would make get(0) throw
        // IndexOutOfBoundsException.
        HashMap<String, String> map = queriesMaker.readRows(db, PROFILE_TABLE, null, null).get(0);
        profile.setPhone(map.get(Columns.PHONE));
        profile.setName(map.get(Columns.NAME));
        profile.setDiscount(map.get(Columns.DISCOUNT));
        // Gender and birthdate use Integer.valueOf and Long.valueOf, which throw
        // NumberFormatException on NULL or non-numeric text. Boolean.valueOf gives true only for
        // "true" in any case and false for anything else, null included.
        profile.setGender(Integer.valueOf(map.get(Columns.GENDER)));
        profile.setBirthdate(Long.valueOf(map.get(Columns.BIRTHDATE)));
        profile.setSmsNotifications(Boolean.valueOf(map.get(Columns.SMS_NOTIFICATIONS)));
        profile.setPromotionsNotifications(Boolean.valueOf(map.get(Columns.PROMOTIONS_NOTIFICATIONS)));
        profile.setNewsNotifications(Boolean.valueOf(map.get(Columns.NEWS_NOTIFICATIONS)));
        profile.setOrdersNotifications(Boolean.valueOf(map.get(Columns.ORDERS_NOTIFICATIONS)));
        profile.setSignedIn(Boolean.valueOf(map.get(Columns.SIGNED_IN)));
        profile.setSid(map.get(Columns.SID));
        db.close();
    }

    public void saveProfile(){
        SQLiteDatabase db = this.getWritableDatabase();
        queriesMaker.updateRow(db, PROFILE_TABLE, null, null, profileToMap());
        db.close();
    }

    /**
     * Strings go in as held, so a null discount is stored as SQL NULL.
     */
    private HashMap<String, String> profileToMap(){
        HashMap<String, String> map = new HashMap<>();
        map.put(Columns.PHONE, profile.getPhone());
        map.put(Columns.NAME, profile.getName());
        map.put(Columns.DISCOUNT, profile.getDiscount());
        map.put(Columns.GENDER, String.valueOf(profile.getGender()));
        map.put(Columns.BIRTHDATE, String.valueOf(profile.getBirthdate()));
        map.put(Columns.SMS_NOTIFICATIONS, String.valueOf(profile.isSmsNotifications()));
        map.put(Columns.PROMOTIONS_NOTIFICATIONS, String.valueOf(profile.isPromotionsNotifications()));
        map.put(Columns.NEWS_NOTIFICATIONS, String.valueOf(profile.isNewsNotifications()));
        map.put(Columns.ORDERS_NOTIFICATIONS, String.valueOf(profile.isOrdersNotifications()));
        map.put(Columns.SIGNED_IN, String.valueOf(profile.isSignedIn()));
        map.put(Columns.SID, profile.getSid());
        return map;
    }

    private static class Columns{
        public static final String PHONE = "phone";
        public static final String NAME = "name";
        public static final String DISCOUNT = "discount";
        public static final String GENDER = "gender";
        public static final String BIRTHDATE = "birthday";
        public static final String SMS_NOTIFICATIONS = "sms_notifications";
        public static final String PROMOTIONS_NOTIFICATIONS = "promotions_notifications";
        public static final String NEWS_NOTIFICATIONS = "news_notifications";
        public static final String ORDERS_NOTIFICATIONS = "orders_notifications";
        public static final String SIGNED_IN = "signed_in";
        public static final String SID = "sid";
    }

}
