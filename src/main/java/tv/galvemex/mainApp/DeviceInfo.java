package tv.galvemex.mainApp;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Device values reported to the web app through the bridge.
 */
public class DeviceInfo {

    public enum Device {
        DEVICE_TYPE
    }

    /**
     * DEVICE_TYPE, the one value asked for, gives "tv" when the UI mode is television, else "mobile".
     */
    public static String getDeviceInfo(Context context, Device device) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return isTv ? "tv" : "mobile";
    }
}
