package com.fenrotia.code;

/** TEMPORARY: scan screen, to be joined to its reader. */
public class CaptureActivity extends ChainWayScannerActivity {
}
