package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.Locale;

import fr.obderia.playmusic.host.Store;

public class LessonListTest extends AppTestBase {

    @Test
    public void listsTheFreeLessonsOfTheDeviceLanguage() {
        startApp();
        assertEquals(List.of("== Leçons téléchargées ==", "== Leçons disponibles ==",
                "First bass lines (0.9 Mo) [download]", "Guitar discovery (1.2 Mo) [download]"), rows());
    }

    @Test
    public void anotherLanguageGetsTheFrenchLessons() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            startApp();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of("== Leçons téléchargées ==", "== Leçons disponibles ==",
                "Découverte de la guitare (1.2 Mo) [download]", "Premiers rythmes à la batterie (0.8 Mo) [download]"), rows());
    }

    @Test
    public void aLessonWithItsFilesListIsListedAsDownloaded() throws Exception {
        unpack("guitar_discovery", Store.lesson(2, 1, 0));
        new File(lessonsDir(), "first_bass_lines").mkdirs();
        startApp();
        assertEquals(List.of("== Leçons téléchargées ==", "Guitar discovery [open]", "== Leçons disponibles ==",
                "First bass lines (0.9 Mo) [download]"), rows());
    }

    @Test
    public void theUserIsToldWhenTheLessonsFolderCannotBeMade() throws Exception {
        assertTrue(lessonsDir().createNewFile());
        startApp();
        assertEquals(app.getString(R.string.unable_to_load), alertMessage());
        assertEquals(List.of(), rows());
    }

    @Test
    public void closingTheListLeavesNoRowListeningToTheLessons() {
        startApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ListView) main.get().findViewById(R.id.listViewLessons)).getChildCount());

        main.pause().stop().destroy();
        main = null;
        assertEquals(listenerLogs("add download listener"), listenerLogs("remove download listener"));
    }

    private long listenerLogs(String message) {
        return ShadowLog.getLogsForTag("DebugDownload").stream().filter(log -> log.msg.equals(message)).count();
    }
}
