package com.rscja.deviceapi;

import android.content.Context;

/**
 * Stand-in for the ChainWay device SDK's 2D scan engine (a device no registry serves). A run or
 * a test hands it a code with decode(), as the hardware does after a trigger press.
 */
public class BarcodeDecoder {

    public interface DecodeCallback {
        void onDecodeComplete(String barcode);
    }

    private static final BarcodeDecoder INSTANCE = new BarcodeDecoder();

    private DecodeCallback callback;
    private boolean open;
    private boolean scanning;

    public static BarcodeDecoder getInstance() {
        return INSTANCE;
    }

    public synchronized boolean open(Context context) {
        open = true;
        return true;
    }

    public synchronized void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public synchronized void startScan() {
        scanning = open;
    }

    public synchronized void stopScan() {
        scanning = false;
    }

    public synchronized void close() {
        open = false;
        scanning = false;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /** The engine read a code: an open engine hands it to its callback and stops scanning. */
    public synchronized void decode(String barcode) {
        if (open && callback != null) {
            scanning = false;
            callback.onDecodeComplete(barcode);
        }
    }
}
