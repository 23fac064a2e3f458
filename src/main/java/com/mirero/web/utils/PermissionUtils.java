/*
 * Checks the fine location permission and, when it is missing, requests both fine and coarse
 * location with request code 2. It then returns false, so the caller waits for the permission
 * result.
 */
package com.mirero.web.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static boolean checkLocationPermission(Activity context) {
        // Coarse permission alone does not count as granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, LOCATION_PERMISSIONS, 2);
            return false;
        }
        return true;
    }
}
