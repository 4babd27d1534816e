/*
 * Styles a single-line section title. Every constructor runs the same init, which sets white bold
 * 18sp text, ellipsizes it at the end and adds 5dp of horizontal and 8dp of vertical padding,
 * converted to pixels by UIHelper.
 */
package fr.obderia.playmusic.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.helper.UIHelper;

/**
 * Affiche le titre d'une section.
 */
public class HeaderRowView extends AppCompatTextView {

    public HeaderRowView(Context context) {
        super(context);
        init(context);
    }

    public HeaderRowView(Context context, int titleId) {
        super(context);
        init(context);
        // titleId is taken as a string resource and set once the shared styling is applied.
        setText(titleId);
    }

    public HeaderRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTextColor(context.getResources().getColor(R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Keeps the current typeface family and only adds the bold style.
        setTypeface(getTypeface(), Typeface.BOLD);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        UIHelper uiHelper = new UIHelper(context);
        int margin = uiHelper.dpToPx(5);
        int vMargin = uiHelper.dpToPx(8);
        setPadding(margin, vMargin, margin, vMargin);
    }

}
