package fr.obderia.playmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import fr.obderia.playmusic.helper.Crypto;
import fr.obderia.playmusic.host.Host;
import fr.obderia.playmusic.host.Store;

public class LessonActivityTest extends AppTestBase {
    private ActivityController<LessonActivity> lesson;
    private Intent request;

    @After
    public void closeLesson() {
        if (lesson != null) {
            lesson.pause().stop().destroy();
        }
    }

    /** Taps the lesson's row and starts the activity that MainActivity asks for. */
    private LessonActivity open(String title) {
        click(title);
        request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        lesson = Robolectric.buildActivity(LessonActivity.class, request).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return lesson.get();
    }

    private void close() {
        lesson.pause().stop().destroy();
        lesson = null;
    }

    private int visibility(int id) {
        return lesson.get().findViewById(id).getVisibility();
    }

    @Test
    public void theBookletOpensAtThePageLeftLastTime() throws Exception {
        unpack("guitar_discovery", Store.lesson(4, 1, 1));
        startApp();
        SeekBar bar = open("Guitar discovery").findViewById(R.id.verticalSeekBar);
        assertEquals(30, bar.getMax());
        assertEquals(0, bar.getProgress());

        lesson.get().onStartTrackingTouch(bar);
        bar.setProgress(17);
        lesson.get().onStopTrackingTouch(bar);
        close();

        bar = open("Guitar discovery").findViewById(R.id.verticalSeekBar);
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void aProtectedLessonOpensOnlyWithThisDevicesId() throws Exception {
        store.addProduct("101", "keyboard_chords", "Keyboard chords", "K", "1", Store.lesson(3, 1, 0));
        store.addProduct("102", "drum_fills", "Drum fills", "D", "1", Store.lesson(3, 1, 0));
        store.grant(EMAIL, "101");
        store.grant(EMAIL, "102");
        Map<String, byte[]> otherDevice = Store.lesson(3, 1, 0);
        otherDevice.put("livret.pdf", Store.protect(otherDevice.get("livret.pdf"), Crypto.md5("device-2")));
        unpack("drum_fills", otherDevice);
        startApp();
        login(EMAIL, PASSWORD);
        download("Keyboard chords");

        assertEquals(20, ((SeekBar) open("Keyboard chords").findViewById(R.id.verticalSeekBar)).getMax());
        close();

        LessonActivity refused = open("Drum fills");
        assertTrue(refused.isFinishing());
        shadowOf(main.get()).receiveResult(request, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
        assertEquals("Drum fills (1 Mo) [download]", row("Drum fills"));
        assertFalse(new File(lessonsDir(), "drum_fills").exists());
        assertEquals(app.getString(R.string.lesson_corrupted), alertMessage());
    }

    @Test
    public void anAudioTrackPlaysToItsEndAndASecondTapStopsIt() throws Exception {
        unpack("guitar_discovery", Store.lesson(2, 2, 0));
        startApp();
        ViewGroup tracks = open("Guitar discovery").findViewById(R.id.linearLayoutAudios);
        assertEquals(View.GONE, visibility(R.id.scrollViewVideos));
        CheckedTextView first = (CheckedTextView) tracks.getChildAt(0);
        CheckedTextView second = (CheckedTextView) tracks.getChildAt(1);

        second.performClick();
        assertTrue(second.isChecked());
        assertEquals(View.VISIBLE, visibility(R.id.frameLayoutAudioView));
        second.performClick();
        assertFalse(second.isChecked());
        assertEquals(View.GONE, visibility(R.id.media));

        first.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.media));
        Host.idleUntil(() -> !first.isChecked());
        assertEquals(View.GONE, visibility(R.id.media));
    }

    @Test
    public void fullscreenVideoHidesTheBookletUntilBack() throws Exception {
        unpack("guitar_discovery", Store.lesson(2, 0, 1));
        startApp();
        ViewGroup videos = open("Guitar discovery").findViewById(R.id.linearLayoutVideos);
        videos.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.frameLayoutVideoView));

        ((CheckBox) lesson.get().findViewById(R.id.checkboxSwitchFullscreen)).performClick();
        assertEquals(View.GONE, visibility(R.id.pdfReaderView));
        assertEquals(View.GONE, visibility(R.id.scrollViewVideos));
        View media = lesson.get().findViewById(R.id.media);
        assertEquals(ConstraintLayout.LayoutParams.MATCH_PARENT, media.getLayoutParams().height);

        RuntimeEnvironment.setQualifiers("+land");
        lesson.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, lesson.get().getResources().getConfiguration().orientation);
        assertEquals(ConstraintLayout.LayoutParams.WRAP_CONTENT, media.getLayoutParams().height);
        assertEquals(View.GONE, visibility(R.id.pdfReaderView));

        lesson.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(lesson.get().isFinishing());
        assertEquals(View.VISIBLE, visibility(R.id.pdfReaderView));
        assertEquals(View.VISIBLE, visibility(R.id.scrollViewVideos));
    }
}
