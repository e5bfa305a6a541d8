package tv.galvemex.mainApp;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Shows the app's version and the bridge's version when the INFO key reaches the main screen.
 */
public class CoreVersionAnnouncer {
    private final MainActivity mainActivity;

    public CoreVersionAnnouncer(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_INFO) return false;
        String versionName;
        try {
            versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
        }
        Toast.makeText(mainActivity, "Version " + versionName + " (bridge "
                + JavaScriptToJavaPlayerBridge.JS_TO_JAVA_BRIDGE_VERSION + ")", Toast.LENGTH_LONG).show();
        return true;
    }
}
