/*
 * Builds the app's folder path under external storage, passes log lines to the file logger, and
 * reads the tail of the log file in that folder.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.os.Environment;

import com.filelog.core.FileLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StorageUtils {
    protected static int maxReadSize = 1024 * 1024; // 1MB
    public static String getExternalDataDir(Context context)
    {
        // The path is assembled by hand as storage root/Android/data/package name, with no check
        // that it exists.
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
    }

    public static void logMessage(String message)
    {
        FileLogger.log(message);
    }



    public static String getLogFileName()
    {
        return "cif_lg.log";
    }

    public static byte[] readLogTail(Context context, int size)
    {
        String logFile = StorageUtils.getExternalDataDir(context) + File.separator + StorageUtils.getLogFileName();
        byte retval[] = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(logFile, "r");
            // A 5000-byte file with size 1024 seeks to 3976 and reads the last 1024 bytes; a file
            // shorter than size is read whole.
            if (raf.length() > size)
            {
                raf.seek(raf.length()-size);
            }
            else
            {
                size = (int)raf.length();
            }
            retval = new byte[size];
            raf.readFully(retval);
        }
        catch (IOException ex)
        {
            // A missing or unreadable file leaves the result null.
            ex.printStackTrace();
        }
        finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException ex) {
            }
        }
        return retval;
    }
}
