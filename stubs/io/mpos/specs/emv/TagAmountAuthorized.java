// Stand-in for the payment SDK's EMV tag 9F02, Amount Authorised (BCD, n12).
package io.mpos.specs.emv;

public final class TagAmountAuthorized {
    public static final byte[] TAG_BYTES = {(byte) 0x9F, 0x02};

    private TagAmountAuthorized() {
    }
}
