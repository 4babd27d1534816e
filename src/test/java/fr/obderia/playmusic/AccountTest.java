package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import fr.obderia.playmusic.data.Lessons;
import fr.obderia.playmusic.data.api.PlayMusicAPI;
import fr.obderia.playmusic.host.Host;
import fr.obderia.playmusic.host.Store;

public class AccountTest extends AppTestBase {
    private static final List<String> FREE = List.of("== Leçons téléchargées ==", "== Leçons disponibles ==",
            "First bass lines (0.9 Mo) [download]", "Guitar discovery (1.2 Mo) [download]");

    @Before
    public void addProducts() throws Exception {
        store.addProduct("101", "keyboard_chords", "Keyboard chords", "K", "2", Store.lesson(2, 1, 0));
        store.addProduct("102", "drum_fills", "Drum fills", "D", "3", Store.lesson(2, 1, 0));
    }

    @Test
    public void loggingInListsTheAccountsProducts() {
        store.grant(EMAIL, "101");
        startApp();
        login(EMAIL, PASSWORD);
        assertTrue(PlayMusicAPI.isConnected(app));
        assertEquals(List.of("== Leçons téléchargées ==", "== Leçons disponibles ==",
                "First bass lines (0.9 Mo) [download]", "Guitar discovery (1.2 Mo) [download]",
                "Keyboard chords (2 Mo) [download]"), rows());
    }

    @Test
    public void anUnknownAccountOrWrongPasswordIsRefused() throws Exception {
        startApp();
        for (String[] form : new String[][]{{"nobody@example.com", PASSWORD}, {EMAIL, "wrong"}, {"", PASSWORD}}) {
            login(form[0], form[1]);
            assertEquals(app.getString(R.string.unknown_account), alertMessage());
            assertFalse(PlayMusicAPI.isConnected(app));
        }
        assertEquals(FREE, rows());

        store.stop();
        login(EMAIL, PASSWORD);
        assertEquals(app.getString(R.string.error), alertMessage());
        assertFalse(PlayMusicAPI.isConnected(app));
    }

    @Test
    public void loggingOutKeepsOnlyTheFreeLessons() {
        store.grant(EMAIL, "101");
        startApp();
        login(EMAIL, PASSWORD);
        Host.idleUntil(() -> rows().size() == 5);

        shadowOf(main.get()).clickMenuItem(2);
        assertFalse(PlayMusicAPI.isConnected(app));
        assertEquals(FREE, rows());
    }

    @Test
    public void theRefreshButtonFetchesNewlyBoughtLessons() {
        store.grant(EMAIL, "101");
        startApp();
        login(EMAIL, PASSWORD);
        store.grant(EMAIL, "102");

        ListView list = main.get().findViewById(R.id.listViewLessons);
        View header = list.getAdapter().getView(1, null, list);
        header.findViewById(R.id.refreshBtn).performClick();
        Host.idleUntil(() -> Lessons.getSingleton(app).isLoaded() && rows().size() == 6);
        assertEquals("Drum fills (3 Mo) [download]", rows().get(2));
    }
}
