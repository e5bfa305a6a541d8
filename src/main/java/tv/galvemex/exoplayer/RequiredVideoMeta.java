/*
 * Holds one playlist entry: its fixed URL plus mutable metadata that PlaylistManager reads to key
 * saved positions and favorites, to fill VAST macros and to size ad cue points. An optional
 * nextToPlay link chains one entry to another, separate from the playlist order.
 */
package tv.galvemex.exoplayer;

public class RequiredVideoMeta {
    private final String videoUrl;
    private String videoTitle;
    private RequiredVideoMeta nextToPlay;
    private String videoDescription;
    private int videoId;
    private String mpaa;
    private String categoryName;
    private String iabCat;
    /**
     * Stays 0 until set. PlaylistManager passes this value as the video length in seconds when it
     * computes ad breaks and fills the videolength macro.
     */
    private int videoLength = 0;
    private int categoryId;

    public RequiredVideoMeta(String videoUrl, String videoTitle, int videoId) {
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;
        this.videoId = videoId;
    }

    /**
     * Chains to the two-argument form with an empty title, which in turn uses video id 0.
     */
    public RequiredVideoMeta(String videoUrl) {
        this(videoUrl, "");
    }

    public RequiredVideoMeta(String videoUrl, String videoTitle) {
        this(videoUrl, videoTitle, 0);
    }

    /**
     * Null is ignored, so once a successor is set it cannot be cleared here, and hasNext stays
     * true from then on.
     */
    public void setNextToPlay(RequiredVideoMeta nextToPlay) {
        if (nextToPlay == null) {
            return;
        }
        this.nextToPlay = nextToPlay;
    }

    public RequiredVideoMeta getNextToPlay() {
        return this.nextToPlay;
    }

    public boolean hasNext() {
        return this.nextToPlay != null;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public void setMpaa(String mpaa) {
        this.mpaa = mpaa;
    }

    public String getMpaa() {
        return mpaa;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setIabCat(String iabCat) {
        this.iabCat = iabCat;
    }

    public String getIabCat() {
        return iabCat;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

}
