/*
 * Checks one runtime permission and, if it is not granted, starts the system request and returns
 * false; the user's answer later arrives in the activity's permission-result callback with the
 * given requestCode.
 */
package com.gallelix.copypaste;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode){
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }
}
