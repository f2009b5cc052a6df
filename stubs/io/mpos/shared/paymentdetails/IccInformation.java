// Stand-in for the payment SDK's IccInformation: the encrypted (SRED) chip data and its key serial.
package io.mpos.shared.paymentdetails;

public class IccInformation {
    private final String sredData;
    private final String sredKSN;

    public IccInformation(String sredData, String sredKSN) {
        this.sredData = sredData;
        this.sredKSN = sredKSN;
    }

    public String getSredData() {
        return sredData;
    }

    public String getSredKSN() {
        return sredKSN;
    }
}
