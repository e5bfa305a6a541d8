/*
 * Robolectric tests of MainActivity, the screen that hosts the web app in a WebView. They cover
 * start-up loading and settings, which links stay inside, COPPA consent at start, the offline
 * fallback view and its retry, back and resume forwarded to page JavaScript, key handling,
 * connectivity callbacks and the permission helper. Helpers at the top control the shadow
 * connectivity and build WebResourceError and WebResourceRequest objects. These let the tests call
 * WebViewClient callbacks directly with chosen addresses and error codes.
 */
package tv.galvemex.mainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import tv.galvemex.exoplayer.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static and package-visible so other tests can reach the application's shadow
     * ConnectivityManager.
     */
    static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Online means a connected Wi-Fi NetworkInfo; offline means no active network at all.
     */
    static void setOnline(boolean online) {
        connectivity().setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wv));
    }

    /**
     * Supplies only the error code and a description derived from it.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    /**
     * A dynamic proxy: getUrl returns the parsed address, isForMainFrame returns the given flag,
     * and every other method answers true.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : true);
    }

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = webView(activity);
        // The revision parameter is appended with "&rev=", so the loaded address is app_url
        // followed by that suffix.
        assertEquals(activity.getString(R.string.app_url) + "&rev=" + activity.getString(R.string.app_revision_param), shadow.getLastLoadedUrl());
        // The bridge is registered under the name JSInterface, which is the name the page's
        // scripts use.
        assertTrue(shadow.getJavascriptInterface("JSInterface") instanceof JavaScriptToJavaPlayerBridge);
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        // Passes when the action bar is absent or hidden.
        assertTrue(activity.getSupportActionBar() == null || !activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.fallbackLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
    }

    @Test
    public void linksOfTheWebAppStayInTheWebViewAndOthersOpenOutside() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = webView(activity).getWebViewClient();
        // A localhost:8080 link is handled by loading it in the WebView itself, and no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), request("http://localhost:8080/page2.html", true)));
        assertEquals("http://localhost:8080/page2.html", webView(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other hosts open through an intent carrying the address as data, for both the request
        // and the String overloads, and the WebView stays on its last page.
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), request("https://example.com/", true)));
        assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), "https://example.com/other"));
        assertEquals(Uri.parse("https://example.com/other"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("http://localhost:8080/page2.html", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void consentAtStartSetsCoppaFromTheUnderAgeSetting() {
        // The coppa value is preset to "1"; with no under-age setting stored, starting the
        // activity sets it to "0".
        PlaylistManager.getInstance(RuntimeEnvironment.getApplication()).setCoppa("1");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("0", PlaylistManager.getInstance().getCoppa());
    }

    @Test
    public void offlineStartShowsTheFallbackAndRetryReloadsOnceOnline() {
        // Going offline before setup makes start-up show the fallback and hide the WebView.
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View fallback = activity.findViewById(R.id.fallbackLayout);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals(View.GONE, activity.getWebView().getVisibility());

        // Retrying while still offline only shows a toast and does not reload.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("Still can't connect to internet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, webView(activity).getReloadInvocations());

        setOnline(true);
        // Once online, a retry reloads exactly once and swaps the two views back.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(1, webView(activity).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
        assertEquals(View.GONE, fallback.getVisibility());
    }

    @Test
    public void onlyNetworkErrorsOfThePageLoadShowTheFallback() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = webView(activity).getWebViewClient();
        WebResourceRequest request = request("http://localhost/", true);
        View fallback = activity.findViewById(R.id.fallbackLayout);

        // An error on a sub-resource is ignored even for a host lookup failure; on the main frame,
        // a bad address is ignored but a host lookup failure shows the fallback.
        client.onReceivedError(activity.getWebView(), request("http://localhost/missing.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.GONE, fallback.getVisibility());
        client.onReceivedError(activity.getWebView(), request, error(WebViewClient.ERROR_BAD_URL));
        assertEquals(View.GONE, fallback.getVisibility());
        client.onReceivedError(activity.getWebView(), request, error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals(View.GONE, activity.getWebView().getVisibility());
    }

    @Test
    public void backAsksThePageToGoBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back is not handled natively; it evaluates backPressed() in the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("backPressed()", webView(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void resumeUpdatesThePageOnlyAfterItLoaded() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Before the page has called the bridge, resuming evaluates no JavaScript.
        controller.pause().resume();
        assertNull(webView(activity).getLastEvaluatedJavascript());

        // A bridge call from the page marks it as loaded, so the next resume evaluates one script
        // calling the three update functions.
        activity.getJsToJavaBridge().getDeviceInfoFromAndroidOs();
        controller.pause().resume();
        String js = webView(activity).getLastEvaluatedJavascript();
        assertTrue(js.contains("ImaAndroidPlayer.updateFavoritesUsingAndroid();"));
        assertTrue(js.contains("ImaAndroidPlayer.updateVideoPositionUsingAndroid();"));
        assertTrue(js.contains("ImaAndroidPlayer.updateAdToContentRatioUsingAndroid();"));
    }

    @Test
    public void infoKeyAnnouncesTheVersionsAndOtherKeysGoOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ordinary keys return false and show no toast, so they go on to normal handling.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The info key is consumed and announces the app version and the bridge version in a
        // toast.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO)));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("1.0") && toast.contains(JavaScriptToJavaPlayerBridge.JS_TO_JAVA_BRIDGE_VERSION));
    }

    @Test
    public void stopUnassignsTheConnectivityCallbacks() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup registers exactly one network callback, and stopping the activity removes it.
        assertEquals(1, connectivity().getNetworkCallbacks().size());
        controller.pause().stop();
        assertTrue(connectivity().getNetworkCallbacks().isEmpty());
    }

    @Test
    public void permissionsAreLoggedCheckedAndRequestedOrExplained() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int code = PermissionsHandler.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;

        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Results are logged under the tag "value", one entry per call in the order the calls were
        // made.
        assertEquals("Permission Denied", ShadowLog.getLogsForTag("value").get(0).msg);
        assertEquals("Permission Granted", ShadowLog.getLogsForTag("value").get(1).msg);

        // Without a rationale pending, the permission is requested straight away.
        PermissionsHandler.checkAndHandlePermission(activity, permission, "Storage is needed", code);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, first.requestedPermissions[0]);

        // after a refusal it is explained and asked for again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // With a rationale pending, the message is toasted and a new request is made.
        PermissionsHandler.checkAndHandlePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage is needed", code);
        assertEquals("Storage is needed", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity).grantPermissions(permission);
        // Once granted, checkPermission reports true.
        assertTrue(PermissionsHandler.checkPermission(activity, permission));
    }
}
