package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.host.Host;
import fr.obderia.playmusic.host.Store;
import fr.obderia.playmusic.services.DownloadService;

public class DownloadTest extends AppTestBase {

    @Test
    public void aFreeLessonIsDownloadedAndUnpacked() throws Exception {
        store.putFreeLesson("guitar_discovery", Store.lesson(2, 2, 1));
        startApp();
        click("Guitar discovery");
        assertEquals("Guitar discovery [Veuillez patienter…]", row("Guitar discovery"));

        DownloadService service = startService();
        assertTrue(DownloadService.isRunning());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        Host.idleUntil(() -> lesson("Guitar discovery").isDownloaded());

        assertEquals(List.of("== Leçons téléchargées ==", "Guitar discovery [open]", "== Leçons disponibles ==",
                "First bass lines (0.9 Mo) [download]"), rows());
        File dir = new File(lessonsDir(), "guitar_discovery");
        assertEquals(JsonParser.parseString("{\"pdf\":\"livret.pdf\",\"video\":[\"video/1.mp4\"],\"audio\":[\"audio/1.mp3\",\"audio/2.mp3\"]}"),
                JsonParser.parseString(Files.readString(new File(dir, "files.json").toPath())));
        assertFalse(new File(lessonsDir(), "guitar_discovery.zip").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anOwnedProductIsDownloadedThroughTheStoresUrl() throws Exception {
        store.addProduct("101", "keyboard_chords", "Keyboard chords", "K", "1", Store.lesson(2, 1, 0));
        store.grant(EMAIL, "101");
        startApp();
        login(EMAIL, PASSWORD);
        download("Keyboard chords");

        Lesson lesson = lesson("Keyboard chords");
        assertTrue(lesson.isDownloaded());
        assertEquals("https://www.sample-store.example/ifiles/101.zip", lesson.getUrl());
        assertTrue(new File(lessonsDir(), "keyboard_chords/files.json").exists());
    }

    @Test
    public void aCutDownloadResumesWhereItStopped() throws Exception {
        store.putFreeLesson("guitar_discovery", Store.lesson(2, 2, 1));
        store.cutNextDownload(1500);
        startApp();
        click("Guitar discovery");
        startService();
        Host.idleUntil(() -> lesson("Guitar discovery").isDownloaded());

        assertEquals("bytes=1500-", store.getLastRange());
        assertTrue(new File(lessonsDir(), "guitar_discovery/livret.pdf").exists());
    }

    @Test
    public void freeLessonErrorsReachTheRow() throws Exception {
        store.putFile("guitar_discovery", "not a zip".getBytes());
        startApp();
        download("Guitar discovery");
        assertEquals("Guitar discovery (1.2 Mo) [download]", row("Guitar discovery"));
        assertFalse(new File(lessonsDir(), "guitar_discovery").exists());

        store.stop();
        download("First bass lines");
        assertEquals("First bass lines (0.9 Mo) [download] ! " + app.getString(R.string.check_internet), row("First bass lines"));
    }

    @Test
    public void storeErrorsReachTheRow() throws Exception {
        store.addAccount("shared@example.com", PASSWORD, 0);
        store.addProduct("101", "keyboard_chords", "Keyboard chords", "K", "1", Store.lesson(2, 1, 0));
        store.addProduct("102", "huge_course", "Huge course", "O", "100000000", Store.lesson(2, 1, 0));
        store.grant("shared@example.com", "101");
        store.grant("shared@example.com", "102");
        startApp();
        login("shared@example.com", PASSWORD);

        download("Huge course");
        assertEquals("Huge course (100000000 Mo) [download] ! " + app.getString(R.string.check_free_space), row("Huge course"));
        download("Keyboard chords");
        assertEquals("Keyboard chords (1 Mo) [download] ! " + app.getString(R.string.device_overflow), row("Keyboard chords"));

        store.stop();
        download("Keyboard chords");
        assertEquals("Keyboard chords (1 Mo) [download] ! " + app.getString(R.string.error), row("Keyboard chords"));
    }

    @Test
    public void stoppingTheDownloadsCancelsThemAndStopsTheService() throws Exception {
        store.putFreeLesson("guitar_discovery", Store.lesson(2, 2, 1));
        startApp();
        click("Guitar discovery");
        DownloadService service = startService();
        assertTrue(menu().findItem(3).isVisible());

        shadowOf(main.get()).clickMenuItem(3);
        assertFalse(menu().findItem(3).isVisible());
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Guitar discovery (1.2 Mo) [download]", row("Guitar discovery"));
        assertFalse(new File(lessonsDir(), "guitar_discovery").exists());
    }

    @Test
    public void stoppingBeforeTheStoreGivesTheUrlMakesTheLessonAvailableAgain() throws Exception {
        store.addProduct("101", "keyboard_chords", "Keyboard chords", "K", "1", Store.lesson(2, 1, 0));
        store.grant(EMAIL, "101");
        startApp();
        login(EMAIL, PASSWORD);
        click("Keyboard chords");
        DownloadService service = startService();
        assertNull(lesson("Keyboard chords").getUrl());

        shadowOf(main.get()).clickMenuItem(3);
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Keyboard chords (1 Mo) [download]", row("Keyboard chords"));
    }
}
