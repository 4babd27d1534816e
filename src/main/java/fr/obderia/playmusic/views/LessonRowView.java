/*
 * Shows one lesson in a list row and keeps the row registered as that lesson's download listener.
 * setLesson moves the registration from the old lesson to the new one, then calls refresh, which
 * sets each child's visibility from the lesson's state. The attach, detach and finalize hooks add
 * or remove the same registration as the row enters or leaves a window. Progress callbacks only
 * move the progress bar, and only while refresh has left it visible.
 */
package fr.obderia.playmusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.data.Lesson;

/**
 * Affiche le détail d'une leçon dans une liste.
 */
public class LessonRowView extends LinearLayout implements Lesson.LessonDownloadProgress {

    public static final String TAG = "LessonRowView";

    private Lesson mLesson;

    private ImageView mImageViewIcon;
    private TextView mTextViewTitle;
    private TextView mTextViewError;
    private ImageView mImageViewDownload;
    private ImageView mImageViewOpen;
    private ProgressBar mProgressBar;
    private TextView mTextViewWait;

    public LessonRowView(Context context) {
        super(context);
        init(context);
    }

    public LessonRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LessonRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates the row layout into this view, so the findViewById calls below find the
        // children here and must come after this line.
        LayoutInflater.from(context).inflate(R.layout.view_row_lesson, this, true);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mImageViewIcon = findViewById(R.id.imageViewIcon);
        mTextViewTitle = findViewById(R.id.textViewTitle);
        mTextViewError = findViewById(R.id.textViewError);
        mImageViewDownload = findViewById(R.id.imageViewDownload);
        mImageViewOpen = findViewById(R.id.imageViewOpen);
        mProgressBar = findViewById(R.id.progressBar);
        mTextViewWait = findViewById(R.id.textViewWait);
    }

    /**
     * Unregisters from the previous lesson first, so a recycled row stops getting that lesson's
     * callbacks; a null lesson clears the registration and hides every child.
     */
    public void setLesson(Lesson lesson) {

        if (mLesson != null) {
            mLesson.removeDownloadListener(this);
        }
        mLesson = lesson;
        if (mLesson != null) {
            mLesson.addDownloadListener(this);
        }
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again when a row that was detached comes back to a window.
        if (mLesson != null) {
            mLesson.addDownloadListener(this);
        }
    }

    /**
     * A row that leaves the window, as its screen is destroyed, stops listening, so the lesson
     * does not keep it; it listens again if it is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mLesson != null) {
            mLesson.removeDownloadListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * A last chance to unregister, for a row that was never attached to a window.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mLesson != null) {
            mLesson.removeDownloadListener(this);
        }
        super.finalize();
    }

    /**
     * With a lesson, the icon and title are always shown, and the download, open, progress and
     * wait views are each set from their own lesson flag; without a lesson, all seven children are
     * hidden.
     */
    private void refresh() {

        if (mLesson != null) {
            mImageViewIcon.setImageResource(mLesson.getIconRessource());
            mImageViewIcon.setContentDescription(getContext().getText(mLesson.getIconContentDescriptionRessource()));
            mTextViewTitle.setText(mLesson.getFullTitle());
            if (mLesson.hasError()) {
                Log.e("DebugDownload", "error lesson " + mLesson.getError());
                // The error text is shown only while the lesson reports an error and is hidden
                // again on the next refresh after it clears.
                mTextViewError.setText(mLesson.getError());
                mTextViewError.setVisibility(VISIBLE);
            } else {
                mTextViewError.setVisibility(GONE);
            }

            mImageViewIcon.setVisibility(VISIBLE);
            mTextViewTitle.setVisibility(VISIBLE);
            mImageViewDownload.setVisibility(mLesson.isAvailable() ? VISIBLE : GONE);
            mImageViewOpen.setVisibility(mLesson.isDownloaded() ? VISIBLE : GONE);
            mProgressBar.setVisibility(mLesson.isDownloading() ? VISIBLE : GONE);
            mTextViewWait.setVisibility(mLesson.isWorking() ? VISIBLE : GONE);
        }
        else {
            mImageViewIcon.setVisibility(GONE);
            mTextViewTitle.setVisibility(GONE);
            mTextViewError.setVisibility(GONE);
            mImageViewDownload.setVisibility(GONE);
            mImageViewOpen.setVisibility(GONE);
            mProgressBar.setVisibility(GONE);
            mTextViewWait.setVisibility(GONE);
        }
    }

    @Override
    public void onLessonDownloadProgress(Lesson lesson) {
        // The progress value comes from the lesson passed in. A hidden bar is left untouched, and
        // this callback never calls refresh, so the bar only appears or hides on the next
        // setLesson.
        if (mProgressBar.getVisibility() == VISIBLE) {
            mProgressBar.setProgress(lesson.getDownloadProgress());
        }
    }
}
