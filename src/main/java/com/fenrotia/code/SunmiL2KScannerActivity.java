package com.fenrotia.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The Sunmi L2K scan screen. The L2K's built-in scanner hands each code to apps as a broadcast;
 * while the screen is in front each code goes through the check-in/out flow of
 * ChainWayScannerActivity.
 */
public class SunmiL2KScannerActivity extends ChainWayScannerActivity {

	static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
	static final String EXTRA_DATA = "data";

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra(EXTRA_DATA);
			if (code != null && !code.trim().isEmpty()) {
				getBarcode(code.trim());
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ACTION_DATA_CODE_RECEIVED);
		// The scanner service is another app, so the receiver must take outside broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(scanReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(scanReceiver);
		super.onPause();
	}
}
