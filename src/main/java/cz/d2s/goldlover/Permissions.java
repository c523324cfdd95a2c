/*
 * Checks and requests one fixed list of four runtime permissions together; allGranted is true only
 * when every one of them is granted.
 */
package cz.d2s.goldlover;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions the jobs need: receiving and reading SMS, and the location.
 */
public class Permissions {

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static boolean allGranted(Context context) {
        for (String permission : PERMISSIONS) {
            // Stops at the first permission not granted, so a partial grant counts as not granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void request(Activity activity) {
        // Request code 1 marks the answer that arrives in the activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
    }
}
