/*
 * Forwards SDK log calls to android.util.Log by level. open and close do nothing, since no state
 * is kept between calls.
 */
package io.mpos.android.internal;

import android.util.Log;

import io.mpos.platform.MposLogger;

public class AndroidMposLogger implements MposLogger {

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void log(int level, String tag, String message, Exception exception) {
        // The exception is passed on only at WARN and ERROR. Levels other than the five Log
        // constants listed are dropped without output.
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message, exception);
                break;
            case Log.ERROR:
                Log.e(tag, message, exception);
                break;
        }
    }
}
