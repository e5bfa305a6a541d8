package tv.galvemex.exoplayer;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Handles user input from key events, touchscreen actions, and motion events
 * on the Android TV player UI.
 * <p>
 * Typical usage:
 * <pre>
 * {@code
 * InputHandler inputHandler = new InputHandler(context, new MyInputCallback());
 * }
 * </pre>
 */

public class InputHandler {
    /**
     * Ten seconds in milliseconds. Nothing in this class reads it; onSkip receives its duration
     * from the caller.
     */
    private static final int SKIP_DURATION_MS = 10000;

    private final Context context;
    private final InputHandlerCallback callback;

    public InputHandler(Context context, InputHandlerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Handles key events and delegates to the corresponding callback methods.
     *
     * @param event The key event.
     * @return true if the event was consumed, false otherwise.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Only handle key down events
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // Back, Escape and Delete all mean "go back". Rewind and fast-forward call their callbacks
        // but always return false, so the system still sees those keys.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return callback.onKeyEnter(event);
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DEL:
                return callback.onGoBack(event);
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                callback.onRewind(event);
                return false;
            // True means right. False means left.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return callback.onKeyLeftOrRight(event, true);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return callback.onKeyLeftOrRight(event, false);
            case KeyEvent.KEYCODE_DPAD_UP:
                return callback.onKeyUpOrDown(event, true);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return callback.onKeyUpOrDown(event, false);
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                callback.onFastForward(event);
                return false;
            default:
                Log.d("InputHandler", "Unhandled key event: " + event.getKeyCode());
                return false;
        }
    }

    /**
     * Handles long-press events for key presses and delegates to the corresponding callback methods.
     *
     * @param event The key event.
     * @return true if the event was consumed, false otherwise.
     */
    public boolean onKeyLongPress(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Log.d("InputHandler", "Long press detected: DPAD_CENTER continuously");
                    // The boolean true is passed on both start and stop for Enter.
                    return callback.onLongKeyEnter(event,true,false);
                case KeyEvent.KEYCODE_ENTER:
                    return callback.onLongKeyEnter(event,true,false);
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d("InputHandler", "Long press detected: Rewinding continuously");
                    return callback.onLongKeyLeftOrRight(event,false,false);
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.d("InputHandler", "Long press detected: Fast-forwarding continuously");
                    return callback.onLongKeyLeftOrRight(event, true,false);
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return callback.onLongKeyEnter(event,true,true);
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.d("InputHandler", "Long press detected: Rewinding continuously");
                    return callback.onLongKeyLeftOrRight(event,false,true);
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.d("InputHandler", "Long press detected: Fast-forwarding continuously");
                    return callback.onLongKeyLeftOrRight(event, true,true);
            }
        }
        return false;
    }


    /**

     * Handles touch events and delegates to the corresponding callback methods.
     *
     * @param event The motion event.
     * @return true if the event was consumed, false otherwise.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return callback.onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                callback.onTouchMove(event, event.getX(), event.getY());
                return false;
            case MotionEvent.ACTION_UP:
                return callback.onTouchUp(event);
            default:
                Log.d("InputHandler", "Unhandled touch event: " + event.getAction());
                return false;
        }
    }

    /**
     * Handles motion events (e.g., mouse hover) and delegates to the corresponding callback methods.
     *
     * @param event The motion event.
     * @return true if the event was consumed, false otherwise.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
                callback.onMouseHoverMove(event, event.getX(), event.getY());
                return false;
            case MotionEvent.ACTION_HOVER_ENTER:
                callback.onMouseHoverEnter(event, event.getX(), event.getY());
                return false;
            case MotionEvent.ACTION_HOVER_EXIT:
                callback.onMouseHoverExit(event, event.getX(), event.getY());
                return false;
            default:
                Log.d("InputHandler", "Unhandled motion event: " + event.getAction());
                return false;
        }
    }


    /**
     * A return of true from a boolean callback marks the event as consumed by the player UI.
     */
    public interface InputHandlerCallback  {
            // Key event callbacks
            boolean onKeyEnter(KeyEvent event);

            // true for up, false for down
            boolean onKeyUpOrDown(KeyEvent event, boolean moveUp);

            // true for right, false for left
            boolean onKeyLeftOrRight(KeyEvent event, boolean toRight);

            /**
             * isDismissed is false while the key is held and true when it is released.
             */
            boolean onLongKeyEnter(KeyEvent event, boolean playFastState,boolean isDismissed);

            boolean onLongKeyLeftOrRight(KeyEvent event, boolean toRight,boolean isDismissed);

            boolean onGoBack(KeyEvent event);

            void onRewind(KeyEvent event);

            void onFastForward(KeyEvent event);

            void onSkip(KeyEvent event,int skipMillis);

            // Touch event callbacks
            //returning true means you consumed the event and don't want other parts of the UI to handle it (click, scroll, etc.)
            boolean onTouchDown(MotionEvent event);


            /**
             * Called on touch move events.
             *
             * @param event The motion event.
             * @param x     The X coordinate of the touch.
             * @param y     The Y coordinate of the touch.
             */
            void onTouchMove(MotionEvent event, float x, float y);

            boolean onTouchUp(MotionEvent event);

            // Motion event callbacks (e.g., mouse hover)

            /**
             * Called when a mouse hover move event occurs.
             *
             * @param event The motion event.
             * @param x     The X coordinate of the hover.
             * @param y     The Y coordinate of the hover.
             */
            void onMouseHoverMove(MotionEvent event, float x, float y);

            /**
             * Called when a mouse hover enter event occurs.
             *
             * @param event The motion event.
             * @param x     The X coordinate of the hover.
             * @param y     The Y coordinate of the hover.
             */
            void onMouseHoverEnter(MotionEvent event, float x, float y);

            /**
             * Called when a mouse hover exit event occurs.
             *
             * @param event The motion event.
             * @param x     The X coordinate of the hover.
             * @param y     The Y coordinate of the hover.
             */
            void onMouseHoverExit(MotionEvent event, float x, float y);


        }

}
