/*
 * Holds one measurement record: header fields plus a list of time/value rows, either loaded from a
 * file or built up live through addData. createFlowData(File) reads the first line as the header
 * through loadHeaderParams, which sets the mode, then parses the remaining rows with the flow or
 * occlusion row parser chosen by that mode. After loading, volume and flow come from the last row
 * in flow mode, and pressure comes from the largest value in occlusion mode. createLineData reads
 * a wider row layout with a type column instead; toCsvLineString and makeHeaderString write the
 * short file layout back out. The mode must be set, from a header or setMode, before isFlowMode or
 * addData is called.
 */
package com.excel.android.flowview;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FlowData {
    private static final String TAG = "FlowView";
    public static final String CRLF = "\r\n";

    /**
     * One sample row. mode is set only by createLineData; rows from createFlowLineData and
     * createOcclusionLineData leave it unset, and max is filled only for occlusion-style rows.
     */
    public static class LineData {
        String mode;
        int time;
        int value;
        int max;

        private LineData() {
        }

        public static LineData createFlowLineData(String lineString) {
            LineData data = new LineData();

            // File rows are time,value with no type column. With fewer than two fields, time and
            // value stay 0 and the row is still returned. A non-integer field throws
            // NumberFormatException, which createFlowData turns into a null result.
            String[] values = lineString.split(",", -1);
            if (values.length >= 2) {
                data.time = Integer.valueOf(values[0]);
                data.value = Integer.valueOf(values[1]);
            }
            return data;
        }

        /**
         * File rows are time,value,max. With fewer than three fields all three stay 0. An empty or
         * non-integer field throws NumberFormatException out to createFlowData, unlike
         * createLineData, which maps an empty max to 0.
         */
        public static LineData createOcclusionLineData(String lineString) {
            LineData data = new LineData();

            String[] values = lineString.split(",", -1);
            if (values.length >= 3) {
                data.time = Integer.valueOf(values[0]);
                data.value = Integer.valueOf(values[1]);
                data.max = Integer.valueOf(values[2]);
            }
            return data;
        }

        /**
         * Reads the wide layout: time at index 1, type at 2, value at 3, and for "P" rows max at
         * 5. Returns null for empty input, fewer than four fields, an unknown type, a "P" row with
         * fewer than six fields, or a non-integer field. Example: "x,120,V,500" gives a Flow row
         * with time 120 and value 500.
         */
        public static LineData createLineData(String lineString) {

            if (TextUtils.isEmpty(lineString)) {
                return null;
            }

            String[] values = lineString.split(",", -1);
            if (values.length < 4) {
                return null;
            }

            String valueType = values[INDEX_VALUE_TYPE];

            LineData data;
            if (valueType.equals(PARAM_V)) {
                data = new LineData();
                data.mode = MODE_FLOW;
                try {
                    data.time = Integer.valueOf(values[MEAS_INDEX_TIME]);
                    data.value = Integer.valueOf(values[MEAS_INDEX_VALUE]);
                } catch (Exception e) {
                    DLog.e(TAG, "Failed parse line data", e);
                    return null;
                }
            } else if (valueType.equals(PARAM_P)
                    && values.length >= OCC_MODE_INDEX_MAX + 1) {
                data = new LineData();
                data.mode = MODE_OCCLUSION;
                try {
                    data.time = Integer.valueOf(values[MEAS_INDEX_TIME]);
                    data.value = Integer.valueOf(values[MEAS_INDEX_VALUE]);
                    // An empty max column is accepted as 0 rather than rejecting the row.
                    if (TextUtils.isEmpty(values[OCC_MODE_INDEX_MAX])) {
                        data.max = 0;
                    } else {
                        data.max = Integer.valueOf(values[OCC_MODE_INDEX_MAX]);
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
            return data;
        }

        /**
         * Produces the short file layout that the file-row factories read back, ending in CRLF.
         * The mode test here is case-sensitive, so any mode other than exactly "Flow" gets the
         * three-field form.
         */
        public String toCsvLineString() {
            if (mode.equals(MODE_FLOW)) {
                return String.valueOf(time) + "," + String.valueOf(value) + CRLF;
            } else {
                return String.valueOf(time) + "," + String.valueOf(value)
                        + "," + String.valueOf(max) + CRLF;
            }
        }

        public boolean isFlowMode() {
            return MODE_FLOW.equalsIgnoreCase(mode);
        }

        /**
         * value is held in thousandths, so 1500 gives "1.500". The decimal separator follows the
         * default locale.
         */
        public static String getVolumeString(LineData last) {
            return String.format("%.3f", last.value / 1000.0f);
        }

        /**
         * The time field is floored to tens before use, and flow = value/1000 / (time/10) *
         * 360000. Example: time 3600 and value 1000 give 1.0 / 360 * 360000 = 1000, which is at
         * least 10.1 and so prints "1000.0". Returns "-" for a null row or a zero value.
         */
        public static String getFlowString(LineData last) {
            String flowStr = "-";
            float flow;
            if (last != null && last.value != 0) {
                int time = (int) Math.floor(last.time / 10f);
                flow = last.value / 1000.0f / time * 360000;
                if (flow >= 10.1f) {
                    flowStr = "%.1f";
                    flow = Math.round(flow * 10f) / 10.0f;
                } else {
                    flowStr = "%.2f";
                    flow = Math.round(flow * 100) / 100.0f;
                }
                return String.format(flowStr, flow);
            }
            return flowStr;
        }
    }

    public static final String PARAM_P = "P";
    public static final String PARAM_V = "V";
    public static final String COMM_TYPE_USB = "comm_usb";
    public static final String COMM_TYPE_BT_CLIENT = "comm_bt_client";
    public static final String COMM_TYPE_BT_SERVER = "comm_bt_server";
    /**
     * The formats are tried in order when parsing dates, and the first one is also used when
     * writing the header.
     */
    private static final String[] DATE_FORMAT_LIST = { "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss" };

    /**
     * Column positions in the wide layout read by createLineData; file rows read by
     * createFlowLineData and createOcclusionLineData do not use them.
     */
    private static final int INDEX_VALUE_TYPE = 2;
    private static final int MEAS_INDEX_TIME = 1;
    private static final int MEAS_INDEX_VALUE = 3;
    private static final int OCC_MODE_INDEX_MAX = 5;

    public static final String MODE_OCCLUSION = "Occlusion";
    public static final String MODE_FLOW = "Flow";

    private String mFilePath;
    private String mInspector;
    private String mLocation;
    private String mSn;
    private String mVendor;
    private String mVersion;
    private String mNote;
    private String mDeviceName;
    private String mDeviceNo;
    private String mMode;
    /**
     * Epoch milliseconds parsed from the header strings; 0 when no format matches.
     */
    private long mStartTime;
    private long mEndTime;
    private ArrayList<LineData> mDataList = new ArrayList<LineData>();
    /**
     * Volume in units of value / 1000, flow as derived in loadFlowDataLists, and pressure from
     * getPressure.
     */
    private float mVolume;
    private float mPressure;
    private float mFlow;
    private String mEndTimeString;
    private String mStartTimeString;
    private boolean mAuto;

    private String mCommType;

    private FlowData() {
        mCommType = COMM_TYPE_USB;
    }

    public static FlowData createFlowData() {
        return new FlowData();
    }

    /**
     * Returns null when the header is missing or unrecognised, when a row holds a non-integer
     * field, or when reading fails. The reader is always closed. Loaded data gets an empty comm
     * type, while the no-argument factory starts with COMM_TYPE_USB.
     */
    public static FlowData createFlowData(File file) {
        // The comm type is blanked here so that loaded records differ from the USB default set by
        // the constructor.
        FlowData flowData = new FlowData();
        flowData.mFilePath = file.getPath();
        flowData.mCommType = "";

        BufferedReader br = null;
        try {
            Charset charSet = Utils.getCharset();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    file), charSet));

            boolean isLoaded = false;
            // The first line must be the header. An empty file yields null here, which
            // loadHeaderParams rejects.
            String header = br.readLine();
            if (flowData.loadHeaderParams(header)) {
                if (flowData.isFlowMode()) {
                    flowData.loadFlowDataLists(br);
                } else {
                    flowData.loadOcclusionDataLists(br);
                }
                isLoaded = true;
            } else {
                DLog.d(TAG, "Failed to load csv header :"
                        + header + " filePath:" + file.getName());
            }
            return isLoaded ? flowData : null;
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "Failed to createFlowData", e);
            e.printStackTrace();
        } catch (IOException | NumberFormatException e) {
            DLog.e(TAG, "Failed to createFlowData", e);
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isFlowMode() {
        return mMode.equalsIgnoreCase(FlowData.MODE_FLOW);
    }

    /**
     * Tries each format in order and keeps the first successful parse, logging each failure along
     * the way. Returns 0 when none match. SimpleDateFormat uses the default time zone, and
     * parse(String) need not consume the whole string.
     */
    private static long stringToTime(String dateString) {
        Date date = null;
        for (String formatString : DATE_FORMAT_LIST) {
            SimpleDateFormat format = new SimpleDateFormat(formatString);
            try {
                date = format.parse(dateString);
                break;
            } catch (ParseException e) {
                DLog.e(TAG, "Failed to stringToTime", e);
                e.printStackTrace();
            }
        }
        if (date != null) {
            return date.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Keeps the last line read, or the only line if there is just one, or null if the reader is
     * empty, and hands it to loadVolumeFromLine.
     */
    private void loadVolumeValue(BufferedReader br) throws IOException {

        String str = br.readLine();
        String lineStr = str;
        while ((lineStr = br.readLine()) != null) {
            str = lineStr;
        }
        loadVolumeFromLine(str);
    }

    /**
     * Applies the same time,value arithmetic as loadFlowDataLists, but parses the fields as
     * floats. Both results reset to 0 first. If the time field fails to parse, mVolume stays set
     * while mFlow stays 0.
     */
    private void loadVolumeFromLine(String lineStr) {
        mVolume = 0;
        mFlow = 0;

        if (TextUtils.isEmpty(lineStr)) {
            return;
        }
        String[] values = lineStr.split(",", -1);
        if (values.length < 2) {
            return;
        }

        try {
            mVolume = Float.valueOf(values[1]) / 1000.0f;
            int time = (int) Math
                    .floor(Float.valueOf(values[0]) / 10.0f);
            float flow = mVolume / time * 360000f;
            if (flow >= 10.1f) {
                mFlow = Math.round(flow * 10f) / 10.0f;
            } else {
                mFlow = Math.round(flow * 100f) / 100.0f;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Accepts the header only with at least FlowViewApp.COLUMN_COUNT fields and a first field
     * equal to Flow or Occlusion in any case. Fields 1 to 10 are then stored by position. A
     * rejected header changes no field.
     */
    private boolean loadHeaderParams(String str) {
        boolean isLoaded = false;
        if (str == null) {
            return false;
        }
        String[] values = str.split(",", -1);

        if (values.length >= FlowViewApp.COLUMN_COUNT) {
            String mode = values[0];
            if (mode.equalsIgnoreCase(FlowData.MODE_FLOW)
                    || mode.equalsIgnoreCase(FlowData.MODE_OCCLUSION)) {
                mMode = mode;
                mStartTimeString = values[1];
                mEndTimeString = values[2];
                mStartTime = stringToTime(mStartTimeString);
                mEndTime = stringToTime(mEndTimeString);
                mInspector = values[3];
                mVersion = values[4];
                mSn = values[5];
                mLocation = values[6];
                mVendor = values[7];
                mDeviceName = values[8];
                mDeviceNo = values[9];
                mNote = values[10];
                isLoaded = true;
            }
        }
        return isLoaded;
    }

    /**
     * Rereads the whole file at mFilePath, so it only applies to records created from a file.
     * Lines are joined with "\n" whatever their original endings. Returns an empty string if
     * opening or reading fails.
     */
    public String loadRawData() {
        File file = new File(getFilePath());
        String body = "";
        BufferedReader br = null;
        try {
            String lineStr;
            StringBuilder csvBody = new StringBuilder();
            Charset charSet = Utils.getCharset();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    file), charSet));

            while ((lineStr = br.readLine()) != null) {
                csvBody.append(lineStr + "\n");
            }
            body = csvBody.toString();
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "Failed to loadRawData", e);
            e.printStackTrace();
        } catch (IOException e) {
            DLog.e(TAG, "Failed to loadRawData", e);
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return body;
    }

    /**
     * Every remaining line becomes a row, and a blank line becomes a 0/0 row. Example for the
     * final computation: a last row of 6000,2500 gives volume 2.5 and flow 2.5 / 600 * 360000 =
     * 1500.0. If reading stops on an IOException, the values come from the last row read.
     */
    private void loadFlowDataLists(BufferedReader br) {
        mVolume = 0;
        mFlow = 0;

        String str = null;
        LineData lastData = null;
        try {
            while ((str = br.readLine()) != null) {
                lastData = LineData.createFlowLineData(str);
                mDataList.add(lastData);
            }
        } catch (IOException e) {
            DLog.e(TAG, "Failed to loadFlowDataLists", e);
            e.printStackTrace();
        }
        if (lastData != null) {
            mVolume = lastData.value / 1000.0f;
            int time = (int) Math.floor(lastData.time / 10.0f);
            float flow = mVolume / time * 360000f;
            if (flow >= 10.1f) {
                mFlow = Math.round(flow * 10f) / 10.0f;
            } else {
                mFlow = Math.round(flow * 100f) / 100.0f;
            }

        }
    }

    /**
     * Pressure comes from the largest row value. The running max starts at 0, so an empty file or
     * one with only negative values gives getPressure(0).
     */
    private void loadOcclusionDataLists(BufferedReader br) {
        mPressure = 0;

        String str = null;
        float max = 0.0f;
        try {
            while ((str = br.readLine()) != null) {
                LineData data = LineData.createOcclusionLineData(str);
                mDataList.add(data);
                if (max < data.value) {
                    max = data.value;
                }
            }
        } catch (IOException e) {
            DLog.e(TAG, "Failed to loadOcclusionDataLists", e);
            e.printStackTrace();
        }
        mPressure = getPressure(max);
    }

    /**
     * In Japanese mode the value is multiplied by 0.069 and rounded to one decimal in both
     * branches; otherwise it is divided by 100 without rounding. Example: 1000 gives 69.0 and 10.0
     * respectively.
     */
    private float getPressure(float value) {
        float tmpPressure = 0;
        if (FlowViewApp.isJapanese()) {
            tmpPressure = value * 0.069f;
            if (tmpPressure >= 100.0f) {
                tmpPressure = Math.round(tmpPressure * 10) / 10.0f;
            } else {
                tmpPressure = Math.round(tmpPressure * 10) / 10.0f;
            }
        } else {
            tmpPressure = value / 100.0f;
        }
        return tmpPressure;
    }

    /**
     * Writes the eleven header fields in the order loadHeaderParams reads them, with both times
     * formatted using the first date format. The trailing comma adds an empty twelfth field when
     * the header is split with limit -1. No line ending is appended, and null string fields appear
     * as "null".
     */
    public String makeHeaderString() {

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_LIST[0]);
        return mMode + ","
                + format.format(mStartTime) + ","
                + format.format(mEndTime) + ","
                + mInspector + "," + mVersion + "," + mSn + ","
                + mLocation + "," + mVendor + "," + mDeviceName + ","
                + mDeviceNo + "," + mNote + ",";
    }

    public String getMode() {
        return mMode;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getInspector() {
        return mInspector;
    }

    public String getSn() {
        return mSn;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceNo() {
        return mDeviceNo;
    }

    public float getFlow() {
        return mFlow;
    }

    /**
     * mFlow is already rounded when computed, so this only picks how many decimals to show, using
     * the same 10.1 threshold.
     */
    public String getFlowString() {
        String flowStr = "%.2f";
        float flow = mFlow;
        if (flow >= 10.1f) {
            flowStr = "%.1f";
        }
        return String.format(flowStr, flow);
    }

    public float getVolume() {
        return mVolume;
    }

    public String getVolumeString() {
        return String.format("%.3f", mVolume);
    }

    /**
     * The one-decimal Japanese format matches the rounding done in getPressure.
     */
    public String getPressureString() {
        String str = "%.2f";
        if (FlowViewApp.isJapanese()) {
            str = "%.1f";
        }
        return String.format(str, mPressure);
    }

    public String getNote() {
        return mNote;
    }

    /**
     * Returns the most recently added row, or null when the list is empty.
     */
    public LineData getLastData() {
        if (mDataList.size() > 0) {
            return mDataList.get(mDataList.size() - 1);
        }
        return null;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public String getEndTimeString() {
        return mEndTimeString;
    }

    public String getStartTimeString() {
        return mStartTimeString;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public void setEndTime(long mEndTime) {
        this.mEndTime = mEndTime;
    }

    public void setInspector(String mInspector) {
        this.mInspector = mInspector;
    }

    public void setSn(String mSn) {
        this.mSn = mSn;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public void setVendor(String mVendor) {
        this.mVendor = mVendor;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public void setDeviceNo(String mDeviceNo) {
        this.mDeviceNo = mDeviceNo;
    }

    public boolean isAuto() {
        return mAuto;
    }

    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    public String getCommType() {
        return mCommType;
    }

    public void setCommType(String commType) {
        mCommType = commType;
    }

    /**
     * In occlusion mode pressure follows the latest row's value, not the maximum used when loading
     * a file. mFlow is never updated here.
     */
    public void addData(LineData lineData) {
        mDataList.add(lineData);
        if (isFlowMode()) {
            mVolume = lineData.value / 1000.0f;
        } else {
            mPressure = getPressure(lineData.value);
        }
    }

    /**
     * Resets volume and pressure but leaves mFlow as it was.
     */
    public void clearDataList() {
        mDataList.clear();
        mVolume = 0;
        mPressure = 0;
    }

    /**
     * Returns the live list itself, so changes made by the caller alter this record directly.
     */
    public ArrayList<LineData> getDataList() {
        return mDataList;
    }
}
