// Stand-in for the payment SDK's EMV tag 95, Terminal Verification Results (five bytes).
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;

public final class TagTerminalVerificationResults extends PrimitiveTlv {
    public static final byte[] TAG_BYTES = {(byte) 0x95};

    private TagTerminalVerificationResults(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTerminalVerificationResults wrap(PrimitiveTlv tlv) {
        return new TagTerminalVerificationResults(tlv.getValue());
    }
}
