/*
 * An abstract button with two icon states. Subclasses supply a normal and a focused drawable for
 * each state, and the focus listener swaps between the focused and unfocused drawable of whichever
 * state is current.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

abstract class ToggleableButton extends BaseButton {

    /**
     * Remembers the state so that focus changes redraw the same state instead of resetting it.
     */
    protected boolean isShowingMainIcon = true;

    ToggleableButton(Context context, ImageButton button, String description, BaseContainer container) {
        super(context, button, description, container);
    }

    @Override
    protected void setupFocusBehavior() {
        // Gaining focus shows the focused drawable of the current state, and losing focus shows
        // the plain one.
        this.view.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                switchToFocusedMainOrSecondaryIcon(isShowingMainIcon);
            } else {
                switchToMainOrSecondaryIcon(isShowingMainIcon);

            }
        });
    }

    /**
     * Always sets the unfocused drawable, even while the button has focus; the focused look comes
     * back on the next focus change.
     */
    public void switchToMainOrSecondaryIcon(boolean showMain) {
        if (showMain) {
            this.isShowingMainIcon = true;
            this.view.setImageResource(getMainIcon());
        } else {
            this.isShowingMainIcon = false;
            this.view.setImageResource(getSecondaryIcon());

        }
    }

    /**
     * Changes the state as well as the drawable, so the next focus loss shows the plain icon of
     * the state chosen here.
     */
    public void switchToFocusedMainOrSecondaryIcon(boolean showMain) {
        if (showMain) {
            this.isShowingMainIcon = true;
            this.view.setImageResource(getMainIconFocused());
        } else {
            this.isShowingMainIcon = false;
            this.view.setImageResource(getSecondaryIconFocused());
        }
    }

    /**
     * Each of these four getters returns a drawable resource id passed to setImageResource.
     */
    public abstract int getMainIcon();

    public abstract int getMainIconFocused();


    public abstract int getSecondaryIconFocused();


    public abstract int getSecondaryIcon();

}
