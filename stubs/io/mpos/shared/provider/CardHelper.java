// Stand-in for the payment SDK's CardHelper: expiry date from track 2 ("PAN=YYMM...").
package io.mpos.shared.provider;

public final class CardHelper {
    private CardHelper() {
    }

    /**
     * The four YYMM digits after the field separator ('=' or 'D'), or null.
     */
    public static String parseExpiryDateFromTrack2(String track2) {
        int separator = track2.indexOf('=');
        if (separator < 0) {
            separator = track2.indexOf('D');
        }
        if (separator < 0 || track2.length() < separator + 5) {
            return null;
        }
        return track2.substring(separator + 1, separator + 5);
    }

    public static String expiryMonthFromExpiryDate(String expiryDate) {
        return expiryDate.length() == 4 ? expiryDate.substring(2, 4) : null;
    }

    public static String expiryYearFromExpiryDate(String expiryDate) {
        return expiryDate.length() == 4 ? expiryDate.substring(0, 2) : null;
    }
}
