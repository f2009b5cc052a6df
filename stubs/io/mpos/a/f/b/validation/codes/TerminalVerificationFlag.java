// Stand-in for the payment SDK's TerminalVerificationFlag: the EMV Terminal Verification Results
// (tag 95, five bytes) bits that the validators test.
package io.mpos.a.f.b.validation.codes;

import java.util.EnumSet;

public enum TerminalVerificationFlag {
    // byte 1
    OFFLINE_DATA_AUTH_NOT_PERFORMED(0, 0x80),
    SDA_FAILED(0, 0x40),
    DDA_FAILED(0, 0x08),
    CDA_FAILED(0, 0x04),
    // byte 2
    EXPIRED_APPLICATION(1, 0x40),
    // byte 3
    CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL(2, 0x80),
    PIN_TRY_LIMIT_EXCEEDED(2, 0x20),
    PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING(2, 0x10),
    PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED(2, 0x08);

    private final int byteIndex;
    private final int mask;

    TerminalVerificationFlag(int byteIndex, int mask) {
        this.byteIndex = byteIndex;
        this.mask = mask;
    }

    /**
     * The flags set in the given TVR bytes; a new set the caller may change.
     */
    public static EnumSet<TerminalVerificationFlag> fromValue(byte[] tvr) {
        EnumSet<TerminalVerificationFlag> flags = EnumSet.noneOf(TerminalVerificationFlag.class);
        for (TerminalVerificationFlag flag : values()) {
            if (tvr != null && flag.byteIndex < tvr.length && (tvr[flag.byteIndex] & flag.mask) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }
}
