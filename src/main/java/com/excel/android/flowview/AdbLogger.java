package com.excel.android.flowview;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdbLogger {
    public AdbLogger(){

    }
    /**
     * Launches "logcat -c" as a separate process without waiting for it. A launch failure is only
     * printed.
     */
    public static void clearAdbLog(){
        List<String> cmdData = new ArrayList<>();
        cmdData.add("logcat");
        cmdData.add("-c");
        try {
            Runtime.getRuntime().exec(cmdData.toArray(new String[cmdData.size()]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveLog(){
        File exDir = new File (Environment.getExternalStorageDirectory() +"/FlowView");
        String fileName;
        fileName = "debuglog_"+System.currentTimeMillis()+".log";
        File logFile = new File(exDir, fileName);
        exDir.mkdirs();
        try {
            // Starts logcat dumping the log to debuglog_<millis>.log in the FlowView folder on
            // external storage, made above since logcat does not make it. With -d logcat exits
            // once the log is written; the process is not waited on.
            Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", logFile.getAbsolutePath()});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
