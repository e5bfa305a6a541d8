package tv.galvemex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {
    private ActivityController<ExoPlayerActivity> controller;
    private ExoPlayerActivity activity;
    private Player player;
    private final List<Long> seeks = new ArrayList<>();

    static String clipUrl() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mkv");
        try (InputStream in = ExoPlayerActivityTest.class.getResourceAsStream("/clip.mkv")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file).toString();
    }

    /** Lets real time and the main looper's time pass until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static ArrayList<RequiredVideoMeta> videos(int count) throws Exception {
        ArrayList<RequiredVideoMeta> playlist = new ArrayList<>();
        for (int id = 1; id <= count; id++) playlist.add(new RequiredVideoMeta(clipUrl(), "Video " + id, id));
        return playlist;
    }

    @Before
    public void clearSavedState() {
        PlaylistManager.getInstance(RuntimeEnvironment.getApplication()).clearCache();
        PlaylistManager.getInstance().setVast("");
    }

    @After
    public void releaseThePlayer() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the player from the intent that the launcher started, as Android would, recording its seeks. */
    private void open(Activity launcher) {
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        activity = controller.get();
        player = ((PlayerView) activity.findViewById(R.id.vixi_exo_player)).getPlayer();
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(newPosition.positionMs);
            }
        });
    }

    private void start(Activity launcher) {
        open(launcher);
        waitFor(player::isPlaying);
    }

    private void launch(ArrayList<RequiredVideoMeta> playlist, int index) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, playlist, index);
        start(launcher);
    }

    private void launch() throws Exception {
        launch(videos(1), 0);
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int icon(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean controlsShown() {
        return view(R.id.center_controls_container).getVisibility() == View.VISIBLE
                && view(R.id.bottom_container).getVisibility() == View.VISIBLE;
    }

    private void showControls() {
        press(KeyEvent.KEYCODE_ENTER);
        waitFor(this::controlsShown);
    }

    private MotionEvent touch(int action, long downTime, float x) {
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
    }

    private void tap(View target, float x) {
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, x));
        target.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, x));
    }

    private void doubleTap(View target, float x) {
        tap(target, x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(target, x);
    }

    @Test
    public void singleItemLaunchPlaysItWithItsTitle() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, new RequiredVideoMeta(clipUrl(), "Clip", 7));
        start(launcher);
        assertTrue(player.isPlaying());
        assertEquals("Clip", text(R.id.video_title));
    }

    @Test
    public void launchWithAVastTagStartsFromTheSavedPositionWithTheTagFilled() throws Exception {
        ArrayList<RequiredVideoMeta> playlist = videos(2);
        PlaylistManager.getInstance().setVideoPosition(2, 30);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, playlist, 1, "http://localhost/vast?vid={videoid}&title={videotitle}");
        start(launcher);
        assertEquals("Video 2", text(R.id.video_title));
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals(Uri.parse("http://localhost/vast?vid=2&title=Video%202"),
                player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri);
    }

    @Test
    public void centreAndBottomButtonsPlayAndPauseAndShowTheSameState() throws Exception {
        launch();
        assertEquals(R.drawable.pause_solid, icon(R.id.bottom_play_pause));
        view(R.id.play_pause).performClick();
        waitFor(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_solid_large_circle, icon(R.id.play_pause));
        assertEquals(R.drawable.play_solid, icon(R.id.bottom_play_pause));

        view(R.id.bottom_play_pause).performClick();
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause_solid_circle, icon(R.id.bottom_play_pause));
        assertEquals(R.drawable.pause_solid_large, icon(R.id.play_pause));

        // the icons shown for a moment, as during an ad, come back to the player's state
        java.lang.reflect.Field centre = ExoPlayerActivity.class.getDeclaredField("playPauseButton");
        centre.setAccessible(true);
        ((PlayPauseButton) centre.get(activity)).temporarySwitchIconRegardlessOfPlayState(true, 100);
        assertEquals(R.drawable.play_solid, icon(R.id.bottom_play_pause));
        pass(300);
        assertEquals(R.drawable.pause_solid, icon(R.id.bottom_play_pause));
    }

    @Test
    public void enterShowsTheControlsOnTheCentreRowThenPressesTheFocusedButton() throws Exception {
        launch();
        assertFalse(controlsShown());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // shown at once, while they fade in
        assertTrue(controlsShown());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.play_pause).isFocused());

        press(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
    }

    @Test
    public void replaySeeksToTheStart() throws Exception {
        launch();
        player.seekTo(40000);
        view(R.id.btn_replay).performClick();
        waitFor(() -> seeks.size() == 2);
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void nextPlaysTheFollowingItemsUntilTheLast() throws Exception {
        PlaylistManager.getInstance().setVideoFavorite(2, true);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, videos(3), 0, "http://localhost/vast?vid={videoid}");
        start(launcher);
        View next = view(R.id.btn_next_video);
        assertTrue(next.isEnabled());

        next.performClick();
        assertEquals("Video 2", text(R.id.video_title));
        assertEquals(Uri.parse("http://localhost/vast?vid=2"), player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri);
        assertEquals(R.drawable.favorite_solid, icon(R.id.btn_add_favorite));
        assertTrue(next.isEnabled());

        next.performClick();
        assertEquals("Video 3", text(R.id.video_title));
        assertEquals(R.drawable.favorite_stroke, icon(R.id.btn_add_favorite));
        assertFalse(next.isEnabled());

        next.performClick();
        assertEquals("Video 3", text(R.id.video_title));
        assertEquals(3, PlaylistManager.getInstance().getCurrentVideo().getVideoId());
    }

    @Test
    public void favouriteTogglesAndIsStoredForTheCurrentVideo() throws Exception {
        launch();
        view(R.id.btn_add_favorite).performClick();
        assertTrue(PlaylistManager.getInstance().isVideoFavorite(1));
        assertEquals(R.drawable.favorite_solid_circle, icon(R.id.btn_add_favorite));

        view(R.id.btn_add_favorite).performClick();
        assertFalse(PlaylistManager.getInstance().isVideoFavorite(1));
        assertEquals(R.drawable.favorite_stroke_circle, icon(R.id.btn_add_favorite));
    }

    private TextView subtitlesMenuItem(String label) {
        view(R.id.btn_subtitles).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        TextView found = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            labels.add(item.getText().toString());
            if (label.equals(item.getText().toString())) found = item;
        }
        assertEquals(3, labels.size());
        assertEquals("Off", labels.get(0));
        assertTrue(labels.toString(), labels.contains("English") && labels.contains("Spanish"));
        return found;
    }

    private String selectedSubtitles() {
        for (androidx.media3.common.Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int i = 0; group.getType() == C.TRACK_TYPE_TEXT && i < group.length; i++) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i).label;
            }
        }
        return "Off";
    }

    @Test
    public void subtitlesMenuListsOffAndEachTrackAndSelectsTheChoice() throws Exception {
        launch();
        assertTrue(view(R.id.btn_subtitles).isEnabled());
        assertEquals("English", selectedSubtitles());

        showControls();
        subtitlesMenuItem("Spanish").performClick();
        waitFor(() -> "Spanish".equals(selectedSubtitles()));
        assertEquals("Spanish", selectedSubtitles());
        // leaving the menu while playing starts the auto-hide again
        waitFor(() -> !controlsShown());
        assertFalse(controlsShown());

        subtitlesMenuItem("Off").performClick();
        waitFor(() -> "Off".equals(selectedSubtitles()));
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void subtitlesCanBeTurnedOnWhenNoneIsOnAtStart() throws Exception {
        // the English track's lacing flag (id 0x9C, value 0) becomes its default flag (id 0x88): no track is on by default
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quiet.mkv");
        Files.copy(new File(Uri.parse(clipUrl()).getPath()).toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(clip, "rw")) {
            file.seek(453);
            file.write(0x88);
        }
        launch(new ArrayList<>(List.of(new RequiredVideoMeta(Uri.fromFile(clip).toString(), "Quiet", 1))), 0);
        assertEquals("Off", selectedSubtitles());

        showControls();
        subtitlesMenuItem("Spanish").performClick();
        waitFor(() -> "Spanish".equals(selectedSubtitles()));
        assertEquals("Spanish", selectedSubtitles());
    }

    @Test
    public void goBackButtonClosesThePlayer() throws Exception {
        launch();
        view(R.id.btn_go_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheCentreThenHidesTheControlsThenCloses() throws Exception {
        launch();
        showControls();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(view(R.id.bottom_play_pause).isFocused());

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(view(R.id.play_pause).isFocused());
        press(KeyEvent.KEYCODE_BACK);
        waitFor(() -> !controlsShown());
        assertFalse(controlsShown());
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dpadMovesBetweenAndWithinTheRows() throws Exception {
        launch();
        showControls();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(view(R.id.bottom_play_pause).isFocused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(view(R.id.btn_replay).isFocused());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(view(R.id.bottom_play_pause).isFocused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(view(R.id.play_pause).isFocused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(view(R.id.btn_go_back).isFocused());
    }

    @Test
    public void leftAndRightSkipsAreMergedIntoOneSeek() throws Exception {
        launch();
        player.seekTo(50000);
        waitFor(() -> seeks.size() == 1);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, view(R.id.progress_bar_container).getVisibility());
        waitFor(() -> seeks.size() == 2);
        pass(800);
        assertEquals(2, seeks.size());
        assertEquals(70000, seeks.get(1), 1000);
        assertTrue(player.isPlaying());

        // a skip still pending when the player closes is dropped
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        pass(800);
        assertEquals(2, seeks.size());
    }

    @Test
    public void longFastForwardAndRewindSkipThirtySeconds() throws Exception {
        launch();
        player.seekTo(50000);
        waitFor(() -> seeks.size() == 1);
        for (int keyCode : new int[]{KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_REWIND}) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        waitFor(() -> seeks.size() == 2);
        assertEquals(20000, seeks.get(1), 1000);
    }

    @Test
    public void tapTogglesTheControlsAndDoubleTapSkipsBySide() throws Exception {
        launch();
        View playerView = view(R.id.vixi_exo_player);
        tap(playerView, 10);
        waitFor(this::controlsShown);
        assertTrue(controlsShown());
        tap(playerView, 10);
        waitFor(() -> !controlsShown());
        assertFalse(controlsShown());

        player.seekTo(60000);
        doubleTap(playerView, 10);
        waitFor(() -> seeks.size() == 2);
        assertEquals(30000, seeks.get(1), 1000);
        doubleTap(playerView, playerView.getWidth() - 10);
        waitFor(() -> seeks.size() == 3);
        assertEquals(60000, seeks.get(2), 1000);
    }

    @Test
    public void longPressPlaysAtDoubleSpeedUntilRelease() throws Exception {
        launch();
        View playerView = view(R.id.vixi_exo_player);
        long down = SystemClock.uptimeMillis();
        playerView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2f, player.getPlaybackParameters().speed, 0);
        assertEquals(View.VISIBLE, view(R.id.speedIndicator).getVisibility());

        playerView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down, 10));
        assertEquals(1f, player.getPlaybackParameters().speed, 0);
        assertEquals(View.GONE, view(R.id.speedIndicator).getVisibility());
    }

    @Test
    public void seekBarDragSeeksAndShowsTheTimes() throws Exception {
        launch();
        showControls();
        view(R.id.play_pause).performClick();
        View seekBar = view(R.id.progress_bar);
        float middle = seekBar.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, middle, 0, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, middle, 0, 0));
        waitFor(() -> seeks.size() == 1);
        assertEquals(60000, seeks.get(0), 3000);
        long position = seeks.get(0) / 1000;
        assertEquals(String.format("00:%02d:%02d", position / 60, position % 60), text(R.id.position_time));
        assertEquals(String.format("-00:%02d:%02d", (120 - position) / 60, (120 - position) % 60), text(R.id.remaining_time));
    }

    @Test
    public void controlsHideThreeSecondsAfterPlaybackStarts() throws Exception {
        launch();
        showControls();
        view(R.id.play_pause).performClick();
        waitFor(() -> !player.isPlaying());
        pass(3500);
        assertTrue(controlsShown());

        view(R.id.play_pause).performClick();
        waitFor(player::isPlaying);
        pass(2000);
        assertTrue(controlsShown());
        waitFor(() -> !controlsShown());
        assertFalse(controlsShown());
    }

    @Test
    public void anUnplayableItemIsRetriedThreeTimesThenTheMessageShows() throws Exception {
        File notAVideo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mkv");
        Files.writeString(notAVideo.toPath(), "not a video");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, new RequiredVideoMeta(Uri.fromFile(notAVideo).toString(), "Broken", 9));
        open(launcher);
        int[] errors = {0};
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(androidx.media3.common.PlaybackException error) {
                errors[0]++;
            }
        });
        waitFor(() -> view(R.id.error_message_icon).getVisibility() == View.VISIBLE);
        assertEquals(4, errors[0]);
        assertEquals("Failed to play the media after multiple attempts.", text(R.id.error_message_icon));
        assertEquals("Failed to play the media after multiple attempts.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingSavesThePositionAndTheNextLaunchStartsThere() throws Exception {
        launch();
        player.seekTo(42500);
        waitFor(() -> seeks.size() == 1);
        controller.pause();
        assertFalse(player.isPlaying());
        controller.stop();
        assertEquals(42, PlaylistManager.getInstance().getVideoPosition(1));

        launch();
        assertTrue(player.getCurrentPosition() >= 42000);
    }

    private static AdEvent adEvent(AdEvent.AdEventType type, boolean skippable, double skipOffset) {
        Ad ad = (Ad) Proxy.newProxyInstance(Ad.class.getClassLoader(), new Class<?>[]{Ad.class},
                (proxy, method, args) -> method.getName().equals("isSkippable") ? (Object) skippable : skipOffset);
        return (AdEvent) Proxy.newProxyInstance(AdEvent.class.getClassLoader(), new Class<?>[]{AdEvent.class},
                (proxy, method, args) -> method.getName().equals("getType") ? type : ad);
    }

    @Test
    public void adEventsCountAdAndContentTimeAndSetTheSkipOffset() throws Exception {
        launch();
        PlaylistManager playlistManager = PlaylistManager.getInstance();
        playlistManager.setContentTimeWatchSeconds(0);
        playlistManager.setAdsTimeWatchSeconds(0);
        AdEvent.AdEventListener listener = activity.buildAdEventListener();
        pass(2100);
        listener.onAdEvent(adEvent(AdEvent.AdEventType.LOADED, false, 0));
        assertTrue(playlistManager.getContentTimeWatchSeconds() >= 1);
        assertEquals(0, playlistManager.getAdsTimeWatchSeconds());
        pass(2100);
        listener.onAdEvent(adEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, false, 0));
        assertTrue(playlistManager.getAdsTimeWatchSeconds() >= 1);

        java.lang.reflect.Field skipOffset = ExoPlayerActivity.class.getDeclaredField("currentAdSkipOffset");
        skipOffset.setAccessible(true);
        listener.onAdEvent(adEvent(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED, true, 5.0));
        assertEquals(5.0, skipOffset.getDouble(activity), 0);
        listener.onAdEvent(adEvent(AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED, false, 5.0));
        assertEquals(0.0, skipOffset.getDouble(activity), 0);

        // the redraw after the break shows where the content stands
        player.pause();
        waitFor(() -> !player.isPlaying());
        ((TextView) view(R.id.position_time)).setText("");
        listener.onAdEvent(adEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, false, 0));
        pass(1700);
        assertEquals(String.format("00:00:%02d", player.getCurrentPosition() / 1000), text(R.id.position_time));
    }
}
