// Stand-in for the payment SDK's MagstripeInformation: what a swipe gave.
package io.mpos.shared.paymentdetails;

public class MagstripeInformation {
    private final String sredData;
    private final String sredKSN;
    private final String maskedTrack2;
    private final MagstripeServiceCode serviceCode;

    public MagstripeInformation(String sredData, String sredKSN, String maskedTrack2, MagstripeServiceCode serviceCode) {
        this.sredData = sredData;
        this.sredKSN = sredKSN;
        this.maskedTrack2 = maskedTrack2;
        this.serviceCode = serviceCode;
    }

    public String getSredData() {
        return sredData;
    }

    public String getSredKSN() {
        return sredKSN;
    }

    public String getMaskedTrack2() {
        return maskedTrack2;
    }

    public MagstripeServiceCode getServiceCode() {
        return serviceCode;
    }
}
