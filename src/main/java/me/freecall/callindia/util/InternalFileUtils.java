/*
 * Creates, checks and deletes files whose paths are relative to the app's internal files
 * directory; the directory's absolute path is fetched from the application context once and then
 * cached.
 */
package me.freecall.callindia.util;

import java.io.File;

import me.freecall.callindia.CallIndiaApplication;

public class InternalFileUtils {
    protected static String filesDirPath = "";
    public static String getFilesDirPath()
    {
        // The empty string means not fetched yet, so the directory is looked up only on first use.
        if (filesDirPath != null && filesDirPath.length() == 0) {
            filesDirPath = CallIndiaApplication.getContext().getFilesDir().getAbsolutePath();
        }
        return filesDirPath;
    }

    public static void createFile(String filePath)
    {
        try {
            File file = new File(getFilesDirPath(), filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean fileExists(String filePath)
    {
        try {
            File file = new File(getFilesDirPath(), filePath);
            return file.exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean deleteFile(String filePath)
    {
        try {
            File file = new File(getFilesDirPath(), filePath);
            // A file that is already absent counts as deleted, so deleting twice returns true; any
            // exception gives false.
            if (!file.exists()) return true;
            return file.delete();
        } catch (Exception ex) {
        }
        return false;
    }
}
