package tv.galvemex.mainApp;

import android.app.Activity;

import java.util.logging.Logger;

import tv.galvemex.exoplayer.PlaylistManager;

/**
 * Applies the app's consent setting at start: the COPPA value of the ad requests follows whether
 * the app is for under-age users. The web app's app info may set another value later.
 */
public class ConsentHandler {
    private final Activity activity;
    private final boolean underageUsers;

    public ConsentHandler(Activity activity, boolean underageUsers) {
        this.activity = activity;
        this.underageUsers = underageUsers;
    }

    /**
     * @param debugMode logs what was applied
     * @param reset     nothing shows what it would change, so it has no effect
     */
    public void initConsent(boolean debugMode, boolean reset) {
        String coppa = underageUsers ? "1" : "0";
        PlaylistManager.getInstance(activity).setCoppa(coppa);
        if (debugMode) {
            Logger.getLogger(activity.getPackageName()).info("consent applied: coppa = " + coppa);
        }
    }
}
