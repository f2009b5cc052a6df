// Stand-in for the payment SDK's AccessoryType; the project code sets no type.
package io.mpos.accessories;

public enum AccessoryType {
}
