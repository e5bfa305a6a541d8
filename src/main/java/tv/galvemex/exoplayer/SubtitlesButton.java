/*
 * A control-bar button that opens the subtitle popup and owns a SubtitleController for the current
 * player. setPlayer creates a new controller through initSubs. The button is focusable only while
 * that controller reports at least one subtitle, and this is checked again on every track change.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.media3.exoplayer.ExoPlayer;

class SubtitlesButton extends BaseButton {

    private boolean areSubtitlesEnabled = true;
    public boolean isSubtitlesEnabled = false;
    private SubtitleController subtitleController;


    /**
     * Starts unfocusable; it becomes reachable only after a track change reports subtitles.
     */
    public SubtitlesButton(Context context, ImageButton button, BaseContainer container) {
        super(context, button, "Subtitles", container);
        this.setFocusability(false); // make unavailable by default
    }

    /**
     * Delegates to the controller, which exists only after setPlayer has run with a player and an
     * ExoPlayerActivity context.
     */
    public void addSubtitlesMenuLeaveListener(Runnable listener) {
        this.subtitleController.addSubtitlesMenuLeaveListener(listener);
    }

    public void removeSubtitlesMenuLeaveListener(Runnable listener) {
        this.subtitleController.removeSubtitlesMenuLeaveListener(listener);
    }

    @Override
    public void performAction() {
        // The popup is anchored to the root's invisibleView. If that view is not found, pressing
        // the button does nothing.
        View invisibleView = this.view.getRootView().findViewById(R.id.invisibleView);
        if (invisibleView != null) {
            subtitleController.showSubtitlesMenu(invisibleView);
            if (this.context instanceof ExoPlayerActivity) {
                ((ExoPlayerActivity) this.context).forceHideSystemUi();
            }
        }
    }

    @Override
    public void setPlayer(ExoPlayer player) {
        // The base class call runs first so that the player is set before initSubs reads it.
        super.setPlayer(player);
        initSubs();
    }

    public void initSubs() {
        if (player == null) {
            return;
        }
        if (this.context instanceof ExoPlayerActivity) {
            // A new controller and a new player listener are made on each call, and the old ones
            // are never removed; the menu-leave listeners move on to the new controller.
            SubtitleController previous = this.subtitleController;
            this.subtitleController = new SubtitleController((ExoPlayerActivity) this.context, this.player);
            // Each track change decides again whether the button can take focus.
            this.subtitleController.addOnSubtitlesChangeListener(this::decideEnableDisableSubtitles);
            if (previous != null) previous.onSubtitlesMenuLeaveListeners.forEach(this.subtitleController::addSubtitlesMenuLeaveListener);
        }
    }

    private void decideEnableDisableSubtitles() {
        if (this.subtitleController == null) return;
        // The count may come from the controller's stored keys rather than a fresh scan.
        this.setFocusability(this.subtitleController.getAvailableSubtitles().size() != 0);
    }
}
