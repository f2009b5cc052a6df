// Stand-in for the payment SDK's PrimitiveTlv: a BER-TLV item holding a plain value.
package io.mpos.specs.bertlv;

public class PrimitiveTlv implements TlvObject {
    private final byte[] tag;
    private final byte[] value;

    public PrimitiveTlv(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    @Override
    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
