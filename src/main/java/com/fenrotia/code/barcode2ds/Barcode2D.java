package com.fenrotia.code.barcode2ds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.BarcodeDecoder;

/**
 * The ChainWay C72/C66 2D reader: open may run off the main thread; decoded codes reach the
 * IBarcodeResult on the main thread.
 */
public class Barcode2D {

    private final BarcodeDecoder decoder = BarcodeDecoder.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void open(Context context, final IBarcodeResult result) {
        decoder.open(context);
        decoder.setDecodeCallback(new BarcodeDecoder.DecodeCallback() {
            @Override
            public void onDecodeComplete(final String barcode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.getBarcode(barcode);
                    }
                });
            }
        });
    }

    public void startScan(Context context) {
        decoder.startScan();
    }

    public void stopScan(Context context) {
        decoder.stopScan();
    }

    public void close(Context context) {
        decoder.setDecodeCallback(null);
        decoder.close();
    }
}
