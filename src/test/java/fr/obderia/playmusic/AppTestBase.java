package fr.obderia.playmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.data.Lessons;
import fr.obderia.playmusic.host.Host;
import fr.obderia.playmusic.host.Store;
import fr.obderia.playmusic.services.DownloadService;

/** Runs the app from MainActivity on a device with id "device-1", against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "eleve@example.com";
    protected static final String PASSWORD = "secret";
    protected static final String DEVICE = "device-1";

    protected Application app;
    protected Store store;
    protected ActivityController<MainActivity> main;
    protected ServiceController<DownloadService> service;

    @Before
    public void startStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        store = new Store();
        store.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopAll() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        Lessons.clearSingleton();
        store.stop();
    }

    protected MainActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> Lessons.getSingleton(app).isLoaded() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return main.get();
    }

    protected List<String> rows() {
        return Host.rows(main.get());
    }

    /** The row that shows this lesson's title. */
    protected String row(String title) {
        for (String row : rows()) {
            if (row.startsWith(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** The menu as the action bar offers it now. */
    protected Menu menu() {
        Menu menu = new RoboMenu(app);
        main.get().onCreateOptionsMenu(menu);
        main.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    protected Lesson lesson(String title) {
        Lessons lessons = Lessons.getSingleton(app);
        for (List<Lesson> list : List.of(lessons.getDownloadedLessons(), lessons.getAvailableLessons())) {
            for (Lesson lesson : list) {
                if (lesson.getTitle().equals(title)) {
                    return lesson;
                }
            }
        }
        throw new AssertionError("no lesson " + title + " in " + rows());
    }

    protected void click(String title) {
        ListView list = main.get().findViewById(R.id.listViewLessons);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == lesson(title)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
    }

    protected void login(String email, String password) {
        Host.login(main.get(), email, password);
    }

    protected String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Plays the system's part: creates the service that the app asked to start, if it is not running. */
    protected DownloadService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            service = Robolectric.buildService(DownloadService.class, intent).create();
        }
        return service.get();
    }

    protected void download(String title) {
        click(title);
        startService();
        Host.idleUntil(() -> !lesson(title).isWorking() && !lesson(title).isDownloading());
        // as on a device, a service that stopped itself is destroyed
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    protected File lessonsDir() {
        return new File(app.getFilesDir(), "lessons");
    }

    /** Leaves a lesson in the lessons folder as the download service does. */
    protected void unpack(String fileName, Map<String, byte[]> files) throws Exception {
        File dir = new File(lessonsDir(), fileName);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File target = new File(dir, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
        }
        new Lesson().writeFilesList(dir);
    }
}
