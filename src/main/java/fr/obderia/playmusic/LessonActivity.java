/*
 * Shows one lesson: its PDF in a reader paged by a vertical seek bar, plus numbered toggle buttons
 * that play one of the lesson's videos or audio tracks at a time in one of two ExoPlayer
 * instances. onCreate checks the "lesson" extra and the PDF file, builds the buttons, opens the
 * document, creates both players and restores the last page saved in Prefs under the PDF path. The
 * seek bar and the reader stay in step at 10 seek steps per page, and the page is only saved once
 * the ready flag is set. Button clicks, the players' end events, onPause/onResume and onDestroy
 * all share mCurrentMedia and go through stopMedias to reset the UI. The fullscreen checkbox, the
 * back key and orientation changes all go through switchVideoToFullscreen to resize the media
 * frame and to hide or show the reader and the button lists.
 */
package fr.obderia.playmusic;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.pixplicity.easyprefs.library.Prefs;
import com.radaee.pdf.Document;

import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.databases.MyPreferences;
import fr.obderia.playmusic.helper.Crypto;
import fr.obderia.playmusic.helper.UIHelper;
import fr.obderia.playmusic.views.PDFReaderView;

import java.io.File;
import java.io.Serializable;

public class LessonActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, PDFReaderView.Listener  {
    private static final String TAG = "LessonActivity";

    private Lesson mLesson;

    private PDFReaderView mPDFReaderView;
    private VerticalSeekBar mSeekBar;

    private FrameLayout mFrameLayoutVideoView;
    private PlayerView mVideoView;
    private CheckBox mCheckboxSwitchFullscreen;
    private ScrollView mScrollViewVideos;
    private LinearLayout mLinearLayoutVideos;

    private PlayerControlView mAudioView;

    private ScrollView mScrollViewAudios;
    private LinearLayout mLinearLayoutAudios;

    /**
     * Playback positions and playing flags are saved in onPause and read back in onResume.
     */
    private long mCurrentVideoPos = 0L;
    private long mCurrentAudioPos = 0L;
    private boolean mVideoWasPlaying = false;
    private boolean mAudioWasPlaying = false;

    /**
     * Button of the track now playing, or null when nothing plays; onPause and onResume act only
     * while it is set.
     */
    private CheckedTextView mCurrentMedia = null;

    private VerticalSeekBarWrapper verticalSeekbarParent;
    private FrameLayout mMediaFrame;
    private FrameLayout mFrameLayoutAudioView;

    /**
     * Result code sent by finishWithError when the lesson cannot be shown.
     */
    public static final int RESULT_LESSON_CORRUPED = -1;
    private int m1dp;
    private int m50dp;
    /**
     * Stays false until the last delayed page restore in onCreate runs; until then page changes
     * are not written to Prefs, so early layout callbacks cannot overwrite the saved page.
     */
    boolean ready = false;

    /**
     * Which player the last button started; showMedia and the landscape branch of
     * switchVideoToFullscreen read it.
     */
    private boolean isVideo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each check below ends the activity through finishWithError and returns before any view
        // is set up, so the later view fields stay null on those paths.
        if (getIntent().hasExtra("lesson")) {
            Serializable serializable = getIntent().getSerializableExtra("lesson");
            if (serializable instanceof Lesson)
                mLesson = (Lesson) serializable;
        }
        if (mLesson == null) {
            finishWithError("No lesson specified");
            return;
        }

        if (null == mLesson.getPDF()) {
            finishWithError("No PDF");
            return;
        }

        File pdfFile = new File(mLesson.getPDF());
        if (!pdfFile.exists()) {
            finishWithError("PDF file not found : " + pdfFile.getAbsolutePath());
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mLesson.getTitle());
        }

        setContentView(R.layout.activity_lesson);

        UIHelper uiHelper = new UIHelper(this);

        m1dp = uiHelper.dpToPx(1);
        m50dp = uiHelper.dpToPx(50);

        mPDFReaderView = findViewById(R.id.pdfReaderView);

        mSeekBar = findViewById(R.id.verticalSeekBar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mFrameLayoutVideoView = findViewById(R.id.frameLayoutVideoView);
        mFrameLayoutAudioView = findViewById(R.id.frameLayoutAudioView);
        mVideoView = findViewById(R.id.videoView);

        mCheckboxSwitchFullscreen = findViewById(R.id.checkboxSwitchFullscreen);

        mScrollViewVideos = findViewById(R.id.scrollViewVideos);
        mLinearLayoutVideos = findViewById(R.id.linearLayoutVideos);

        mScrollViewAudios = findViewById(R.id.scrollViewAudios);
        mLinearLayoutAudios = findViewById(R.id.linearLayoutAudios);

        mAudioView = findViewById(R.id.audioView);

        verticalSeekbarParent = findViewById(R.id.verticalSeekBarParent);
        mMediaFrame = findViewById(R.id.media);

        mCheckboxSwitchFullscreen.setOnCheckedChangeListener(this);

        // Buttons are labelled from 1, and each button's tag holds its media path; a kind with no
        // entries has its list hidden.
        if (mLesson.getVideos().length > 0) {
            String[] videos = mLesson.getVideos();
            int i;
            for(i = 0; i < videos.length; i++) {
                addVideoButton(i + 1, videos[i]);
            }
        } else {
            mScrollViewVideos.setVisibility(View.GONE);
        }

        if (mLesson.getAudios().length > 0) {
            String[] audios = mLesson.getAudios();
            int i;
            for(i = 0; i < audios.length; i++) {
                addAudioButton(i + 1, audios[i]);
            }
        } else {
            mScrollViewAudios.setVisibility(View.GONE);
        }
        String pwd = null;
        // Unless the lesson is flagged as needing no password, the PDF password is Crypto.md5 of
        // the UID kept in MyPreferences.
        if (!mLesson.isNoPassword()) {
            MyPreferences prefs = new MyPreferences(this);
            pwd = Crypto.md5(prefs.getUID());
        }
        Document doc = new Document();
        int result = doc.Open(pdfFile.getAbsolutePath(), pwd);

        // Open returns 0 on success; any other value ends the activity.
        if (result != 0) {
            finishWithError("Unable to open PDF File : " + pdfFile.getAbsolutePath());
            return;
        }

        // The seek bar uses 10 steps per page
        mSeekBar.setMax((doc.GetPageCount()-1)*10);

        // Registered on the PDFReaderView class itself, not on the view instance; onDestroy
        // removes it again.
        PDFReaderView.addListener(this);

        mPDFReaderView.open(doc);

        mVideoView.setControllerAutoShow(true);
        mVideoView.setControllerHideOnTouch(true);
        mVideoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Video and audio each get their own player, both set to start as soon as they have media.
        mVideoView.setPlayer(new SimpleExoPlayer.Builder(this).build());
        if (mVideoView.getPlayer() != null) {
            mVideoView.getPlayer().setPlayWhenReady(true);
        }
        if (mVideoView.getPlayer() != null) {
            mVideoView.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // When a track reaches its end, stopMedias unchecks its button and hides the
                    // media frame.
                    if (playbackState == Player.STATE_ENDED) {
                        stopMedias();
                    }
                }
            });
        }
        // A negative timeout keeps the audio controls on screen instead of letting them hide on
        // their own.
        mAudioView.show();
        mAudioView.setShowTimeoutMs(-1);
        mAudioView.setPlayer(new SimpleExoPlayer.Builder(this).build());
        if (mAudioView.getPlayer() != null) {
            mAudioView.getPlayer().setPlayWhenReady(true);
        }
        if (mAudioView.getPlayer() != null) {
            mAudioView.getPlayer().addListener(new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        stopMedias();
                    }
                }
            });
        }

        // Restore the last viewed page several times while the reader lays out; saving starts afterwards
        new Handler().postDelayed(() -> mPDFReaderView.goToPage(Prefs.getInt(mLesson.getPDF(), 0)), 10);
        new Handler().postDelayed(() -> mPDFReaderView.goToPage(Prefs.getInt(mLesson.getPDF(), 0)), 100);
        new Handler().postDelayed(() -> {
            mPDFReaderView.goToPage(Prefs.getInt(mLesson.getPDF(), 0));
            ready = true;
        }, 200);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves fullscreen first and consumes the key; unchecking the box reaches
        // switchVideoToFullscreen through onCheckedChanged.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mCheckboxSwitchFullscreen.isChecked()) {
                        mCheckboxSwitchFullscreen.setChecked(false);
                        return true;
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Both players are paused and their positions saved, even though only one of them holds
        // media at a time.
        if (mCurrentMedia != null) {
            if (mVideoView.getPlayer() != null) {
                mVideoWasPlaying = mVideoView.getPlayer().isPlaying();
                mCurrentVideoPos = mVideoView.getPlayer().getCurrentPosition();
                mVideoView.getPlayer().setPlayWhenReady(false);
            }
            if (mAudioView.getPlayer() != null) {
                mAudioWasPlaying = mAudioView.getPlayer().isPlaying();
                mCurrentAudioPos = mAudioView.getPlayer().getCurrentPosition();
                mAudioView.getPlayer().setPlayWhenReady(false);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentMedia != null) {
            if (mVideoView.getPlayer() != null) {
                mVideoView.getPlayer().seekTo(mCurrentVideoPos);
                if (mVideoWasPlaying) {
                    mVideoView.getPlayer().setPlayWhenReady(true);
                }
            }
            if (mAudioView.getPlayer() != null) {
                mAudioView.getPlayer().seekTo(mCurrentAudioPos);
                if (mAudioWasPlaying) {
                    mAudioView.getPlayer().setPlayWhenReady(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // stopMedias null-checks the views, which are still null if onCreate ended early. Any
            // exception in this block is caught and dropped, and the steps after it are skipped.
            stopMedias();
            super.onDestroy();
            PDFReaderView.removeListener(this);

            if (mVideoView != null && mVideoView.getPlayer() != null) {
                mVideoView.getPlayer().release();
            }
            if (mAudioView != null && mAudioView.getPlayer() != null) {
                mAudioView.getPlayer().release();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Logs the reason and passes the lesson back in the "lesson" extra when it was read, so the
     * caller can tell which lesson failed.
     */
    private void finishWithError(String reason) {
        Log.d(TAG, reason);
        Intent data = new Intent();
        if (mLesson != null)
            data.putExtra("lesson", mLesson);
        setResult(RESULT_LESSON_CORRUPED, data);
        finish();
    }

    boolean isTracking = false;

    /**
     * mMediaFrame is the shared container, and only the frame for the active kind is shown inside
     * it.
     */
    private void showMedia() {
        if (isVideo) {
            mFrameLayoutVideoView.setVisibility(View.VISIBLE);
            mMediaFrame.setVisibility(View.VISIBLE);
            mFrameLayoutAudioView.setVisibility(View.GONE);
        } else {
            mFrameLayoutVideoView.setVisibility(View.GONE);
            mMediaFrame.setVisibility(View.VISIBLE);
            mFrameLayoutAudioView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a progressive source from the path parsed as a Uri. Play-when-ready is set before
     * prepare, so playback starts once enough is buffered.
     */
    private void playMedia(String path, ExoPlayer player) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getBaseContext(), Util.getUserAgent(getBaseContext(), "PlayMusic"));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(path)));
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
    }

    private void addVideoButton(int i, String video) {
        CheckedTextView media = createMediaButton(i, video);
        media.setBackgroundResource(R.drawable.media_button_video);
        media.setOnClickListener(mVideoButtonClickListener);
        mLinearLayoutVideos.addView(media);
    }

    private void addAudioButton(int i, String audio) {
        CheckedTextView media = createMediaButton(i, audio);
        media.setBackgroundResource(R.drawable.media_button_audio);
        media.setOnClickListener(mAudioButtonClickListener);
        mLinearLayoutAudios.addView(media);
    }

    /**
     * Resets the whole media UI: it unchecks the current button, stops both players, hides both
     * frames and the shared container, and clears fullscreen. Clearing the checkbox fires
     * onCheckedChanged, so the reader and the lists are shown again.
     */
    private void stopMedias() {
        if (mCurrentMedia != null) {
            mCurrentMedia.setChecked(false);
            mCurrentMedia = null;
        }
        if (mVideoView != null) {
            if (mVideoView.getPlayer() != null) {
                mVideoView.getPlayer().stop();
            }
            if (mFrameLayoutVideoView != null) {
                mFrameLayoutVideoView.setVisibility(View.GONE);
                mMediaFrame.setVisibility(View.GONE);
            }
            if (mCheckboxSwitchFullscreen != null) {
                mCheckboxSwitchFullscreen.setChecked(false);
            }
        }
        if (mAudioView != null) {
            if (mAudioView.getPlayer() != null) {
                mAudioView.getPlayer().stop();
            }
            if (mFrameLayoutAudioView != null) {
                mFrameLayoutAudioView.setVisibility(View.GONE);
                mMediaFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a square 50dp button 1dp below the one before it; the tag carries the media path that
     * onClick passes to play.
     */
    private CheckedTextView createMediaButton(int i, String media)  {
        CheckedTextView checkedTextView = new CheckedTextView(this);

        checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        checkedTextView.setTypeface(checkedTextView.getTypeface(), Typeface.BOLD);
        checkedTextView.setGravity(Gravity.CENTER);
        checkedTextView.setTextColor(Color.WHITE);

        checkedTextView.setText(i + "");
        checkedTextView.setTag(media);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(m50dp, m50dp);

        llp.topMargin = m1dp;

        checkedTextView.setLayoutParams(llp);
        return checkedTextView;
    }

    private abstract class MediaButtonClickListener implements View.OnClickListener {

        public abstract void play(String path);

        @Override
        public void onClick(View v) {
            // Example: a click on the button that is playing toggles it to unchecked, stopMedias
            // clears it, and mCurrentMedia stays null. A click on another button checks it, stops
            // the old track, then makes it current and plays its path.
            if (v instanceof CheckedTextView) {
                CheckedTextView checkedTextView = (CheckedTextView) v;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                if (mCurrentMedia != null)
                    stopMedias();
                if (checkedTextView.isChecked() && (checkedTextView.getTag() instanceof String)) {
                    mCurrentMedia = checkedTextView;
                    play((String) checkedTextView.getTag());
                } else {
                    mCurrentMedia = null;
                }
            }
        }
    }

    private MediaButtonClickListener mVideoButtonClickListener = new MediaButtonClickListener() {
        @Override
        public void play(String path) {
            isVideo = true;
            if (mVideoView.getPlayer() != null ) {
                playMedia(path, (ExoPlayer) mVideoView.getPlayer());
            }
            // stopMedias may just have cleared the checkbox, so this usually restores the normal
            // layout unless nothing was playing before.
            switchVideoToFullscreen(mCheckboxSwitchFullscreen.isChecked());
            showMedia();
        }
    };
    private MediaButtonClickListener mAudioButtonClickListener = new MediaButtonClickListener() {
        @Override
        public void play(String path) {
            isVideo = false;
            if (mAudioView.getPlayer() != null) {
                playMedia(path, (ExoPlayer) mAudioView.getPlayer());
            }
            // Audio never goes fullscreen, so the normal layout is always restored.
            switchVideoToFullscreen(false);
            showMedia();
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags move the reader, so setProgress calls from onPageChanged do not echo back
        // into goToPage.
        if (isTracking && mPDFReaderView != null) {
            // Round to the nearest page
            int prog = (seekBar.getProgress() % 10 >= 5) ? (progress + 10) : progress;
            mPDFReaderView.goToPage(prog / 10);
            if (ready) Prefs.putInt(mLesson.getPDF(), prog / 10);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks a drag in progress so onPageChanged does not reset the thumb under the user's
        // finger.
        isTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTracking = false;
    }

    @Override
    public void onPageChanged(int i) {
        // Moves the thumb to page i times 10 unless the user is dragging, and saves the page once
        // the startup restore is done.
        if (!isTracking) mSeekBar.setProgress(i * 10);
        if (ready) Prefs.putInt(mLesson.getPDF(), i);
    }

    @Override
    public void onPdfFound(boolean b) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMedias();
    }

    /**
     * The casts need mMediaFrame to sit in a ConstraintLayout. Fullscreen in portrait fills the
     * parent, while landscape wraps content; in both cases the reader, the seek bar and the lists
     * are hidden.
     */
    private void switchVideoToFullscreen(boolean checked) {
        Configuration configuration = getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        if (checked) {
            if (isPortrait) {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) mMediaFrame.getLayoutParams();
                p.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                mMediaFrame.setLayoutParams(p);
            } else {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) mMediaFrame.getLayoutParams();
                p.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                mMediaFrame.setLayoutParams(p);
            }
            verticalSeekbarParent.setVisibility(View.GONE);
            mPDFReaderView.setVisibility(View.GONE);

            mScrollViewVideos.setVisibility(View.GONE);
            mScrollViewAudios.setVisibility(View.GONE);
        } else {
            if (isPortrait) {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) mMediaFrame.getLayoutParams();
                p.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                mMediaFrame.setLayoutParams(p);
            } else {
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) mMediaFrame.getLayoutParams();
                // In landscape out of fullscreen, video takes the constrained space and audio
                // wraps its controls.
                p.height = isVideo ? ConstraintLayout.LayoutParams.MATCH_CONSTRAINT : ConstraintLayout.LayoutParams.WRAP_CONTENT;

                mMediaFrame.setLayoutParams(p);
            }
            verticalSeekbarParent.setVisibility(View.VISIBLE);
            mPDFReaderView.setVisibility(View.VISIBLE);
            // A list comes back only if the lesson has entries of that kind, which keeps the
            // hiding done in onCreate.
            if (mLesson.getVideos().length > 0) {
                mScrollViewVideos.setVisibility(View.VISIBLE);
            }
            if (mLesson.getAudios().length > 0) {
                mScrollViewAudios.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Frame height depends on orientation, so the current fullscreen state is applied again
        // when the activity gets the change without being recreated.
        switchVideoToFullscreen(mCheckboxSwitchFullscreen.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mCheckboxSwitchFullscreen) {
            switchVideoToFullscreen(isChecked);
        }
    }
}
