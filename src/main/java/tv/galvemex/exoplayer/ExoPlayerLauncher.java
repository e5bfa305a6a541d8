package tv.galvemex.exoplayer;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Provides a simple way to launch the {@link ExoPlayerActivity} with
 * the required input data.
 */
public class ExoPlayerLauncher {

    /* Application ID; 0 until one is set. */
    private static int appId = 0;

    /**
     * A single-permit semaphore, so at most one holder at a time.
     */
    private static final Semaphore lock = new Semaphore(1);

    private static final int releaseId = 101;

    private static final Map<String, String> intentExtras = new HashMap<>();

    /**
     * Launches {@link ExoPlayerActivity} with the provided playlist and starting index.
     */
    public static void launchExoPlayer(Context context,
                                       ArrayList<RequiredVideoMeta> playlist,
                                       int startIndex) {
        // The playlist is installed before the activity starts, so the activity finds it ready.
        // With SINGLE_TOP and REORDER_TO_FRONT, a running player instance is reused rather than a
        // new one being stacked.
        initPlaylist(playlist, startIndex,context);

        Intent intent = new Intent(context, ExoPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Launches {@link ExoPlayerActivity} with the provided playlist, starting index,
     * and optional VAST data.
     */
    public static void launchExoPlayer(Context context,
                                       ArrayList<RequiredVideoMeta> playlist,
                                       int startIndex,
                                       String vast) {
        // Order matters: the VAST tag has to be in place before initPlaylist sets the playlist.
        setVast(vast); //sets the vast tag at the playlist manager before initializing it

        launchExoPlayer(context,playlist,startIndex);
    }

    /**
     * Launches {@link ExoPlayerActivity} with a single-media playlist.
     */
    public static void launchExoPlayer(Context context,
                                       RequiredVideoMeta video) {
        ArrayList<RequiredVideoMeta> playlist = new ArrayList<>();
        playlist.add(video);
        launchExoPlayer(context,playlist,0);
    }

    /**
     * Initialize and set up {@link PlaylistManager} with the provided video list
     * and determine the starting video index.
     */
    private static void initPlaylist(ArrayList<RequiredVideoMeta> videoList,
                                     int startingIndex,
                                     Context context) {
        // The first lookup takes a context. setVast uses the getter without one, so it relies on
        // an instance already existing.
        PlaylistManager playlistManager = PlaylistManager.getInstance(context);
        playlistManager.setPlaylist(videoList);
        playlistManager.setCurrentIndex(startingIndex);
    }

    /**
     * Set VAST tag to be used by PlaylistManager for ad handling.
     */
    private static void setVast(String vast) {
        // Null becomes an empty tag, so the manager never receives null.
        if(vast == null) vast = "";
        PlaylistManager.getInstance().setVast(vast);
    }

    /**
     * Set application ID. Value must be greater than zero.
     */
    public static void setAppId(int value) {
        // Zero and negative values are ignored silently, and the previous ID is kept.
        if(value > 0) appId = value;
    }

    /**
     * Get the current application ID.
     *
     * @return 0 if no ID was set.
     */
    public static int getAppId() {
        return appId;
    }
}
