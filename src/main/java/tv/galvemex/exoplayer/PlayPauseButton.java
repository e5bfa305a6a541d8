package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Large central play/pause button. It follows the player's playing state and mirrors it onto the
 * bottom button.
 */
class PlayPauseButton extends  ToggleableButton {
    /* Top play views */
    public static final int PLAY_ICON_SOLID_ID = R.drawable.play_solid_large;
    public static final int PLAY_ICON_SOLID_CIRCLE_ID = R.drawable.play_solid_large_circle;

    public static final int PAUSE_ICON_SOLID_ID = R.drawable.pause_solid_large;
    public static final int PAUSE_ICON_SOLID_CIRCLE_ID = R.drawable.pause_solid_large_circle;
    public BottomPlayPauseButton miniPlayPauseButton = null;
    /**
     * Constructs a new ImageButton wrapper.
     *
     * @param context   application context
     * @param view      ImageButton instance
     */

    public PlayPauseButton(Context context, ImageButton view, BaseContainer container) {
        super(context, view, "PlayPause", container);
        // The starting icon is the secondary (pause) icon.
        isShowingMainIcon = false;
    }

    @Override
    public int getMainIcon() {
        return PLAY_ICON_SOLID_ID;
    }
    @Override
    public int getMainIconFocused() {
        return PLAY_ICON_SOLID_CIRCLE_ID;
    }
    @Override
    public int getSecondaryIcon() {
        return PAUSE_ICON_SOLID_ID;
    }
    @Override
    public int getSecondaryIconFocused() {
        return PAUSE_ICON_SOLID_CIRCLE_ID;
    }

    @Override
    public void setPlayer(ExoPlayer player) {
        super.setPlayer(player);
        bindPlayerIconStateToPlayerState();
    }
    private void bindPlayerIconStateToPlayerState() {
        if(player != null) {
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    changeIconAccordingToPlayer();
                }
            });
        }
    }
    public void changeIconAccordingToPlayer() {
        if(player == null) return;
        // The main (play) icon shows while paused, and the secondary (pause) icon while playing.
        changeIconWithBoundedButton(!player.isPlaying());
    }
    private void changeIconWithBoundedButton(boolean showMain) {
        switchToFocusedMainOrSecondaryIcon(showMain);
        if(miniPlayPauseButton != null && miniPlayPauseButton.view != null)
            miniPlayPauseButton.switchToMainOrSecondaryIcon(showMain);
    }

    /**
     * Make sure this button and its corresponding bounded button will always show the right icon
     */
    @Override
    public void performAction() {
        // The icon is refreshed from the player right away. onIsPlayingChanged will also fire
        // later for the same change.
        if(isPlayerCommandAvailable(Player.COMMAND_PLAY_PAUSE) && player != null) {
            if(player.isPlaying()) {
                player.pause();
            } else

                player.play();

            changeIconAccordingToPlayer();
        }
    }

    /**
     *  Provide visual feedback (to user) of the play/pause state regardless of player state.
     */
    public void temporarySwitchIconRegardlessOfPlayState(boolean showMain, int durationMilliseconds) {
        changeIconWithBoundedButton(showMain);
        // The icon is restored on the main thread, where the player and the views are used.
        view.postDelayed(this::changeIconAccordingToPlayer, durationMilliseconds);
    }
}
