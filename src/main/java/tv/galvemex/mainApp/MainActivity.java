/*
 * Hosts the web app in a full-screen WebView and connects it to native playback. onCreate starts
 * consent handling, routes the back key to the page, requests the app set ID, builds the start URL
 * from resources, and configures the WebView with the JSInterface bridge and URL routing. It then
 * shows either the WebView or the no-internet fallback layout. Values passed to setJsAppInfo flow
 * into the PlaylistManager singleton. Once webViewFullyLoaded is true, onResume asks page script
 * to refresh favorites, position and ad ratio, and key presses reach CoreVersionAnnouncer before
 * the default handling.
 */
package tv.galvemex.mainApp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import tv.galvemex.exoplayer.PlaylistManager;

public class MainActivity extends AppCompatActivity {
    private CoreVersionAnnouncer coreVersionAnnouncer;
    protected WebView webView;
    private InternetConnectivityManager connectivityManager;
    private LinearLayout noInternetFallBack;
    /**
     * Stays null until prepareWebView sets it from the user agent; when true, onStop ends the
     * process.
     */
    protected Boolean FIRE_TV_DEVICE = null;
    protected String GAID = null;
    protected Boolean LMT_ENABLED = null;
    /**
     * onResume runs its refresh script only after this becomes true, because the page functions it
     * calls must already exist.
     */
    protected boolean webViewFullyLoaded = false;
    protected boolean inVideoPlayerPage = false;
    /**
     * Static, and replaced on every prepareWebView call, so it holds the bridge of the most
     * recently created activity; getJsToJavaBridge returns it.
     */
    protected static JavaScriptToJavaPlayerBridge jsToJavaBridge;
private JsAppInfo jsAppInfo;
    /**
     * A null argument is ignored and keeps the previous info. Otherwise the info is stored both
     * here and in JsAppInfo.instance, which VideoDetailsWrap reads when it builds playlists.
     * App-level coppa, dnt, mpaa, IAB category and PPID are then copied into PlaylistManager.
     */
    protected void setJsAppInfo(JsAppInfo jsAppInfo){
        if(jsAppInfo==null) return;
        this.jsAppInfo = jsAppInfo;
        JsAppInfo.instance = jsAppInfo;
        final PlaylistManager playlistManager = PlaylistManager.getInstance(MainActivity.this);
        playlistManager.setCoppa(jsAppInfo.getCoppa());
        // dnt arrives as a string and is set only when present; a non-numeric value throws
        // NumberFormatException here, so mpaa, IAB and PPID below are not applied.
        if (jsAppInfo.getDnt() != null) playlistManager.setDnt(Integer.parseInt(jsAppInfo.getDnt()));
        playlistManager.setGeneralMpaa(jsAppInfo.getMpaa());
        playlistManager.setGeneralIab(jsAppInfo.getIabCat());
        playlistManager.setPpid(jsAppInfo.getPpid());

        Logger.getLogger(MainActivity.this.getPackageName()).info("finished setting jsAppInfo to playlist");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getRotation gives a quarter-turn index from 0 to 3, so ROTATION_270 (3) is logged as 270
        // degrees; the orientation branches below only log.
        int rotation = ((WindowManager) getSystemService(MainActivity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        super.onConfigurationChanged(newConfig);
        int degRotation = 90*rotation;
        Logger.getAnonymousLogger().info("Rotation : " +degRotation +" deg  ;  new : "+newConfig.orientation    );
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

        // Must exist before any key event, since onKeyDown calls it without a null check.
        coreVersionAnnouncer = new  CoreVersionAnnouncer(this);

        setTheme(R.style.Theme_AppCompat);
        final boolean reallyUnderageUsers = getApplicationContext().getResources().getBoolean(R.bool.app_underage_users);
        final boolean isDebugMode = getApplicationContext().getResources().getBoolean(R.bool.consent_debug_mode);

        new ConsentHandler(MainActivity.this, reallyUnderageUsers).initConsent(isDebugMode, false);

        // Enabled from the start, so the system back key never closes the activity directly; the
        // page's backPressed() decides what happens.
        getOnBackPressedDispatcher().addCallback(this, getBackPressCallback());

        // Runs asynchronously; the ID reaches PlaylistManager whenever the task succeeds,
        // independent of page loading.
        setAppSDKIdListener();
        setContentView(R.layout.activity_main);
        // The sticky immersive flags are applied after setContentView; hideSystemUI later replaces
        // them on each focus gain.
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiOptions());
        try {
            // requireNonNull turns a missing action bar into an exception that the empty catch
            // swallows.
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (Exception ignored) {
        }
        String url = getApplicationContext().getResources().getString(R.string.app_url);
        try {
            String rev = getApplicationContext().getResources().getString(R.string.app_revision_param);
            // Appended with "&", so app_url is expected to carry a query already; for example
            // "…?a=1" with rev "42" becomes "…?a=1&rev=42", and an empty rev leaves the URL
            // unchanged.
            if(!rev.isEmpty()) url += "&rev="+rev;
        }catch (Exception e){
            Logger.getAnonymousLogger().warning("Missing rev query param : specific app resources will be computed from server rather than from the CDN");
        }

        // Creates the PlaylistManager singleton early, before the page or setJsAppInfo can use it.
        PlaylistManager.getInstance(MainActivity.this);

        connectivityManager = new InternetConnectivityManager(this);
        noInternetFallBack = findViewById(R.id.fallbackLayout);

        // Wired before prepareWebView; the listener reads webView only when clicked, by which time
        // it is set.
        initNoInternetRetryButton();
        prepareWebView(url);
        // A one-time check picks the first screen; connection failures after that are handled in
        // onReceivedError.
        if (!connectivityManager.isInternetAvailable()) {
            showFallbackScreen();
        } else showWebViewScreen();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null&&webViewFullyLoaded) {
            final String js =
                                    "   ImaAndroidPlayer.updateFavoritesUsingAndroid();" +
                                    "   ImaAndroidPlayer.updateVideoPositionUsingAndroid();" +
                                    "   ImaAndroidPlayer.updateAdToContentRatioUsingAndroid();" +
                                    "   console.log('updated favorites, video position and adsToContentRatio from android');";

            Logger.getLogger(MainActivity.this.getPackageName()).log(Level.FINE, "running script: \n" + js);
            getWebView().evaluateJavascript(js, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // killProcess ends the process at once, so the callback release below matters only on
        // other devices.
        if (FIRE_TV_DEVICE) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        if(connectivityManager != null && connectivityManager.isAssigned()) {
            connectivityManager.unassignCallbacks();
        }
    }
    /**
     * Only success is handled; if the task fails, PlaylistManager never receives an app set ID.
     */
    private void setAppSDKIdListener() {
        Context appContext = getApplicationContext();
        AppSetIdClient client = AppSet.getClient(appContext);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        task.addOnSuccessListener(appSetIdInfo -> {
            String id = appSetIdInfo.getId();
            PlaylistManager.getInstance(appContext).setAppSDKId(id);
        });
    }

    private void initNoInternetRetryButton() {
        Button retryButton = findViewById(R.id.retryButton);
        // A null button means the layout has no retry control, so nothing is wired.
        if (retryButton == null) return;
        retryButton.setOnClickListener(view -> {
            // Reload runs before showing the WebView so the error page is replaced by a fresh
            // load.
            if (connectivityManager.isInternetAvailable()) {
                webView.reload();
                showWebViewScreen();
            } else {
                Toast.makeText(MainActivity.this, "Still can't connect to internet", Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on every focus gain because dialogs or system gestures can clear the
        // visibility flags.
        if (hasFocus) hideSystemUI();
    }


    /**
     * Uses non-sticky immersive mode, unlike getFullScreenUiOptions; after the first focus gain
     * this flag set is the one in force.
     */
    private void hideSystemUI() {
        // Enables regular immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }
    //show
    @SuppressLint("InlinedApi")
    private void showSystemUI() {
        // Keeps the layout flags so content stays laid out full-size while the bars show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void prepareWebView(String url) {
        webView = findViewById(R.id.wv);
        webView.setBackgroundColor(Color.TRANSPARENT);
        prepareWebSettings(webView);
        // Read after prepareWebSettings so it reflects the configured settings.
        final String templateAgent = webView.getSettings().getUserAgentString();
// isAmazonFireTvDevice reads webView, so this must come after the findViewById above.
FIRE_TV_DEVICE = isAmazonFireTvDevice();
        if(FIRE_TV_DEVICE) Logger.getAnonymousLogger().info("Amazon FireTV detected : "+templateAgent);
        else  Logger.getAnonymousLogger().info("User agent : "+templateAgent);


        jsToJavaBridge = new JavaScriptToJavaPlayerBridge(this);
        // Every page this WebView loads can call the bridge as JSInterface, which is why
        // openOutsidePage hands pages from other hosts to the system.
        webView.addJavascriptInterface(jsToJavaBridge, "JSInterface");
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Pages from the web app's own host are loaded explicitly, and true is returned so
                // the WebView does not load them a second time.
                if (openOutsidePage(request.getUrl())) return true;
                view.loadUrl(request.getUrl().toString());
                return true; // Indicate that we have handled this URL
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                return openOutsidePage(Uri.parse(url)); // Only the web app's own pages are left to the WebView
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                // Only main-frame failures from DNS lookup, connection or timeout switch to the
                // fallback; sub-resource errors and other codes leave the page shown.
                if (request.isForMainFrame() && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {
                    showFallbackScreen();
                }
            }
        });
        // Supplies the blank video poster; setExtraWorkForView would replace this client.
        webView.setWebChromeClient(new WebChromeClientCustomPoster());
        webView.loadUrl(url);

    }


    /**
     * A page of another host than the web app's never runs beside the bridge: it is handed to the
     * system instead.
     * @return true unless the page is the web app's own
     */
    private boolean openOutsidePage(Uri url) {
        // Compares hosts with Objects.equals. A link such as mailto: has no host while app_url has
        // one, so the hosts differ and the link goes to the system.
        if (Objects.equals(url.getHost(), Uri.parse(getString(R.string.app_url)).getHost())) return false;
        try {
            // Still returns true when no app handles the intent, so the WebView never loads the
            // foreign page.
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Logger.getAnonymousLogger().warning("No app can open " + url);
        }
        return true;
    }

    /**
     * Installing this client replaces WebChromeClientCustomPoster, so the blank video poster would
     * no longer apply.
     */
    private void setExtraWorkForView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Any prompt whose message mentions "clipboard" is cancelled; all other prompts
                // get the default handling.
                if (message.contains("clipboard")) {
                    // Deny clipboard prompts
                    result.cancel();
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }


    /**
     * Looks for the "AFT" marker in the WebView user agent; a null agent gives false, and webView
     * must already be assigned.
     */
    protected boolean isAmazonFireTvDevice() {
        String web_settings_agent = webView.getSettings().getUserAgentString();
        return (web_settings_agent!=null&&web_settings_agent.contains("AFT"));
    }


    protected void makeFullScreen() {

    }

    protected void prepareWebSettings(WebView webView) {
        final WebSettings settings = webView.getSettings();
        // These settings must be set before loadUrl so the first page gets script, DOM storage and
        // autoplay.
        settings.setSafeBrowsingEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // this makes webview autoplay media
    }


    private OnBackPressedCallback getBackPressCallback() {
        // Every back press is forwarded to the page's backPressed() script; the activity itself
        // never handles it.
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Execute JavaScript to simulate the back button press
                getWebView().evaluateJavascript("backPressed()", null);

            }
        };
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.getAnonymousLogger().info("onUserLeaveHint : MainActivity");
super.onUserLeaveHint();
    }

    protected WebView getWebView() {
        return webView;
    }

    /**
     * The sticky immersive set used in onCreate, before the first focus gain.
     */
    protected static int getFullScreenUiOptions() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Only keeps the activity reference; it declares no methods that page script could call.
     */
    private static class WebAppInterface {
        private final MainActivity mContext;

        /**
         * Instantiate the interface and set the context
         */
        public WebAppInterface(MainActivity c) {
            mContext = c;
        }


    }



    /**
     * WebView draws this bitmap before a video's first frame; a new 10x10 bitmap is created on
     * every call.
     */
    private static class WebChromeClientCustomPoster extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Return a custom transparent placeholder
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // 10x10 transparent placeholder
        }
    }

    protected JavaScriptToJavaPlayerBridge getJsToJavaBridge() {
        return jsToJavaBridge;
    }

    /**
     * Forwards results to PermissionsHandler, which only logs the outcome for its write-storage
     * request code.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsHandler.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * If a view is missing, the resulting exception is logged instead of crashing, and the
     * visibility stays as it was.
     */
    private void showFallbackScreen() {
        try {
            noInternetFallBack.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.getLogger(MainActivity.this.getPackageName()).warning("Failed on showFallbackScreen because \n" + e);
        }
    }
    private void showWebViewScreen() {
        try {
            webView.setVisibility(View.VISIBLE);
            noInternetFallBack.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.getLogger(MainActivity.this.getPackageName()).warning("Failed on showWebViewScreen because \n" + e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The announcer gets the key first; when it returns true, the default handling is skipped.
        return coreVersionAnnouncer.onKeyDown(keyCode, event)||super.onKeyDown(keyCode, event);
    }


}
