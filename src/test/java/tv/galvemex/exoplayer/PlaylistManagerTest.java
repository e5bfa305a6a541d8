/*
 * Tests of the PlaylistManager singleton under Robolectric. Each test starts from the shared
 * instance reset to a three-video playlist at index 0 with fixed app-level macros. The tests then
 * check navigation, how index bounds are handled, storage of positions and favourites per app id,
 * and how the VAST tag template is filled from the current video and those macros. Because one
 * instance is shared by all tests, setUp resets the values the assertions depend on before each
 * test.
 */
package tv.galvemex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private PlaylistManager playlistManager;

    @Before
    public void setUp() {
        // The application context is passed so the singleton can be created if no earlier test has
        // made it; clearCache runs first so state stored by an earlier test on the same instance
        // does not leak in.
        playlistManager = PlaylistManager.getInstance(RuntimeEnvironment.getApplication());
        playlistManager.clearCache();
        playlistManager.setPlaylist(playlist(3));
        playlistManager.setCurrentIndex(0);
        playlistManager.setContentTimeWatchSeconds(0);
        playlistManager.setAdsTimeWatchSeconds(0);
        playlistManager.setGeneralIab("IAB0");
        playlistManager.setGeneralMpaa("G");
        playlistManager.setCoppa("0");
        playlistManager.setDnt(0);
        playlistManager.setPpid("pp");
    }

    private static ArrayList<RequiredVideoMeta> playlist(int count) {
        ArrayList<RequiredVideoMeta> videos = new ArrayList<>();
        for (int id = 1; id <= count; id++) {
            RequiredVideoMeta video = new RequiredVideoMeta("file:///v" + id, "Video " + id, id);
            video.setCategoryId(5);
            video.setCategoryName("Drama & Comedy");
            video.setVideoLength(2000);
            videos.add(video);
        }
        return videos;
    }

    @Test
    public void navigationStopsAtBothEnds() {
        // At index 0 there is no previous video; getNextVideo both moves the index and returns the
        // new video, so two calls reach id 3, a third gives null and leaves the current video at
        // 3.
        assertNull(playlistManager.getPreviousVideo());
        assertEquals(2, playlistManager.getNextVideo().getVideoId());
        assertTrue(playlistManager.hasNext());
        assertEquals(3, playlistManager.getNextVideo().getVideoId());
        assertFalse(playlistManager.hasNext());
        assertNull(playlistManager.getNextVideo());
        assertEquals(3, playlistManager.getCurrentVideo().getVideoId());
        assertEquals(2, playlistManager.getPreviousVideo().getVideoId());
    }

    @Test
    public void currentIndexOutsideThePlaylistIsIgnoredButItsSizeGivesNoVideo() {
        // Index 1 is accepted, while -1 and 4 are ignored and leave it at 1 (video 2); 3, equal to
        // the size, is accepted but gives no video, position 0 and no favourite.
        playlistManager.setCurrentIndex(1);
        playlistManager.setCurrentIndex(-1);
        playlistManager.setCurrentIndex(4);
        assertEquals(2, playlistManager.getCurrentVideo().getVideoId());
        playlistManager.setCurrentIndex(3);
        assertNull(playlistManager.getCurrentVideo());
        assertEquals(0, playlistManager.getCurrentPlayingVideoPosition());
        assertFalse(playlistManager.getCurrentVideoFavoriteState());
    }

    /**
     * Clears the private static singleton by reflection and sets the app id before getInstance, so
     * each call yields a fresh instance bound to that id.
     */
    private static PlaylistManager newInstanceForApp(String appId) throws Exception {
        Field instance = PlaylistManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlaylistManager.setCurrentAppId(appId);
        return PlaylistManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void positionsAndFavouritesAreKeptPerAppId() throws Exception {
        try {
            PlaylistManager first = newInstanceForApp("app-1");
            first.setVideoPosition(1, 30);
            first.setVideoFavorite(1, true);
            PlaylistManager second = newInstanceForApp("app-2");
            // A second app id sees the defaults for video 1, while a new instance for app-1 still
            // reads 30, so stored values outlive the instance that wrote them.
            assertEquals(0, second.getVideoPosition(1));
            assertFalse(second.isVideoFavorite(1));
            assertEquals(30, newInstanceForApp("app-1").getVideoPosition(1));
            assertTrue(PlaylistManager.getInstance().isVideoFavorite(1));
        } finally {
            // Resets to a fresh instance with a null app id so later tests do not inherit app-1 or
            // app-2.
            newInstanceForApp(null);
        }
    }

    @Test
    public void vastTagGetsEveryMacroAndKeepsUnknownOnes() {
        playlistManager.setVast("v?t={videotitle}&id={videoid}&len={videolength}&iab={iabcategory}&mpaa={mpaa}&c={catid_vidid}"
                + "&cn={categoryname}&coppa={coppa}&tfcd={tfcd}&npa={npa}&ppid={ppid}&cues={allcues}&ppt={ppt}&x={foo}");
        playlistManager.getCurrentVideo().setIabCat("IAB7");
        playlistManager.getCurrentVideo().setMpaa("PG");
        // Worked example: title "Video 1" becomes Video%201, catid_vidid joins category 5 and
        // video 1 as 5_1, coppa 0 with dnt 0 gives tfcd=0 and npa=0, length 2000 gives the cue
        // list 600000,1200000,1800000, and the unknown {foo} stays as written.
        assertEquals("v?t=Video%201&id=1&len=2000&iab=IAB7&mpaa=PG&c=5_1&cn=Drama%20%26%20Comedy&coppa=0&tfcd=0&npa=0&ppid=pp"
                + "&cues=600000,1200000,1800000&ppt=1&x={foo}", playlistManager.getVastForCurrentVideo());
    }

    @Test
    public void vastTagFallsBackToTheGeneralIabAndMpaa() {
        playlistManager.setVast("{iabcategory}|{mpaa}");
        // An empty per-video IAB falls back to the general IAB0, and the video's unset MPAA falls
        // back to the general G.
        playlistManager.getCurrentVideo().setIabCat("");
        assertEquals("IAB0|G", playlistManager.getVastForCurrentVideo());
    }

    @Test
    public void nonPersonalisedAdsFollowDntAndCoppa() {
        playlistManager.setVast("{npa}");
        // npa is "1" when dnt is 1 or when coppa is "1", and "0" otherwise.
        assertEquals("0", playlistManager.getVastForCurrentVideo());
        playlistManager.setDnt(1);
        assertEquals("1", playlistManager.getVastForCurrentVideo());
        playlistManager.setDnt(0);
        playlistManager.setCoppa("1");
        assertEquals("1", playlistManager.getVastForCurrentVideo());
    }

    @Test
    public void vastTagIsEmptyWithoutATagOrAVideo() {
        playlistManager.setVast("");
        // An empty template gives an empty tag, and so does a template with macros when index 3
        // points past the last video.
        assertEquals("", playlistManager.getVastForCurrentVideo());
        playlistManager.setVast("{videoid}");
        playlistManager.setCurrentIndex(3);
        assertEquals("", playlistManager.getVastForCurrentVideo());
    }

    @Test
    public void uriComponentsEncodeSpacesAsPercent20() {
        // Spaces become %20 rather than +, the characters & = / are escaped, and é becomes its two
        // UTF-8 bytes.
        assertEquals("a%20b%26c%3Dd%2F%C3%A9", PlaylistManager.encodeURIComponent("a b&c=d/é"));
    }
}
