/*
 * Holds the process-wide state of a flow measuring app and runs its measurements. onCreate stores
 * the instance in a static field for the static getters, builds file paths under the app's
 * external Downloads files directory, prepares the preference file, registers a USB broadcast
 * receiver and installs a crash handler. USB access is asynchronous: getUsbCommunicater either
 * hands back the existing communicator at once or asks permission for an attached device, and the
 * receiver later creates the communicator and calls the stored callback. The inner Measure drives
 * one run: prepareMeasure opens a temp file, startMeasure sends the start command, onReceive
 * parses, stores and logs each line and checks the auto-stop rules, and stopMeasure sends the stop
 * command, writes a CSV with a header into the data folder and deletes the temp file.
 */
package com.excel.android.flowview;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class FlowViewApp extends Application {
    static final public String TAG = "FlowView";
    /**
     * Codes for the USB connection state; getUsbState returns NONE, DISCONNECTED, CONNECTED or
     * OPENED depending on the communicator.
     */
    static final public int USB_STATE_INVALID = -1;
    static final public int USB_STATE_NONE = 0;
    static final public int USB_STATE_DISCONNECTED = 1;
    static final public int USB_STATE_CONNECTED = 2;
    static final public int USB_STATE_OPENED = 3;

    static final public int COLUMN_COUNT = 11;
    static final public String SPLIT_CHAR = ",";

    /**
     * SharedPreferences file name and keys that loadSettings reads and saveCurrentSetting writes
     * for the operator and device fields of the measurement data.
     */
    static final public String PREF_NAME = "prefs";
    static final public String PREF_INSPECTOR = "inspector";
    static final public String PREF_LOCATION = "location";
    static final public String PREF_VENDOR = "vendor";
    static final public String PREF_VERSION = "version";
    static final public String PREF_SERIAL_NUMBER = "serialNumber";
    static final public String PREF_DEVICE_NAME = "deviceName";
    static final public String PREF_DEVICE_NO = "deviceNo";

    static final public String XML_KEY_SHOW_EVALUATION = "show_evaluation";
    static final public String XML_KEY_ENABLE_AUTO = "enable_auto";
    static final public String XML_KEY_INSPECTORS = "inspectors";
    static final public String XML_KEY_LOCATIONS = "locations";
    static final public String XML_KEY_VENDORS = "vendors";
    static final public String XML_KEY_VERSIONS = "versions";
    static final public String XML_KEY_SERIAL_NUMBERS = "serial_numbers";
    static final public String XML_KEY_DEVICE_NAMES = "device_names";
    static final public String XML_KEY_DEVICE_NOS = "device_nos";
    static final public String XML_KEY_BAUDRATE = "baud_rate";
    static final public String XML_KEY_DATA_BIT_NO = "data_bit_no";
    static final public String XML_KEY_PARITY = "parity";
    static final public String XML_KEY_STOP_BIT_NO = "stop_bit_no";

    /**
     * Set in onCreate; every static getter dereferences it, so those getters only work once
     * Application.onCreate has run.
     */
    static private FlowViewApp sMe = null;

    private boolean mIsJapanese = false;
    private int mGraphXspan;
    private float mGraphYspan;
    private float mSetFlowRate;
    private float mFlowAutoStopVolume;
    private Bitmap mChartImage;
    private Measure mMeasure;
    private BluetoothCommunicater mBtComm;
    private GetUsbCommunicaterCallback mUsbCallback;
    private UsbCommunicater mUsbComm;
    /**
     * Created lazily by getMeasureFlowData and set back to null by clearDatas; Measure reads this
     * field directly.
     */
    private FlowData mMeasureFlowData;
    private FlowData mFileFlowData;
    private ArrayList<FlowData> mFileDataList;
    private RecordTimer mRecordTimer;
    /**
     * Built once from a string resource; saveTempFile formats the run's end time with it to name
     * the CSV file.
     */
    private SimpleDateFormat mOutCsvFileDateFormat;
    /**
     * Filled in onCreate from the external files directory and null before it; the data folder and
     * both log paths sit under PREF_FILE_DIRECTORY.
     */
    public String PREF_BACKUP_FILE_PATH;
    public String PREF_FILE_DIRECTORY;
    public String PREF_FILE_PATH;
    public String DATA_FOLDER_PATH;
    public String LOG_FILE_PATH;
    public String LOG_FILE_PATH2;

    private static final String ACTION_USB_PERMISSION = "com.excel.android.flowview.USB_PERMISSION";
    /**
     * Broadcast intent handed to UsbManager.requestPermission; its action is the one mUsbReceiver
     * filters on, so the permission answer comes back to that receiver.
     */
    private PendingIntent mPermissionIntent;

    // number of consecutive under-pressure samples before occlusion measuring stops
    private static final int STOP_COUNT_THRESHOLD = 4320;
    /**
     * Threshold used in place of STOP_COUNT_THRESHOLD when the measurement data is in auto mode.
     */
    private static final int STOP_COUNT_THRESHOLD_AUTO = 120;
    
    
    @Override
    public void onCreate() {
        super.onCreate();

        PREF_FILE_DIRECTORY = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        PREF_FILE_PATH = PREF_FILE_DIRECTORY + "/flowview.preference";
        PREF_BACKUP_FILE_PATH = PREF_FILE_PATH + ".backup";
        DATA_FOLDER_PATH = PREF_FILE_DIRECTORY + "/data";
        LOG_FILE_PATH = DATA_FOLDER_PATH + "/flowview_log.txt";
        LOG_FILE_PATH2 = DATA_FOLDER_PATH + "/flowview_log2.txt";

        // The version name is only used in the start log line; if the package lookup fails it
        // stays empty.
        PackageManager pm = getPackageManager();
        String version = "";
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch(NameNotFoundException e) {
        }
        DLog.d(TAG, "Start FlowViewApp v:" + version);
        sMe = this;
        mUsbCallback = null;
        // The CSV date pattern comes from resources, so it can differ between locales.
        mOutCsvFileDateFormat = new SimpleDateFormat(getString(R.string.csv_file_date_format));

        mMeasure = new Measure();
        mFileFlowData = null;
        mFileDataList = new ArrayList<FlowData>();

        // The USB receiver is registered before the preference file is prepared, and the crash
        // handler is installed last.
        initRegistUsbReceiver();

        preparePreferenceFile();

        setUncaughtExceptionHandler();
    }

    /**
     * アクセスする為のゲッター
     */
    static public FlowViewApp getInstance() {
        return sMe;
    }

    /**
     * アクセスする為のゲッター
     */
    static public Measure getMeasure() {
        return sMe.mMeasure;
    }

    public void setIsJapanese(boolean is)
    {
        mIsJapanese = is;
    }

    static public boolean isJapanese()
    {
        return sMe.mIsJapanese;
    }

    /**
     * X軸のx分間隔のゲッター
     */
    public int getXspan()
    {
        return mGraphXspan;
    }

    /**
     * Y軸のセットアップのゲッター
     */
    public float getYspan()
    {
        return mGraphYspan;
    }

    /**
     * X軸のx分間隔のセッター
     */
    public void setXspan(int value)
    {
        mGraphXspan = value;
    }

    /**
     * Y軸のセットアップのセッター
     */
    public void setYspan(float value)
    {
        mGraphYspan = value;
    }

    public float getSetFlowRate()
    {
        return mSetFlowRate;
    }
    public void setSetFlowRate(float value)
    {
        mSetFlowRate = value;
    }
    public float getFlowAutoStopVolume() {
        return mFlowAutoStopVolume;
    }
    public void setFlowAutoStopVolume(float value) {
        mFlowAutoStopVolume = value;
    }
    public void setChartImage(Bitmap image)
    {
        mChartImage = image;
    }

    public Bitmap getChartImage()
    {
        return mChartImage;
    }

    /**
     * Does nothing when the preference file already exists; otherwise a leftover backup is renamed
     * to the preference path, and only without a backup are the bundled assets copied. mkdir
     * creates a single level, so the parent of the directory must already exist.
     */
    private void preparePreferenceFile() {
        File dir = new File(PREF_FILE_DIRECTORY);
        dir.mkdir();
        File file = new File(PREF_FILE_PATH);
        if(!file.exists()) {
            File backup = new File(PREF_BACKUP_FILE_PATH);
            if(backup.exists()) {
                backup.renameTo(file);
            } else {
                copyAssets(dir);
            }
        }
    }

    /**
     * Copies each entry listed at the asset root into dir under the same name, replacing any file
     * there. A failure on one file is logged and the loop goes on with the next one, and both
     * streams are closed in finally.
     */
    private void copyAssets(File dir) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            DLog.e("tag", "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(dir, filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch(IOException e) {
                DLog.e(TAG, "Failed to copy asset file: " + filename, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and writes only the bytes actually read; it
     * closes neither stream, which is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * The disconnect only happens when a communicator exists and is opened.
     */
    public void disconnectBluetooth() {
        if(mBtComm != null && mBtComm.isOpened()) {
            mBtComm.disconnect();
        }
    }

    /**
     * Requires mMeasureFlowData to be non-null, so it is called only right after creation in
     * getMeasureFlowData. Each run starts in flow mode with auto off and an empty note, while the
     * operator and device strings come from preferences, with "" when never saved.
     */
    private void loadSettings() {
        mMeasureFlowData.setAuto(false);
        mMeasureFlowData.setMode(FlowData.MODE_FLOW);
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        mMeasureFlowData.setInspector(pref.getString(PREF_INSPECTOR, ""));
        mMeasureFlowData.setLocation(pref.getString(PREF_LOCATION, ""));
        mMeasureFlowData.setVendor(pref.getString(PREF_VENDOR, ""));
        mMeasureFlowData.setVersion(pref.getString(PREF_VERSION, ""));
        mMeasureFlowData.setSn(pref.getString(PREF_SERIAL_NUMBER, ""));
        mMeasureFlowData.setDeviceName(pref.getString(PREF_DEVICE_NAME, ""));
        mMeasureFlowData.setDeviceNo(pref.getString(PREF_DEVICE_NO, ""));
        mMeasureFlowData.setNote("");
    }

    /**
     * Does nothing when no measurement data exists; apply stores the values asynchronously, and
     * loadSettings reads them back for the next fresh data object.
     */
    public void saveCurrentSetting() {
        if(mMeasureFlowData != null) {
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                    .putString(PREF_INSPECTOR, mMeasureFlowData.getInspector())
                    .putString(PREF_LOCATION, mMeasureFlowData.getLocation())
                    .putString(PREF_VENDOR, mMeasureFlowData.getVendor())
                    .putString(PREF_VERSION, mMeasureFlowData.getVersion())
                    .putString(PREF_SERIAL_NUMBER, mMeasureFlowData.getSn())
                    .putString(PREF_DEVICE_NAME, mMeasureFlowData.getDeviceName())
                    .putString(PREF_DEVICE_NO, mMeasureFlowData.getDeviceNo())
                    .apply();
        }
    }

    public static FlowData getFileFlowData() {
        return sMe.mFileFlowData;
    }

    public static void setFileFlowData(FlowData data) {
        sMe.mFileFlowData = data;
    }

    /**
     * After this, the next getMeasureFlowData builds fresh data from the saved preferences.
     */
    public void clearDatas() {
        mFileDataList.clear();
        mMeasureFlowData = null;
        mFileFlowData = null;
        mFlowAutoStopVolume = 0;
    }

    public static ArrayList<FlowData> getFileDataList() {
        return sMe.mFileDataList;
    }

    public static void setFileDataList(ArrayList<FlowData> list) {
        sMe.mFileDataList = list;
    }

    /**
     * Created on first request with the application context and reused after that.
     */
    public BluetoothCommunicater getBluetoothCommunicater() {
        if(mBtComm == null) {
            mBtComm = new BluetoothCommunicater(getApplicationContext());
        }
        return mBtComm;
    }

    /**
     * The callback is stored even when a communicator already exists, so a later detach still
     * reaches it; only one callback is kept, and a new call replaces the old one.
     */
    public void getUsbCommunicater(GetUsbCommunicaterCallback call) {
        mUsbCallback = call;
        if(mUsbComm != null) {
            call.onGetUsbCommunicater(mUsbComm);
        } else {
            getConnectedUsbDevice();
        }
    }

    public void removeUsbCallback() {
        mUsbCallback = null;
    }

    /**
     * A fresh object is filled from preferences, so after clearDatas the operator and device
     * fields survive while the data list and note start empty.
     */
    public FlowData getMeasureFlowData() {
        if(mMeasureFlowData == null) {
            mMeasureFlowData = FlowData.createFlowData();
            loadSettings();
        }
        return mMeasureFlowData;
    }

    /**
     * The single Measure is registered as the timer's listener, which is how the timer finishing
     * reaches Measure.onTimerFinish.
     */
    public RecordTimer getRecordTimer() {
        if(mRecordTimer == null) {
            mRecordTimer = new RecordTimer();
            mRecordTimer.putListener(mMeasure);
        }
        return mRecordTimer;
    }

    /**
     * Opened is checked before connected, so a communicator that is both reports USB_STATE_OPENED.
     */
    public int getUsbState()
    {
        int state;
        if(mUsbComm == null) {
            state = USB_STATE_NONE;
        } else if(mUsbComm.isOpened()) {
            state = USB_STATE_OPENED;
        } else if(mUsbComm.isConnected()) {
            state = USB_STATE_CONNECTED;
        } else {
            state = USB_STATE_DISCONNECTED;
        }

        return state;
    }

    /**
     * When no device is attached nothing is requested and the stored callback is not called. The
     * result of a request arrives asynchronously in mUsbReceiver.
     */
    public void getConnectedUsbDevice() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> iter = deviceList.values().iterator();
        // only the first attached device is requested
        if (iter.hasNext()) {
            UsbDevice device = iter.next();
            DLog.d(TAG, "Find usbDevice:" + device.toString());
            manager.requestPermission(device, mPermissionIntent);
        }
    }

    private void initRegistUsbReceiver() {
        // One receiver handles both the answer to the permission request and device detach events.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, since this refers to the anonymous
                // BroadcastReceiver here.
                synchronized (this) {
                    UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        DLog.d(TAG, "permission granted for device " + usb_device);
                        Toast.makeText(getBaseContext(), R.string.msg_connect_device, Toast.LENGTH_SHORT).show();
                        // A new communicator is created on every granted permission, and only the
                        // callback stored at that moment is told about it.
                        mUsbComm = new UsbCommunicater();
                        if(mUsbCallback != null) {
                            mUsbCallback.onGetUsbCommunicater(mUsbComm);
                        }
                    } else {
                        DLog.d(TAG, "permission denied for device " + usb_device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                DLog.d(TAG, "ACTION_USB_DEVICE_DETACHED ");
                UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A detach without a device extra is ignored. A running measurement is stopped
                // first, so its stop command goes out before the communicator is disconnected and
                // cleared; getUsbState then reports USB_STATE_NONE.
                if (usb_device != null) {
                    Toast.makeText(getBaseContext(), R.string.msg_disconnect_device, Toast.LENGTH_SHORT).show();
                    if(mMeasure.isMeasuring()) {
                        mMeasure.stopMeasure();
                    }
                    if(mUsbComm != null) {
                        mUsbComm.disconnect();
                    }
                    mUsbComm = null;
                    if(mUsbCallback != null) {
                        mUsbCallback.onDisconnectUsbDevice();
                    }
                }
            }
        }
    };



    /**
     * The ADB log is cleared at every start, and the new handler wraps the previous default one.
     */
    private void setUncaughtExceptionHandler() {
        AdbLogger.clearAdbLog();
        final Thread.UncaughtExceptionHandler savedUEH = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Keeps the log from being saved twice when the handler is entered again while a crash
            // is already being handled.
            private volatile boolean mCrashing = false;

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    if(!mCrashing) {
                        mCrashing = true;
                        DLog.d(TAG, "uncaughtException :" + e.toString());
                        new AdbLogger().saveLog();
                    }
                } finally {
                    // Runs in finally, so the previous handler still gets the exception even if
                    // saving the log throws.
                    savedUEH.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Set through getUsbCommunicater and called from the USB receiver when access is granted or
     * the device is detached.
     */
    public interface GetUsbCommunicaterCallback {
        public void onGetUsbCommunicater(UsbCommunicater comm);
        public void onDisconnectUsbDevice();
    }

    public interface MeasureStateListener {
        void onMeasureStart();
        void onMeasureStop();
    }

    /**
     * Inner class that uses the app's mRecordTimer and mMeasureFlowData fields directly; the
     * private constructor means the instance made in onCreate is the only one.
     */
    public class Measure implements RecordTimer.OnRecordTimerListener, AbstractCommunicater.CommunicaterListener {
        static public final String ACTION_ATOC_FINMEASURE = "com.excel.android.intent.action.ATOC_FINMEASURE";
        private AbstractCommunicater currentComm;
        private File tempFile;
        private FileWriter tempFileWriter;
        private String lastMode;
        private MeasureStateListener listener;
        /**
         * Counts consecutive occlusion lines whose value is far enough below their max; reset by
         * startMeasure and by any line that is not.
         */
        private int underPressureCount;

        private Measure() {

        }

        /**
         * Measuring means the record timer exists and has started, which happens on the first
         * parsed line rather than in startMeasure.
         */
        public boolean isMeasuring() {
            return mRecordTimer != null && mRecordTimer.isStarted();
        }

        private boolean checkBeforeWritefile(File file) {
            return file.exists() && file.isFile() && file.canWrite();
        }

        /**
         * Must run before startMeasure: it stores the listener for start and stop events and opens
         * a new temp file in the cache directory. Returns false when the file cannot be created.
         */
        public boolean prepareMeasure(MeasureStateListener listener) {
            this.listener = listener;
            try {
                tempFile = File.createTempFile("ch1", ".tmp", getCacheDir());
                tempFileWriter = new FileWriter(tempFile);
                return true;
            } catch (IOException e) {
                DLog.e(TAG, "Failed to create temp file.", e);
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Requires getRecordTimer and getMeasureFlowData to have been called, because mRecordTimer
         * and mMeasureFlowData are used directly. currentComm is replaced even when comm is null
         * or not opened, but in that case nothing starts.
         */
        public void startMeasure(AbstractCommunicater comm) {
            currentComm = comm;
            if(comm != null && comm.isOpened()) {
                // Clearing lastMode keeps the first received line from counting as a mode change.
                lastMode = null;
                underPressureCount = 0;
                mMeasureFlowData.clearDataList();
                currentComm.putListener(this);
                if(mMeasureFlowData.isFlowMode()) {
                    currentComm.sendStartFlowCommand();
                } else {
                    currentComm.sendStartOcclusionCommand();
                }
                // The timer is only made ready here; onReceive starts it when the first valid line
                // arrives.
                mRecordTimer.readyTimer();
                mMeasureFlowData.setStartTime(mRecordTimer.getStartTimeMs());

                if(listener != null) {
                    listener.onMeasureStart();
                }
            }
        }

        /**
         * The listener is removed before the stop command is sent, so lines arriving afterwards
         * are not recorded. The CSV is written only when the temp file has content, at least one
         * data line is held and the start time is positive; the temp file is deleted either way.
         */
        public void stopMeasure() {
            if(currentComm != null) {
                currentComm.removeListener(this);
                currentComm.sendStopCommand();
                // In non-Flow mode "o" is sent after the stop command, queued behind it.
                if(!mMeasureFlowData.isFlowMode()) {
                    currentComm.requestSendString("o");
                }
            }
            mRecordTimer.setEndTime();
            mMeasureFlowData.setEndTime(mRecordTimer.getEndTimeMs());

            mRecordTimer.dropTimer();

            if(tempFileWriter != null) {
                try {
                    tempFileWriter.flush();
                    tempFileWriter.close();
                } catch (IOException e) {
                    // NOOP
                }
            }

            if(tempFile.length() > 0 && mMeasureFlowData.getDataList().size() > 0 && mMeasureFlowData.getStartTime() > 0) {
                saveTempFile(mRecordTimer.getEndTimeMs());
            }
            tempFile.delete();

            if(listener != null) {
                listener.onMeasureStop();
            }

            // Cleared after notifying, so a following run needs prepareMeasure again to get a
            // listener.
            listener = null;
        }

        @Override
        public void onTimerStart() {

        }

        @Override
        public void onTimerTick() {

        }

        /**
         * A timer finish in auto mode with a communicator ends the run and then switches the data
         * to occlusion mode, sends "O" and broadcasts ACTION_ATOC_FINMEASURE to this app's own
         * package only. Because the mode is still flow when stopMeasure runs, no "o" is sent on
         * that path.
         */
        @Override
        public void onTimerFinish() {
            if(mRecordTimer.isTimerOn() && mMeasureFlowData.isAuto() && currentComm != null) {
                stopMeasure();
                mMeasureFlowData.setMode(FlowData.MODE_OCCLUSION);
                currentComm.requestSendString("O");
                Intent intent = new Intent();
                intent.setAction(ACTION_ATOC_FINMEASURE);
                intent.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intent);
            } else {
                stopMeasure();
            }
        }

        @Override
        public void onTimerDrop() {

        }

        @Override
        public void onConnected(AbstractCommunicater comm) {

        }

        @Override
        public void onReceive(String str) {
            // A read may hold several lines or one with CR and LF; each piece loses its CR, and
            // pieces for which createLineData returns null are skipped.
            String[] strs = str.split("\n");
            for(String s : strs) {
                FlowData.LineData lineData = FlowData.LineData.createLineData(s.replace("\n", "").replace("\r", ""));
                if(lineData != null) {
                    // The first valid line starts the timer at the current wall-clock time.
                    if(mRecordTimer.isWaiting()) {
                        mRecordTimer.startTimer(System.currentTimeMillis());
                    }
                    // When the device changes mode, the earlier data is dropped and the temp file
                    // is reopened without append, which empties it, so the saved CSV holds only
                    // lines of the latest mode.
                    if(lastMode != null && !lastMode.equals(lineData.mode)) {
                        DLog.e(TAG, "===============Change date mode new:" + lineData.mode);
                        mMeasureFlowData.clearDataList();
                        try {
                            tempFileWriter.close();
                            tempFileWriter = new FileWriter(tempFile);
                        } catch (Exception e) {
                            DLog.e(TAG, "Failed to write receive string to temp file.", e);
                            e.printStackTrace();
                        }
                    }
                    // Pressure is counted only for occlusion lines, with the mode compared
                    // case-insensitively.
                    if(lineData.mode.equalsIgnoreCase(FlowData.MODE_OCCLUSION)) {
                        detectPressure(lineData);
                    }
                    mMeasureFlowData.addData(lineData);
                    lastMode = lineData.mode;
                    mMeasureFlowData.setMode(lineData.mode);
                    String logString = lineData.toCsvLineString();
                    if(currentComm != null) {
                        currentComm.putMaskedDataLog(logString);
                    }
                    try {
                        tempFileWriter.write(logString);
                    } catch (Exception e) {
                        DLog.e(TAG, "Failed to write receive string to temp file.", e);
                        e.printStackTrace();
                    }
                    // Once a line has stopped the run, the rest of this read is not handled.
                    if(checkAutoStopByMaxPressure()) {
                        stopMeasure();
                        break;
                    }
                    // Same ending as a timer finish: in auto mode the run continues as occlusion
                    // after the broadcast, otherwise it just stops.
                    if(checkAutoStopByVolume()) {
                        if(currentComm != null && mMeasureFlowData.isAuto()) {
                            stopMeasure();
                            mMeasureFlowData.setMode(FlowData.MODE_OCCLUSION);
                            currentComm.requestSendString("O");
                            Intent intent = new Intent();
                            intent.setAction(ACTION_ATOC_FINMEASURE);
                            intent.setPackage(getApplicationContext().getPackageName());
                            sendBroadcast(intent);
                        } else {
                            stopMeasure();
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Stops only while the timer runs, so a disconnect between runs does nothing.
         */
        @Override
        public void onDisconnected() {
            if(isMeasuring()) {
                stopMeasure();
            }
        }

        /**
         * The name is "flowview", then the end time in the CSV date format, then ".csv"; an
         * existing file of that name is overwritten. The header is written first, then temp file
         * lines with CRLF endings, and copying stops at the first empty line.
         */
        private void saveTempFile(long time) {
            if(tempFile != null && tempFile.exists()) {
                BufferedWriter bw = null;
                BufferedReader br = null;
                String fileName = "flowview" + mOutCsvFileDateFormat.format(new Date(time)) + ".csv";
                File dir = new File(DATA_FOLDER_PATH);
                dir.mkdir();
                File write_file = new File(dir, fileName);
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(write_file), Utils.getCharset()));
                    bw.write(mMeasureFlowData.makeHeaderString()+"\r\n");
                    br = new BufferedReader(new FileReader(tempFile));
                    String readLine = "";
                    while((readLine = br.readLine()) != null && !TextUtils.isEmpty(readLine)) {
                        bw.write(readLine + "\r\n");
                    }
                    bw.flush();
                } catch (IOException e) {
                    DLog.e(TAG, "Failed to saveTempFile.", e);
                    e.printStackTrace();
                } finally {
                    if(br != null) {
                        try { br.close(); } catch (IOException e) { }
                    }
                    if(bw != null) {
                        try { bw.close(); } catch (IOException e) { }
                    }
                }
            }
        }

        /**
         * Counts lines that are more than 25 below their max. With max 100, a value of 74 gives 99
         * < 100 and the count goes up, while a value of 75 gives 100 and the count goes back to 0;
         * a max of 0 always resets it.
         */
        private void detectPressure(FlowData.LineData lineData) {
            if(lineData.value + 25 < lineData.max && lineData.max != 0) {
                underPressureCount++;
            } else {
                underPressureCount = 0;
            }
        }

        /**
         * Only in non-flow mode: in auto mode 120 consecutive low lines stop the run, otherwise
         * 4320 are needed.
         */
        private boolean checkAutoStopByMaxPressure()
        {
            if(!mMeasureFlowData.isFlowMode()) {
                int thr = mMeasureFlowData.isAuto() ? STOP_COUNT_THRESHOLD_AUTO : STOP_COUNT_THRESHOLD;
                if(underPressureCount >= thr) {
                    DLog.d(TAG, "checkAutoStopByMaxPressure() count is over. cnt:" + thr);
                    return true;
                }
            }
            return false;
        }

        /**
         * Only in flow mode; the volume is compared with the auto-stop volume each time a line is
         * received.
         */
        private boolean checkAutoStopByVolume()
        {
            if(mMeasureFlowData.isFlowMode()) {
                // getVolume is in mL, as the auto-stop volume: 1500 received is 1.5. An auto-stop
                // volume of 0 or less turns this check off, and clearDatas sets it back to 0.
                float volmL = mMeasureFlowData.getVolume();
                if(mFlowAutoStopVolume > 0 && volmL >= mFlowAutoStopVolume) {
                    return true;
                }
            }
            return false;
        }
    }
}
