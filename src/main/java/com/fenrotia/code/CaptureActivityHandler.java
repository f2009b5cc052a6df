/*
 * Declares a final subclass of android.os.Handler that adds no behaviour.
 */
package com.fenrotia.code;

import android.os.Handler;

public final class CaptureActivityHandler extends Handler {
}
