package com.oem.barcode;

/**
 * Stand-in for the Opticon reader's manager (a device no registry serves). The reader hands each
 * code to apps as a broadcast of BCRGetIntentAction() with the code as bytes in the extra
 * "com.oem.barcode.data".
 */
public class BCRManager {

    public static final String ACTION_NEW_DATA = "android.intent.action.bcr.newdata";

    private static final BCRManager DEFAULT = new BCRManager();

    public static BCRManager getDefault() {
        return DEFAULT;
    }

    /** 0 once the reader is on; -1 would mean no reader. */
    public int BCREnable() {
        return 0;
    }

    public int BCRDisable() {
        return 0;
    }

    public String BCRGetIntentAction() {
        return ACTION_NEW_DATA;
    }
}
