// Stand-in for the payment SDK's PaymentDetailsCustomerVerificationDetailed: the cardholder
// verification method used.
package io.mpos.shared.paymentdetails;

public enum PaymentDetailsCustomerVerificationDetailed {
    UNKNOWN,
    NONE,
    SIGNATURE,
    CUSTOMER_DEVICE,
    PIN_ONLINE,
    PIN_OFFLINE_PLAINTEXT,
    PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE,
    PIN_OFFLINE_ENCIPHERED,
    PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;

    public boolean isOfflinePin() {
        return name().startsWith("PIN_OFFLINE");
    }
}
