/*
 * File utilities used with zip4j: deleting a file or a directory tree, creating an empty file and
 * extracting a zip archive. deleteFileWithFix renames a file before deleting it, and
 * recursiveDelete calls it depth-first.
 */
package fr.obderia.playmusic.helper;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;

public class FileHelper {
   public static final String TAG = "FileHelper";

    public static void deleteFileWithFix(File f){
        // The path gets the current milliseconds appended, so "song.mp3" becomes something like
        // "song.mp3123", and the file is deleted under that name.
        File to = new File(f.getAbsolutePath()+System.currentTimeMillis());
        f.renameTo(to);
        to.delete();
}

    public static void recursiveDelete(File directory) throws Exception{

        if (directory.isDirectory()) {
            String[] childs = directory.list();
            if(childs==null || childs.length==0){
                deleteFileWithFix(directory);

            }else{
                for (String child : childs) {
                    // Children are removed first because a directory must be empty before its own
                    // delete.
                    recursiveDelete(new File(directory, child));
                }
                deleteFileWithFix(directory);
            }
        } else {
           deleteFileWithFix(directory);
        }
    }

    public static void createFile(File f) throws IOException{
        try{

            if(!f.exists()){
                f.createNewFile();
            }
        }catch(Exception e){
            f.createNewFile();
        }
    }

    public static boolean extractZip(File zipFile, File destFile){
        try {
            // destFile must be an existing directory, otherwise list() gives null and the
            // exception path returns false. The result is true only if extraction added entries,
            // so an archive whose files are all already there gives false.
            int initialSize = destFile.list().length;
            ZipFile zip = new ZipFile(zipFile);
            zip.extractAll(destFile.getAbsolutePath());
            return destFile.list().length>initialSize;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
