/*
 * Vertical LinearLayout used as a focusable side panel that fades in and out and looks up its
 * buttons by id; all three constructors run the same init.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ExoPlayerSidebar extends LinearLayout {
    public ExoPlayerSidebar(Context context) {
        super(context);
        init();
    }
    public ExoPlayerSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ExoPlayerSidebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void fadeInSidebar() {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        // Fill-after keeps the end alpha once the 300 ms animation finishes, rather than snapping
        // back.
        anim.setDuration(300);
        anim.setFillAfter(true);
        startAnimation(anim);
        setVisibility(VISIBLE);
    }

    public void fadeOutSidebar() {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        startAnimation(anim);
        setVisibility(GONE);
    }
    public void enableScrolling() {
        // With FOCUS_AFTER_DESCENDANTS, requestFocus gives focus to a focusable child first and to
        // the sidebar only if none takes it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public ImageButton getButton(int id) {
        // Searches this layout and its descendants; returns null when no view has the id.
        return findViewById(id);
    }

}
