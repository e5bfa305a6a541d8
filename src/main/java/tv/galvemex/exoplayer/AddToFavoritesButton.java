/*
 * Toggles whether the current video is a favorite: initFavorite loads the state from
 * PlaylistManager and shows the matching icon. Each action flips the state, swaps to the focused
 * icon variant and writes the state back.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.widget.ImageButton;

class AddToFavoritesButton extends ToggleableButton {

    private boolean isFavorite = false;

    public AddToFavoritesButton(Context context, ImageButton imgBtn, BaseContainer parent) {
        super(context, imgBtn,  "Add to Favorites", parent);
    }

    @Override
    public int getMainIcon() {
        return R.drawable.favorite_stroke;
    }

    @Override
    public int getMainIconFocused() {
        return R.drawable.favorite_stroke_circle;
    }

    @Override
    public int getSecondaryIcon() {
        return R.drawable.favorite_solid;
    }

    @Override
    public int getSecondaryIconFocused() {
        return R.drawable.favorite_solid_circle;
    }

    @Override
    public void performAction() {
        // The icon argument is true when the video is no longer a favorite, the same mapping
        // initFavorite uses through !isFavorite.
        if (isFavorite) {
            isFavorite = false;
            switchToFocusedMainOrSecondaryIcon( true );
        } else {
            isFavorite = true;
            switchToFocusedMainOrSecondaryIcon(false );
        }
        addToFavorites();
    }

    public void initFavorite() {
        // Call this whenever the current video changes, because isFavorite otherwise keeps the
        // previous video's state.
        isFavorite = PlaylistManager.getInstance().getCurrentVideoFavoriteState();
        switchToMainOrSecondaryIcon( !isFavorite);
    }

    private void addToFavorites() {
        PlaylistManager.getInstance().setCurrentVideoFavorite(isFavorite);
    }
}
