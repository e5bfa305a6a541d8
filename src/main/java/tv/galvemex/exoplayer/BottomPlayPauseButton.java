/*
 * Drives the small play/pause button: one press toggles the player between playing and paused and
 * updates both its own icon and the icon of a linked PlayPauseButton, if one is set.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

import androidx.media3.common.Player;

class BottomPlayPauseButton extends  ToggleableButton {
    public static final int PLAY_ICON_SOLID_ID = R.drawable.play_solid;
    public static final int PLAY_ICON_SOLID_CIRCLE_ID = R.drawable.play_solid_circle;

    public static final int PAUSE_ICON_SOLID_ID = R.drawable.pause_solid;
    public static final int PAUSE_ICON_SOLID_CIRCLE_ID = R.drawable.pause_solid_circle;
    /**
     * Linked larger button kept in step on each press; when it is null or has no view, only this
     * button's icon changes.
     */
    public PlayPauseButton playPauseButton = null;
    /**
     * Constructs a new ImageButton wrapper.
     *
     * @param context   application context
     * @param view      ImageButton instance
     */
    public  BottomPlayPauseButton(Context context, ImageButton view, BaseContainer container) {
        super(context, view,"PlayPause",container);
        // Starts with the flag for the main (play) icon cleared.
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

    /**
     * Make sure this button and its corresponding bounded button will always show the right icon
     */
    @Override
    public void performAction() {
        // Nothing happens when the play/pause command is unavailable or no player is set.
        if(isPlayerCommandAvailable(Player.COMMAND_PLAY_PAUSE) && player != null) {
            if (player.isPlaying()) {
                player.pause();
                // After pausing, true selects the main (play) icon, in focused form here and in
                // plain form on the linked button; the else branch does the reverse after play.
                switchToFocusedMainOrSecondaryIcon(true);
                if(playPauseButton != null && playPauseButton.view != null)
                    playPauseButton.switchToMainOrSecondaryIcon(true);
            }else {
                player.play();
                switchToFocusedMainOrSecondaryIcon(false);
                if(playPauseButton != null && playPauseButton.view != null)
                    playPauseButton.switchToMainOrSecondaryIcon(false);
            }
        }
    }
}
