/*
 * Robolectric tests of the JavaScript bridge that MainActivity's web page calls. They cover
 * carousel clicks that fill PlaylistManager and start ExoPlayerActivity, device info, app-level
 * macros, stored positions, favourites and watch times, and leaving the app. Each test builds a
 * fresh MainActivity, takes its bridge, and clears the PlaylistManager cache and the JsAppInfo
 * singleton, because both outlive a single activity. Bridge methods take and return JSON strings,
 * so the results are checked by parsing them with JSONObject.
 */
package tv.galvemex.mainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.galvemex.exoplayer.ExoPlayerActivity;
import tv.galvemex.exoplayer.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptToJavaPlayerBridgeTest {
    /**
     * Points at localhost, and its macros are filled in by the click tests with the clicked item's
     * values.
     */
    private static final String VAST = "http://localhost/vast?vid={videoid}&cat={catid_vidid}&t={videotitle}&c={coppa}&iab={iabcategory}&ppid={ppid}";
    private MainActivity activity;
    private JavaScriptToJavaPlayerBridge bridge;
    private PlaylistManager playlistManager;

    @Before
    public void startTheMainScreen() {
        // setup() runs the activity through create, start and resume, so the bridge exists before
        // a test uses it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getJsToJavaBridge();
        playlistManager = PlaylistManager.getInstance();
        playlistManager.clearCache();
        JsAppInfo.instance = null;
    }

    /** A carousel click on the item with id 2, the second of a category of three. */
    static String carouselClick(String videoUrl, String apps) {
        StringBuilder items = new StringBuilder();
        for (int id = 1; id <= 3; id++) {
            items.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"videoUrl\":\"file:///v").append(id)
                    .append(".mkv\",\"details\":{\"name\":\"Video ").append(id).append("\",\"length\":1200,\"iabCat\":\"IAB1\"}}");
        }
        // A null videoUrl leaves the key out, and apps is inserted raw, so callers pass either a
        // JSON array like [42] or a quoted string like "all".
        return "{\"resource\":{\"id\":2," + (videoUrl == null ? "" : "\"videoUrl\":\"" + videoUrl + "\",")
                + "\"details\":{\"name\":\"Video 2\"}},\"appId\":42,\"indexInParentCategory\":1,\"vast\":\"" + VAST + "\","
                + "\"parentCategory\":{\"id\":5,\"name\":\"Drama\",\"iabCat\":\"IAB1\",\"apps\":" + apps + ",\"contentResourceIds\":[" + items
                + "],\"contentResourceIdsToCategory\":{\"2\":{\"categoryId\":5,\"categoryName\":\"Drama\"}}}}";
    }

    private void assertPlayerStartedOnTheSecondOfThree(int categoryId) {
        // Expects the player to be started with all three items, the clicked id 2 as current and
        // app id 42 stored as text. In the VAST, cat joins the category id and the video id, the
        // title is encoded, IAB1 comes from the item, and coppa and ppid are whatever the manager
        // holds.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, playlistManager.getPlaylist().size());
        assertEquals(2, playlistManager.getCurrentVideo().getVideoId());
        assertEquals("42", PlaylistManager.getCurrentAppId());
        assertEquals("http://localhost/vast?vid=2&cat=" + categoryId + "_2&t=Video%202&c=" + playlistManager.getCoppa() + "&iab=IAB1&ppid="
                + playlistManager.getPpid(), playlistManager.getVastForCurrentVideo());
    }

    @Test
    public void carouselClickStartsThePlayerOnTheClickedItem() {
        // With apps [42] the click parses into its class and the category map supplies 5.
        bridge.onCarouselItemEnter(carouselClick("file:///v2.mkv", "[42]"));
        assertPlayerStartedOnTheSecondOfThree(5);
    }

    @Test
    public void carouselClickThatDoesNotFitTheClassIsReadByHand() {
        // read by hand, the category map is left out, so the category id is 0
        bridge.onCarouselItemEnter(carouselClick("file:///v2.mkv", "\"all\""));
        assertPlayerStartedOnTheSecondOfThree(0);
    }

    @Test
    public void carouselClickWithoutAVideoAddressStartsNothing() {
        // Without a video address no activity is started.
        bridge.onCarouselItemEnter(carouselClick(null, "[42]"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceInfoDescribesTheDevice() throws Exception {
        JSONObject info = new JSONObject(bridge.getDeviceInfoFromAndroidOs());
        // Under Robolectric's default UI mode the type is "mobile", ad tracking is not limited and
        // the internal id is empty.
        assertEquals("mobile", info.getString("type"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals(Build.MODEL, info.getString("name"));
        assertEquals(Build.PRODUCT, info.getString("product"));
        assertEquals("false", info.getString("limitAdTracking"));
        assertEquals("", info.getString("internalId"));

        // Switching the UI mode to television changes only the reported type, to "tv".
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("tv", new JSONObject(bridge.getDeviceInfoFromAndroidOs()).getString("type"));
    }

    @Test
    public void appInfoReachesThePlaylistAndMalformedAppInfoChangesNothing() {
        bridge.setJsAppInfo("{\"appLevelMacros\":{\"coppa\":\"0\",\"iabCat\":\"IAB9\",\"mpaa\":\"PG\",\"ppid\":\"p-1\",\"dnt\":\"1\"},\"contentIdToContentResource\":{}}");
        // The truncated second call must not undo the first; the dnt text "1" is stored as the int
        // 1.
        bridge.setJsAppInfo("{\"appLevelMacros\":");
        assertEquals("0", playlistManager.getCoppa());
        assertEquals(1, playlistManager.getDnt());
        assertEquals("PG", playlistManager.getGeneralMpaa());
        assertEquals("IAB9", playlistManager.getGeneralIab());
        assertEquals("p-1", playlistManager.getPpid());
        // without a dnt the other macros still arrive
        bridge.setJsAppInfo("{\"appLevelMacros\":{\"coppa\":\"0\",\"iabCat\":\"IAB9\",\"mpaa\":\"R\",\"ppid\":\"p-1\"},\"contentIdToContentResource\":{}}");
        assertEquals("R", playlistManager.getGeneralMpaa());
        // The missing dnt keeps the earlier value of 1 rather than resetting it.
        assertEquals(1, playlistManager.getDnt());

        bridge.onCarouselItemEnter(carouselClick("file:///v2.mkv", "[42]"));
        // The item's IAB1 wins over the app-level IAB9, while coppa and ppid come from the app
        // info.
        assertTrue(playlistManager.getVastForCurrentVideo().endsWith("&c=0&iab=IAB1&ppid=p-1"));
    }

    @Test
    public void positionsAreSetAndReadAndUnequalArraysIgnored() throws Exception {
        bridge.updatePlaylistVideoPositions("[1,2]", "[1000,2000]");
        // Ids and positions pair by index, so the second call, with two ids but one position,
        // stores nothing, and only ids 1 and 2 remain.
        bridge.updatePlaylistVideoPositions("[3,4]", "[3000]");
        assertEquals(new JSONObject("{\"1\":1000,\"2\":2000}").toString(), new JSONObject(bridge.getVideosPosition()).toString());
    }

    @Test
    public void favouritesAreSetReadAndFlushedWithThePositions() throws Exception {
        bridge.updatePlaylistFavorites("[3,4]");
        bridge.updatePlaylistVideoPositions("[1]", "[1000]");
        // Favourites are reported as id to true; flushPlayListCache then empties both favourites
        // and positions, each returned as "{}".
        assertEquals("{\"3\":true,\"4\":true}", new JSONObject(bridge.getVideosFavorite()).toString());
        bridge.flushPlayListCache();
        assertEquals("{}", bridge.getVideosFavorite());
        assertEquals("{}", bridge.getVideosPosition());
    }

    @Test
    public void watchTimeIsSetAndReadAndANonNumberSetsBothToZero() throws Exception {
        // The first argument is content seconds and the second ad seconds; they come back under
        // two sets of key names.
        bridge.updateAdToContentRatio("120", "30");
        JSONObject watch = new JSONObject(bridge.getAdToContentWatchTime());
        assertEquals(120, watch.getLong("numberOfSecondsWatched"));
        assertEquals(30, watch.getLong("numberOfAdBreakWatched"));
        JSONObject durations = new JSONObject(bridge.getAdAndContentWatchDurations());
        assertEquals(30, durations.getLong("adWatchDuration"));
        assertEquals(120, durations.getLong("contentWatchDuration"));

        // An ad value that is not a number resets both totals to 0, not only the bad one.
        bridge.updateAdToContentRatio("120", "a lot");
        assertEquals(0, new JSONObject(bridge.getAdToContentWatchTime()).getLong("numberOfSecondsWatched"));
        assertEquals(0, new JSONObject(bridge.getAdToContentWatchTime()).getLong("numberOfAdBreakWatched"));
    }

    @Test
    public void dntAppSetIdAndVersion() {
        // dnt arrives as text and is stored as an int.
        bridge.setDnt("1");
        assertEquals(1, playlistManager.getDnt());
        playlistManager.setAppSDKId("app-set-id");
        assertEquals("app-set-id", bridge.getAppSDKId());
        assertEquals("A3", bridge.getJsToJavaBridgeVersion());
    }

    private void assertWentHome() {
        // Going home means an ACTION_MAIN intent with CATEGORY_HOME.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void exitLeavesAtOnceOrAfterYes() throws Exception {
        // Without asking, exit goes home at once.
        bridge.exitApp(false);
        assertWentHome();

        ShadowActivity shadow = shadowOf(activity);
        // The call runs off the main thread, as calls from the page's JavaScript do, so the main
        // looper is idled before the dialog is looked up.
        Thread page = new Thread(() -> bridge.exitApp(true));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Answering no starts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());

        // Answering yes to the confirmation goes home.
        bridge.exitApp(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertWentHome();
    }
}
