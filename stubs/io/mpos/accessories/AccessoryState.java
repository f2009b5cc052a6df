// Stand-in for the payment SDK's AccessoryState; the project code reads no state.
package io.mpos.accessories;

public enum AccessoryState {
}
