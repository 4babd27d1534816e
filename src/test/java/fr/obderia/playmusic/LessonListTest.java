package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
