package fr.obderia.playmusic.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import fr.obderia.playmusic.R;

/**
 * EditText avec le hint flottant (comme TextInputLayout)
 */
public class FloatHintEditText extends EditText {

    private Paint mHintPaint;
    private int mFloatingHintColor;

    public FloatHintEditText(Context context) {
        super(context);
        initFloatingHint(context, null, 0);
    }

    public FloatHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFloatingHint(context, attrs, 0);
    }

    public FloatHintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFloatingHint(context, attrs, defStyle);
    }

    private void initFloatingHint(Context context, AttributeSet attrs, int defStyle) {

        mFloatingHintColor = context.getResources().getColor(R.color.orange);

        // The floating hint is drawn with its baseline at the top padding, so at least 16 px of
        // top padding keeps the 10 dp hint text from being clipped off the top edge.
        if (getPaddingTop() < 16) {
            setPadding(getPaddingLeft(), 16, getPaddingRight(), getPaddingBottom());
        }

        mHintPaint = new Paint();
        mHintPaint.setAntiAlias(true);
        mHintPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        // The hint is hidden while the field is empty and gets a visible colour once it holds
        // text, the text already set from the layout included.
        mHintPaint.setColor(getText().length() == 0 ? Color.TRANSPARENT : mFloatingHintColor);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length zero before a change means the field is going from empty to non-empty, so
                // the floating hint is shown.
                if (s.length() == 0) {
                    mHintPaint.setColor(mFloatingHintColor);
                    invalidate();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length zero after a change means the field has just been emptied, so the
                // floating hint is hidden again.
                if (s.length() == 0)  {
                    mHintPaint.setColor(Color.TRANSPARENT);
                    invalidate();
                }
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super so the hint sits on top of the text content; the canvas is scrolled
        // with the text, so the scroll is added to keep the hint in view.
        if (getHint() != null) {
            canvas.drawText(getHint().toString(), getScrollX() + getPaddingLeft(), getScrollY() + getPaddingTop(), mHintPaint);
        }
    }
}
