package IDTech.MSR.uniMag.UniMagTools;

/**
 * Stand-in for the IDTech UniMag SDK's firmware tool; the app only holds a reference to it.
 */
public class uniMagSDKTools {
}
