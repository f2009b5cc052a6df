/*
 * Runs callbacks on the given Handler's thread by posting them, so fire returns before the
 * runnable runs. Without a handler, the runnable runs at once on the caller's thread.
 */
package io.mpos.android.internal;

import android.os.Handler;

import io.mpos.platform.EventDispatcher;

public class AndroidEventDispatcher implements EventDispatcher {

    private Handler mMainThreadHandler;

    public AndroidEventDispatcher(Handler mainThreadHandler) {
        mMainThreadHandler = mainThreadHandler;
    }

    @Override
    public void fire(Runnable runnable) {
        if (mMainThreadHandler != null) {
            mMainThreadHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
