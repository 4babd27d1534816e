/*
 * Runs as a started Android service that downloads the lessons the user asked for, up to four at a
 * time, and unpacks each zip into the lessons directory. start() either launches the service or
 * asks the running instance to look for more work. findNextDownloads() then scans the shared
 * Lessons list and creates one DownloadTask per asked lesson. Each task fetches a URL through
 * PlayMusicAPI when the lesson has none, downloads over HTTPS with Range resume, extracts the zip,
 * then leaves mCurrentDownloads and calls findNextDownloads() again. The service stops itself once
 * a scan finds nothing running, and listeners hear when its ongoing notification appears and when
 * it goes away.
 */
package fr.obderia.playmusic.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.obderia.playmusic.MainActivity;
import fr.obderia.playmusic.R;
import fr.obderia.playmusic.data.Lesson;
import fr.obderia.playmusic.data.Lessons;
import fr.obderia.playmusic.data.RequestResult;
import fr.obderia.playmusic.data.api.PlayMusicAPI;
import fr.obderia.playmusic.helper.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Work goes through the instance held in sSingleton; a second instance created while one is
 * registered hands the scan to it and asks to stop itself.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * The same id posts the notification in showNotification and cancels it in onDestroy.
     */
    private static final int NOTIFICATION_ID = 999;
    /**
     * Upper bound on mCurrentDownloads; findNextDownloads stops creating tasks once the list
     * reaches this size.
     */
    private static final int CONCURRENT_DOWNLOADS = 4;
    private Lessons mLessons;
    /**
     * Set the first time the notification is posted and cleared in onDestroy, so the notification
     * and onDownloadServiceStart happen once per service life; isRunning also reads it.
     */
    private boolean mHasNotification = false;
    /**
     * Set by stopDownloads and reset by startDownload, so it stays true until a new lesson
     * actually starts.
     */
    private boolean mOnCancel = false;
    /**
     * Set when a task ends "paused"; while true findNextDownloads returns at once, until
     * mRunnableRetry clears it one second later.
     */
    private boolean mOnPause = false;
    /**
     * Tasks created by startDownload that have not finished; a task removes itself in
     * onPostExecute or onGetURLFail, and the size is compared with CONCURRENT_DOWNLOADS.
     */
    private ArrayList<DownloadTask> mCurrentDownloads = new ArrayList<>();

    /**
     * If no instance is registered, the system creates one and onCreate runs the scan; otherwise
     * the registered instance rescans directly without a new start request.
     */
    public static void start(Context context) {

        Log.e(TAG, "downloadLesson service start : " + (sSingleton == null));

        if (sSingleton == null) {
            context.startService(new Intent(context, DownloadService.class));
        } else {
            sSingleton.findNextDownloads();
        }
    }

    /**
     * Cancels all requested lessons and running tasks; mOnCancel makes isRunning report false
     * while tasks finish, until a newly requested lesson starts.
     */
    public static void stopDownloads() {

        if (sSingleton != null) {

            sSingleton.mOnCancel = true;

            boolean need_sort = false;
            for (Lesson lesson: sSingleton.mLessons.getAvailableLessons()) {
                if (lesson.isAskDownload()) {
                    lesson.cancelAskDownload();
                    need_sort = true;
                }
            }

            if (need_sort) {
                sSingleton.mLessons.sort();
                sSingleton.mLessons.callRefresh();
            }

            // cancel(false) does not interrupt the worker thread; the read loop sees
            // isCancelled(), deletes the partial zip and returns "canceled", and onCancelled then
            // finishes the task.
            for (DownloadTask downloadTask : sSingleton.mCurrentDownloads) {
                downloadTask.cancel(false);
            }
        }
    }

    /**
     * True only while a notification is up and no cancellation is pending.
     */
    public static boolean isRunning() {
        return (sSingleton != null && sSingleton.mHasNotification && !sSingleton.mOnCancel);
    }

    /**
     * True from stopDownloads until the next lesson starts; false once the service is destroyed,
     * because sSingleton is then null.
     */
    public static boolean onStopDownloads() {
        return (sSingleton != null && sSingleton.mOnCancel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the service, so the retry
     * runnable runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Any other pending copies of this runnable are dropped first, and the rescan happens only if
     * the pause flag is still set.
     */
    private Runnable mRunnableRetry = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            if (mOnPause) {
                mOnPause = false;
                findNextDownloads();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A duplicate instance forwards the work to the registered one and requests its own stop.
        if (sSingleton != null) {
            Log.e(TAG, "Already instance, stopSelf");
            sSingleton.findNextDownloads();
            stopSelf();
        } else {
            Log.e(TAG, "onCreate");
            sSingleton = this;
        }
        mLessons = Lessons.getSingleton(this);
        // Without loaded lesson data there is nothing to scan, so a stop is requested.
        if (!mLessons.isLoaded()) {
            stopSelf();
        }

        findNextDownloads();
    }

    /**
     * Lessons are visited in the order Lessons keeps them, so that order decides which asked
     * lessons start first. Example: with 2 tasks running and 3 lessons asked, two tasks are added
     * and the loop breaks at 4. A lesson refused for lack of space adds no task, so the scan goes
     * on. Any exception ends the scan without stopping the service.
     */
    private void findNextDownloads () {
        try {
            if (mOnPause)
                return;

            if (mCurrentDownloads.size() >= CONCURRENT_DOWNLOADS) {
                Log.e(TAG, "findNextDownloads ignored : DOWNLOAD LIMIT");
                return;
            }

            for (Lesson lesson : mLessons.getAvailableLessons()) {
                if (lesson.isAskDownload()) {
                    startDownload(lesson);
                }
                if (mCurrentDownloads.size() >= CONCURRENT_DOWNLOADS) {
                    break;
                }
            }

            // Reached only when not paused, so a pending retry keeps the service alive even with
            // no task running.
            if (mCurrentDownloads.size() == 0) {
                Log.e(TAG, "findNextDownloads : None, stopSelf");
                stopSelf();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void startDownload(Lesson lesson) {
        // Lessons that do not fit in the free space are not started; they get an error and become
        // available again instead.
        if (mLessons.getAvailableSpace() < lesson.getMinimalSpace()) {
            lesson.setError(getString(R.string.check_free_space));
            lesson.setStatus(Lesson.STATUS_AVAILABLE);
            mLessons.sort();
            mLessons.callRefresh();
        } else {
            // A started lesson ends any cancellation state, so isRunning can report true again.
            lesson.startWaiting();
            mOnCancel = false;
            // The DownloadTask constructor already starts either the download or the URL lookup.
            mCurrentDownloads.add(new DownloadTask(this, mLessons.getLessonsDir(), lesson));
        }
    }

    @Override
    public void onDestroy() {
        // Only the registered instance clears the singleton and the notification; a duplicate
        // instance destroyed after handing off leaves both alone.
        if (sSingleton == this) {

                Log.e(TAG, "onDestroy");

                sSingleton = null;

                if (mHasNotification) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                    mHasNotification = false;

                    synchronized (sListeners) {
                        for (DownladServiceListener listener : sListeners) {
                            listener.onDownloadServiceStop();
                        }
                    }

                }
        }
        super.onDestroy();
    }

    /**
     * Called both from a task that needs a URL lookup and from onPreExecute; the mHasNotification
     * check makes every call after the first do nothing.
     */
    private void showNotification() {

        if (!mHasNotification) {
            mHasNotification = true;
            String channelId = createNotificationChannel(this, "Other Notifications", "others_channel");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setOngoing(true);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.download_progress));
            builder.setTicker(getString(R.string.download_progress));
            builder.setSmallIcon(getNotificationIcon());

            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_IMMUTABLE is only added from API 23, the level where it was introduced.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());

            synchronized (sListeners) {
                for (DownladServiceListener listener: sListeners) {
                    listener.onDownloadServiceStart();
                }
            }

        }
    }

    /**
     * Notification channels exist only from API 26; on older versions the id is returned unused
     * and the builder ignores it.
     */
    private String createNotificationChannel(Context context, String channelName, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    private int getNotificationIcon() {
        return R.drawable.ic_music_note_white_24dp;
    }

    /**
     * Takes the URL as its parameter, publishes byte counts as progress, and returns null on
     * success or a status string: "paused", "nonet", "canceled", or an error message.
     */
    private class DownloadTask extends AsyncTask<String, Long, String> implements PlayMusicAPI.GetURLListener {

        /**
         * Partial wake lock keeps the CPU on during the transfer; acquired in onPreExecute and
         * released in onPostExecute.
         */
        private PowerManager.WakeLock mWakeLock;
        private Context mContext;
        private File mZipFile;
        private File mDataDir;
        private Lesson mLesson;
        /**
         * The pending URL lookup; set to null when it answers, and cancelled from onCancelled if
         * still pending.
         */
        private AsyncTask<String, Void, RequestResult> mGetUrlRequest = null;
        /**
         * Set in onPreExecute; tells onCancelled whether the wake lock exists and onPostExecute
         * can run.
         */
        private boolean mIsStarted = false;

        public DownloadTask(Context context, File dataDir, Lesson lesson) {
            Log.e("Debug", "download "+ lesson.getTitle() + " " +lesson.getUrl());

            mContext = context;
            mLesson = lesson;
            // The zip sits next to the extracted folders and survives a pause, so a later task can
            // resume it with a Range request.
            mZipFile = new File(dataDir, mLesson.getFileName()+".zip");
            mDataDir = dataDir;

            if (mLesson.getUrl() != null) {
                Log.e("DebugDownload", "url ok, lance download");
                executeOnExecutor(THREAD_POOL_EXECUTOR, mLesson.getUrl());
            } else {
                Log.e("DebugDownload", "début récup url pré download");
                showNotification();
                mGetUrlRequest = PlayMusicAPI.getURL(context, mLesson.getFileId(), this);
            }
        }

        @Override
        public void onGetURLSuccess(String url) {
            mGetUrlRequest = null;
            // The URL is stored on the lesson, so a retry after a pause skips the lookup.
            mLesson.setUrl(url);
            if (!isCancelled()) {
                executeOnExecutor(THREAD_POOL_EXECUTOR, mLesson.getUrl());
            }
        }

        /**
         * Also called by onCancelled with "canceled" for a task still waiting for its URL. The
         * error is set on the copy held by Lessons, not the task's own, and the lesson always
         * becomes available again before the rescan.
         */
        @Override
        public void onGetURLFail(String error_message) {
            mGetUrlRequest = null;
            Log.e(TAG, "onGetURLFail : "+error_message);

            Lesson lesson = mLessons.findLocalLesson(mLesson);
            if (!isCancelled()) {
                lesson.setError(error_message);
            }
            lesson.setStatus(Lesson.STATUS_AVAILABLE);

            mLessons.sort();
            mLessons.callRefresh();

            mCurrentDownloads.remove(this);
            findNextDownloads();
        }

        /**
         * Runs on the main thread right before doInBackground, so showNotification and the wake
         * lock are never touched from the worker thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsStarted = true;

            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            showNotification();
        }

        @Override
        protected String doInBackground(String... url) {
            URL urlConnect;
            HttpsURLConnection conn = null;
            boolean continue_download = false;
            InputStream input = null;
            OutputStream output = null;

            try {
                urlConnect = new URL(url[0]);
                Log.e("DownloadService", "doInBackground: "+urlConnect);
                try {
                    conn = (HttpsURLConnection) urlConnect.openConnection();
                    conn.setRequestMethod("GET");
                    // The verifier delegates to the platform default and only adds a log of its
                    // answer.
                    conn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            Log.d("Debug", "Check URL "+s+" is "+HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession));
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    });
                    conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    conn.setDoInput(true);

                    // Resume needs both a recorded size and the zip on disk. Example: a
                    // 1,000,000-byte partial file sends "bytes=1000000-".
                    if (mLesson.getCurrentSize() > 0 && mZipFile.exists()) {
                        conn.setRequestProperty("Range", "bytes=" + (mZipFile.length()) + "-");
                    }

                    conn.connect();
                } catch (Exception e) {
                    // a partly downloaded lesson is retried later, otherwise no network is reported
                    if (mLesson.getCurrentSize() > 0 && mZipFile.exists()) {
                        return "paused";
                    }
                    return "nonet";
                }

                if (isCancelled()) {
                    return "canceled";
                }

                // Any other code, such as 416 or 500, counts as a pause and is retried after a
                // second.
                if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK && conn.getResponseCode() != HttpsURLConnection.HTTP_PARTIAL) {
                    return "paused";
                }

                long fileLength;
                // Resuming only counts when the server answers the Range request with 206 Partial
                // Content; otherwise the whole body is written from the start and its length comes
                // from Content-Length.
                if (mLesson.getCurrentSize() > 0 && mZipFile.exists() && conn.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL) {
                    // On a 206 answer Content-Length covers only the remainder. Example: for a 5
                    // MB lesson with 2 MB on disk the server reports 3 MB, so the stored total is
                    // used instead.
                    fileLength = mLesson.getTotalSize();
                    continue_download = true;
                } else {
                    fileLength = conn.getContentLength();
                }

                // This first value arrives while the lesson is waiting, so onProgressUpdate
                // records it as the total size.
                publishProgress(fileLength);

                try {
                    input = conn.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    return "paused";
                }

                int count = 0;
                // Append mode on resume; otherwise the file is truncated and rewritten from byte
                // zero.
                output = new FileOutputStream(mZipFile, continue_download);
                byte data[] = new byte[4096];
                long current_size = continue_download ? mZipFile.length() : 0;
                publishProgress(current_size);
                // read returns -1 at end of stream; once the task is cancelled the read is skipped
                // and the cancel branch ends the loop.
                while (count != -1) {

                    try {
                        if (!isCancelled()) {
                            count = input.read(data);
                        }
                    } catch (Exception e) {
                        // read interrupted, download is resumed later
                        e.printStackTrace();
                        // The partial zip is kept and output is left for the finally block to
                        // close, so the retry can resume from its length.
                        input.close();
                        return "paused";
                    }
                    // is canceled download
                    if (isCancelled()) {
                        input.close();
                        output.close();
                        mZipFile.delete();
                        return "canceled";
                    }
                    // if downloaded
                    if (count > 0) {
                        current_size += count;
                        // getContentLength gives -1 when the length is unknown, and no progress is
                        // sent in that case.
                        if (fileLength > 0) {
                            publishProgress(current_size);
                        }
                        output.write(data, 0, count);
                    }
                }

                try {
                    output.close();
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (conn != null) {
                    conn.disconnect();
                }

                // Stays null on success, which onPostExecute treats as a finished download.
                String result = null;
                try {
                    // The previous extraction is removed first so files from an older copy do not
                    // remain among the new ones.
                    File old_folder = new File(mDataDir, mLesson.getFileName());
                    if (old_folder.exists()) {
                        FileHelper.recursiveDelete(old_folder);
                    }
                    if (FileHelper.extractZip(mZipFile, mDataDir)) {
                        if (!mLesson.writeFilesList(old_folder)) {
                            result = "Unable to create files.json";
                        }
                    } else {
                        if (old_folder.exists()) {
                            FileHelper.recursiveDelete(old_folder);
                        }
                        result = "Unable to unzip file";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Unable to delete old folder";
                }
                // The zip is deleted whatever the extraction result, so the next download starts
                // from scratch.
                try {
                    if (mZipFile.exists()) {
                        FileHelper.recursiveDelete(mZipFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            } finally {
                // Runs on every return path, including the early ones that left output or the
                // connection open.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }


        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // The status is read first so that Lessons is re-sorted only when a size update
            // changes it.
            int old_status = mLesson.getStatus();

            // Values arriving while the lesson waits set its total size; values arriving while it
            // downloads set its current size.
            if (mLesson.isWaiting()) {
                mLesson.setTotalSize(progress[0]);
            } else if (mLesson.isDownloading()) {
                mLesson.setCurrentSize(progress[0]);
            }

            if (old_status != mLesson.getStatus()) {
               mLessons.sort();
               mLessons.callRefresh();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The pending lookup is cancelled on a separate thread with interruption allowed.
            if (mGetUrlRequest != null) {
                final AsyncTask<String, Void, RequestResult> getUrlRequest = mGetUrlRequest;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getUrlRequest.cancel(true);
                    }
                }).start();
            }

            // onPostExecute is not called by AsyncTask after cancellation, so a started task runs
            // it here to release the wake lock and leave the running list; a task still waiting
            // for its URL ends as a cancelled lookup does, since that lookup's answer is dropped.
            if (mIsStarted) {
                onPostExecute("canceled");
            } else if (mCurrentDownloads.contains(this)) {
                onGetURLFail("canceled");
            }
        }

        /**
         * Success moves the lesson to the downloaded list. "paused" asks for the lesson again and
         * schedules a rescan in 1000 ms, during which findNextDownloads returns early and the
         * service stays alive. "nonet" marks the lesson available with a network error. Every
         * other string, "canceled" included, deletes the lesson. The task then leaves the running
         * list and a rescan follows.
         */
        @Override
        protected void onPostExecute(String error_message) {
            // Safe to release unconditionally: this runs only after onPreExecute, directly or
            // through onCancelled when mIsStarted is set.
            mWakeLock.release();

            if (error_message == null) {
                mLessons.moveToDownloaded(mLesson);
            } else if (error_message.equals("paused")) {

                // retry in 1 sec
                mHandler.removeCallbacks(mRunnableRetry);
                mOnPause = true;
                mLesson.askDownload();
                mHandler.postDelayed(mRunnableRetry, 1000);

            } else if (error_message.equals("nonet")) {

                Lesson lesson = mLessons.findLocalLesson(mLesson);
                lesson.setError(mContext.getString(R.string.check_internet));
                lesson.setStatus(Lesson.STATUS_AVAILABLE);

            } else {

                Log.e(TAG, "ERROR : "+mLesson.getTitle()+" -> "+error_message);
                mLessons.deleteLesson(mLesson);
            }

            mLessons.callRefresh();

            mCurrentDownloads.remove(this);
            findNextDownloads();
        }
    }


    /**
     * Set in onCreate and cleared in onDestroy; the static methods act through it and do nothing
     * while it is null.
     */
    private static DownloadService sSingleton;
    /**
     * Guarded by its own monitor, and the same listener is never added twice.
     */
    private static final ArrayList<DownladServiceListener> sListeners = new ArrayList<DownladServiceListener>();

    public static void addListener(DownladServiceListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeListener(DownladServiceListener listener) {
        synchronized (sListeners) {
            if (sListeners.contains(listener)) {
                sListeners.remove(listener);
            }
        }
    }
    /**
     * onDownloadServiceStart fires when the notification is first posted, and
     * onDownloadServiceStop when the service holding it is destroyed.
     */
    public interface DownladServiceListener {
        void onDownloadServiceStart();
        void onDownloadServiceStop();
    }
}
