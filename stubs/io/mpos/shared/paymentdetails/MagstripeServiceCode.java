// Stand-in for the payment SDK's MagstripeServiceCode: the three-digit ISO 7813 service code.
package io.mpos.shared.paymentdetails;

public class MagstripeServiceCode {
    private final String code;

    public MagstripeServiceCode(String code) {
        this.code = code;
    }

    /**
     * First digit 2 or 6: the card has a chip.
     */
    public boolean serviceCodeIndicatesChipPresent() {
        return code.charAt(0) == '2' || code.charAt(0) == '6';
    }

    /**
     * Third digit 3 is ATM only and 4 cash only; the others allow goods and services.
     */
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        return code.charAt(2) != '3' && code.charAt(2) != '4';
    }

    /**
     * Third digit 0, 3 or 5: PIN required.
     */
    public boolean serviceCodeIndicatesPINRequired() {
        return code.charAt(2) == '0' || code.charAt(2) == '3' || code.charAt(2) == '5';
    }
}
