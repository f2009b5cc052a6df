package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Stand-in for the IDTech UniMag SDK's reader callbacks (a device no registry serves).
 */
public interface uniMagReaderMsg {
    boolean getUserGrant(int command, String userData);

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgAutoConfigProgress(int progressValue);

    void onReceiveMsgAutoConfigProgress(int progressValue, double result, String profileName);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String timeoutMessage);

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgSDCardDFailed(String failureMessage);
}
