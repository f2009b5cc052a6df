// Stand-in for the payment SDK's EnDecodeHelper: packed BCD decoding.
package io.mpos.specs.helper;

public final class EnDecodeHelper {
    private EnDecodeHelper() {
    }

    /**
     * Reads two decimal digits per byte, e.g. 00 00 00 00 12 34 gives 1234.
     */
    public static long decodeBCD(byte[] bcd) {
        long result = 0;
        for (byte b : bcd) {
            result = result * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return result;
    }
}
