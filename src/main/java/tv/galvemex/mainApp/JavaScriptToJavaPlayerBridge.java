/*
 * Exposes Java methods to the page running in the app's WebView and sends calls back into that
 * page's JavaScript. Calls from JS come in through the @JavascriptInterface methods. Getters
 * return JSON text built from PlaylistManager state or from Build fields. Setters parse JSON or
 * number strings and write the result into PlaylistManager or the activity. onCarouselItemEnter
 * turns a resource JSON into a playlist and launches ExoPlayer. The protected helpers go the other
 * way: each builds a JS expression and runs it with evaluateJavascript on the WebView owned by
 * mainActivity, which every method reaches through getMainActivity or the field itself.
 */
package tv.galvemex.mainApp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

import tv.galvemex.exoplayer.ExoPlayerLauncher;
import tv.galvemex.exoplayer.PlaylistManager;
import tv.galvemex.exoplayer.RequiredVideoMeta;

/**
 * Class for enclosing JavaScript exportable methods into android WebApp
 * JavaScript side with a bridge name declared and calling the methods.
 */
public class JavaScriptToJavaPlayerBridge {


    /**
     * Index into the JS-side AbstractPlayer.playerIdToImpl; JS_IM_PLAYER_EVAL_INSTANCE embeds it,
     * so evalJsPlayer always addresses that one player instance.
     */
    protected final static int JS_IMA_PLAYER_ID = 153;
    /**
     * Returned verbatim by getJsToJavaBridgeVersion.
     */
    protected final static String JS_TO_JAVA_BRIDGE_VERSION = "A3";
    //a way to eval JS against the running player instance
    protected final static String JS_IM_PLAYER_EVAL_INSTANCE = "AbstractPlayer.playerIdToImpl[" + JS_IMA_PLAYER_ID + "]";


    /**
     * transient keeps this reference out of Java serialization and out of Gson output, since Gson
     * skips transient fields by default.
     */
    private transient MainActivity mainActivity;
    /**
     * While true, returnFromVideoPage does not send homePressed to JS.
     */
    private boolean switchingToJs;

    public JavaScriptToJavaPlayerBridge(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void requestAd(String str, boolean autoplay, int videopos) {
    }

    @JavascriptInterface
    public String getAdAndContentWatchDurations() {
        // Built by string concatenation, which needs no quoting because both values are numbers;
        // for example, 30 and 120 give {"adWatchDuration": 30,"contentWatchDuration": 120}.
        return "{\"adWatchDuration\": " + PlaylistManager.getInstance().getAdsTimeWatchSeconds() + ",\"contentWatchDuration\": " + PlaylistManager.getInstance().getContentTimeWatchSeconds() + "}";
    }

    @JavascriptInterface
    public void exitApp(boolean promptUser) {
        // WebView runs JavascriptInterface methods on a background thread, so the dialog and the
        // activity start are posted to the UI thread.
        getMainActivity().runOnUiThread(() -> exitWebApp(promptUser));
    }

    @JavascriptInterface
    public String getJsToJavaBridgeVersion() {
        return JS_TO_JAVA_BRIDGE_VERSION;
    }

    /**
     * Returns a JSON object with device metadata<br>
     * { "type": type string, "manufacturer": manufacturer, "brand": brand, "osVersion": systemVersion, "name": deviceModelName, "product": product, "limitAdTracking": "true" | "false", "internalId": GAID string or "" }<br>
     * limitAdTracking and internalId are left out on Fire TV devices
     */
    @JavascriptInterface
    public String getDeviceInfoFromAndroidOs() {

        // Calling this getter is also what marks the WebView as loaded.
        getMainActivity().webViewFullyLoaded = true;
        // Boolean.TRUE.equals treats a null FIRE_TV_DEVICE as not Fire TV.
        boolean isFireTv = Boolean.TRUE.equals(getMainActivity().FIRE_TV_DEVICE);
        if (!isFireTv && getMainActivity().LMT_ENABLED != null) { //Fire tv doesn't have GAID
            // Posted to the WebView's own thread, because evaluateJavascript must be called there
            // and this method runs on the bridge thread; it is skipped until LMT_ENABLED has a
            // value.
            getMainActivity().getWebView().post(this::updateJsInternalIdAndDnt);
        }
        // LinkedHashMap keeps insertion order, so the keys come out in the order documented above.
        final Map<String, String> values = new LinkedHashMap<>();
        // If a lookup throws, the keys added before it are kept and a partial object is still
        // returned.
        try {
            values.put("type", DeviceInfo.getDeviceInfo(getMainActivity(), DeviceInfo.Device.DEVICE_TYPE));
            values.put("manufacturer", Build.MANUFACTURER);
            values.put("brand", Build.BRAND);
            values.put("osVersion", Build.VERSION.RELEASE);//system version
            values.put("name", Build.MODEL);//deviceModelName
            values.put("product", Build.PRODUCT);
            if (!isFireTv) {
                boolean isLmt = isLimitAdTrackingEnabled(getMainActivity());
                values.put("limitAdTracking", isLmt ? "true" : "false");
                String gaid = getMainActivity().GAID; //can be null
                // internalId is sent as "" whenever tracking is limited or the GAID is null or
                // empty, so the GAID goes out only when limitAdTracking is "false".
                if (!isLmt && gaid != null && !"".equals(gaid)) {
                    values.put("internalId", gaid);
                } else {
                    values.put("internalId", "");
                }
            }
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed retrieving device info : " + e.getMessage());
        }
        // org.json serializes the map and escapes each string value.
        return new JSONObject(values).toString();
    }

    /**
     * Should be called when appSdkKey is resolved using the API
     * @param jsAppInfoStr JSON string of a {@link JsAppInfo}
     */
    @JavascriptInterface
    public void setJsAppInfo(String jsAppInfoStr) {
        try {
            // JSONParser.parse returns null instead of throwing on bad syntax, so setJsAppInfo may
            // receive null; the catch covers any other exception.
            getMainActivity().setJsAppInfo(JSONParser.parse(jsAppInfoStr, JsAppInfo.class));
        } catch (Exception ex) {
            Logger.getLogger(getMainActivity().getPackageName()).warning("Failed to load JsAppInfo with error: \n" + ex);
        }

    }

    //return a JSON Object whose attribute keys are videoIds and values are video positions expressed in millis
    @JavascriptInterface
    public String getVideosPosition() {
        // A plain Gson is used here, without the int adapter that JSONParser registers.
        return new Gson().toJson(PlaylistManager.getInstance().getVideoPositionMap());
    }


    // return a JSON Object of the video favorites, keyed by videoIds
    @JavascriptInterface
    public String getVideosFavorite() {
        return new Gson().toJson(PlaylistManager.getInstance().getVideoFavoritesMap());
    }


    /**
     * Updates the favorites of the given videos.
     *
     * @param json is a JSON String containing the list of videoIds to update.
     */
    @JavascriptInterface
    public void updatePlaylistFavorites(String json) {
        try {
            // Expects a JSON array of ints such as [9,8,7]; malformed input throws, the catch logs
            // it, and setMultipleVideoFavorite is not called.
            Integer[] videoIdArray = new Gson().fromJson(json, Integer[].class);
            PlaylistManager.getInstance().setMultipleVideoFavorite(videoIdArray);
        } catch (Exception e) {
            Logger.getLogger(mainActivity.getPackageName()).warning("failed to update playlist favorites with error: \n" + e);
        }
    }


    /**
     * jsonArrayIds and jsonArrayPositionInMillis will have the same lengths
     * jsonArrayIds = [9,8,7,6,5,4]
     * jsonArrayPositionInMillis = [in_millis, in_millis, in_millis, in_millis, in_millis, in_millis]
     *
     * @param jsonArrayIds JSON array of videoIds
     * @param jsonArrayPositionInMillis JSON array of positions in millis, matching jsonArrayIds by index
     */
    @JavascriptInterface
    public void updatePlaylistVideoPositions(String jsonArrayIds, String jsonArrayPositionInMillis) {
        try {
            Gson gson = new Gson();
            Integer[] videoIdArray = gson.fromJson(jsonArrayIds, Integer[].class);
            // The two arrays are paired by index in PlaylistManager; their lengths are not
            // compared here.
            Long[] positionInMillis = gson.fromJson(jsonArrayPositionInMillis, Long[].class);
            PlaylistManager.getInstance().setMultipleVideoPosition(videoIdArray, positionInMillis);
        } catch (Exception e) {
            Logger.getLogger(mainActivity.getPackageName()).warning("failed to update playlist's video positions with error: \n" + e);
        }
    }

    @JavascriptInterface
    public void flushPlayListCache() {
        PlaylistManager.getInstance().clearCache();
    }

    @JavascriptInterface
    public void updateAdToContentRatio(String secondsStringDecimal, String adBreaksStringDecimal) {

        // Long.parseLong accepts only whole numbers: ("90","2") stores 90 and 2, but ("90","2.5")
        // throws and resets both values to 0, not just the bad one.
        long seconds, adBreaks;
        try {
            seconds = Long.parseLong(secondsStringDecimal);
            adBreaks = Long.parseLong(adBreaksStringDecimal);
        } catch (Exception ranIntoException) {
            seconds = 0;
            adBreaks = 0;
        }
        // seconds goes to the content counter and adBreaks to the ads counter, which
        // getAdToContentWatchTime and getAdAndContentWatchDurations read back.
        PlaylistManager.getInstance(mainActivity).setContentTimeWatchSeconds(seconds);
        PlaylistManager.getInstance(mainActivity).setAdsTimeWatchSeconds(adBreaks);
    }


    @JavascriptInterface
    public String getAdToContentWatchTime() {
        // The content counter is reported as numberOfSecondsWatched and the ads counter as
        // numberOfAdBreakWatched.
        return "{\"numberOfSecondsWatched\":" + PlaylistManager.getInstance(mainActivity).getContentTimeWatchSeconds()
                + ", \"numberOfAdBreakWatched\": " + PlaylistManager.getInstance(mainActivity).getAdsTimeWatchSeconds() + "}";
    }

    @JavascriptInterface
    public String getAppSDKId() {
        return PlaylistManager.getInstance().getAppSDKId();
    }

    @JavascriptInterface
    public void setDnt(String dnt) {
        // dnt must be a whole-number string such as "1" or "0"; anything else makes
        // Integer.parseInt throw, and this method has no catch.
        PlaylistManager.getInstance(mainActivity).setDnt(Integer.parseInt(dnt));//if == 1, no add can be requested
    }


    /**
     * Assign a call-back function to handle a user pressing a carousel item on JavaScript side<br>
     * Which implies packing all the content of a media to a JSON String.
     *
     * @param resource JSON parser of a video resource object
     */
    @JavascriptInterface
    public void onCarouselItemEnter(String resource) {

        // Only JsonSyntaxException is caught; convertJsonToVideoDetails already falls back to
        // field-by-field extraction, so videoData may be partly filled, and the URL check below
        // decides whether to continue.
        try {
            VideoDetailsWrap videoData = JSONParser.convertJsonToVideoDetails(resource);
            // Nothing is launched without a URL.
            if (videoData.videoUrl == null || videoData.videoUrl.isEmpty()) {
                Logger.getAnonymousLogger().warning("WebAppInterface Invalid or missing videoUrl in resource");
                return;
            }

            TimerUtils.measureTime(null);
            ArrayList<RequiredVideoMeta> playlist = videoData.makeRequiredMediaPlaylist();
            TimerUtils.measureTime("creating ArrayList<RequiredVideoMeta> playlist took ");
            TimerUtils.measureTime(null);
            // -1 is the "missing appId" value set by extractJsonManually, so the current app id is
            // kept.
            if (videoData.appId != -1) {
                PlaylistManager.setCurrentAppId(String.valueOf(videoData.appId));
            }
            // currentIndexToPlay is 0 when the index could not be read during manual extraction.
            ExoPlayerLauncher.launchExoPlayer(mainActivity, playlist, videoData.currentIndexToPlay, videoData.vast);
            TimerUtils.measureTime("launching ExoPlayer activity took ");
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Logger.getAnonymousLogger().warning("onCarouselItemEnter Failed to parse resource JSON");
        }
    }


    protected void setSwitchingToJs(boolean switchingToJs) {
        this.switchingToJs = switchingToJs;
    }

    protected boolean isSwitchingToJs() {
        return switchingToJs;
    }


    /**
     * A null LMT_ENABLED counts as not limited, but a failure during the check returns true and
     * treats tracking as limited.
     */
    protected static boolean isLimitAdTrackingEnabled(MainActivity activity) {
        try {
            boolean out = Boolean.TRUE.equals(activity.LMT_ENABLED);
            if (out) {
                Logger.getAnonymousLogger().warning("Limit Ad Tracking is enabled");
            }
            return out;
        } catch (Exception e) {
            Logger.getAnonymousLogger().severe("Failed during query of limit ad tracking");
        }
        return true;
    }


    protected void updateJsInternalIdAndDnt() {
        // The GAID is wrapped in double quotes to form a JS string literal; for example, GAID abc
        // and no limit give updateInternalIdAndDnt("abc",0);.
        String gaid = "\"" + getMainActivity().GAID + "\"";
        String dnt = isLimitAdTrackingEnabled(getMainActivity()) ? "1" : "0";
        String jsCall = "Configurator.deviceConfig.deviceInfo.updateInternalIdAndDnt(" + gaid + "," + dnt + ");";
        try {
            // A null callback means the result of the JS call is discarded.
            getWebView().evaluateJavascript(jsCall, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during evalJs updateJsInternalIdAndDnt : " + jsCall);
        }
    }

    protected void evalJsPlayer(String method) {
        // Only "." and ";" are added, so method must carry its own call syntax: "pause()"
        // evaluates AbstractPlayer.playerIdToImpl[153].pause();.
        String toEval = JS_IM_PLAYER_EVAL_INSTANCE + "." + method + ";";
        try {
            getWebView().evaluateJavascript(toEval, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during evalJsPlayer : " + method);
        }
    }

    protected void hidePlayerControls() {
        String toEval = "PageController.instance.getVideoPlayerPage().fadeOutControls();";
        try {
            getWebView().evaluateJavascript(toEval, null);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("Failed during hidePlayerControls");
        }
    }

    /**
     * Each key code maps to at most one method; codes not listed below send nothing to JS.
     */
    protected void sendKeyToJs(int code, boolean longKeyPress) {
        // maps the key code to a KeyPressHandler method on JS side

        String methodToCall = null;

        // OK keys are checked first; a long press on OK maps to contextMenu, the same as the menu
        // keys, and a short press maps to enter.
        if (isOkKey(code)) {
            if (longKeyPress) {
                methodToCall = "contextMenu";
            } else {
                methodToCall = "enter";
            }
        } else if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU || code == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
            methodToCall = "contextMenu";
        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
            methodToCall = "play";
        } else if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            methodToCall = "playPause";
        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            methodToCall = "pause";
        } else if (code == KeyEvent.KEYCODE_MEDIA_STOP) {
            methodToCall = "stop";
        } else if (code == KeyEvent.KEYCODE_SOFT_RIGHT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT) {
            methodToCall = "right";
        } else if (code == KeyEvent.KEYCODE_SOFT_LEFT || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT) {
            methodToCall = "left";
        } else if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP) {
            methodToCall = "up";
        } else if (code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN) {
            methodToCall = "down";
        } else if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            methodToCall = "fastForward";
        } else if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            methodToCall = "rewind";
        } else if (code == KeyEvent.KEYCODE_INFO) {
            methodToCall = "info";
        } else if (code == KeyEvent.KEYCODE_SEARCH) {
            methodToCall = "search";
        }
        if (methodToCall != null) {
            String toEval = "KeyPressHandler." + methodToCall + "();";
            try {
                getWebView().evaluateJavascript(toEval, null);
            } catch (Exception e) {
                Logger.getAnonymousLogger().warning("Failed during sendKeyToJs : " + toEval);
            }
        }
    }


    protected void returnFromVideoPage() {
        // Skipped while switchingToJs is set.
        if (!isSwitchingToJs()) {
            Log.d("onUserLeaveHint", "Return from video page");
            try {
                //TODO use evalJs
                getWebView().evaluateJavascript("homePressed()", null);
            } catch (Exception e) {
                Logger.getAnonymousLogger().warning("Failed notifying JS on switching from WebView : " + e.getMessage());
            }
        }
    }

    /**
     * Must run on the UI thread because it builds a dialog; exitApp posts it there.
     */
    protected void exitWebApp(boolean promptUser) {
        if (!promptUser) {
            // With promptUser false the app leaves at once; otherwise only the dialog's "Yes"
            // button does, and "No" just closes the dialog.
            buildExitIntentAndStartActivity();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("Do you want to exit ?").setPositiveButton("Yes", (dialog, which) ->
                buildExitIntentAndStartActivity()).setNegativeButton("No", (dialog, which) -> {
            dialog.cancel();
        });
        AlertDialog alertDialogue = builder.create();
        alertDialogue.show();
    }

    protected void buildExitIntentAndStartActivity() {
        // ACTION_MAIN with CATEGORY_HOME opens the home screen, which sends the app to the
        // background rather than finishing the activity.
        Intent exitIntent = new Intent(Intent.ACTION_MAIN);
        exitIntent.addCategory(Intent.CATEGORY_HOME);
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getMainActivity().startActivity(exitIntent);
    }


    protected MainActivity getMainActivity() {
        return mainActivity;
    }

    protected WebView getWebView() {
        // Looked up through the activity on every call rather than stored.
        return getMainActivity().getWebView();
    }

    protected static boolean isOkKey(int keyCode) {
        // These four keys count as OK: the D-pad centre, Enter, numpad Enter and Space.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE;
    }
}
