/*
 * Keeps one shared playlist with a cursor (currentIndex), stores per-video playback positions and
 * favorite flags in two SharedPreferences files, and fills a VAST ad tag template with values from
 * the current video and the privacy settings. The navigation methods move the cursor, and every
 * "current" helper acts on whichever video it points at. Ad and content watch time goes to a
 * single AdToContentRatioCounter, which is also handed to the player as a listener and supplies
 * the ad cue points written into the VAST tag. Call getInstance(Context) first, because the
 * no-argument getInstance returns null until then.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.Player;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PlaylistManager {
    private static final String PREF_NAME_POSITION = "video_positions";
    private static final String PREF_NAME_FAVORITES = "video_favorites";
    /**
     * Created lazily by getInstance(Context) and never replaced, so the Context passed on any
     * later call is ignored.
     */
    private static PlaylistManager instance;

    private ArrayList<RequiredVideoMeta> playlist = new ArrayList<>();
    private int currentIndex = 0;
    private final Context context;
    private final SharedPreferences positionPreferences;
    private final SharedPreferences favoritesPreferences;
    private String vast = "";
    private String generalIab = "";
    private String generalMpaa = "";
    private int dnt = 0;
    private String coppa = "1";
    private String appSDKId;
    private String ppid;
    /**
     * Static so it can be set before the instance exists. Its value at construction time becomes
     * the suffix of both preference file names.
     */
    private static String currentAppId;
    private String categoryName;
    private String categoryId;
    private AdToContentRatioCounter adToContentRatioCounter;
    public static final Class<AdToContentRatioCounter.PLAY_STAGES> STAGES = AdToContentRatioCounter.PLAY_STAGES.class;
    private AdToContentRatioCounter.PLAY_STAGES currentPlayStage = AdToContentRatioCounter.PLAY_STAGES.CONTENT_START;


    private PlaylistManager(Context context) {
        this.context = context.getApplicationContext();
        if (currentAppId == null) {
            currentAppId = context.getPackageName();
        }

        // With an app id "X" the files are "video_positions_X" and "video_favorites_X". Changing
        // currentAppId after construction does not reopen them.
        this.positionPreferences = context.getSharedPreferences(PREF_NAME_POSITION + "_" + currentAppId, Context.MODE_PRIVATE);
        this.favoritesPreferences = context.getSharedPreferences(PREF_NAME_FAVORITES + "_" + currentAppId, Context.MODE_PRIVATE);

        adToContentRatioCounter = new AdToContentRatioCounter();

    }

    public static PlaylistManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistManager(context);
        }
        return instance;
    }
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static PlaylistManager getInstance() {
        return instance;
    }


    /**
     * Checks for an element after the cursor. With 3 videos and index 2, 2 < 2 is false; with an
     * empty list, 0 < -1 is false.
     */
    public boolean hasNext() {
        return currentIndex < playlist.size() - 1;
    }

    /**
     * Stores the caller's list itself and keeps currentIndex unchanged, so the cursor may point
     * past the end of a shorter new list. A null argument is ignored.
     */
    public void setPlaylist(ArrayList<RequiredVideoMeta> playlist) {
        if (playlist == null) {
            return;
        }
        this.playlist = playlist;
    }

    /**
     * Pre-increments, so the cursor moves only when a next element exists, and the returned video
     * becomes the current one.
     */
    public RequiredVideoMeta getNextVideo() {
        if (currentIndex < playlist.size() - 1) {
            return playlist.get(++currentIndex);
        }
        return null;
    }

    /**
     * Returns null when the cursor is at or past the end, for example on an empty playlist.
     */
    public RequiredVideoMeta getCurrentVideo() {
        if (currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    /**
     * Accepts 0 through the playlist size inclusive. At size itself, getCurrentVideo returns null.
     */
    public void setCurrentIndex(int currentIndex) {
        if (currentIndex < 0 || currentIndex > playlist.size()) {
            return;
        }
        this.currentIndex = currentIndex;
    }

    /**
     * Moves the cursor back by one only when it is above 0. At index 0 it returns null and the
     * cursor stays put.
     */
    public RequiredVideoMeta getPreviousVideo() {
        if (currentIndex - 1 < playlist.size() && currentIndex > 0) {
            return playlist.get(--currentIndex);
        }
        return null;
    }

    /**
     * ArrayList.clone is shallow: callers may reorder the copy, but the RequiredVideoMeta objects
     * are shared.
     */
    public ArrayList<RequiredVideoMeta> getPlaylist() {
        return (ArrayList<RequiredVideoMeta>) playlist.clone();
    }

    /**
     * Logs and does nothing when the cursor does not point at a video.
     */
    public void setCurrentPlayingVideoPosition(long position) {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        if (currentVideo == null) {
            Logger.getLogger(context.getPackageName()).info("couldn't find current playing video");
            return;
        }
        setVideoPosition(currentVideo.getVideoId(), position);
    }

    /**
     * Returns 0 both when there is no current video and when the video has no saved position.
     */
    public long getCurrentPlayingVideoPosition() {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        return currentVideo == null ? 0 : getVideoPosition(currentVideo.getVideoId());
    }

    public void setCurrentVideoFavorite(boolean isFavorite) {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        if (currentVideo == null) {
            return;
        }
        setVideoFavorite(currentVideo.getVideoId(), isFavorite);
    }

    public boolean getCurrentVideoFavoriteState() {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        return currentVideo != null && isVideoFavorite(currentVideo.getVideoId());
    }

    /**
     * Positions are keyed by the decimal string of the video id. getVideoPositionMap parses that
     * key back into an int.
     */
    public void setVideoPosition(int videoId, long position) {
        SharedPreferences.Editor editor = positionPreferences.edit();
        editor.putLong(String.valueOf(videoId), position);
        editor.apply();
    }

    /**
     * Writes nothing when the array lengths differ. Otherwise all pairs go through one editor and
     * are committed with a single apply.
     */
    public void setMultipleVideoPosition(Integer[] videoIds, Long[] positions) {
        if (videoIds.length != positions.length) {
            return;
        }
        SharedPreferences.Editor editor = positionPreferences.edit();
        for (int i = 0; i < videoIds.length; i++) {
            editor.putLong(String.valueOf(videoIds[i]), positions[i]);
        }
        editor.apply();
    }

    public void setVideoFavorite(int videoId, boolean isFavorite) {
        SharedPreferences.Editor editor = favoritesPreferences.edit();
        editor.putBoolean(String.valueOf(videoId), isFavorite);
        editor.apply();
    }

    /**
     * Only ever stores true. Ids not listed keep their existing entries.
     */
    public void setMultipleVideoFavorite(Integer[] videoIds) {
        SharedPreferences.Editor editor = favoritesPreferences.edit();
        for (Integer videoId : videoIds) {
            editor.putBoolean(String.valueOf(videoId), true);
        }
        editor.apply();
    }

    public long getVideoPosition(int videoId) {
        return positionPreferences.getLong(String.valueOf(videoId), 0);
    }

    public boolean isVideoFavorite(int videoId) {
        return favoritesPreferences.getBoolean(String.valueOf(videoId), false);
    }

    /**
     * Rebuilds an id-to-position map from every stored entry, parsing each key as an int and
     * casting each value to Long.
     */
    public Map<Integer, Long> getVideoPositionMap() {
        Map<Integer, Long> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : positionPreferences.getAll().entrySet()) {
            map.put(Integer.parseInt(entry.getKey()), (Long) entry.getValue());
        }
        return map;
    }

    public Map<Integer, Boolean> getVideoFavoritesMap() {
        Map<Integer, Boolean> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : favoritesPreferences.getAll().entrySet()) {
            map.put(Integer.parseInt(entry.getKey()), (Boolean) entry.getValue());
        }
        return map;
    }

    /**
     * Empties both preference files, and each file is applied separately.
     */
    public void clearCache() {
        SharedPreferences.Editor editor = favoritesPreferences.edit();
        editor.clear();
        editor.apply();

        SharedPreferences.Editor editor2 = positionPreferences.edit();
        editor2.clear();
        editor2.apply();
    }

    public void setVast(String vast) {
        this.vast = vast;
    }

    /**
     * Returns an empty string when no template is set or there is no current video. It also
     * returns an empty string when filling the template throws.
     */
    public String getVastForCurrentVideo() {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        if (this.vast == null || this.vast.isEmpty() || currentVideo == null) {
            return "";
        }
        // A video's own IAB category and MPAA rating take precedence. The general values fill in
        // when the video's value is null or empty.
        String iab = currentVideo.getIabCat();

        if (iab == null || iab.isEmpty()) {
            iab = getGeneralIab();
        }
        String mpaa = currentVideo.getMpaa();
        if (mpaa == null || mpaa.isEmpty()) {
            mpaa = getGeneralMpaa();
        }
        String catName = currentVideo.getCategoryName();
        if (catName == null || catName.isEmpty()) {
            catName = "";
        }
        // An unset category id yields "0", so catid_vidid becomes "0_" followed by the video id.
        String catId = String.valueOf(currentVideo.getCategoryId());
        String coppa = getCoppa();
        int dnt = getDnt();
        String ppid = getPpid();
        // Comma-joins the cue points for the current video's length. For cues 300 and 600 it
        // produces "300,600".
        String allCues = getInstance().getAdBreaksUsingRatio().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        try {
            Map<String, String> macros = new HashMap<>();
            macros.put("videotitle", encodeURIComponent(currentVideo.getVideoTitle()));
            macros.put("videoid", String.valueOf(currentVideo.getVideoId()));
            macros.put("videolength", String.valueOf(currentVideo.getVideoLength()));
            macros.put("iabcategory", iab);
            macros.put("mpaa", mpaa);
            macros.put("catid_vidid", catId + "_" + currentVideo.getVideoId());
            macros.put("categoryname", encodeURIComponent(catName));
            macros.put("coppa", coppa);
            macros.put("tfcd", coppa);
            // npa is "1" when dnt is 1 or coppa is "1". With the defaults (dnt 0, coppa "1") it is
            // "1", and only dnt 0 together with any other coppa value gives "0".
            macros.put("npa", (dnt == 1 || coppa.equals("1")) ? "1": "0");
            macros.put("ppid", ppid);
            macros.put("allcues", allCues);
            macros.put("ppt", "1");
            return replaceMacros(vast, macros);
        } catch (Exception e) {
            Logger.getAnonymousLogger().warning("playlist manager failed to fill VAST with error: \n" + e);
            return "";
        }
    }

    /**
     * Copies the text between matches unchanged and swaps each {key} for its macro value. Unknown
     * keys keep their original text: "a{videoid}b{x}" with videoid 42 becomes "a42b{x}".
     */
    private String replaceMacros(String template, Map<String, String> macros) {
        // The reluctant .*? stops at the first closing brace, so "{a}{b}" yields two matches
        // instead of one spanning both.
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(template);
        StringBuilder result = new StringBuilder();
        int lastEnd = 0;

        while (matcher.find()) {
            result.append(template, lastEnd, matcher.start());
            String key = matcher.group(1);
            String replacement = macros.getOrDefault(key, matcher.group());
            // A known macro without a value is left empty.
            result.append(replacement == null ? "" : replacement);
            lastEnd = matcher.end();
        }
        // Appends whatever follows the last match, or the whole template when nothing matched.
        result.append(template.substring(lastEnd));

        return result.toString();
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getGeneralIab() {
        return generalIab;
    }

    public void setGeneralIab(String generalIab) {
        this.generalIab = generalIab;
    }

    public String getGeneralMpaa() {
        return generalMpaa;
    }

    public void setGeneralMpaa(String generalMpaa) {
        this.generalMpaa = generalMpaa;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setDnt(int dnt) {
        this.dnt = dnt;
    }
    public int getDnt() {
        return dnt;
    }
    public void setCoppa(String coppa) {
        this.coppa = coppa;
    }
    public String getCoppa() {
        return coppa;
    }

    public void setAppSDKId(String appSDKId) {
        this.appSDKId = appSDKId;
    }

    public String getAppSDKId() {
        return appSDKId;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getPpid() {
        return ppid;
    }

    /**
     * Takes effect on the preference file names only when called before the first
     * getInstance(Context).
     */
    public static void setCurrentAppId(String currentAppId) {
        PlaylistManager.currentAppId = currentAppId;
    }

    public static String getCurrentAppId() {
        return currentAppId;
    }

    public void setAdsTimeWatchSeconds(long seconds) {
        adToContentRatioCounter.setAdsWatchedInSeconds(seconds);
    }

    public void setContentTimeWatchSeconds(long seconds) {
        adToContentRatioCounter.setContentWatchedInSeconds(seconds);
    }

    public float getAdsToContentRatio() {
        return adToContentRatioCounter.getCurrentRatio();
    }

    public long getAdsTimeWatchSeconds() {
        return adToContentRatioCounter.getAdsWatchedInSeconds();
    }

    public long getContentTimeWatchSeconds() {
        return adToContentRatioCounter.getContentWatchedInSeconds();
    }

    /**
     * Encodes as UTF-8. "a b+c" becomes "a+b%2Bc" from URLEncoder and then "a%20b%2Bc". A literal
     * plus is already escaped as %2B, so only spaces are affected by the replace.
     */
    public static String encodeURIComponent(String s) {
        try {
            // URLEncoder.encode encode spaces as +, so use %20 instead
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Logger.getAnonymousLogger().warning("Failed to encode: " + s);
            return "";
        }
    }

    /**
     * Resets the counter's timestamp and binds it to the player, then returns that same counter.
     * Calling this again retargets the one shared counter rather than creating a new listener.
     */
    public Player.Listener getAdToContentRatioListener(Player player) {
        adToContentRatioCounter.zeroTimestamp();
        adToContentRatioCounter.setPlayer(player);
        return adToContentRatioCounter;
}

    /**
     * updateWatchedTime runs while playerShowingAd still holds its previous value, and the new
     * flag is set only afterwards.
     */
    public void updateAdsOrContentWatchCount(boolean adBeingWatched) {
        this.adToContentRatioCounter.updateWatchedTime();
        this.adToContentRatioCounter.playerShowingAd = adBeingWatched;
    }

    /**
     * Delegates to the counter with a length in seconds, and returns an empty list when no counter
     * is present.
     */
    private List<Long> getAdBreaksUsingRatio(long videoLengthSeconds) {
        if (this.adToContentRatioCounter == null) {
            return new ArrayList<>();
        }
        return this.adToContentRatioCounter.getAdBreaksUsingRatio(videoLengthSeconds);
    }

    /**
     * Uses the current video's length, which is 0 unless setVideoLength was called. With no
     * current video it returns an empty list.
     */
    public List<Long> getAdBreaksUsingRatio() {
        RequiredVideoMeta currentVideo = getCurrentVideo();
        if (currentVideo == null) {
            return new ArrayList<>();
        }
        return getAdBreaksUsingRatio(currentVideo.getVideoLength());
    }
}
