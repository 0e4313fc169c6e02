// Stand-in for the file-logging library com.filelog.core.FileLogger: appends each message as a
// timestamped line to the log file that StorageUtils.readLogTail reads.
package com.filelog.core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.util.StorageUtils;

public class FileLogger {

    public static synchronized void log(String message) {
        Context context = CallIndiaApplication.getContext();
        if (context == null) {
            return;
        }
        File file = new File(StorageUtils.getExternalDataDir(context), StorageUtils.getLogFileName());
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
