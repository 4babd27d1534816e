// The host's part for runs of the app here, where Robolectric stands in for the device: it lets the
// main looper run while the app's background work goes on, and reads what the lesson list shows.
package fr.obderia.playmusic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.data.Lessons;
import fr.obderia.playmusic.views.LessonRowView;

public class Host {

    /** Runs the main looper, its clock included, until done; fails after 30 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Fills MainActivity's log-in form from its menu and waits for the store's answer and the lessons. */
    public static void login(Activity activity, String email, String password) {
        shadowOf(activity).clickMenuItem(1);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editTextPassword)).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())
                && form != ShadowDialog.getLatestDialog() && Lessons.getSingleton(activity).isLoaded());
    }

    /** The list's rows as the screen shows them: "== header ==", or a lesson's title and visible marks. */
    public static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listViewLessons);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (!(row instanceof LessonRowView)) {
                TextView title = (TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0));
                rows.add("== " + title.getText() + " ==");
                continue;
            }
            StringBuilder line = new StringBuilder(text(row, R.id.textViewTitle));
            mark(line, row, R.id.imageViewDownload, "[download]");
            mark(line, row, R.id.imageViewOpen, "[open]");
            mark(line, row, R.id.progressBar, "[downloading]");
            mark(line, row, R.id.textViewWait, "[" + text(row, R.id.textViewWait) + "]");
            mark(line, row, R.id.textViewError, "! " + text(row, R.id.textViewError));
            rows.add(line.toString());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void mark(StringBuilder line, View row, int id, String mark) {
        if (row.findViewById(id).getVisibility() == View.VISIBLE) {
            line.append(' ').append(mark);
        }
    }
}
