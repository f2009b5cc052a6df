/*
 * Switches the barcode view's torch from ambient light readings: at or below 30 lux it turns on,
 * above 30 it turns off. onStart registers for light events and onStop unregisters, so the two
 * should be paired. When the four-argument constructor supplies a Camera and its Parameters, the
 * same on/off change is also written as a flash mode to that camera. The isFlash flag keeps the
 * on-branch from repeating while it stays dark.
 */
package com.fenrotia.code.helper;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class LowLightSensor implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mSensorLight;
    /**
     * True once the torch has been turned on by a low reading; reset by any reading above 30.
     */
    private boolean isFlash;
    private String TAG = getClass().getName();
    private Context context;
    private DecoratedBarcodeView compoundBarcodeView;
    private Camera.Parameters parameters;
    private Camera camera;

    public LowLightSensor(Context context, DecoratedBarcodeView compoundBarcodeView) {
        this.context = context;
        this.compoundBarcodeView = compoundBarcodeView;
        initialize();
    }

    public LowLightSensor(Context context, DecoratedBarcodeView compoundBarcodeView, Camera.Parameters parameters, Camera camera) {
        this.context = context;
        this.compoundBarcodeView = compoundBarcodeView;
        this.camera = camera;
        this.parameters = parameters;
        initialize();
    }

    private void initialize() {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Without a light sensor, onStart registers nothing and the torch is never switched
        // automatically.
        if (mSensorLight == null) {
            Log.e(TAG, "No Sensor");
        }
    }

    public void onStart() {
        if (mSensorLight != null) {
            mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Removes this listener from every sensor it was registered for.
     */
    public void onStop() {
        mSensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int sensorType = sensorEvent.sensor.getType();
        // For a light sensor, values[0] is the ambient level in lux.
        float currentValue = sensorEvent.values[0];
        switch (sensorType) {
            case Sensor.TYPE_LIGHT:
                Log.e(TAG, "Light Sensor value: " + currentValue);
                // Turn the torch on in low light and off again once it is brighter
                if (currentValue <= 30 && !isFlash) {
                    isFlash = true;
                    compoundBarcodeView.setTorchOn();
                    if (parameters != null && camera != null) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);

                    }
                } else if (currentValue > 30) {
                    // Runs for every reading above 30, so the off calls repeat even while the
                    // torch is already off.
                    isFlash = false;
                    compoundBarcodeView.setTorchOff();
                    if (parameters != null && camera != null) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                }
                break;
            case Sensor.TYPE_PROXIMITY:
                Log.e(TAG, "Proximity Sensor value: " + currentValue);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
