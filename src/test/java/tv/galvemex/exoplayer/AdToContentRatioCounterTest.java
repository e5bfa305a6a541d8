package tv.galvemex.exoplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class AdToContentRatioCounterTest {

    @Test
    public void cuePointsFallEveryTenMinutesOfLongEnoughContent() {
        AdToContentRatioCounter counter = new AdToContentRatioCounter();
        assertEquals(List.of(), counter.getAdBreaksUsingRatio(600));
        assertEquals(List.of(600000L), counter.getAdBreaksUsingRatio(1199));
        assertEquals(List.of(600000L, 1200000L, 1800000L), counter.getAdBreaksUsingRatio(2000));
    }

    @Test
    public void adsAlreadyWatchedHoldBackTheFirstCuePoints() {
        AdToContentRatioCounter counter = new AdToContentRatioCounter();
        counter.setAdsWatchedInSeconds(100);
        assertEquals(List.of(1200000L, 1800000L), counter.getAdBreaksUsingRatio(2000));
        counter.setContentWatchedInSeconds(3000);
        assertEquals(List.of(600000L, 1200000L, 1800000L), counter.getAdBreaksUsingRatio(2000));
        counter.setAdsWatchedInSeconds(1000);
        assertEquals(List.of(), counter.getAdBreaksUsingRatio(2000));
    }

    @Test
    public void podLengthFollowsTheContentLengthUnlessGiven() {
        assertEquals(30, new AdToContentRatioCounter().getPodDurationInSeconds(3600));
        assertEquals(60, new AdToContentRatioCounter().getPodDurationInSeconds(3601));
        assertEquals(45, new AdToContentRatioCounter(0.2f, 45, 600).getPodDurationInSeconds(7200));
        // a pod of 30 s against a ratio of 0.1 leaves room for every other break only
        assertEquals(List.of(100000L, 300000L), new AdToContentRatioCounter(0.1f, 30, 100).getAdBreaksUsingRatio(450));
    }

    @Test
    public void negativeTimesAreRefused() {
        AdToContentRatioCounter counter = new AdToContentRatioCounter();
        assertEquals(10, counter.addToContentWatchedInSeconds(10));
        assertEquals(-1, counter.addToContentWatchedInSeconds(-1));
        assertEquals(-1, counter.addToAdsWatchedInSeconds(-1));
        counter.setContentWatchedInSeconds(-5);
        counter.setAdsWatchedInSeconds(-5);
        assertEquals(10, counter.getContentWatchedInSeconds());
        assertEquals(0, counter.getAdsWatchedInSeconds());
    }

    @Test
    public void ratioIsZeroWithoutContent() {
        AdToContentRatioCounter counter = new AdToContentRatioCounter();
        counter.setAdsWatchedInSeconds(10);
        assertEquals(0f, counter.getCurrentRatio(), 0);
        counter.setContentWatchedInSeconds(100);
        assertEquals(0.1f, counter.getCurrentRatio(), 1e-6);
        counter.clearHistory();
        assertEquals(0f, counter.getCurrentRatio(), 0);
    }
}
