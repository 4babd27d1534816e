/*
 * Checks how MyPreferences picks the device UID under Robolectric. A uid left in the device table
 * of playmusic.sqlite comes first. Otherwise the ANDROID_ID set before each test is taken and
 * kept, so a later change of that setting does not change the answer.
 */
package fr.obderia.playmusic.databases;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesTest {
    private Application app;

    @Before
    public void setDeviceId() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from this ANDROID_ID, so the first test proves that the database row
        // outranks it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
    }

    @Test
    public void takesTheIdThatTheOlderAppLeft() {
        // Opening the database by file path needs the databases folder to exist, so it is made
        // first.
        app.getDatabasePath("playmusic.sqlite").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("playmusic.sqlite"), null);
        db.execSQL("CREATE TABLE device (uid TEXT)");
        db.execSQL("INSERT INTO device (uid) VALUES (?)", new Object[]{"titanium-id"});
        db.close();

        assertEquals("titanium-id", new MyPreferences(app).getUID());
    }

    @Test
    public void otherwiseTakesAndroidIdAndKeepsIt() {
        assertEquals("android-id", new MyPreferences(app).getUID());
        // A new instance still gives the first value, so the UID was stored on the first call and
        // not read from the setting again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals("android-id", new MyPreferences(app).getUID());
    }
}
