package com.fenrotia.code;

import android.os.Bundle;

/**
 * The camera scan screen (every device without a built-in reader). The barcode view decodes
 * continuously while the screen is in front; each code goes through the check-in/out flow of
 * ChainWayScannerActivity. With an Opticon reader there is no barcode view and the reader feeds
 * the flow instead.
 */
public class CaptureActivity extends ChainWayScannerActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		barcodeView = getViewfinderView();
		if (barcodeView != null) {
			barcodeView.decodeContinuous(callback);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (barcodeView != null) {
			barcodeView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (barcodeView != null) {
			barcodeView.pause();
		}
	}
}
