// Stand-in for the payment SDK's AccessoryConnectionType: how the terminal is reached.
package io.mpos.accessories;

public enum AccessoryConnectionType {
    UNKNOWN,
    EXTERNAL_ACCESSORY,
    AUDIO_JACK,
    TCP
}
