/*
 * Base class for player control buttons that wraps an existing ImageButton. Clicks and single taps
 * run every registered action listener in order, and the subclass's performAction is always the
 * first of them. When focus changes, the icon is swapped to a drawable named after the view's tag.
 * Enabling or disabling controls focus, clickability and dimming together. A player can be
 * attached later so that subclasses can check command availability.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseButton {

    final protected Context context;
    protected int indexAtParent;
    protected String buttonLabel;
    protected int buttonId;
    protected ImageButton view;
    /**
     * performAction is added here in the constructor, so it runs before any callback added through
     * addActionListener.
     */
    private final List<Runnable> onActionListeners = new ArrayList<>();
    protected ExoPlayer player;
    protected BaseContainer parent;

    public static String LOGGER_NAME = "tv.galvemex.exoplayer";



    public BaseButton(Context context, ImageButton view, String label, BaseContainer parent) {
        this.context = context;
        this.buttonId = view.getId();
        this.buttonLabel = label;
        this.view = view;

        onActionListeners.add(this::performAction);
        this.view.setOnClickListener(view1 -> triggerActionListeners());

        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    Logger.getAnonymousLogger().info("GestureEvent Single tap (ACTION_UP) detected!");
                    // A detected single tap is routed through performClick, so touch and click
                    // both reach the same click listener.
                    view.performClick();
                    return true;
                }
                return false;
            }
        });

        // Every touch event goes to the gesture detector, and its return value tells the view
        // whether the event was consumed.
        view.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // There is no player until setPlayer is called; until then isPlayerCommandAvailable
        // returns false.
        player = null;
        this.parent = parent;
        setupFocusBehavior();
    }

    public abstract void performAction();

    public void addActionListener(Runnable callback) {
        onActionListeners.add(callback);
    }

    /**
     * Removal matches by equals, so it needs the same Runnable instance that was passed to
     * addActionListener.
     */
    public void removeActionListener(Runnable action)    {
        try {
            onActionListeners.remove(action);
        } catch (Exception e) {
            Logger.getLogger(LOGGER_NAME).log(Level.WARNING, "failed to remove action from button " + getButtonLabel() + "\n" + e.getMessage());
        }
    }

    public void decideToEnable(boolean b) {
        setFocusability(b);
    }

    protected void setupFocusBehavior() {
        setupFocusBehavior( (String) view.getTag(), "_circle");
    }

    /**
     * The view's tag names a drawable; on focus the tag plus circleSuffix is looked up by
     * reflection on R.drawable, so a tag of "play" becomes "play_circle". A null or empty tag
     * leaves the icon untouched.
     */
    protected void setupFocusBehavior(String tag, String circleSuffix) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (tag == null || tag.isEmpty()) return;
            String drawableName = hasFocus ? tag + circleSuffix : tag;
            try {
                Field field = R.drawable.class.getField(drawableName);
                int drawableResourceId = field.getInt(R.drawable.class);
                view.setImageDrawable( AppCompatResources.getDrawable(context, drawableResourceId));
            } catch (Exception ex) {
                // no drawable with that name, the current image stays
            }
        });
    }

    public ImageButton getView() {
        return this.view;
    }

    public int getIndexAtParent() {
        return indexAtParent;
    }

    public void setIndexAtParent(int index) {
        indexAtParent = index;
    }

    public boolean isFocusable() {
        return (null != this.view && this.view.isFocusable());
    }

    /**
     * Disabling also turns off clicks and touch-mode focus and halves the alpha; enabling restores
     * full opacity.
     */
    public void setFocusability(boolean focusable) {
        ImageButton v = getView();
        if (null == v) return;

        v.setFocusable(focusable);
        v.setEnabled(focusable);
        v.setFocusableInTouchMode(focusable);
        v.setAlpha(focusable ? 1f : .5f);
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    void triggerActionListeners() {
        // Listeners run in the order they were registered.
        onActionListeners.forEach(Runnable::run);
    }

    public int getButtonId() {
        return buttonId;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    protected boolean isPlayerCommandAvailable( int command) {
        return null != player ? player.isCommandAvailable(command) : false;
    }

    /**
     * Dims the icon to half opacity, or restores it in full.
     */
    public void setIconDim(boolean dim) {
        // Unlike setFocusability, this changes only the alpha, so the button stays enabled and
        // focusable.
        ImageButton v = getView();
        if (null == v) return;
        v.setAlpha(dim ? .5f : 1f);
    }
}
