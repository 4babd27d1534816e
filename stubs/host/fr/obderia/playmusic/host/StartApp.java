// Starts the app in its host here, Robolectric, as a device would: the manifest's launcher activity,
// with the store stand-in up and one account to try (owning nothing). It prints
// what the list shows, then logs in with that account and prints the list again.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package fr.obderia.playmusic.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String EMAIL = "essai@example.com";
    private static final String PASSWORD = "essai";

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        Store store = new Store();
        try {
            store.addAccount(EMAIL, PASSWORD, 2);
            System.out.println("Store stand-in up; account to try: " + EMAIL + " / " + PASSWORD);

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, launch).setup();
            Activity activity = app.get();
            Host.idleUntil(() -> !Host.rows(activity).isEmpty());
            print("Started " + launcher.getSimpleName() + ":", activity);

            Host.login(activity, EMAIL, PASSWORD);
            print("Logged in as " + EMAIL + ":", activity);
            app.pause().stop().destroy();
        } finally {
            store.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println(title);
        for (String row : Host.rows(activity)) {
            System.out.println("  " + row);
        }
    }
}
