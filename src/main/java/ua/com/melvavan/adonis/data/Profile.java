/*
 * Keeps the user's profile fields in one shared in-memory object, which ProfileDatabase fills from
 * the stored profile row and writes back to it. The first getInstance call creates the object and
 * loads the stored row into it. save writes the current fields, and resetLatestChanges reloads the
 * row, dropping unsaved edits. The update date is neither saved nor loaded, so it lives only in
 * memory.
 */
package ua.com.melvavan.adonis.data;

import java.util.Date;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;

public class Profile {

    /**
     * Lower bound for birthdate values; the field's default below is one less, so it sits under
     * every value from this bound upward.
     */
    public static final long MIN_BIRTHDATE = -2208988800000L;

    private static Profile instance = null;

    private String phone = "";
    private String name = "";
    private String discount = "";
    private int gender = 0;
    private long birthdate = MIN_BIRTHDATE - 1;
    private boolean smsNotifications = false;
    private boolean promotionsNotifications = false;
    private boolean newsNotifications = false;
    private boolean ordersNotifications = false;
    private boolean isSignedIn = false;
    private String sid = "";
    private Date updateDate = null;

    private Profile(){
        super();
    }

    /**
     * The field is assigned before initializeProfile runs because ProfileDatabase's constructor
     * calls back into this method; with instance already set, that call returns this object rather
     * than building a second one. Profile has to be loaded first: if ProfileDatabase started
     * loading first, ProfileDatabase.getInstance() here would return its INSTANCE while it is
     * still null.
     */
    public static Profile getInstance(){
        if(instance == null){
            instance = new Profile();
            ProfileDatabase.getInstance().initializeProfile();
        }
        return instance;
    }

    public void setName(String name) {
        // The literal string "null" is treated like a null reference, and both leave an empty
        // name; setPhone and setSid follow the same rule.
        if(name != null && !name.equals("null"))
            this.name = name;
        else
            this.name = "";
    }

    public void setPhone(String phone) {
        if(phone != null && !phone.equals("null"))
            this.phone = phone;
        else
            this.phone = "";
    }

    /**
     * Unlike the other text setters, null or "null" is stored as given.
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * Any other code, for example 7 or -1, is stored as Gender.UNDEFINED.
     */
    public void setGender(int gender) {
        if(gender == Gender.MALE || gender == Gender.FEMALE)
            this.gender = gender;
        else
            this.gender = Gender.UNDEFINED;
    }

    public void setBirthdate(long birthdate) {
        this.birthdate = birthdate;
    }

    public void setSmsNotifications(boolean smsNotifications) {
        this.smsNotifications = smsNotifications;
    }

    public void setPromotionsNotifications(boolean promotionsNotifications) {
        this.promotionsNotifications = promotionsNotifications;
    }

    public void setNewsNotifications(boolean newsNotifications) {
        this.newsNotifications = newsNotifications;
    }

    public void setOrdersNotifications(boolean ordersNotification){
        this.ordersNotifications = ordersNotification;
    }

    public void setSignedIn(boolean signedIn) {
        this.isSignedIn = signedIn;
    }

    public void setSid(String sid) {
        if(sid != null && !sid.equals("null"))
            this.sid = sid;
        else
            this.sid = "";
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getDiscount() {
        return discount;
    }

    public int getGender() {
        return gender;
    }

    public long getBirthdate() {
        return birthdate;
    }

    public boolean isSmsNotifications() {
        return smsNotifications;
    }

    public boolean isPromotionsNotifications() {
        return promotionsNotifications;
    }

    public boolean isNewsNotifications() {
        return newsNotifications;
    }

    public boolean isOrdersNotifications(){
        return ordersNotifications;
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public String getSid() {
        return sid;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void save(){
        ProfileDatabase.getInstance().saveProfile();
    }

    public void resetLatestChanges(){
        ProfileDatabase.getInstance().initializeProfile();
    }

    @Override
    public String toString() {
        return "Profile{" +
                "phone='" + phone + '\'' +
                ", name='" + name + '\'' +
                ", discount='" + discount + '\'' +
                ", gender=" + gender +
                ", birthdate=" + birthdate +
                ", smsNotifications=" + smsNotifications +
                ", promotionsNotifications=" + promotionsNotifications +
                ", newsNotifications=" + newsNotifications +
                ", ordersNotifications=" + ordersNotifications +
                ", isSignedIn=" + isSignedIn +
                ", sid='" + sid + '\'' +
                '}';
    }

    public static class Gender{
        public final static int UNDEFINED = 0;
        public final static int MALE = 1;
        public final static int FEMALE = 2;

        /**
         * Returns the localized word for MALE or FEMALE and an empty string for UNDEFINED or any
         * other code.
         */
        public static String convertToText(int gender){
            return gender == Profile.Gender.MALE ?
                    App.get().getResources().getString(R.string.male) : (
                        gender == Profile.Gender.FEMALE ?
                        App.get().getResources().getString(R.string.female) : "");
        }

    }

}
