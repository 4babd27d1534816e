/*
 * Keeps one shared catalogue of music lessons, split into two sorted lists: lessons still
 * available and lessons already downloaded. The lessons come from a bundled JSON resource keyed by
 * upper-case language code and, when the user is connected, from remote products stored in
 * preferences. The constructor starts a background task that resolves the storage directory, loads
 * both sources and sorts them. Back on the main thread, that task marks the catalogue loaded and
 * tells every registered static listener whether loading succeeded. Later calls move lessons
 * between the lists as their files are downloaded or deleted. On API 29, lesson files are also
 * moved from the old external-storage folder into the app's internal one.
 */
package fr.obderia.playmusic.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.databases.MyPreferences;
import fr.obderia.playmusic.helper.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class Lessons {
    public static final String TAG = "Lessons";

    /**
     * The constructor's task fires onLessonsLoaded or onLessonsUnableToLoad once loading ends;
     * onLessonsRefresh fires only through callRefresh.
     */
    public interface LessonsListener {
        void onLessonsLoaded();
        void onLessonsRefresh();
        void onLessonsUnableToLoad();
    }

    /**
     * Static, so a listener registered before the singleton exists still receives the load result;
     * every access to this list is synchronized on the list itself.
     */
    private static ArrayList<LessonsListener> sListeners = new ArrayList<>();
    private static Lessons sSingleton = null;

    /**
     * The first call creates the instance and so starts the background load; until isLoaded is
     * true or a listener is notified, the lists may still be filling.
     */
    public static Lessons getSingleton(Context context) {

        if (sSingleton == null) {
            sSingleton = new Lessons(context);
        }

        return sSingleton;
    }

    /**
     * The next getSingleton call then builds a new instance and reloads everything; registered
     * listeners stay in place.
     */
    public static void clearSingleton() { sSingleton = null; }

    /**
     * Duplicates are ignored, so a listener is called only once per event.
     */
    public static void addListener(LessonsListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeListener(LessonsListener listener) {
        synchronized (sListeners) {
            if (sListeners.contains(listener)) {
                sListeners.remove(listener);
            }
        }
    }

    private File mLessonsDir;
    private ArrayList<Lesson> mAvailableLessons = new ArrayList<Lesson>();
    private ArrayList<Lesson> mDownloadedLessons = new ArrayList<Lesson>();
    private Context mContext;
    private boolean mLoaded = false;
    private String mLanguage;

    /**
     * Returns at once; the lists are filled on the AsyncTask worker thread, so reading them before
     * onLessonsLoaded can show partial content.
     */
    public Lessons (final Context context) {
        mContext = context;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                // The directory must be resolved first, because both loaders call loadFromLocal
                // against it to decide which list each lesson joins.
                checkDataDir();

                // A null directory means storage could not be prepared; the lists stay empty and
                // listeners get onLessonsUnableToLoad.
                if (mLessonsDir != null) {
                    // Free lessons are loaded before user lessons so that loadUserLessons can skip
                    // remote entries whose file names are already listed.
                    loadFreeLessons();
                    loadUserLessons();

                    sort();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (mLessonsDir != null) {
                    // Set on the main thread only on success; deleteLesson does nothing until
                    // then.
                    mLoaded = true;
                    synchronized (sListeners) {
                        for (LessonsListener listener : sListeners) {
                            listener.onLessonsLoaded();
                        }
                    }
                } else {
                    synchronized (sListeners) {
                        for (LessonsListener listener : sListeners) {
                            listener.onLessonsUnableToLoad();
                        }
                    }
                }
            }
        };

        task.execute();
    }

    public boolean isLoaded () {
        return mLoaded;
    }

    public ArrayList<Lesson> getAvailableLessons () {
        return mAvailableLessons;
    }

    public ArrayList<Lesson> getDownloadedLessons () {
        return mDownloadedLessons;
    }

    public File getLessonsDir () {
        return mLessonsDir;
    }

    /**
     * Returns 0 when there is no directory, so callers see no room.
     */
    public long getAvailableSpace () {
        return mLessonsDir != null ? mLessonsDir.getFreeSpace() : 0;
    }

    public void sort() {
        Collections.sort(mAvailableLessons);
        Collections.sort(mDownloadedLessons);
    }

    public void callRefresh() {
        synchronized (sListeners) {
            for (LessonsListener listener : sListeners) {
                listener.onLessonsRefresh();
            }
        }
    }

    /**
     * Returns the instance actually held in the lists. That is the argument itself when either
     * list contains it by equals; otherwise the first lesson with the same file name, searching
     * available before downloaded; otherwise null.
     */
    public Lesson findLocalLesson (Lesson lesson) {
        Lesson local = null;

        if (mAvailableLessons.contains(lesson) || mDownloadedLessons.contains(lesson)) {
            local = lesson;
        }

        if (local == null) {
            for (Lesson aLesson : mAvailableLessons) {
                if (aLesson.getFileName().equals(lesson.getFileName())) {
                    local = aLesson;
                    break;
                }
            }
        }

        if (local == null) {
            for (Lesson aLesson : mDownloadedLessons) {
                if (aLesson.getFileName().equals(lesson.getFileName())) {
                    local = aLesson;
                    break;
                }
            }
        }

        return local;
    }

    public void moveToDownloaded (Lesson lesson) {
        // Working on the listed instance keeps list membership right even when the caller passes a
        // separate copy with the same file name.
        Lesson local = findLocalLesson(lesson);

        if (local != null) {
            // The lesson is marked downloaded before reloading from disk, for a lesson whose files
            // are now present.
            local.setStatus(Lesson.STATUS_DOWNLOADED);
            local.loadFromLocal(mLessonsDir);

            mAvailableLessons.remove(local);
            mDownloadedLessons.add(local);

            // Only the downloaded list is re-sorted, because removing an entry leaves the
            // available list in order.
            Collections.sort(mDownloadedLessons);
        }
    }

    public void deleteLesson (Lesson lesson) {
        // Calls made before loading finishes are ignored, so they never touch the lists while the
        // worker thread is filling them.
        if (!mLoaded) {
            return;
        }

        if (mLessonsDir == null) {
            return;
        }

        Lesson local = findLocalLesson(lesson);

        if (local != null) {
            // A lesson's files live under the lessons directory in an entry named by its file
            // name; delete errors are only printed, and the lesson still returns to the available
            // list.
            File file = new File(mLessonsDir, local.getFileName());
            if (file.exists()) {
                try {
                    FileHelper.recursiveDelete(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            local.setStatus(Lesson.STATUS_AVAILABLE);

            // These checks stop a lesson that was already available from being added to that list
            // twice.
            if (mDownloadedLessons.contains(local)) {
                mDownloadedLessons.remove(local);
            }

            if (!mAvailableLessons.contains(local)) {
                mAvailableLessons.add(local);
            }

            Collections.sort(mAvailableLessons);
        }
    }

    private void loadFreeLessons () {
        // Reads the whole resource as UTF-8 text in 1024-character chunks; read errors are
        // printed, and parsing then goes on with whatever text was read.
        InputStream is = mContext.getResources().openRawResource(R.raw.free_lessons);

        String content;
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader( new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        content = writer.toString();

        JsonParser parser = new JsonParser();
        JsonObject localeObject = parser.parse(content).getAsJsonObject();

        // The device language is upper-cased, for example "en" becomes "EN". When the JSON has no
        // key for that language, the French list "FR" is used instead.
        mLanguage = Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault());
        if (!localeObject.has(mLanguage)) {
            mLanguage = "FR";
        }

        Gson gson = new Gson();
        for (JsonElement element: localeObject.getAsJsonArray(mLanguage)) {
            Lesson lesson = gson.fromJson(element, Lesson.class);
            // Marks bundled lessons so that removeUserLessons keeps them.
            lesson.permanent = true;
            if (mLessonsDir != null) {
                // loadFromLocal checks the lesson against the directory, and the resulting
                // isDownloaded value picks the list.
                lesson.loadFromLocal(mLessonsDir);
            }

            if (lesson.isDownloaded()) {
                mDownloadedLessons.add(lesson);
            } else {
                mAvailableLessons.add(lesson);
            }
        }
    }

    public void loadUserLessons () {
        // Remote lessons are added only for a connected user; otherwise this does nothing.
        MyPreferences preferences = new MyPreferences(mContext);
        if (preferences.isConnected()) {
            // Holds the file names of every lesson already listed, so remote entries are not added
            // twice.
            ArrayList<String> localLessons = new ArrayList<>();

            for (Lesson lesson : mDownloadedLessons) {
                localLessons.add(lesson.getFileName());
            }
            for (Lesson lesson : mAvailableLessons) {
                localLessons.add(lesson.getFileName());
            }

            String sContent = preferences.getRemoteProducts();

            if (sContent != null) {
                JsonParser parser = new JsonParser();

                try {
                    Gson gson = new Gson();
                    // A parse error stops the remaining entries, but entries already added are
                    // kept.
                    for (JsonElement element : parser.parse(sContent).getAsJsonArray()) {
                        Lesson lesson = gson.fromJson(element, Lesson.class);
                        // A new file name is added like a free lesson but is not marked permanent;
                        // a known one only has its file id copied onto the listed instance.
                        if (!localLessons.contains(lesson.getFileName())) {
                            if (mLessonsDir != null) {
                                lesson.loadFromLocal(mLessonsDir);
                            }

                            if (lesson.isDownloaded()) {
                                mDownloadedLessons.add(lesson);
                            } else {
                                mAvailableLessons.add(lesson);
                            }
                        } else {
                            // update Lesson
                            Lesson localLesson = findLocalLesson(lesson);
                            // Cannot be null here, since the file name was taken from one of the
                            // lists.
                            localLesson.setFileId(lesson.getFileId());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every non-permanent lesson from both lists, leaving only bundled ones. Iterator
     * removal avoids ConcurrentModificationException, and files on disk are left untouched.
     */
    public void removeUserLessons () {
        Iterator<Lesson> it = mDownloadedLessons.iterator();
        while (it.hasNext()) {
            Lesson lesson = it.next();
            if (!lesson.permanent) {
                it.remove();
            }
        }
        it = mAvailableLessons.iterator();
        while (it.hasNext()) {
            Lesson lesson = it.next();
            if (!lesson.permanent) {
                it.remove();
            }
        }
    }

    /**
     * Up to API 28 the directory is "lessons" inside a package-named folder in external storage;
     * from API 29 it is "lessons" inside the app's internal files directory. Any exception leaves
     * it null.
     */
    public void checkDataDir () {
        try {
            if (Build.VERSION.SDK_INT <= 28) {
                // Up to API 28
                File localDir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());
                if (!localDir.exists()) {
                    localDir.mkdir();
                }
                if (localDir.exists()) {
                    mLessonsDir = new File(localDir, "lessons");
                }
            } else {
                // From API 29 (Android 10)
                mLessonsDir = new File(mContext.getFilesDir(), "lessons");
            }

            // Create Lessons directory
            if (!mLessonsDir.exists()) {
                if (!mLessonsDir.mkdir()) {
                    mLessonsDir = null;
                }
            }

            if (mLessonsDir.exists()) {
                // Hide media from gallery and music players
                File noMediaFile = new File(mLessonsDir, ".nomedia");
                if (!noMediaFile.exists()) {
                    noMediaFile.createNewFile();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mLessonsDir = null;
        }

        Log.e("Error", "Phone sdk : " + Build.VERSION.SDK_INT);

        // Only on API 29 with a usable directory: each entry of the old external lessons folder is
        // moved into the new one. The package folder is then deleted, which File.delete does only
        // if it is empty.
        if (Build.VERSION.SDK_INT == 29 && mLessonsDir != null) {
            try {
                File localDir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());
                if (localDir.exists()) {
                    Log.e("Error", "1");
                    File oldLessonDir = new File(localDir, "lessons");
                    if (oldLessonDir.exists()) {
                        Log.e("Error", "2");
                        for (File lessonFile : oldLessonDir.listFiles()) {
                            File newLesson = new File(mLessonsDir, lessonFile.getName());
                            copyFile(lessonFile, newLesson);
                            if (newLesson.exists()) {
                                Log.e("Error", "3 : moving " + lessonFile.getName() + ", success : true");
                            } else {
                                Log.e("Error", "3 : moving " + lessonFile.getName() + ", success : false");
                            }
                        }
                    }

                    localDir.delete();
                }
            } catch (Exception ex) {
                Log.e("Error", "found crash during recovery : ", ex);
            }
        }
    }

    /**
     * Moves recursively: a directory is recreated and its children are moved one by one; a file is
     * streamed across, and its source is deleted only if the destination exists. Errors are only
     * logged, so a partly failed directory keeps its source.
     */
    private static void copyFile (File oldFile, File newFile) {
        try {
            Log.e("Error", "4 : moving " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            if (oldFile.isDirectory()) {
                newFile.mkdir();
                for (File lessonFile: oldFile.listFiles()) {
                    File movedFile = new File(newFile, lessonFile.getName());
                    copyFile(lessonFile, movedFile);
                    if (movedFile.exists()) {
                        Log.e("Error", "5 : moving " + lessonFile.getName() + ", success : true");
                    } else {
                        Log.e("Error", "5 : moving " + lessonFile.getName() + ", success : false");
                    }
                }

                // By this point each successfully copied child has been deleted from the source,
                // so the source is removed only when no entry is left behind in it.
                int sourceSize = oldFile.list().length;

                if (sourceSize == 0) {
                    try {
                        FileHelper.recursiveDelete(oldFile);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            } else {
                try (FileInputStream in = new FileInputStream(oldFile)) {
                    FileHelper.createFile(newFile);
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        // android.os.FileUtils.copy exists from API 29, the only level on which
                        // checkDataDir reaches this method.
                        FileUtils.copy(in, out);
                    }

                    if (newFile.exists()) {
                        // delete old file
                        try {
                            FileHelper.recursiveDelete(oldFile);
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Error", "found error1 :", ex);
                }
            }
        } catch (Exception ex) {
            Log.e("Error", "found error2 :", ex);
        }
    }
}
