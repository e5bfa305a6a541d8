/*
 * Tracks how many seconds of ads and of content have been watched, and uses that history to plan
 * ad cue points that keep the ads-to-content ratio at or below a target. As a Player.Listener,
 * onIsPlayingChanged starts timing when playback resumes. On pause, updateWatchedTime credits the
 * elapsed seconds to ads or content according to the public playerShowingAd flag.
 * getAdBreaksUsingRatio then simulates future content in fixed steps on top of the recorded
 * totals. setPlayer must be called before playback starts, because the listener queries the player
 * once playing is true.
 */
package tv.galvemex.exoplayer;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AdToContentRatioCounter implements Player.Listener {

    public enum PLAY_STAGES {
        CONTENT_START, AD_START, ENDED, PAUSED, DISCONTINUITY;
    }
    /**
     * Target ratio used by the no-argument constructor; setRatioToAchieve can replace it with any
     * positive value.
     */
    public static final float DEFAULT_RATIO = 0.13333334f;
    public static final int DEFAULT_POD_DURATION_IN_SECONDS_SHORT = 30;
    public static final int DEFAULT_POD_DURATION_IN_SECONDS_LONG = 60;
    public static final int DEFAULT_MIN_CONTENT_DURATION_IN_SECONDS = 600;

    private long contentWatchedInSeconds = 0;
    private long adsWatchedInSeconds = 0;

    /**
     * -1 means no fixed pod length, so getPodDurationInSeconds picks 30 or 60 from the content
     * length.
     */
    private int podDurationInSeconds = -1;

    private float currentRatio = 0;

    private float ratioToAchieve;

    public boolean playerShowingAd = false;

    /**
     * Epoch seconds when timing last started; 0 means no start time, so the next update credits
     * nothing.
     */
    private long lastUpdateTimeSeconds = 0;

    private PLAY_STAGES prevStage;
    /**
     * Set by the first ad-playing callback of a pod and cleared by the callback that sees the pod
     * end, so the start is logged once per pod.
     */
    private boolean adPodStarted = false;

    private int minContentDurationInSeconds = DEFAULT_MIN_CONTENT_DURATION_IN_SECONDS;

    private Player player;

    AdToContentRatioCounter(float ratio, int podDurationInSeconds, int minContentDurationInSeconds) {
        this.ratioToAchieve = ratio;
        this.podDurationInSeconds = podDurationInSeconds;
        this.minContentDurationInSeconds = minContentDurationInSeconds;
    }

    AdToContentRatioCounter() {
        this.ratioToAchieve = DEFAULT_RATIO;
    }

    /**
     * Example: a configured 45 always wins; otherwise 3600 s of content gives 30 and 3601 s gives
     * 60.
     */
    public int getPodDurationInSeconds(long contentLengthInSeconds) {
        return podDurationInSeconds > 0 ?
                podDurationInSeconds :
                contentLengthInSeconds > 3600 ?
                        DEFAULT_POD_DURATION_IN_SECONDS_LONG:
                        DEFAULT_POD_DURATION_IN_SECONDS_SHORT;
    }
    /**
     * Returns cue points in milliseconds, one candidate every minContentDurationInSeconds, kept
     * only if the ratio including pods already planned is at or below the target. Example with
     * empty history, 2000 s of content, a 600 s minimum and 30 s pods: steps at 600, 1200 and 1800
     * s give ratios 0, 30/1200 and 60/1800, all kept, so the result is 600000, 1200000, 1800000.
     * Content no longer than the minimum yields an empty list.
     */
    public List<Long> getAdBreaksUsingRatio(long contentLengthInSeconds) {

        List<Long> cuePoints = new ArrayList<>();
        int podDurationInSeconds = getPodDurationInSeconds(contentLengthInSeconds);

        getCurrentRatio();
        // The simulation works on copies, so planning never changes the recorded totals.
        long sumControlledContentWatchedInSeconds = contentWatchedInSeconds;
        long sumControlledAdsWatchedInSeconds = adsWatchedInSeconds;

        boolean isContentLongEnough = minContentDurationInSeconds < contentLengthInSeconds;

        long cuePointIndex = 0L;

        while (isContentLongEnough) {
            // The remaining length shrinks by one segment per step; the step that brings it to the
            // minimum or below is still evaluated, and then the loop ends.
            isContentLongEnough = minContentDurationInSeconds < (contentLengthInSeconds -= minContentDurationInSeconds);
            sumControlledContentWatchedInSeconds += minContentDurationInSeconds;
            cuePointIndex++;
            float ratio = ((float) sumControlledAdsWatchedInSeconds / sumControlledContentWatchedInSeconds);
            // A skipped step still adds its content, which lowers the ratio checked at the next
            // step.
            if ((ratio > ratioToAchieve)) continue;
            cuePoints.add(minContentDurationInSeconds * cuePointIndex * 1000);
            // A planned pod counts toward later ratios as if it had already been watched.
            sumControlledAdsWatchedInSeconds += podDurationInSeconds;
        }
        return cuePoints;
    }
    /**
     * Returns the new total, or logs and returns -1 for a negative s, leaving the total unchanged;
     * the ads variant below behaves the same.
     */
    public long addToContentWatchedInSeconds(long s) {
        if (s < 0) {
            Logger.getAnonymousLogger().warning("cannot add negative time to content watched");
            return -1;
        }
        return contentWatchedInSeconds += s;
    }

    public long addToAdsWatchedInSeconds(long s) {
        if (s < 0) {
            Logger.getAnonymousLogger().warning("cannot add negative time to ads watched");
            return -1;
        }
        return adsWatchedInSeconds += s;
    }

    /**
     * Resets both totals but leaves the timing timestamp and the ratio target as they are.
     */
    public void clearHistory() {
        adsWatchedInSeconds = contentWatchedInSeconds = 0;
    }

    public float getCurrentRatio() {
        this.calcRatio();
        return currentRatio;
    }

    public long getAdsWatchedInSeconds() {
        return adsWatchedInSeconds;
    }

    public long getContentWatchedInSeconds() {
        return contentWatchedInSeconds;
    }

    /**
     * Negative values are ignored without any warning, as in the ads setter.
     */
    public void setContentWatchedInSeconds(long s) {
        if (s < 0) return;
        this.contentWatchedInSeconds = s;
    }

    public void setAdsWatchedInSeconds(long s) {
        if (s < 0) return;
        adsWatchedInSeconds = s;
    }

    private void calcRatio() {
        // With no content watched the ratio is reported as 0, instead of the float division
        // yielding Infinity or NaN.
        if (0 == contentWatchedInSeconds) currentRatio = 0;
        else {
            currentRatio = (float) getAdsWatchedInSeconds() / getContentWatchedInSeconds();
        }
    }

    public void setPlayer(Player p) {
        player = p;
    }

    /**
     * The next updateWatchedTime then credits nothing and only starts timing from that moment.
     */
    public void zeroTimestamp() {
        lastUpdateTimeSeconds = 0;
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {

        PLAY_STAGES newStage;
        boolean isAdPodEnded = false;
        if (!playing) {
            newStage = PLAY_STAGES.PAUSED;
        } else if (player.isPlayingAd()) {
            newStage = PLAY_STAGES.AD_START;
            if (!adPodStarted) {
                ExoPlayerActivity.log("AdEvent --> Ad started");
                adPodStarted = true;
            }
        } else if (!player.isPlayingAd() && !player.isLoading() && adPodStarted) {
            ExoPlayerActivity.log( "AdEvent --> Ad ended");
            isAdPodEnded = true;
            newStage = PLAY_STAGES.ENDED;
        } else newStage = PLAY_STAGES.CONTENT_START;

        if (!playing) {
            updateWatchedTime();
        } else
            // the watch time stamp is reset only when playing again
            lastUpdateTimeSeconds = getTimeNowInSeconds();

        prevStage = newStage;
        // Both true means the pod just ended, so the flag resets; both false leaves it false;
        // during a pod (started but not ended) it stays set.
        if (isAdPodEnded == adPodStarted) adPodStarted = false;
    }

    private long getTimeNowInSeconds() {
        // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
        return Math.round((double) System.currentTimeMillis() / 1000);
    }

    /**
     * Example: timing started at 1000 s and the call comes at 1045 s with playerShowingAd true, so
     * 45 is added to ads. The timestamp is always moved to now, so repeated calls never count the
     * same interval twice.
     */
    public void updateWatchedTime() {
        if (lastUpdateTimeSeconds > 0) {
            long watchDelta = getTimeNowInSeconds() - lastUpdateTimeSeconds;
            // add played time to total, ads or content depending on playerShowingAd flag
            if (playerShowingAd) {
                this.addToAdsWatchedInSeconds(watchDelta);
                Logger.getAnonymousLogger().info("debug: +=+ added to adsWatchedSeconds " + watchDelta);
            } else {
                this.addToContentWatchedInSeconds(watchDelta);
                Logger.getAnonymousLogger().info("debug: +=+ added to contentWatchedMs " + watchDelta);
            }
        } else if (lastUpdateTimeSeconds < 0) {
            Logger.getAnonymousLogger().info("debug: +=+ lastUpdateTimeSeconds was zero, didnt update watch time ");
        }
        lastUpdateTimeSeconds = getTimeNowInSeconds();
    }

    public void setRatioToAchieve(float r) {
        if (r <= 0) return;
        ratioToAchieve = r;
    }
}
