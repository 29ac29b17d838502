/*
 * Checks how Profile is kept in profile_table: after a sign-in through the server replacement,
 * after a start of MainActivity that fetches the account, across a schema upgrade from version 2
 * to 3, and when setters get the text null or an unknown gender code.
 */
package ua.com.melvavan.adonis.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clinicserver.ClinicServer;
import ua.com.melvavan.adonis.TestSupport;
import ua.com.melvavan.adonis.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileDataTest {

    private HashMap<String, String> storedProfile(SQLiteDatabase db) {
        // Every check reads the first row returned for the whole table, with no selection.
        return SqliteQueriesMaker.getInstance().readRows(db, "profile_table", null, null).get(0);
    }

    @Test
    public void signedInProfileIsKeptInSqliteAndAStartRefreshesIt() throws Exception {
        ClinicServer server = TestSupport.startServer();
        TestSupport.signIn(server, "+380931234567");
        Profile profile = Profile.getInstance();
        SQLiteDatabase db = ProfileDatabase.getInstance().getReadableDatabase();
        // The flag is stored as the text true, not as a number.
        assertEquals("true", storedProfile(db).get("signed_in"));
        assertEquals(profile.getSid(), storedProfile(db).get("sid"));

        // What a restart reads back.
        String sid = profile.getSid();
        profile.setSignedIn(false);
        profile.setSid("");
        // resetLatestChanges discards the two setter calls and puts back what was saved, so the
        // signed-in state and the sid survive.
        profile.resetLatestChanges();
        assertTrue(profile.isSignedIn());
        assertEquals(sid, profile.getSid());

        Robolectric.buildActivity(MainActivity.class).setup();
        String discount = server.account("+380931234567").getJSONObject("data").getString("discount");
        // Starting MainActivity while signed in fetches the account. The loop waits until the
        // discount the server holds reaches the profile, and the stored row then carries it too.
        TestSupport.idleUntil(() -> profile.getDiscount().equals(discount));
        db = ProfileDatabase.getInstance().getReadableDatabase();
        assertEquals(discount, storedProfile(db).get("discount"));
        assertEquals("+380931234567", storedProfile(db).get("phone"));
    }

    @Test
    public void upgradeKeepsTheColumnsBothTablesShare() {
        // An in-memory database in the version 2 layout: it has one column that version 3 drops,
        // and no news_notifications or gender columns.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE profile_table (phone TEXT, name TEXT, sid TEXT, signed_in TEXT, obsolete TEXT)");
        db.execSQL("INSERT INTO profile_table VALUES ('+79161234567', 'Орлов', 'abc', 'true', 'x')");

        Profile.getInstance();
        // Only columns present in both the old and the new table keep their values; the obsolete
        // column disappears and new columns such as gender come back null.
        ProfileDatabase.getInstance().onUpgrade(db, 2, 3);

        Cursor cursor = db.query("profile_table", null, null, null, null, null, null);
        assertFalse(Arrays.asList(cursor.getColumnNames()).contains("obsolete"));
        cursor.close();
        HashMap<String, String> row = storedProfile(db);
        assertEquals("+79161234567", row.get("phone"));
        assertEquals("Орлов", row.get("name"));
        assertEquals("abc", row.get("sid"));
        assertEquals("true", row.get("signed_in"));
        assertTrue(row.containsKey("news_notifications"));
        assertNull(row.get("gender"));
    }

    @Test
    public void nullTextsAndUnknownGendersAreNormalised() {
        Profile profile = Profile.getInstance();
        profile.setName("null");
        assertEquals("", profile.getName());
        profile.setPhone(null);
        assertEquals("", profile.getPhone());
        profile.setSid("null");
        assertEquals("", profile.getSid());
        profile.setGender(Profile.Gender.FEMALE);
        assertEquals(Profile.Gender.FEMALE, profile.getGender());
        // 7 matches no Gender value, so the getter falls back to UNDEFINED.
        profile.setGender(7);
        assertEquals(Profile.Gender.UNDEFINED, profile.getGender());
    }
}
