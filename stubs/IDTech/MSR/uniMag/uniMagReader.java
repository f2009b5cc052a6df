package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Stand-in for the IDTech UniMag swiper (a device no registry serves). The reader last created
 * is the one plugged in; a run or a test swipes a card's track through swipe(), as the reader
 * does once startSwipeCard() has armed it. Like the device, it reports to the listener on the
 * main thread, whichever thread called it (the app connects from a background task).
 */
public class uniMagReader {

    public enum ReaderType { UNKNOWN, UM, UM_PRO, UM_II, SHUTTLE, UM_OR_PRO }

    private static uniMagReader attached;

    private final uniMagReaderMsg listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean swiping;

    public uniMagReader(uniMagReaderMsg listener, Context context) {
        this.listener = listener;
    }

    public uniMagReader(uniMagReaderMsg listener, Context context, boolean canUseHeadset) {
        this(listener, context);
    }

    public void registerListen() {
        attached = this;
    }

    public void unregisterListen() {
        if (attached == this) {
            attached = null;
        }
    }

    public void setSaveLogEnable(boolean enable) {
    }

    public void setXMLFileNameWithPath(String path) {
    }

    public boolean loadingConfigurationXMLFile(boolean update) {
        return true;
    }

    public boolean connect() {
        connected = true;
        main.post(listener::onReceiveMsgConnected);
        return true;
    }

    public boolean connectWithProfile(StructConfigParameters profile) {
        return connect();
    }

    public boolean startAutoConfig(boolean isSaveLog) {
        main.post(() -> listener.onReceiveMsgAutoConfigCompleted(new StructConfigParameters()));
        return true;
    }

    public boolean startSwipeCard() {
        if (!connected) {
            return false;
        }
        swiping = true;
        main.post(listener::onReceiveMsgToSwipeCard);
        return true;
    }

    public void stopSwipeCard() {
        swiping = false;
    }

    public void release() {
        connected = false;
        swiping = false;
        unregisterListen();
    }

    /** A card is swiped through the attached reader: an armed reader hands its track over. */
    public static boolean swipe(String track) {
        uniMagReader reader = attached;
        if (reader == null || !reader.swiping) {
            return false;
        }
        reader.swiping = false;
        reader.main.post(() -> {
            reader.listener.onReceiveMsgProcessingCardData();
            reader.listener.onReceiveMsgCardData((byte) 0, track.getBytes());
        });
        return true;
    }
}
