package IDTech.MSR.XMLManager;

/**
 * Stand-in for the IDTech UniMag SDK's reader profile.
 */
public class StructConfigParameters {

    private String modelNumber = "";

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}
