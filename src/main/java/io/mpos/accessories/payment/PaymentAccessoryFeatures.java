/*
 * Capabilities a payment accessory can report, from card reading methods to encryption, keypad and
 * transaction modes.
 */
package io.mpos.accessories.payment;

public enum PaymentAccessoryFeatures {
    NONE,
    MAGNETIC_STRIPE,
    ICC,
    NFC,
    EMV_KERNEL,
    SRED_ENCRYPTION,
    PIN_ENCRYPTION,
    KEYPAD,
    DISPLAY,
    ONLINE_TRANSACTIONS,
    OFFLINE_TRANSACTIONS,
    OFFLINE_PIN,
    REFUND,
    STYLED_SCREENS
}
