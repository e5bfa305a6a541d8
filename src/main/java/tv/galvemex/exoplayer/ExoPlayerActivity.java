/*
 * Runs a full-screen, landscape video player on ExoPlayer with IMA ads, driven by remote keys,
 * touch gestures and a layer of on-screen controls. onCreate builds the player from
 * PlaylistManager's current video and its VAST tag, then wires four stacked control containers,
 * their buttons, the seek bar and the player listeners. Key and touch input goes to the
 * InputHandler first, which calls back into the onKey, onTouch and onSkip methods here. Those
 * methods move focus between containers, merge skips into one seek, switch 2x speed or fade the
 * controls. Shared fields such as isUiVisible, skipOffset and currentAdSkipOffset tie these paths
 * together, while player listeners keep the seek bar, screen-on state and saved position in step
 * with playback.
 */
package tv.galvemex.exoplayer;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.multidex.MultiDex;

import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Custom player implementation using ExoPlayer API.<br/>
 * It provides improved controls and advert loading.
 */
public class ExoPlayerActivity extends AppCompatActivity implements InputHandler.InputHandlerCallback {

    /**
     * Null until onCreate builds it and again after releasePlayer, which is why most helpers below
     * check it before use.
     */
    private ExoPlayer player;
    private PlayerView playerView;

    /**
     * Upper bound for retryPlayback; retryCount is only ever incremented, so these three attempts
     * cover every playback error for the life of this activity.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Quiet period for handleSkip: each new skip restarts a timer of this length, and the
     * accumulated offset is applied only when the timer expires.
     */
    private static final int SKIP_TIMEOUT_MS = 700;
    private Timer skipTimer;
    /**
     * Step for a single left or right key press, in milliseconds.
     */
    private final int SKIP_DURATION_MS = 10000;
    private final String EXOPLAYER_PREF_NAME = "EXO_PLAYER_PREFS";
    private final String CURRENT_PLAYBACK_POSITION_NAME = "CURRENT_PLAYBACK_POSITION";
    /**
     * Holds whole seconds, not milliseconds: it is loaded from the playlist before the first seek
     * and overwritten with the playback position on every seek bar refresh.
     */
    private long currentPosition = 0;
    /**
     * Set when an ad starts playing; cleared by onIsPlayingChanged once content is playing and not
     * loading, which also redraws the seek bar for content.
     */
    private boolean adPodStarted = false;

    /**
     * Sum of pending skips in milliseconds, positive forward and negative back; reset to 0 once
     * the delayed seek is applied.
     */
    private long skipOffset = 0;

    private InputHandler inputHandler;

    private String title;
    private TextView titleView;

    private ReplayButton replayButton;
    private PlayNextButton playNextButton;
    private SubtitlesButton subtitlesButton;
    private GoBackButton goBackButton;
    private AddToFavoritesButton addToFavoritesButton;

    private PlayPauseButton playPauseButton;
    private BottomPlayPauseButton bottomPlayPauseButton;

    private View seekBarContainer;
    private SeekBar seekBar;
    private TextView currentTimeTextView;
    private TextView remainingTimeTextView;

    private PlaylistManager playlistManager;
    private GestureDetector gestureDetector;

    /**
     * ad tag (VAST) uri
     */
    private Uri adTagUri;
    private ImaAdsLoader adsLoader;

    private ScheduledFuture<?> updateTask; // Future to control the repeating task

    /**
     * Keyed by HORIZONTAL_CONTAINERS_NAMES ordinal, 0 at the top to 3 at the bottom; a container
     * whose layout view is missing is never added.
     */
    private final Map<Integer, BaseContainer> containers = new HashMap<>();
    private BaseContainer progressBarContainer;
    private BaseContainer centerContainer;

    /**
     * Index of the row that holds focus; starts at 0 and changes only through
     * setFocusOnElement(container, forward).
     */
    private int currentFocusedContainerIndex;
    private final int FADEIN_FADEOUT_ANIMATION_TIME_MILLISEC = 300;
    /**
     * Default wait in milliseconds before centralUiFadeout hides the controls.
     */
    private final int DELAY_BEFORE_FADEOUT_DURATION_MILLISEC = 3000;
    private View currentFocusedView = null;
    private View lastFocusedView = null;
    /**
     * Records whether the control containers are shown; nearly every input handler branches on it,
     * so any path that shows or hides them must keep it in step.
     */
    private boolean isUiVisible = false;
    private BaseButton currentFocusedButton = null;
    private BaseButton lastFocusedButton = null;
    private boolean isUiFadeInLocked = false;

    //the skip status for google pre-roll
    private double currentAdSkipOffset = 0;

    private String mediaUrl;
    /**
     * True only while 2x playback is active; the player view's touch listener reads it to restore
     * normal speed when the finger lifts.
     */
    private boolean wasPlayingFast = false;
    /**
     * Backing timer for centralUiFadeout; the previous one is cancelled before a new one is made,
     * so at most one delayed hide is pending.
     */
    private Timer uiFadeTimer;

    /**
     * Ordinals must follow the order of containerIds in initContainers, because both are used as
     * keys into the containers map.
     */
    private enum HORIZONTAL_CONTAINERS_NAMES {
        top_layer,
        center_controls_container,
        progress_bar_container,
        bottom_layer
    }

    /**
     * Returns playback position in milliseconds or seconds
     */
    public long getCurrentPosition(boolean inSeconds) {
        // Integer division truncates, so 95,999 ms gives 95 s; after releasePlayer the result is
        // 0.
        if (player == null) return 0;
        return inSeconds ? player.getCurrentPosition() / 1000 : player.getCurrentPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //landscape only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The layout must be set before any findViewById. playlistManager must exist before
        // initializePlayer, because building the player reads the current video, its VAST tag and
        // the PPID from it.
        setContentView(R.layout.exo_player_activity);
        MultiDex.install(this);
        playerView = findViewById(R.id.vixi_exo_player);

        inputHandler = new InputHandler(this, this);

        playlistManager = PlaylistManager.getInstance(this);

        initGestureDetector();

        initializePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playerView != null) {
            // Also called from onResume when no player exists; the view gets the resume signal it
            // needs for its surface.
            playerView.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on every resume because the system bars can come back while the activity
        // is in the background.
        forceHideSystemUi();

        ExoPlayer player = this.player;
        if (player == null) {
            if (playerView != null) {
                playerView.onResume();
            }
        } else {
            // onPause always pauses; only an ad is resumed automatically here, so paused content
            // waits for the user.
            if (player.isPlayingAd()) {
                player.play();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The 900 ms refresh task is stopped so it does not keep posting UI updates while the
        // activity is not in front.
        stopSeekBarUpdates();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the position in whole seconds to PlaylistManager, where setMediaAndPlay reads it
        // to resume playback.
        updateCurrentVideoPosition();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer also nulls player, so callbacks that arrive later fall into the null
        // checks.
        if (player != null) {
            releasePlayer();
        }
        executorService.shutdownNow();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            /**
             * Recognizing double tap - seek by 30 sec
             *
             * */
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Always consumed, so the second tap is not also reported as a single tap.
                handleDoubleTap(event);
                return true;
            }

            /**
             * detecting single tap over the player view
             * */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // During an ad the tap is not consumed, so it is left to the ad overlay.
                // onSingleTapConfirmed receives the down event, so the ACTION_DOWN check passes
                // for ordinary taps.
                if (player != null && player.isPlayingAd()) {
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handlePlayerViewClick();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                log("playing 2x speed");
                // Starts 2x speed; the touch listener in setControls restores 1x on ACTION_UP
                // because wasPlayingFast is then true.
                playFast(true, false);
                super.onLongPress(e);
            }
        });
    }

    public void forceHideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(getFullScreenUiOptions());
        try {
            // getSupportActionBar returns null when the theme has no action bar; requireNonNull
            // then throws, and the catch ignores it.
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (Exception ignored) {
        }
    }

    /**
     * handles double tapping, making seek by 30 secs backward or forward depending on the tapped half
     * */
    private void handleDoubleTap(MotionEvent e) {
        long skipStepSeconds = 30;
        float x = e.getX();
        int playerWidth = playerView.getWidth();
        // The popup stays up until the delayed seek in handleSkip hides it.
        showTopPopup(true, getString(R.string.top_popup_skip_video_message, skipStepSeconds));
        //calculate to where to skip
        long skipMillis = skipStepSeconds * 1000;
        // The left half of the view skips back, the right half forward. With a 1920 px wide view,
        // x = 500 is below 960 and gives -30000 ms.
        handleSkip(x < (double) playerWidth / 2 ? -skipMillis : skipMillis);
    }

    private void showTopPopup(Boolean show, String message) {
        // Without the indicator view the call does nothing; the same view shows both the skip
        // message and the fast-play message.
        TextView speedIndicator = findViewById(R.id.speedIndicator);
        if (speedIndicator == null) return;
        speedIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        speedIndicator.setText(message);
    }

    /**
     * toggles the controls visibility
     * */
    private boolean handlePlayerViewClick() {
        // A zero delay hides at once and a zero duration shows at once; the return value is always
        // false.
        if (isUiVisible) {
            centralUiFadeout(0);
        } else {
            fadeinUI(0);
        }
        return false;
    }

    private void updateCurrentVideoPosition() {
        long playerPosition = getCurrentPosition(true);
        Logger.getLogger(getPackageName()).info("updating video position with position " + playerPosition);
        // Uses the no-argument getInstance, unlike onCreate, which passes the context.
        PlaylistManager.getInstance().setCurrentPlayingVideoPosition(playerPosition);
    }

    //skips in a row are accumulated and applied as a single seek after a short delay
    boolean lockSkip = false;

    private void handleSkip(long toSkipMilliSecs) {
        if (lockSkip) return;
        // Cancelling the pending timer is what merges rapid presses: only the timer from the last
        // press fires.
        if (skipTimer != null) skipTimer.cancel();

        // Playback is paused while skips accumulate, so the current position, which is the base of
        // the final seek, stays put.
        if (player.isPlaying()) player.pause();

        skipOffset += toSkipMilliSecs;

        //show seekbar container to see current progress simulation
        if (progressBarContainer.getView().getVisibility() != View.VISIBLE)
            fadeView(progressBarContainer.getView(), true, 0);

        // Draws the target position right away, before any seek has happened.
        updateProgressbarBeforeActualSeek();
        skipTimer = new Timer();
        skipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread; the seek and all UI work are moved to
                // the main thread, where the player and views are used.
                runOnUiThread(() -> {
                    // A skip still pending when the player is released is dropped.
                    if (player == null) return;
                    lockSkip = true;
                    //perform final seek
                    player.seekTo(player.getCurrentPosition() + skipOffset);
                    skipOffset = 0;
                    player.play();
                    showTopPopup(false, "");
                    // Restarts the delayed hide now that playback runs again, or keeps the
                    // controls if they are visible on a paused player.
                    decideIfToHideUi();
                    lockSkip = false;
                });

            }
        }, SKIP_TIMEOUT_MS);
    }


    private void decideIfToHideUi() {
        decideIfToHideUi(-1);
    }

    /*
     * handle ui hiding based on players logic state,
     * triggers ui fade out automatically if needed
     */
    private void decideIfToHideUi(int fadeoutDelayMillisec) {
        // Hides when the controls are already hidden or playback is running; visible controls on a
        // paused player stay up, with any pending hide cancelled.
        if (!isUiVisible || playerIsPlaying()) {

            // A negative delay, as passed by the no-argument overload, selects the default of 3000
            // ms.
            if (fadeoutDelayMillisec < 0) {
                centralUiFadeout();
            } else {
                centralUiFadeout(fadeoutDelayMillisec);
            }
        } else {
            cancelCentralUiFadeoutTimer();
        }
    }

    /*
     * handles case when we start to press buttons for auto skip, updates progressbar
     * to the position the accumulated skip will lead to
     */
    private void updateProgressbarBeforeActualSeek() {
        // Example: position 95,400 ms and skipOffset 20,000 give 95 + 20 = 115 s. With a 600,000
        // ms duration the bar moves to 115 and the remaining time reads -00:08:05, from 600 - 115
        // = 485 s.
        long offsetSeconds = skipOffset / 1000;
        int currentProgressSeconds = (int) ((player.getCurrentPosition() / 1000) + offsetSeconds);
        long durationSeconds = (player.getDuration() / 1000);

        // A back skip past the start gives a negative position; the display is then left as it is.
        if (currentProgressSeconds >= 0 && durationSeconds >= 0) {
            seekBar.setProgress(currentProgressSeconds);

            currentTimeTextView.setText(formatTime(currentProgressSeconds));

            String remainingTime = "-" + formatTime(durationSeconds - currentProgressSeconds);
            remainingTimeTextView.setText(remainingTime);
        }


    }

    private void initPlayedSeekPosition() {
        //set seek to last playing content
        currentPosition = playlistManager.getCurrentPlayingVideoPosition();
    }

    public enum LogLevel {
        INFO,
        WARN,
        ERROR,
        DEBUG
    }

    /**
     * Handling ad data, we can react on different events
     * @return provides functional for event processing
     */
    public AdEvent.AdEventListener buildAdEventListener() {
        // The IMA loader calls this for each ad event. Apart from logging, it keeps
        // currentAdSkipOffset (in seconds, read by onKeyEnter) and reports loaded ads and content
        // resumes to the playlist.
        return adEvent -> {
            switch (adEvent.getType()) {

                case STARTED -> {
                    log("debug: +=+ STARTED ad event ----------------------------- ");
                }
                case AD_BREAK_STARTED -> {
                    log("debug: +=+ AD_BREAK_STARTED ad event ----------------------------- ");
                }
                case AD_PERIOD_STARTED -> {
                    log("debug: +=+ AD_PERIOD_STARTED ad event ----------------------------- ");
                }
                case SKIPPABLE_STATE_CHANGED -> {
                    log("debug: +=+ SKIPPABLE_STATE_CHANGED ad event ----------------------------- adEvent.getAd().isSkippable() = " + adEvent.getAd().isSkippable() + "player.isPlayingAd() = " + player.isPlayingAd());
                    // A skippable ad provides its skip offset in seconds; a non-skippable one
                    // resets it to 0, which leaves onKeyEnter no point after which presses are
                    // ignored.
                    if (adEvent.getAd().isSkippable()) {
                        setCurrentAdSkipOffset(adEvent.getAd().getSkipTimeOffset());
                    } else {
                        setCurrentAdSkipOffset(0.0d);
                    }
                }
                case CONTENT_RESUME_REQUESTED -> {
                    // false records a content resume; the LOADED case passes true for a loaded ad.
                    playlistManager.updateAdsOrContentWatchCount(false);

                    log("debug: +=+ CONTENT_RESUME_REQUESTED ad event ----------------------------- player.isPlayingAd() = " + player.isPlayingAd());
                    // The player and views are used on the main thread; a player released
                    // meanwhile is left alone.
                    playerView.postDelayed(() -> {
                        if (player == null) return;
                        updateProgressbarBeforeActualSeek();
                        setSeekBarMaxDuration();
                    }, 1500);
                    // The content duration is set now, and again 1500 ms later together with the
                    // progress display, once the content timeline is more likely to be known.
                    setSeekBarMaxDuration();
                    // Cleared so that no skip offset carries over into the next ad break.
                    setCurrentAdSkipOffset(0.0d);
                }
                case AD_BREAK_FETCH_ERROR -> {
                    //no ad to play, continue with content
                    player.setPlayWhenReady(true);
                    player.play();
                    log("debug: +=+ AD_BREAK_FETCH_ERROR ----------------------------- player.isPlayingAd() = " + player.isPlayingAd());
                }
                case LOADED -> {
                    playlistManager.updateAdsOrContentWatchCount(true);
                    log("debug: +=+ LOADED ad event -----------------------------  player.isPlayingAd() = " + player.isPlayingAd());
                    double adSkipOffset = adEvent.getAd().getSkipTimeOffset();
                    // Only a positive offset replaces the stored value; an ad without one keeps
                    // the value from SKIPPABLE_STATE_CHANGED.
                    if (adSkipOffset > 0) {
                        setCurrentAdSkipOffset(adSkipOffset);
                    }
                }
                default -> {
                }
            }

        };
    }

    private void setCurrentAdSkipOffset(double value) {
        // Logged at INFO on the package's logger, so the value can be traced during ad playback.
        Logger.getLogger(getPackageName()).info("setting skipOffset to: " + value);
        currentAdSkipOffset = value;
    }

    private boolean isCurrentAdSkippable() {
        return currentAdSkipOffset > 0;
    }

    private double getCurrentAdSkipOffset() {
        return currentAdSkipOffset;
    }

    private void initializePlayer() {
        // The order matters: the player is built first because buttons and listeners need it,
        // containers before the composition that fills them, and button state last, once the
        // buttons exist.
        buildPlayerWithAds();
        initContainers();
        initUiComposition();
        setControls();

        setButtonsState();
    }

    /*
     *  initial init of buttons some of them can be unfunctional at certain views, disable them
     */
    private void setButtonsState() {
        // The buttons below are dereferenced directly, so their views must be present in the
        // layout.
        if (playlistManager == null) return;

        addToFavoritesButton.initFavorite();

        // The next button can take focus only while the playlist has another video; playNext calls
        // this method again after each switch.
        playNextButton.setFocusability(
                playlistManager.hasNext()
        );

        subtitlesButton.initSubs();
    }

    private void initUiComposition() {
        // A button is wrapped only when its view exists in the layout, and the two-argument
        // initUiComposition skips null buttons. The bottom row receives its children in the order
        // added here: play/pause, replay, next, subtitles and favorites.
        BaseContainer topLayer = this.containers.get(HORIZONTAL_CONTAINERS_NAMES.top_layer.ordinal());
        ImageButton goBackButton = findViewById(R.id.btn_go_back);
        if (goBackButton != null) {
            this.goBackButton = new GoBackButton(this, goBackButton, topLayer);
            this.goBackButton.addActionListener(this::goBackToMainActivity);
        }
        initUiComposition(topLayer, this.goBackButton);

        BaseContainer centerControlsContainer = this.containers.get(HORIZONTAL_CONTAINERS_NAMES.center_controls_container.ordinal());

        ImageButton playPauseButton = findViewById(R.id.play_pause);
        if (playPauseButton != null) {
            this.playPauseButton = new PlayPauseButton(this, playPauseButton, centerControlsContainer);
            // Buttons that control playback get the player, which buildPlayerWithAds has already
            // created.
            this.playPauseButton.setPlayer(player);
        }
        initUiComposition(centerControlsContainer, this.playPauseButton);

        BaseContainer bottomLayer = this.containers.get(HORIZONTAL_CONTAINERS_NAMES.bottom_layer.ordinal());
        ImageButton bottomPlayPauseButton = findViewById(R.id.bottom_play_pause);
        if (bottomPlayPauseButton != null) {
            this.bottomPlayPauseButton = new BottomPlayPauseButton(this, bottomPlayPauseButton, bottomLayer);
            this.bottomPlayPauseButton.setPlayer(player);
            //set internal reference to handle internal visualization state
            if (this.playPauseButton != null && this.bottomPlayPauseButton != null) {
                this.playPauseButton.miniPlayPauseButton = this.bottomPlayPauseButton;
                this.bottomPlayPauseButton.playPauseButton = this.playPauseButton;
            }
        }
        initUiComposition(bottomLayer, this.bottomPlayPauseButton);

        ImageButton replayButton = findViewById(R.id.btn_replay);
        if (replayButton != null) {
            this.replayButton = new ReplayButton(this, replayButton, bottomLayer);
            this.replayButton.setPlayer(player);
        }
        initUiComposition(bottomLayer, this.replayButton);

        ImageButton playNextButton = findViewById(R.id.btn_next_video);
        if (playNextButton != null) {
            this.playNextButton = new PlayNextButton(this, playNextButton, bottomLayer);
            this.playNextButton.addActionListener(this::playNext);
        }
        initUiComposition(bottomLayer, this.playNextButton);

        ImageButton subtitlesButton = findViewById(R.id.btn_subtitles);
        if (subtitlesButton != null) {
            this.subtitlesButton = new SubtitlesButton(this, subtitlesButton, bottomLayer);
            this.subtitlesButton.setPlayer(player);
            // Opening subtitles cancels the auto-hide; leaving the menu starts it again only if
            // playback is running.
            this.subtitlesButton.addActionListener(this::cancelCentralUiFadeoutTimer);
            this.subtitlesButton.addSubtitlesMenuLeaveListener(() -> {
                if (playerIsPlaying()) {
                    centralUiFadeout();
                }
            });
        }
        initUiComposition(bottomLayer, this.subtitlesButton);

        ImageButton addToFavorites = findViewById(R.id.btn_add_favorite);
        if (addToFavorites != null) {
            this.addToFavoritesButton = new AddToFavoritesButton(this, addToFavorites, bottomLayer);
        }
        initUiComposition(bottomLayer, this.addToFavoritesButton);

        initTitle();
    }

    private void initTitle() {
        try {
            // Any failure, such as there being no current video, leaves the title view untouched.
            title = playlistManager.getCurrentVideo().getVideoTitle();
        } catch (Exception e) {
            log("failed to fetch movie name from playlist");
            return;
        }
        titleView = findViewById(R.id.video_title);
        if (titleView != null)
            titleView.setText(title);
    }

    void replayVideo() {
        if (player == null) return;
        // The int literal 0 selects the seconds overload of seekTo.
        seekTo(0);
    }


    /**
     * finds next container that has at least one focusable child
     *
     * @param toRight the next direction,
     * @return focused container
     */
    public BaseContainer getNextContainer(boolean toRight) {
        // Scans from a copy of the current index, so the focus state is not changed here. Going
        // left, the first loop counts down to 0 and returns the first container whose
        // hasFocusable() is true; the center row always qualifies. Going right, the first loop is
        // skipped. Example: from 3 leftward, index 2 is tried first, and index 1 is returned when
        // 2 has nothing focusable.
        int candidateIndex = currentFocusedContainerIndex;
        int containersSize = containers.size();
        //we check containers to the left
        if (!toRight) {
            while (!(--candidateIndex < 0 || candidateIndex >= containersSize)) {
                BaseContainer container = containers.get(candidateIndex);
                if (container != null && container.hasFocusable()) {
                    return container;
                }
                if (toRight) {
                    break;
                }
            }
        }

        // Also reached after a leftward scan passes 0. The index is then -1, so this loop tests
        // only container 0 and then breaks. If nothing qualifies, the current container is
        // returned and focus stays in its row.
        while (!((candidateIndex += 1) < 0 || candidateIndex >= containersSize)) {
            BaseContainer container = containers.get(candidateIndex);
            if (container != null && container.hasFocusable()) {
                return container;
            }
            if (!toRight) {
                break;
            }
        }

        return containers.get(currentFocusedContainerIndex);
    }

    public void moveToNextContainer(boolean toRight) {
        // The target can be the current row when no neighbour has a focusable child.
        BaseContainer targetContainer = getNextContainer(toRight);
        targetContainer.triggerOnEnter();
        setFocusOnElement(targetContainer, true);
    }


    private void initUiComposition(BaseContainer container, BaseButton child) {
        // Missing containers or buttons are ignored, so a layout without some controls still
        // builds.
        if (container == null) return;
        if (child != null)
            container.addChild(child);
    }

    private void initContainers() {
        int[] containerIds = {
                R.id.top_container,
                R.id.center_controls_container,
                R.id.progress_bar_container,
                R.id.bottom_container
        };

        // i is both the map key and the enum ordinal. A view that cannot be found is skipped, with
        // no placeholder entry.
        for (int i = 0; i < containerIds.length; i++) {
            ViewGroup container = findViewById(containerIds[i]);
            if (container != null) {
                //is center container
                if (i == 1) {
                    containers.put(i, new BaseContainer(this, container) {
                        @Override
                        public boolean hasFocusable() {
                            return true;
                        }
                    });
                    Objects.requireNonNull(containers.get(i)).setIndexInParent(i);
                } else {
                    containers.put(i, new BaseContainer(this, container));
                    Objects.requireNonNull(containers.get(i)).setIndexInParent(i);
                }
            }
        }

        progressBarContainer = getHorizontalContainer(HORIZONTAL_CONTAINERS_NAMES.progress_bar_container);
        // Marks the seek bar row as having no focusable child through its field, unlike the center
        // row, whose override always returns true.
        progressBarContainer.hasFocusable = false;
        centerContainer = getHorizontalContainer(HORIZONTAL_CONTAINERS_NAMES.center_controls_container);
    }

    public void setIsVisibleUI(boolean visibleUI) {
        this.isUiVisible = visibleUI;
    }

    public void fadeoutUI() {
        fadeoutUI(FADEIN_FADEOUT_ANIMATION_TIME_MILLISEC);
    }

    public void fadeoutUI(int fadeoutDuration) {
        // Every container fades and the flag is cleared; a pending uiFadeTimer is not cancelled
        // here.
        containers.values().forEach(container -> container.fadeout(fadeoutDuration));

        isUiVisible = false;
    }

    public void fadeinUI() {
        fadeinUI(FADEIN_FADEOUT_ANIMATION_TIME_MILLISEC);
    }

    public void fadeinUI(int fadeinDuration) {
        // Guards against a second fade-in while the controls are already shown.
        if (isUiVisible) return; //prevent doubles visualization state revocation

        // During an ad the controls stay hidden; onIsPlayingChanged also hides them the moment an
        // ad starts.
        if (player.isPlayingAd()) return;

        containers.values().forEach(container -> container.fadein(fadeinDuration));

        isUiVisible = true;
    }

    private void fadeOutViewAfterDelay(View viewToFadeOut, int delay) {
        viewToFadeOut.postDelayed(() -> fadeView(viewToFadeOut, false, FADEIN_FADEOUT_ANIMATION_TIME_MILLISEC), delay);
    }

    private void fadeOutUIAfterDelay(int delay) {
        containers.values().forEach(container -> container.postDelayed(delay));
    }

    public void centralUiFadeout() {
        centralUiFadeout(DELAY_BEFORE_FADEOUT_DURATION_MILLISEC);
    }

    private void centralUiFadeout(int fadeoutDelayMilliseconds) {
        // Negative delays do nothing here; decideIfToHideUi turns -1 into the default before
        // calling.
        if (fadeoutDelayMilliseconds < 0) return;
        // The previous timer is cancelled first, so each call restarts the countdown instead of
        // adding a second hide.
        cancelCentralUiFadeoutTimer();
        uiFadeTimer = new Timer();
        uiFadeTimer.schedule(new TimerTask() {
            public void run() {
                // Timer threads cannot touch views, so the fade and the reset of the focus fields
                // run on the main thread.
                runOnUiThread(() -> {
                    fadeoutUI();
                    currentFocusedView = null;
                    currentFocusedButton = null;
                    isUiVisible = false;
                });
            }
        }, fadeoutDelayMilliseconds);
    }


    public void cancelCentralUiFadeoutTimer() {
        if (uiFadeTimer != null) {
            uiFadeTimer.cancel();
        }
    }

    private void fadeView(View view, boolean fadeIn, int duration) {
        if (view == null) return;

        float startAlpha = fadeIn ? 0f : 1f;
        float endAlpha = fadeIn ? 1f : 0f;

        if (duration > 0) {
            view.setAlpha(startAlpha);
            view.setVisibility(View.VISIBLE);
        }

        // The final visibility is set in the end action: VISIBLE after fading in, GONE after
        // fading out, so a hidden view no longer takes focus or touches.
        view.animate()
                .alpha(endAlpha)
                .setDuration(duration)
                .withEndAction(() -> {
                    // Set final visibility based on fade direction
                    view.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
                })
                .start();
    }

    private void buildPlayerWithAds() {
        // The ads loader must exist before the media source factory, whose provider returns it for
        // every media item; playerView is passed as the view the ads are shown in.
        adsLoader = new ImaAdsLoader.Builder(this)
                .setAdEventListener(buildAdEventListener())
                .build();

        // The PPID is set on the underlying IMA loader when that loader is available; ad errors
        // are only logged.
        if (adsLoader.getAdsLoader() != null) {
            adsLoader.getAdsLoader().getSettings().setPpid(playlistManager.getPpid());
            adsLoader.getAdsLoader().addAdErrorListener((adErrorEvent) -> log("adsLoader.getAdsLoader().addAdErrorListener -------- player.isPlayingAd() = " + player.isPlayingAd() + "  adevent error = " + adErrorEvent.getError()));
        }
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                .setLocalAdInsertionComponents(unusedConfiguration -> adsLoader, playerView);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        playerView.setPlayer(player);
        // The loader gets the player only after it is built, so it can follow that player's
        // playback.
        adsLoader.setPlayer(player);


        if (playlistManager.getCurrentVideo() == null) {
            mediaUrl = null;
        } else {
            mediaUrl = playlistManager.getCurrentVideo().getVideoUrl();
        }

        // This local variable hides the field: the field stays null when there is no current
        // video, while playback falls back to the base_content_url string resource.
        String mediaUrl = this.mediaUrl == null ?
                getString(R.string.base_content_url) :
                this.mediaUrl;

        // Must be parsed before setMediaAndPlay, which builds each item's ads configuration from
        // it.
        adTagUri = Uri.parse(playlistManager.getVastForCurrentVideo());

        // Scale-to-fit decoding combined with the FILL resize mode stretches the video over the
        // whole view.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        setMediaAndPlay(mediaUrl);
    }

    private void setMediaAndPlay(String mediaUrl) {
        if (player == null) return;
        Uri contentUri = Uri.parse(mediaUrl);
        // Each media item carries the ad tag, so IMA requests ads for it when the item is
        // prepared.
        MediaItem.AdsConfiguration adsConfiguration = new MediaItem.AdsConfiguration.Builder(adTagUri).build();

        MediaItem mediaItem = new MediaItem.Builder().setUri(contentUri)
                .setAdsConfiguration(adsConfiguration)
                .build();

        //prepare to seek to position in advance but before player will do something
        initPlayedSeekPosition();
        // The item is prepared before the seek so that the saved position applies to it;
        // playWhenReady starts playback once it is buffered. Example: a saved 125 becomes
        // seekTo(125), that is 125,000 ms.
        player.setMediaItem(mediaItem);
        player.prepare();

        log("current VAST is " + playlistManager.getVastForCurrentVideo());
        seekTo((int) currentPosition);

        player.setPlayWhenReady(true);
    }

    protected Player.Listener playerAnalyticsListener;

    private void addPlayerAnalytics() {
        playerAnalyticsListener = new Player.Listener() {
            private long contentWatchedMs = 0;
            private long adsWatchedMs = 0;
            private long lastUpdateTimeMs = 0;
            private boolean isActuallyPlaying = false;

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                log("onIsPlayingChanged happened +++++++++++++++++++++++++++++++++++");
                updateWatchedTime();
                playlistManager.setAdsTimeWatchSeconds(adsWatchedMs / 1000);
                playlistManager.setContentTimeWatchSeconds(contentWatchedMs / 1000);

            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)) {
                    updateWatchedTime();

                }
                if (events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED) || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    updateWatchedTime();
                    //counts as playing only when the player is ready and playing
                    isActuallyPlaying = player.getPlaybackState() == Player.STATE_READY && player.isPlaying();
                }


            }

            private void updateWatchedTime() {
                Logger.getAnonymousLogger().info("isActuallyPlaying = " + isActuallyPlaying
                        + "\n player.isPlayingAd() = " + player.isPlayingAd()
                        + (player.isPlayingAd() ?
                        "\n++adsWatchedMs +=" :
                        "\n--contentWatchedMs += ")
                        + ((SystemClock.elapsedRealtime() - lastUpdateTimeMs) / 1000));
                if (lastUpdateTimeMs > 0 && isActuallyPlaying) {
                    long playedTimeMs = (SystemClock.elapsedRealtime() - lastUpdateTimeMs)/1000;

                    if (player.isPlayingAd()) {
                        adsWatchedMs += playedTimeMs;
                    } else {
                        contentWatchedMs += playedTimeMs;
                    }
                }
                lastUpdateTimeMs = SystemClock.elapsedRealtime();
            }


            public long getContentWatchedSeconds() {
                updateWatchedTime();
                return contentWatchedMs / 1000;
            }

            public long getAdsWatchedSeconds() {
                updateWatchedTime();
                return adsWatchedMs / 1000;
            }

            public boolean isAdRatioMaintained() {
                double adRatio = (double) adsWatchedMs * 60.0 / contentWatchedMs;
                return adRatio >= 0.13333333333333333;
            }

        };
        if (player != null)
            player.addListener(playerAnalyticsListener);
    }


    private boolean playNext() {
        //play next video
        RequiredVideoMeta newVideo = playlistManager.getNextVideo();
        //not valid after playing last
        if (newVideo == null) return false;
        // A null next video returns false and leaves playback unchanged. Otherwise the result
        // tells the caller whether yet another video follows.
        title = newVideo.getVideoTitle();
        initTitle();
        adTagUri = Uri.parse(playlistManager.getVastForCurrentVideo());
        setMediaAndPlay(newVideo.getVideoUrl());
        // Runs after the media switch, so the next button reflects the new position in the
        // playlist.
        setButtonsState();
        return playlistManager.hasNext();

    }

    public static void log(String message, String prefix, LogLevel level) {
        // DEBUG, INFO and ERROR are all written at INFO level and WARN at WARNING; the default
        // branch cannot be reached, because every LogLevel is listed.
        switch (level) {
            case DEBUG, INFO, ERROR -> {
                logger.info(message);
            }

            case WARN -> {
                logger.warning(message);
            }

            default -> {
            }
        }
    }

    public static void log(String message, String prefix) {
        log(message, prefix, LogLevel.INFO);
    }

    public static void log(String message) {
        log(message, "", LogLevel.INFO);
    }

    /**
     * Static initialisation runs before any method can log, so declaring it after the methods is
     * fine.
     */
    private static final Logger logger = Logger.getLogger("tv.galvemex.exoPlayerDebug");


    private void setSeekBarMaxDuration() {
        if (player == null || seekBar == null) return;
        // getContentDuration leaves out ads, so the bar spans only the content, in seconds. For
        // example, 5,400,000 ms gives a maximum of 5400.
        long contentDuration = player.getContentDuration();
        long seconds = contentDuration / 1000;

        log("debug: +=+ Content duration = " + (contentDuration / 1000));

        seekBar.setMax((int) seconds);

        log("the duration is set to:   " + seconds);
    }

    private void setControls() {

        // Every touch on the player view goes to the gesture detector and is consumed by returning
        // true; performClick keeps click handling intact for accessibility services.
        playerView.setOnTouchListener((v, event) -> {
            v.performClick();
            gestureDetector.onTouchEvent(event);
            //revert fast play to normal speed on release
            if (event.getAction() == MotionEvent.ACTION_UP && wasPlayingFast) {
                playFast(true, true);
            }
            return true;
        });

        currentFocusedView = null;

        seekBarContainer = findViewById(R.id.progress_bar_container);
        seekBar = findViewById(R.id.progress_bar);
        currentTimeTextView = findViewById(R.id.position_time);
        remainingTimeTextView = findViewById(R.id.remaining_time);

        // The player listeners read the seek bar and text views, so those must be found first.
        setPlayerEventListeners();

        //handle seek manually by monitoring seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (player == null) return;
                // setProgress calls from the refresh task arrive with fromUser false and cause no
                // seek. A user drag seeks to the progress in seconds through the int overload.
                if (fromUser) { // Only update time if the user interacts with the bar
                    updateProgressBarTimeCounters();
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    private void setPlayerEventListeners() {
        if (player == null) return;
        player.addListener(playlistManager.getAdToContentRatioListener(player));
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // The counters are redrawn on every READY, for ads as well.
                    updateProgressBarTimeCounters();

                    //set duration since content starts
                    if (!playerIsPlayingAd()) {
                        // The content duration is set only when READY belongs to content, because
                        // an ad has its own timeline.
                        setSeekBarMaxDuration();
                        isUiFadeInLocked = false;
                    }

                }
                if (state == Player.STATE_BUFFERING) {
                    log("debug: player is buffering right now");
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

                if (playerView != null) {
                    // The screen is kept on exactly while something is playing.
                    playerView.setKeepScreenOn(isPlaying);
                }
                // When ad playback starts, the controls are hidden instantly and fade-in is
                // locked.
                if (player.isPlayingAd() && isPlaying) {
                    boolean wasAdPodStarted = adPodStarted;

                    adPodStarted = true;
                    fadeoutUI(0);
                    isUiFadeInLocked = true;

                } else if (!player.isPlayingAd()
                        && !player.isLoading()
                        && adPodStarted) {

                    // This is the first non-loading content playback after an ad pod: the seek
                    // bar's maximum and position are redrawn for the content.
                    adPodStarted = false;
                    setSeekBarMaxDuration();
                    updateProgressbarBeforeActualSeek();
                    isUiFadeInLocked = false;
                }


                // Playing schedules the auto-hide and the 900 ms seek bar refresh; any stop
                // cancels both.
                if (isPlaying) {
                    centralUiFadeout();
                    startSeekBarUpdates();

                    log("current playing is -------:  " + getCurrentSubtitle());
                    log("current available is -------:  " + getAvailableSubtitles().toString());
                    log("player.isPlaying ads -------:  " + player.isPlayingAd());
                    log("debug: player is playing right now");
                } else {
                    log("debug: player is stopping right now");
                    stopSeekBarUpdates();
                    cancelCentralUiFadeoutTimer();
                    // The saved position is updated only for content, so an ad's position never
                    // overwrites it.
                    if (!player.isPlayingAd()) {
                        updateCurrentVideoPosition();
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.getAnonymousLogger().warning("ExoPlayerError Error occurred: " + error.getMessage());
                // Handle the error gracefully
                retryPlayback();
            }
        });
    }

    /**
     * Get all ImageButtons from the given view hierarchy (iterative approach)
     *
     * @param rootView The root view to search from
     * @return A list of all ImageButton instances found in the view hierarchy
     */
    private List<ImageButton> getAllImageButtonsIteratively(View rootView) {
        List<ImageButton> imageButtons = new ArrayList<>();
        Stack<View> stack = new Stack<>();
        stack.push(rootView);

        while (!stack.isEmpty()) {
            View currentView = stack.pop();
            if (currentView instanceof ImageButton) {
                imageButtons.add((ImageButton) currentView);
            } else if (currentView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) currentView;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    stack.push(viewGroup.getChildAt(i));
                }
            }
        }

        return imageButtons;
    }

    private int retryCount = 0;

    private void retryPlayback() {
        // Prepares the same item again at the same position and plays it; from the fourth error
        // on, only the message is shown.
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            // Retry the current media item
            player.seekTo(player.getCurrentMediaItemIndex(), player.getCurrentPosition());
            player.prepare();
            player.play();
        } else {
            // Maximum retry count reached, handle failure
            showErrorMessage("Failed to play the media after multiple attempts.");
        }
    }

    private void showErrorMessage(String message) {
        // Display error message to the user
        runOnUiThread(() -> {
            // Shown on the main thread because the call can come from player callbacks.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            TextView errorMessageView = findViewById(androidx.media3.exoplayer.ima.R.id.error_message_icon);
            errorMessageView.setText(message);
            errorMessageView.setVisibility(View.VISIBLE);
        });

    }


    public void seekTo(int positionInSeconds) {
        // An int argument means seconds and a long means milliseconds, so seekTo(90) seeks to
        // 90,000 ms; callers must pick the type with care.
        seekTo(positionInSeconds * 1000L);
    }

    /**
     * Seeks media to specified position from start
     *
     * @param positionInMilliseconds seek time from start
     */
    public void seekTo(long positionInMilliseconds) {
        // Does nothing once the player has been released.
        if (player != null)
            player.seekTo(positionInMilliseconds);
    }


    /**
     * when leaving this activity, the position is saved from onStop
     */
    private void goBackToMainActivity() {
        finish();
    }


    //Single thread to refresh UI
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private void startSeekBarUpdates() {
        // A task that is still active is kept, so repeated play events never stack refresh tasks.
        if (updateTask != null && !updateTask.isCancelled() && !updateTask.isDone()) {
            return; // Task is already running
        }

        // Runs on the executor thread at once, then 900 ms after each run ends; view updates are
        // posted to the main thread.
        updateTask = executorService.scheduleWithFixedDelay(() -> {
            if (player != null) {
                runOnUiThread(this::updateProgressBarTimeCounters);
            }
        }, 0, 900, TimeUnit.MILLISECONDS);
    }

    private void stopSeekBarUpdates() {
        if (updateTask != null) {
            // cancel(true) stops future runs; clearing the reference lets startSeekBarUpdates
            // schedule a new task.
            updateTask.cancel(true); // Stop the repeating task
        }
        updateTask = null; // Clear the reference
    }

    /**
     * Uses seconds
     */
    private void updateProgressBarTimeCounters() {
        if (player == null) return;
        // Overwrites the shared currentPosition with whole seconds.
        currentPosition = player.getCurrentPosition() / 1000;
        long duration = player.getDuration() / 1000;

        // An unknown or sub-second duration divides to 0 or less and leaves the display unchanged.
        if (duration > 0) {
            // Update seek bar position
            seekBar.setProgress((int) currentPosition);

            currentTimeTextView.setText(formatTime(currentPosition));

            String remainingTime = "-" + formatTime(duration - currentPosition);
            remainingTimeTextView.setText(remainingTime);
        }
    }

    private String formatTime(long timeInSeconds) {
        // Convert seconds to H:M:S format
        int seconds = (int) (timeInSeconds % 60);
        // Example: 3725 s gives seconds 5, totalMinutes (3725 - 5) / 60 = 62, minutes 2 and hours
        // 1, formatted as 01:02:05; hours are padded only below 10.
        int totalMinutes = Math.floorDiv((((int) timeInSeconds) - seconds), 60);
        int minutes = totalMinutes % 60;
        int hours = Math.floorDiv(totalMinutes - minutes, 60);

        return (hours > 9 ? "" : "0") + hours + ":" +
                (minutes < 10 ? "0" : "") + minutes + ":" +
                (seconds < 10 ? "0" : "") + seconds;
    }

    public List<String> getAvailableSubtitles() {
        List<String> involvedSubs = new ArrayList<>();
        // Collects the language of each supported text track in group order; entries can be null,
        // and they repeat when several tracks share a language.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Filter only subtitle tracks
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                // Collect supported tracks
                for (int i = 0; i < group.length; ++i) {
                    if (group.isTrackSupported(i)) {
                        involvedSubs.add(group.getTrackFormat(i).language);
                    }
                }
            }
        }
        return involvedSubs;
    }

    public String getCurrentSubtitle() {
        // Returns the language of the first selected text track, or null when no subtitle is
        // selected.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Filter only subtitle tracks
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                // Check if the track is selected
                for (int i = 0; i < group.length; ++i) {
                    if (group.isTrackSelected(i)) {
                        return group.getTrackFormat(i).language;
                    }
                }
            }
        }
        return null;
    }

    private boolean isPlayerCommandAvailable(@Player.Command int playerCommand) {
        // Treats a released player as offering no commands.
        return player != null && player.isCommandAvailable(playerCommand);
    }

    /**
     * Detaches and releases Player resources
     */
    private void releasePlayer() {
        if (adsLoader != null) {
            // The ads loader is released first, then the view is detached, then the player is
            // stopped and released only if it offers those commands; player is set to null in
            // every case.
            adsLoader.release();
        }

        playerView.setPlayer(null);

        if (player != null) {
            if (isPlayerCommandAvailable(Player.COMMAND_STOP)) player.stop();
            if (isPlayerCommandAvailable(Player.COMMAND_RELEASE)) player.release();
        }
        player = null;
    }

    /* input events are passed to the InputHandler first */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result from the handler ends the event here, so onKeyDown and onKeyLongPress
        // below see only keys the handler declines.
        return inputHandler.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return inputHandler.handleTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return inputHandler.handleMotionEvent(event) || super.onGenericMotionEvent(event);
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return inputHandler.onKeyLongPress(event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Rewind, fast-forward and D-pad center are consumed, so the default activity handling
        // never acts on them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_REWIND,
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                //consume these keys; rewind and fast-forward are tracked so that their long presses reach onKeyLongPress
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSkip(KeyEvent event, int skipMillis) {
        // With the controls visible on a playing player, the hide countdown restarts; with them
        // hidden, only the seek bar row is shown, instantly.
        if (isUiVisible) {
            if (playerIsPlaying()) {
                centralUiFadeout();
            }
        } else {
            fadeView(seekBarContainer, true, 0);
        }
        handleSkip(skipMillis);
    }

    @Override
    public boolean onKeyEnter(KeyEvent event) {
        // During an ad, Enter toggles play/pause only up to the skip offset or while paused.
        // Example: at 3,200 ms with an offset of 5.0 s, 3.2 <= 5.0 lets it toggle; at 6,000 ms
        // while playing, the press is ignored.
        if (player != null && player.isPlayingAd()) {
            long adPosition = player.getCurrentPosition();
            double playPausePreventPosition = getCurrentAdSkipOffset();

            if ((adPosition / 1000.0) <= playPausePreventPosition || !player.isPlaying()) {
                playPauseButton.performAction();
                playPauseButton.temporarySwitchIconRegardlessOfPlayState(player.isPlaying(), 600);
                fadeView(centerContainer.getView(), false, 500);
            }
            // Every branch of this method returns false.
            return false;
        }

        if (!isUiVisible) {
            // With the controls hidden, focus goes to the center row, or to the last button if
            // that row is missing, before the fade-in.
            if (centerContainer != null) {
                centerContainer.triggerOnEnter();
                setFocusOnElement(centerContainer, true);
            } else setFocusOnElement(lastFocusedButton);

            fadeinUI();
        }
        return false;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        // Touches during an ad are always reported as handled.
        if (player != null && player.isPlayingAd()) {
            return true;
        }
        if (!isUiVisible) {
            // A touch with the controls hidden starts 2x speed; onTouchUp restores normal speed.
            playFast(true, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        // Normal speed is restored on every release. Because onKeyEnter always returns false, this
        // method also always returns false, even when the Enter logic runs during an ad.
        playFast(true, true);
        return player != null && player.isPlayingAd() && onKeyEnter(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    public boolean setFocusOnElement(View view) {
        if (view == null) return false;
        // lastFocusedView is updated even when focus cannot be taken.
        lastFocusedView = currentFocusedView;
        if (view.isFocusable()) {
            if (view.requestFocus()) {
                currentFocusedView = view;
                return true;
            }
        }
        return false;
    }

    public void setFocusOnElement(BaseButton newBaseButton) {

        // A null button falls back to the last focused button, then to the center row's default
        // child; if all are null, nothing happens.
        if (newBaseButton == null) {
            newBaseButton = lastFocusedButton;
            if (newBaseButton == null) {
                if (centerContainer != null) {
                    newBaseButton = centerContainer.getDefaultFocusChild();
                }
            }
        }
        if (newBaseButton == null) return;
        // The button history moves only when the view really took focus.
        if (setFocusOnElement(newBaseButton.getView())) {
            lastFocusedButton = currentFocusedButton;
            currentFocusedButton = newBaseButton;
        }
    }

    public void setFocusOnElement(BaseContainer newContainer, boolean forward) {
        // The container chooses the child; the row index changes only when the container is
        // focusable and offers a child.
        BaseButton nextChild = newContainer.nextChildToMove(forward);
        if (newContainer.hasFocusable() && nextChild != null) {
            currentFocusedContainerIndex = newContainer.getIndexInParent();
            setFocusOnElement(nextChild);
        }
    }

    @Override
    public boolean onKeyUpOrDown(KeyEvent event, boolean moveUp) {

        // Ignored during ads, leaving the keys to other handling.
        if (playerIsPlayingAd()) return false;

        if (isUiVisible) {
            // With the controls visible, down (moveUp false) moves to a higher index, which is a
            // lower row; the same key with the controls hidden focuses the center row instead.
            if (currentFocusedContainerIndex != -1) {
                moveToNextContainer(!moveUp);
            }
        } else {
            if (centerContainer != null) {
                centerContainer.triggerOnEnter();
                setFocusOnElement(centerContainer, true);
            } else setFocusOnElement(lastFocusedButton);
        }
        // Does nothing if the controls are already visible, but the hide countdown below restarts
        // on every press while playing.
        fadeinUI(FADEIN_FADEOUT_ANIMATION_TIME_MILLISEC);

        if (playerIsPlaying())
            centralUiFadeout();

        Logger.getAnonymousLogger().info("visited onKeyUpOrDown with value isUp = " + moveUp
                + "\n isUiVisible = " + isUiVisible
                + "\n currentFocusedContainerIndex = " + currentFocusedContainerIndex
                + "\n player.isPlayingAD = " + player.isPlayingAd()
        );

        return true;
    }

    @Override
    public boolean onKeyLeftOrRight(KeyEvent event, boolean toRight) {
        if (playerIsPlayingAd()) return false;

        // A visible row other than the center row takes left and right as focus movement; the
        // center row or hidden controls turn them into 10 s skips.
        boolean currentContainerIsCenter = currentFocusedContainerIndex == centerContainer.indexInParent;

        if (isUiVisible && !currentContainerIsCenter) {
            moveToNextElementInsideFocusedContainer(toRight);
            if (playerIsPlaying())
                centralUiFadeout();
            return true;
        }

        // Right skips forward and left back.
        if (toRight) handleSkip(SKIP_DURATION_MS);
        else handleSkip(-SKIP_DURATION_MS);

        return true;
    }

    @Override
    public boolean onLongKeyLeftOrRight(KeyEvent event, boolean toRight, boolean isDismissed) {
        // Uses the same sign mapping as onKeyLeftOrRight, with 30 s steps, and goes through onSkip
        // so the seek bar row is shown.
        onSkip(event, toRight ? 30000 : -30000);
        return false;
    }

    @Override
    public boolean onLongKeyEnter(KeyEvent event, boolean playFastState, boolean lastKeyEventIsCanceled) {
        playFast(playFastState, lastKeyEventIsCanceled);
        return false;
    }

    private void playFast(boolean setFast, boolean lastKeyEventIsCanceled) {
        log("using playfast with params: toCancel = " + lastKeyEventIsCanceled);
        View speedIndicator = findViewById(R.id.speedIndicator);
        //set speed only if player is not playing ads, since ad cannot go faster
        if (player == null || player.isPlayingAd()) return;
        // A cancelled key event means normal speed (1x); otherwise the speed is 2x.
        float speed = lastKeyEventIsCanceled ? 1f : 2f;
        if (!setFast) speed *= -1;

        speed = playerIsPlayingAd() ? 1 : speed;
        player.setPlaybackParameters(new PlaybackParameters(speed));

        // Records the state the touch listener checks in order to restore normal speed.
        wasPlayingFast = !lastKeyEventIsCanceled;
        if (speedIndicator != null && setFast) {
            showTopPopup(!lastKeyEventIsCanceled, getString(R.string.top_popup_fast_play_message));
        }
    }

    @Override
    public boolean onGoBack(KeyEvent event) {
        if (isUiVisible) {
            // Back with the controls visible first returns focus to the center row's default
            // child; a second Back hides the controls at once, and Back with them hidden closes
            // the activity.
            if (currentFocusedButton != centerContainer.getDefaultFocusChild()) {
                setFocusOnElement(centerContainer, true);
            } else {
                centralUiFadeout(0);
            }

        } else {
            goBackToMainActivity();
        }
        return true;
    }


    public BaseContainer getHorizontalContainer(int index) {
        // Indices outside 0 to size - 1, such as -1, return null.
        if (index >= 0 && index < containers.size()) {
            return containers.get(index);
        }
        return null;
    }

    private BaseContainer getHorizontalContainer(HORIZONTAL_CONTAINERS_NAMES index) {
        return getHorizontalContainer(index.ordinal());
    }


    public boolean playerIsPlaying() {
        if (player == null) return false;
        return player.isPlaying();
    }

    public boolean playerIsPlayingAd() {
        if (player == null) return false;
        return player.isPlayingAd();
    }

    public void moveToNextElementInsideFocusedContainer(boolean toRight) {
        BaseContainer focusedContainer = getHorizontalContainer(currentFocusedContainerIndex);
        if (focusedContainer != null) {
            setFocusOnElement(focusedContainer, toRight);
        }
    }


    /*
     * Provides global options list used by fullscreen activities
     */
    @SuppressWarnings("deprecation")
    protected static int getFullScreenUiOptions() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again; the LAYOUT
        // flags keep the content laid out as if the bars were absent.
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |   // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN |    // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    @Override
    public void onFastForward(KeyEvent event) {
    }

    @Override
    public void onMouseHoverEnter(MotionEvent event, float x, float y) {
    }

    @Override
    public void onMouseHoverExit(MotionEvent event, float x, float y) {
    }

    @Override
    public void onMouseHoverMove(MotionEvent event, float x, float y) {
    }

    @Override
    public void onRewind(KeyEvent event) {
    }

    @Override
    public void onTouchMove(MotionEvent event, float x, float y) {
    }

}
