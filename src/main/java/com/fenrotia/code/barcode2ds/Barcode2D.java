package com.fenrotia.code.barcode2ds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.BarcodeDecoder;

/**
 * The ChainWay C72/C66 2D reader: open may run off the main thread; decoded codes reach the
 * IBarcodeResult on the main thread. The reader is one device: the screen that opened it last owns
 * it, so a screen that is closed after its successor opened the reader leaves the reader alone.
 */
public class Barcode2D {

    private final BarcodeDecoder decoder = BarcodeDecoder.getInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile Barcode2D owner;

    public void open(Context context, final IBarcodeResult result) {
        owner = this;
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
        if (isOwner()) {
            decoder.startScan();
        }
    }

    public void stopScan(Context context) {
        if (isOwner()) {
            decoder.stopScan();
        }
    }

    public void close(Context context) {
        if (isOwner()) {
            decoder.setDecodeCallback(null);
            decoder.close();
        }
    }

    private boolean isOwner() {
        return owner == this;
    }
}
