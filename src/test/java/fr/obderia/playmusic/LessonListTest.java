package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.host.Store;
import fr.obderia.playmusic.views.LessonRowView;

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
    public void closingTheListLeavesNoRowListeningToTheLessons() throws Exception {
        startApp();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().findViewById(R.id.listViewLessons);
        Map<LessonRowView, Lesson> shown = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LessonRowView) {
                shown.put((LessonRowView) list.getChildAt(i), (Lesson) list.getItemAtPosition(list.getFirstVisiblePosition() + i));
            }
        }
        assertEquals(2, shown.size());
        for (Map.Entry<LessonRowView, Lesson> row : shown.entrySet()) {
            assertTrue(listeners(row.getValue()).contains(row.getKey()));
        }

        main.pause().stop().destroy();
        main = null;
        for (Map.Entry<LessonRowView, Lesson> row : shown.entrySet()) {
            assertFalse(listeners(row.getValue()).contains(row.getKey()));
        }
    }

    /** The lesson's own list of download listeners, which no other test's rows can reach. */
    private static List<?> listeners(Lesson lesson) throws Exception {
        Field field = Lesson.class.getDeclaredField("mDownloadListeners");
        field.setAccessible(true);
        return (List<?>) field.get(lesson);
    }
}
