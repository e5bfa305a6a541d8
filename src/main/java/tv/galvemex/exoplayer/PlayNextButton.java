package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

/**
 * The next button; ExoPlayerActivity's playNext listener switches to the next video.
 */
class PlayNextButton extends BaseButton {

    public PlayNextButton(Context context, ImageButton imageButton, BaseContainer container) {
        super(context, imageButton, "Play next", container);
    }

    @Override
    public void performAction() {
    }
}
