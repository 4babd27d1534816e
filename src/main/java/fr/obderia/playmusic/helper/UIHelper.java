/*
 * Process-wide helper that holds one Context for dialogs, toasts, dp and px conversion, screen
 * size and hiding the keyboard. init creates the singleton once, getSingleton returns it or null
 * before init, and destroy clears it so a later init can take a new context. At most one progress
 * dialog exists: showWaiter creates it or only changes its message, and hideWaiter dismisses and
 * forgets it.
 */
package fr.obderia.playmusic.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import fr.obderia.playmusic.R;

public class UIHelper implements DialogInterface.OnClickListener {

    public static UIHelper singleton;
    private Context context;
    private ProgressDialog pDialog;


    /**
     * The first context wins; later calls keep it until destroy runs.
     */
    public static void init(Context context) {
        if (singleton == null) {
            singleton = new UIHelper(context);
        }
    }

    public static UIHelper getSingleton() {
        return singleton;
    }

    public static void destroy() {
        singleton = null;
    }

    public UIHelper(Context context) {
        this.context = context;

    }

    /**
     * Does nothing when no dialog is shown, so repeated calls are harmless.
     */
    public void hideWaiter() {
        if (pDialog != null) {

            pDialog.dismiss();
            pDialog = null;
        }
    }

    // DIALOGS
    public void showWaiter() {
        showWaiter(R.string.download_wait);
    }


    public void showWaiter(int string_id) {
        showWaiter(context.getString(string_id));
    }

    /**
     * The dialog cannot be cancelled by the user; only hideWaiter removes it.
     */
    public void showWaiter(String message) {
        if (pDialog == null) {

            pDialog = new ProgressDialog(context);
            pDialog.setMessage(message);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();

        } else {
            pDialog.setMessage(message);
        }
    }

    public void alert(int strId) {
        alert(context.getString(strId));
    }

    public void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // The helper is the button listener and onClick is empty, so the button only closes the
        // dialog.
        builder.setNeutralButton(context.getString(android.R.string.ok), this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    public void toast(String string) {
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
        toast.show();
    }


    public void toast(int res) {
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        toast.show();
    }

    public void quickToast(String string) {
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        toast.show();
    }


    public void quickToast(int res) {
        Toast toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
        toast.show();
    }

    public int dpToPx(int dp) {
        // At density 2.0, 10 dp gives 20 px; pxToDp reverses it, so 15 px at density 1.5 gives 10
        // dp.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public String getDensityName() {
        float density = context.getResources().getDisplayMetrics().density;
        // Density 2.0 and above, including 3.0, is "xhdpi"; 1.5 up to 2.0 is "hdpi"; anything
        // lower is "mdpi".
        if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else {
            return "mdpi";
        }
    }

    public int getScreenWidth() {
        // The width and height of the default display, in pixels.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public int getScreenHeight() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }


    public void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content view, so the activity must have a
        // window.
        imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
