/*
 * Checks a runtime permission, requests it when missing with an optional explanatory toast, and
 * logs the user's answer. MainActivity forwards every permission result to
 * onRequestPermissionsResult, which reacts only to request code 1.
 */
package tv.galvemex.mainApp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.logging.Logger;

public class PermissionsHandler {
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Requests only when the permission is not yet granted, so repeated calls do not prompt again
     * after a grant.
     */
    protected static void checkAndHandlePermission(Activity activity, String permission, String msg, int requestCode) {
        if (checkPermission(activity,permission)) {
            Logger.getAnonymousLogger().info("Permission for WRITE_EXTERNAL_STORAGE is already granted");
        } else {
            Logger.getAnonymousLogger().info("Missing WRITE_EXTERNAL_STORAGE permission");

            requestPermission(activity,permission,msg, requestCode);
        }
    }

    /**
     * Compares against PERMISSION_GRANTED, so a denied result gives false.
     */
    protected static boolean checkPermission(Activity activity,String permission) {
        int result = ContextCompat.checkSelfPermission(activity,permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    protected static void requestPermission(Activity activity,String permission, String msg , int requestCode) {
        // The explanation shows after an earlier refusal; the permission is asked for either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    // Callback after the user responds to the permission request
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Other request codes are ignored; an empty grantResults, as when the dialog is dismissed,
        // counts as denied.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("value", "Permission Granted");
            } else {
                Log.e("value", "Permission Denied");
            }
        }
    }

}
