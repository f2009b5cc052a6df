// Stand-in for the payment SDK's MposLogger; levels are android.util.Log's.
package io.mpos.platform;

public interface MposLogger {
    void open();

    void close();

    void log(int level, String tag, String message, Exception exception);
}
