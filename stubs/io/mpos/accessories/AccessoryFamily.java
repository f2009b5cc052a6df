// Stand-in for the payment SDK's AccessoryFamily: the terminal makes the accessory factory knows.
package io.mpos.accessories;

public enum AccessoryFamily {
    UNKNOWN,
    MOCK,
    MIURA_MPI,
    VERIFONE_E105,
    VERIFONE_VIPA,
    BBPOS_CHIPPER,
    BBPOS_WISEPAD,
    SEWOO
}
