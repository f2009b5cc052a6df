// Stand-in for the payment SDK's TlvObject: one BER-TLV item, known by its tag bytes.
package io.mpos.specs.bertlv;

public interface TlvObject {
    byte[] getTag();
}
