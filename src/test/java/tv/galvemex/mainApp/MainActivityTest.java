package tv.galvemex.mainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(activity.getString(R.string.app_url) + "&rev=" + activity.getString(R.string.app_revision_param), shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("JSInterface") instanceof JavaScriptToJavaPlayerBridge);
        assertEquals(View.GONE, activity.findViewById(R.id.fallbackLayout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
