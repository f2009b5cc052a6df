package com.fenrotia.code;

/** TEMPORARY: scan screen, to be joined to its reader. */
public class SunmiL2KScannerActivity extends ChainWayScannerActivity {
}
