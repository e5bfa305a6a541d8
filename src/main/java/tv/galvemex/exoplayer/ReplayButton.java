/*
 * Adds a replay control: its action seeks the bound player back to position 0.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

import androidx.media3.common.Player;

class ReplayButton extends BaseButton {

    public ReplayButton(Context context, ImageButton imageButton, BaseContainer container) {
        super(context, imageButton, "Replay", container);
    }

    @Override
    public void performAction() {
        replay();
    }

    private void replay() {
        // Does nothing when no player is bound or the player does not allow seeking within the
        // current item.
        if (this.player != null) {
            if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                player.seekTo(0);
            }
        }
    }
}
