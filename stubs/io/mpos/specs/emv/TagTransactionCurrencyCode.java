// Stand-in for the payment SDK's EMV tag 5F2A, Transaction Currency Code (ISO 4217 numeric, BCD).
package io.mpos.specs.emv;

public final class TagTransactionCurrencyCode {
    public static final byte[] TAG_BYTES = {0x5F, 0x2A};

    private TagTransactionCurrencyCode() {
    }
}
