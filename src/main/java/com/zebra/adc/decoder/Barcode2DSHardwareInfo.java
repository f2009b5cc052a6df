/*
 * Works out which 2D scan engine model and maker the device has and caches both as static strings.
 * Either public getter calls HardwareType while its cached value is empty. HardwareType picks a
 * source by platform: on API N, N_MR1 or P it reads a v4l subdev name through
 * ReadQualcommScanType70 or ReadQualcommScanType90, on models whose name contains "8909" it reads
 * a number from ScannerCameraIdFile, and otherwise it reads the first line of
 * /proc/wtk_cameraInfo. Substring tests on that text then set both fields through the private
 * setters.
 */
package com.zebra.adc.decoder;

import android.os.Build;
import android.util.Log;

import com.rscja.deviceapi.DeviceConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Barcode2DSHardwareInfo {
    private static String TAG = "DeviceAPI_2DSHardwareInfo";
    /**
     * Cached model, empty until HardwareType runs; once it holds any non-empty value, including
     * unknown, the getter returns it without detecting again.
     */
    private static String current_hardware_type = "";
    /**
     * Cached maker, filled in the same HardwareType pass as the model.
     */
    private static String currentManufactor = "";
    public static final String MANUFACTOR_MOTO = "MOTO";
    public static final String MANUFACTOR_HONYWELL = "HONYWELL";
    public static final String MANUFACTOR_IA = "IA_";
    public static final String Model_IA_400S = "IA_400S";
    public static final String Model_MOTO_2100 = "MOTO_2100";
    public static final String Model_MOTO_4710 = "MOTO_4710";
    public static final String Model_MOTO_4750 = "MOTO_4750";
    public static final String Model_HONYWELL_3603 = "HONYWELL_3603";
    public static final String Model_HONYWELL_3601 = "HONYWELL_3601";
    public static final String Model_HONYWELL_6603 = "HONYWELL_6603";
    /**
     * Stored as both model and maker when no test in HardwareType matches.
     */
    public static String unknown = "Unknown";
    /**
     * Read only on the 8909 branch; its first line must parse as an int.
     */
    private static String ScannerCameraIdFile = "/storage/sdcard0/.2DScannerId";

    private static void setCurrentHardwareType(String model) {
        current_hardware_type = model;
    }

    /**
     * Lazy detection: a null or empty cache triggers HardwareType, which fills in both the model
     * and the maker.
     */
    public static String getCurrentHardwareType() {
        if (current_hardware_type == null || current_hardware_type.equals("")) {
            HardwareType();
        }
        return current_hardware_type;
    }

    private static void setCurrentHardwareManufactor(String manufactor) {
        currentManufactor = manufactor;
    }

    /**
     * Because HardwareType sets both fields, whichever getter is called first also fills the cache
     * the other one reads.
     */
    public static String getCurrentHardwareManufactor() {
        if (currentManufactor.equals("")) {
            HardwareType();
        }
        return currentManufactor;
    }

    /**
     * Branch order matters: the API-level tests come before the model test, so an 8909 device on
     * API N or P takes a subdev branch and never reads the camera id file. Every branch sets both
     * fields.
     */
    private static void HardwareType() {
        String readstr = "";
        if (isAndroid7x()) {
            String scantype_new = "";
            // ReadQualcommScanType70 never returns null, so contains can be called on the result
            // directly.
            scantype_new = ReadQualcommScanType70();
            logI(TAG, "-----8953 scantype str=" + scantype_new);
            // Tests run in order, so "hsm_imager" takes priority over the qcom checks; within it,
            // "6-0018" gives HONYWELL_6603, "6-0048" gives HONYWELL_3601, and any other name gives
            // HONYWELL_3603.
            if (scantype_new.contains("hsm_imager")) {
                if (scantype_new.contains("6-0018")) {
                    setCurrentHardwareType(Model_HONYWELL_6603);
                    logI(TAG, "------6603--------");
                } else if (scantype_new.contains("6-0048")) {
                    setCurrentHardwareType(Model_HONYWELL_3601);
                    logI(TAG, "------3601--------");
                } else
                {
                    setCurrentHardwareType(Model_HONYWELL_3603);
                    logI(TAG, "------3603--------");
                }
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (scantype_new.contains("qcom,enginectrl")) {
                setCurrentHardwareType(Model_IA_400S);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
                logI(TAG, "------4710--------");
            } else if (scantype_new.contains("qcom,se")) {
                // MOTO_4710 is set first and is then overwritten with MOTO_2100 when the name also
                // contains "2100".
                setCurrentHardwareType(Model_MOTO_4710);
                if (scantype_new.contains("2100"))
                    setCurrentHardwareType(Model_MOTO_2100);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                logI(TAG, "------4710--------");
            } else {
                setCurrentHardwareType(Model_MOTO_4710);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                logI(TAG, "------4710--------");
            }


        } else if (isAndroid9x()) {
            // The mapping below repeats the API N branch except for the "qcom,enginectrl" test, so
            // on API P that name falls to the MOTO_4710 default.
            String scantype_new = ReadQualcommScanType90();
            logI(TAG, "-----smd450 90 scantype str=" + scantype_new);
            if (scantype_new.contains("hsm_imager")) {
                if (scantype_new.contains("6-0018")) {
                    setCurrentHardwareType(Model_HONYWELL_6603);
                    logI(TAG, "------6603--------");
                } else if (scantype_new.contains("6-0048")) {
                    setCurrentHardwareType(Model_HONYWELL_3601);
                    logI(TAG, "------3601--------");
                } else
                {
                    setCurrentHardwareType(Model_HONYWELL_3603);
                    logI(TAG, "------3603--------");
                }
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (scantype_new.contains("qcom,se")) {
                setCurrentHardwareType(Model_MOTO_4710);
                if (scantype_new.contains("2100"))
                    setCurrentHardwareType(Model_MOTO_2100);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                logI(TAG, "------4710--------");
            } else {
                setCurrentHardwareType(Model_MOTO_4710);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                logI(TAG, "------4710--------");
            }


        } else if (DeviceConfiguration.getModel().contains("8909")) {

            // Returns -3 when the file is absent and -2 when reading or parsing fails.
            int scannerCameraId = readScannerCameraId();
            // Any id of 0 or more ends as MOTO_4750: 0 and 1 through the cases, larger ids through
            // default. Only negative ids give unknown; for example, a missing file gives -3.
            switch (scannerCameraId) {
                default:
                    if (scannerCameraId > 1) {
                        setCurrentHardwareType(Model_MOTO_4750);
                        setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                    } else {
                        setCurrentHardwareType(unknown);
                        setCurrentHardwareManufactor(unknown);
                    }
                    break;
                case 0:
                case 1:
                    setCurrentHardwareType(Model_MOTO_4750);
                    setCurrentHardwareManufactor(MANUFACTOR_MOTO);
                    break;
            }


        } else {

            // readMTKScannerInfo gives "" when the proc file is missing or unreadable, and ""
            // matches none of the tests, so both fields become unknown.
            readstr = readMTKScannerInfo();
            logI(TAG, "-----HardwareType result=" + readstr);
            // The first match wins, so a line holding both "6603" and "4710" maps to
            // HONYWELL_6603; keep this order in mind when adding models.
            if (readstr.contains("6603")) {
                setCurrentHardwareType(Model_HONYWELL_6603);
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (readstr.contains("3601")) {
                setCurrentHardwareType(Model_HONYWELL_3601);
                setCurrentHardwareManufactor(MANUFACTOR_HONYWELL);
            } else if (readstr.contains("4710")) {
                setCurrentHardwareType(Model_MOTO_4710);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
            } else if (readstr.contains("4750")) {
                setCurrentHardwareType(Model_MOTO_4750);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
            } else if (readstr.contains("2100")) {
                setCurrentHardwareType(Model_MOTO_2100);
                setCurrentHardwareManufactor(MANUFACTOR_MOTO);
            } else if (readstr.contains("FrontCamera:ialengmipiraw")) {
                setCurrentHardwareType(Model_IA_400S);
                setCurrentHardwareManufactor(MANUFACTOR_IA);
            } else {
                setCurrentHardwareType(unknown);
                setCurrentHardwareManufactor(unknown);
            }
        }
        // Both values are logged once detection has finished, whichever branch ran.
        logI(TAG, "-----HardwareType 扫描头类型=" + current_hardware_type);
        logI(TAG, "-----HardwareType 扫描头厂家=" + currentManufactor);
    }

    /**
     * ret changes from -2 only after parseInt succeeds, so a failure to open, a null first line or
     * text that is not a number all return -2.
     */
    private static int readScannerCameraId() {
        File file = new File(ScannerCameraIdFile);
        if (!file.exists()) {
            return -3;
        }
        int ret = -2;
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(file);
            inputReader = new InputStreamReader(ins);
            bufReader = new BufferedReader(inputReader);
            ret = Integer.parseInt(bufReader.readLine());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                ins.close();
                inputReader.close();
                bufReader.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Returns the first line of /proc/wtk_cameraInfo, or "" when the file is missing or empty or
     * reading throws. Exceptions are swallowed, so HardwareType falls through to unknown.
     */
    private static String readMTKScannerInfo() {
        String ret = "";
        File file = new File("/proc/wtk_cameraInfo");
        if (!file.exists()) {
            return ret;
        }
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        FileInputStream ins = null;
        try {
            ins = new FileInputStream("/proc/wtk_cameraInfo");
            inputReader = new InputStreamReader(ins);
            bufReader = new BufferedReader(inputReader, 4096);
            String data = bufReader.readLine();
            logI(TAG, "/proc/wtk_cameraInfo:" + data);
            if (data != null) {
                ret = data;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (inputReader != null)
                    inputReader.close();
                if (bufReader != null)
                    bufReader.close();
            } catch (Exception e2) {
            }
        }
        return ret;
    }

    /**
     * Tries subdev18 first and falls back to subdev17 when the first gives null or an empty
     * string. Returns "" when neither gives a line.
     */
    private static String ReadQualcommScanType90() {
        String scantypestr = "";
        String S_8953_file = "/sys/class/video4linux/v4l-subdev18/name";
        String M_8953_file = "/sys/class/video4linux/v4l-subdev17/name";
        logI(TAG, "ReadQualcommScanType90");
        scantypestr = ReadQualcommScanType(S_8953_file);
        if (scantypestr == null || scantypestr.isEmpty()) {
            scantypestr = ReadQualcommScanType(M_8953_file);
        }
        return scantypestr == null ? "" : scantypestr;
    }

    /**
     * Tries subdev19 first and falls back to subdev18 when the first gives null or an empty
     * string. Returns "" when neither gives a line.
     */
    private static String ReadQualcommScanType70() {
        String scantypestr = "";
        String S_8953_file = "/sys/class/video4linux/v4l-subdev19/name";
        String M_8953_file = "/sys/class/video4linux/v4l-subdev18/name";
        logI(TAG, "ReadQualcommScanType70");
        scantypestr = ReadQualcommScanType(S_8953_file);
        if (scantypestr == null || scantypestr.isEmpty()) {
            scantypestr = ReadQualcommScanType(M_8953_file);

        }
        return scantypestr == null ? "" : scantypestr;
    }

    /**
     * Returns null when the path does not exist, the first line on success (null for an empty
     * file), or "" when opening or reading throws, because the catch falls through to ret. Both
     * callers treat null and "" the same way.
     */
    private static String ReadQualcommScanType(String path) {
        String ret = "";
        File file = new File(path);
        if (!file.exists()) {
            logI(TAG, "ReadQualcommScanType ==> 找不到路径:" + path);
            return null;
        }
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(file);
            inputReader = new InputStreamReader(ins);
            bufReader = new BufferedReader(inputReader);
            String data = bufReader.readLine();
            logI(TAG, "ReadFile ==> data=" + data);
            // The finally block still runs on this return, so the streams are closed before the
            // line reaches the caller.
            return data;
        } catch (Exception ex) {
            logI(TAG, "ReadFile ==>ex=" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (inputReader != null)
                    inputReader.close();
                if (bufReader != null)
                    bufReader.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Matches only API 24 and 25 exactly.
     */
    private static boolean isAndroid7x() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1);
    }

    /**
     * Matches only API 28; other levels go on to the 8909 model test and then the proc file.
     */
    private static boolean isAndroid9x() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.P);
    }

    /**
     * Every detection step logs through here under TAG at debug level.
     */
    private static void logI(String tag, String data) {
        Log.d(tag, data);
    }

}
