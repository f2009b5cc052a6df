package IDTech.MSR.uniMag;

/**
 * Stand-in for the IDTech UniMag SDK's helpers.
 */
public class Common {

    public static String getDoubleValue(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }
}
