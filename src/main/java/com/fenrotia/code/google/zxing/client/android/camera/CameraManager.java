/*
 * Keeps one process-wide instance created by init; later init calls are ignored, and get returns
 * null until init has run. openDriver opens the default camera once and attaches the preview
 * surface, and further calls while it is open do nothing. closeDriver releases it, so the next
 * openDriver opens it again.
 */
package com.fenrotia.code.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens and closes the camera for the scan screen's preview surface. MAX_FRAME_WIDTH and
 * MAX_FRAME_HEIGHT bound the framing rectangle; HomeActivity sets them by screen size.
 */
public final class CameraManager {

    public static int MAX_FRAME_WIDTH = 480;
    public static int MAX_FRAME_HEIGHT = 360;

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open returns null on a device with no back-facing camera, and this case is
            // turned into an IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
