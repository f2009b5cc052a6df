package com.fenrotia.code.barcode2ds;

/**
 * Receives each code the ChainWay reader decodes, on the main thread.
 */
public interface IBarcodeResult {
    void getBarcode(String barcode);
}
