/*
 * Holds one lesson's catalog data, its download state and the local paths of its PDF, audio and
 * video files. The status moves through the STATUS_ codes by askDownload, startWaiting,
 * setTotalSize, setCurrentSize and the other setters, and setCurrentSize also reports byte
 * progress to the registered listeners. writeFilesList scans an unpacked lesson folder and saves
 * files.json, which loadFromLocal later reads to fill the paths and mark the lesson downloaded.
 * compareTo sorts lessons by status, then by title.
 */
package fr.obderia.playmusic.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.helper.NaturalOrderComparator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Lesson implements Comparable<Lesson>, Serializable {

    private static final long serialVersionUID = 4630843740421700257L;

    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_ASKDOWNLOAD = 3;
    public static final int STATUS_WAITING = 4;
    public static final int STATUS_DOWNLOAD = 5;
    public static final int STATUS_UNZIP = 6;
    public static final int STATUS_DOWNLOADED = 7;

    private String file_name;
    private String title;
    private String lang;
    private String instrument;
    private String filesize;
    private String url;

    public boolean permanent = false;

    private boolean no_password;
    private String pdf;
    private String[] audios;
    private String[] videos;

    private String file_id = null;

    private int status = STATUS_AVAILABLE;

    /**
     * Transient, so it stays out of serialization, and Gson also skips transient fields by
     * default. Every access in this class locks on the list itself.
     */
    private transient ArrayList<LessonDownloadProgress> mDownloadListeners = new ArrayList<>();

    public void addDownloadListener(LessonDownloadProgress listener) {
        synchronized (mDownloadListeners) {
            // contains uses equals, so registering the same listener twice keeps a single entry.
            if (!mDownloadListeners.contains(listener)) {
                Log.e("DebugDownload", "add download listener");
                mDownloadListeners.add(listener);
            }
        }
    }

    public void removeDownloadListener(LessonDownloadProgress listener) {
        synchronized (mDownloadListeners) {
            if (mDownloadListeners.contains(listener)) {
                Log.e("DebugDownload", "remove download listener");
                mDownloadListeners.remove(listener);
            }
        }
    }

    public String getFileName() {
        return file_name;
    }

    public String getTitle() {
        return title;
    }

    public String getLang() {
        return lang;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String s) {
        url = s;
    }

    public int getStatus() {
        return status;
    }

    public boolean isNoPassword() {
        return no_password;
    }

    public float getMinimalSpace() {
        try {
            // filesize is read as megabytes, the figure getFullTitle shows with " Mo"; e.g. "10"
            // gives 10 × 1024 × 1024 × 2.5 = 26214400 bytes. A null or unparsable size lands in
            // the catch and yields 0.
            float size = Float.parseFloat(filesize);
            return size * 1024.0f * 1024.0f * 2.5f;
        } catch (Exception e) {
        }
        return 0;
    }

    public boolean isAvailable() {
        return status == STATUS_AVAILABLE;
    }

    public boolean isWorking() {
        // DOWNLOAD is not in this set; isDownloading covers it on its own.
        return status == STATUS_ASKDOWNLOAD || status == STATUS_WAITING || status == STATUS_UNZIP;
    }

    public boolean isAskDownload() {
        return status == STATUS_ASKDOWNLOAD;
    }

    public boolean isWaiting() {
        return status == STATUS_WAITING;
    }

    public boolean isDownloading() {
        return status == STATUS_DOWNLOAD;
    }

    public boolean isDownloaded() {
        return status == STATUS_DOWNLOADED;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void askDownload() {
        // A new request clears any error left from an earlier attempt.
        this.error = null;
        status = STATUS_ASKDOWNLOAD;
    }

    public void cancelAskDownload() {
        status = STATUS_AVAILABLE;
    }

    public void startWaiting() {
        status = STATUS_WAITING;
    }

    public void resume() {
        status = STATUS_DOWNLOAD;
    }

    // Download Size in Bytes
    private long totalSize = 0;
    private long currentSize = 0;

    public void setTotalSize(long totalSize) {
        // Knowing the size means bytes are flowing, so the status becomes DOWNLOAD and progress
        // restarts at 0.
        status = STATUS_DOWNLOAD;
        this.totalSize = totalSize;
        currentSize = 0;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
        // Reaching exactly the total switches to UNZIP without calling the listeners, so they only
        // hear about partial sizes.
        if (this.currentSize == totalSize) {
            status = STATUS_UNZIP;
        } else {
            synchronized (mDownloadListeners) {
                for (LessonDownloadProgress progress : mDownloadListeners) {
                    progress.onLessonDownloadProgress(this);
                }
            }
        }
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public int getDownloadProgress() {
        if (totalSize > 0) {
            // Percent rounded to the nearest integer: 512 of 2048 bytes gives 25. A total of 0 or
            // less, as before setTotalSize, gives 0 instead of dividing by zero.
            return (int) Math.round((double) currentSize / totalSize * 100.0);
        }
        return 0;
    }

    public String getFullTitle() {
        // The size in megabytes is shown only while the lesson is merely available.
        if (status == STATUS_AVAILABLE) {
            return title + " (" + filesize + " Mo)";
        }
        return title;
    }

    public String getPDF() {
        return pdf;
    }

    public String[] getAudios() {
        return audios;
    }

    public String[] getVideos() {
        return videos;
    }

    public String getFileId() {
        return file_id;
    }

    public void setFileId(String id) {
        file_id = id;
    }

    // Tell if an error happened during download
    private String error = null;

    public void setError(String error) {
        Log.e("Error", "download lesson errror " + error);
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public int getIconRessource() {
        String instrumentstr = "o";
        // The instrument code is compared in lower case; null or any code other than b, d, g or k
        // falls back to the o drawable.
        if (instrument != null) {
            instrumentstr = instrument.toLowerCase(Locale.getDefault());
        }
        if (instrumentstr.equals("b")) return R.drawable.b;
        if (instrumentstr.equals("d")) return R.drawable.d;
        if (instrumentstr.equals("g")) return R.drawable.g;
        if (instrumentstr.equals("k")) return R.drawable.k;
        return R.drawable.o;
    }

    public int getIconContentDescriptionRessource() {
        String instrumentstr = "o";
        if (instrument != null) {
            instrumentstr = instrument.toLowerCase(Locale.getDefault());
        }
        if (instrumentstr.equals("b")) return R.string.b;
        if (instrumentstr.equals("d")) return R.string.d;
        if (instrumentstr.equals("g")) return R.string.g;
        if (instrumentstr.equals("k")) return R.string.k;
        return R.string.o;
    }

    private JsonElement loadJsonFile(File input) throws IOException {
        try (FileReader fr = new FileReader(input)) {
            return new JsonParser().parse(fr);
        }
    }

    public void loadFromLocal(File lessonsDir) {
        try {
            File dir = new File(lessonsDir, file_name);
            // Nothing changes unless the lesson folder and its files.json both exist.
            if (dir.exists() && dir.isDirectory()) {
                File files = new File(dir, "files.json");
                if (files.exists()) {
                    JsonObject jo = loadJsonFile(files).getAsJsonObject();

                    // Entries in files.json are paths relative to the lesson folder, as
                    // writeFilesList saves them; they are turned into absolute paths here.
                    File f = new File(dir, jo.get("pdf").getAsString());
                    pdf = f.getAbsolutePath();

                    JsonArray ja = jo.get("audio").getAsJsonArray();
                    audios = new String[ja.size()];
                    for (int i = 0; i < audios.length; ++i) {
                        f = new File(dir, ja.get(i).getAsString());
                        audios[i] = f.getAbsolutePath();
                    }

                    ja = jo.get("video").getAsJsonArray();
                    videos = new String[ja.size()];
                    for (int i = 0; i < videos.length; ++i) {
                        f = new File(dir, ja.get(i).getAsString());
                        videos[i] = f.getAbsolutePath();
                    }

                    // Set only after pdf, audio and video all parsed; a missing key or bad value
                    // throws, is caught below and leaves the status as it was, though fields
                    // assigned before the failure keep their new values.
                    status = STATUS_DOWNLOADED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field names become the JSON keys pdf, video and audio that loadFromLocal reads back.
     */
    public class FilesList {
        public String pdf;
        public ArrayList<String> video = new ArrayList<>();
        public ArrayList<String> audio = new ArrayList<>();
    }

    public boolean writeFilesList(File dir) {
        FilesList list = new FilesList();
        list = getFilesList(dir, dir, list);

        Collections.sort(list.audio, new NaturalOrderComparator());
        Collections.sort(list.video, new NaturalOrderComparator());

        // A lesson folder without any PDF gets no files.json and the method returns false.
        if (list.pdf != null) {
            Gson gson = new Gson();
            String js = gson.toJson(list);

            FileWriter fw = null;
            try {
                File json = new File(dir, "files.json");
                // Any existing files.json is deleted and then rewritten; true is returned once the
                // text is written, and any failure is printed and gives false.
                if (json.exists()) {
                    json.delete();
                }
                fw = new FileWriter(json);
                fw.write(js);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    private FilesList getFilesList(File root, File dir, FilesList list) {
        try {
            // listFiles gives null when dir is not a readable directory, which throws inside the
            // try; the list is then returned with whatever was collected so far.
            for (File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    list = getFilesList(root, f, list);
                } else {
                    int pos = f.getName().lastIndexOf('.');
                    // Needs at least one character before and after the last dot, so names like
                    // ".pdf" or "song." are skipped.
                    if (pos > 0 && pos < f.getName().length() - 1) {
                        String extension = f.getName().substring(pos + 1);

                        String fpath = f.getAbsolutePath();
                        // Strips the root path and its separator to leave a relative path: root
                        // /x/L and file /x/L/audio/1.mp3 give audio/1.mp3.
                        fpath = fpath.substring(root.getAbsolutePath().length() + 1);

                        if (extension.toLowerCase(Locale.getDefault()).equals("pdf")) {
                            // Only one PDF is kept; if several exist, the last one visited wins.
                            list.pdf = fpath;
                        } else if (extension.toLowerCase(Locale.getDefault()).equals("mp3")) {
                            list.audio.add(fpath);
                        } else if (extension.toLowerCase(Locale.getDefault()).equals("mp4")) {
                            list.video.add(fpath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public int compareTo(Lesson lesson) {
        // Null titles are replaced by "" on both lessons, changing them, so the title comparison
        // below cannot throw.
        if (title == null) title = "";
        if (lesson.title == null) lesson.title = "";

        if (status != lesson.status) {
            // Higher status sorts first: this AVAILABLE (0) against a DOWNLOADED (7) gives 7 - 0 =
            // 7, so downloaded lessons come before available ones; equal statuses fall back to
            // title order.
            return lesson.status - status;
        }

        return title.compareTo(lesson.title);
    }

    public interface LessonDownloadProgress {
        void onLessonDownloadProgress(Lesson lesson);
    }
}
