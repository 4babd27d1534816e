package fr.obderia.playmusic;

import android.app.Application;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * Initialise les préférences (EasyPrefs) avant qu'une activité ne les lise.
 */
public class PlayMusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.initPrefs(this);
    }
}
