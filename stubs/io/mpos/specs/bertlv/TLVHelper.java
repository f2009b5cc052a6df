// Stand-in for the payment SDK's TLVHelper: finds a primitive item by its tag.
package io.mpos.specs.bertlv;

import java.util.Arrays;

public final class TLVHelper {
    private TLVHelper() {
    }

    /**
     * The first primitive item whose tag equals the given bytes, or null.
     */
    public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] tag, TlvObject[] items) {
        if (items == null) {
            return null;
        }
        for (TlvObject item : items) {
            if (item instanceof PrimitiveTlv && Arrays.equals(tag, item.getTag())) {
                return (PrimitiveTlv) item;
            }
        }
        return null;
    }
}
