package com.fenrotia.runtime.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Checks runtime permissions against the Context passed to the constructor.
 */
public class RunTimePermissions {

    private Context context;


    public  RunTimePermissions(Context context){
        this.context = context;
    }


    /**
     *      Permission Used In Apk
     * @return
     *      True = All permission are granted
     *      False = for one or more permission not granted
     */
    public boolean hasPermissions(String... permissions) {
        // Stops at the first permission that is not granted. Called with no arguments, it returns
        // true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
