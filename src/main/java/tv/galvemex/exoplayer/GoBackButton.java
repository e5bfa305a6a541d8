package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

/**
 * The go back button; ExoPlayerActivity's goBackToMainActivity listener closes the player.
 */
class GoBackButton extends BaseButton {

    public GoBackButton(Context context, ImageButton imageButton, BaseContainer container) {
        super(context, imageButton, "Go back", container);
    }

    @Override
    public void performAction() {
    }
}
