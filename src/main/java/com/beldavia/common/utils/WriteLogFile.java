/*
 * Appends timestamped lines to log.txt in the app's files directory; init must be called first,
 * because until then every write returns without doing anything.
 */
package com.beldavia.common.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *描述:把日志追加写入应用私有目录下的日志文件
 */
public class WriteLogFile {
    private static File logFile;

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "log.txt");
    }

    public static synchronized void witeLog(String message) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // Opening in append mode keeps earlier entries, and try-with-resources closes the writer
        // on each call, while the class-level lock stops concurrent lines from interleaving.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e("tag", "写日志失败", e);
        }
    }
}
