/*
 * Groups a ViewGroup and an ordered list of BaseButton children into one navigable unit that
 * starts hidden, tracks which child has focus, and fades in or out. nextChildToMove walks the
 * child list in a direction, either wrapping or clamping at the ends, and after each
 * triggerOnEnter call it first returns the default child instead of moving. postDelayed schedules
 * an automatic fadeout, and each fade also reports the new visibility to the hosting
 * ExoPlayerActivity when the context is one.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BaseContainer {
    /**
     * Kept private, and getChildren hands out a new ArrayList, so only the add, remove and clear
     * methods here change this list.
     */
    private final ArrayList<BaseButton> children = new ArrayList<>();

    protected final ViewGroup view;
    protected final int viewId;
    /**
     * Pending fadeout from postDelayed, kept so removePostDelayed can cancel it; null until the
     * first postDelayed call.
     */
    private  Runnable action;
    /**
     * Length of the fade run by the scheduled action, separate from the delay passed to
     * postDelayed.
     */
    private int postDelayedDurationMilliseconds = 300;
    private boolean isHorizontalAllowed = false;
    private boolean isVerticalAllowed = false;
    protected boolean isCyclicAllowed = true;
    protected int indexInParent;
    protected String name;
    protected final Context context;
    /**
     * Index into children of the child last returned by nextChildToMove; it changes only when a
     * focusable child is found or the default is chosen.
     */
    protected int currentFocusedChild = 0;
    protected int lastFocusedChild = 0;
    protected int defaultChildFocusIndex = 0;
    protected boolean isFocusable;
    protected boolean hasFocusable = false;

    private final List<Runnable> onEnterListeners = new ArrayList<>();
    /**
     * When true, the next nextChildToMove returns the default child without moving; true at
     * construction, set again by each triggerOnEnter, and cleared on use.
     */
    private boolean goToDefaultChild = true;


    public BaseContainer(Context context, ViewGroup view) {
        this.view = view;
        viewId = view.getId();
        this.context = context;
        name = view.getTransitionName();
        // Registered first, so every triggerOnEnter resets navigation to the default child before
        // other listeners run.
        this.onEnterListeners.add(()->{
            goToDefaultChild = true;
        });

        if (this.view != null) {
            // Containers start hidden; fadein makes them visible.
            this.view.setVisibility(View.GONE);
        }
    }
    public void addOnEnterListener(Runnable listener) {
        this.onEnterListeners.add(listener);
    }
    public void removeOnEnterListener(Runnable listener) {
        this.onEnterListeners.remove(listener);
    }

    protected void triggerOnEnter() {
        for (Runnable listener : this.onEnterListeners) {
            listener.run();
        }
    }
    public int getId() {
        return viewId;
    }
    public void setIndexInParent(int index) {
        indexInParent = index;
    }
    public int getIndexInParent() {
        return indexInParent;
    }
    public String getName(){
        return name;
    }
    public boolean getIsCyclicAllowed() {
        return isCyclicAllowed;
    }
    public boolean hasFocusable() {
        return this.getView() != null? this.getView().hasFocusable():false;
    }
    public boolean isFocusable() {
        return this.getView() != null? this.getView().isFocusable():false;
    }
    /**
     * Sets whether horizontal navigation is allowed; when it is not, everything coming from move left and right will be ignored
     */
    public void setHorizontalAllowed(boolean isHorizontalAllowed) {
        this.isHorizontalAllowed = isHorizontalAllowed;
    }
    public void setVerticalAllowed(boolean isVerticalAllowed) {
        this.isVerticalAllowed = isVerticalAllowed;
    }
    /**
     * Return true if vertical navigation is allowed at the moment, otherwise everything coming from move up and down will be ignored
     */
    public boolean isVerticalAllowed() {
        return this.isVerticalAllowed;
    }
    public boolean isHorizontalAllowed() {
        return this.isHorizontalAllowed;
    }
    public View getView() {
        return this.view;
    }
    public void setPostDelayedDuration(int duration) {
        postDelayedDurationMilliseconds = duration;
    }
    public int getPostDelayedDuration() {
        return postDelayedDurationMilliseconds;
    }
    /**
     * Calling again cancels the earlier pending fade. Example: with the default 300,
     * postDelayed(5000) waits 5000 ms, then fades out over 300 ms.
     */
    public void postDelayed(int duration) {
        removePostDelayed();
        action = () -> {
           fadeout(postDelayedDurationMilliseconds);
        };
        view.postDelayed(action , duration);
    }
    public void removePostDelayed() {
        if (action != null) view.removeCallbacks(action);
    }

    public List<BaseButton> getChildren() {
        return new ArrayList<>(children);
    }


    public void addChild(BaseButton child) {
        if (child == null) throw new IllegalArgumentException("Child cannot be null");
        // The index passed is one more than the position the child takes in the list, so the first
        // child gets 1.
        child.setIndexAtParent(children.size()+1);
        children.add(child);
    }

    public boolean removeChild(BaseButton child) {
        return children.remove(child);
    }

    public void clearChildren() {
        children.clear();
    }

    public BaseButton nextChildToMove(boolean forward) {
        if (goToDefaultChild) {
            goToDefaultChild = false;
            currentFocusedChild = defaultChildFocusIndex;
            return  getDefaultFocusChild();
        }
        // Example with 4 children, current 3, moving forward: cyclic gives floorMod(4, 4) = 0 and
        // clamped gives 3; moving back from 0, cyclic gives floorMod(-1, 4) = 3.
        int newIndex = currentFocusedChild + (forward ? 1 : -1);
        int size = children.size();
        if (!isCyclicAllowed) {
            // Clamp index to valid range
            if (newIndex < 0) {
                newIndex = 0;
            } else if (newIndex >= size) {
                newIndex = size - 1;
            }
        } else {
            // Wraparound (cyclic)
            newIndex = Math.floorMod(newIndex, size);
        }

        // Skips null or non-focusable children in the same direction; the scan does not wrap, so
        // if it runs off either end the current child stays as it was.
        while (newIndex >= 0 && newIndex < size) {
            BaseButton child = children.get(newIndex);
            if (child != null && child.isFocusable()) {
                currentFocusedChild = newIndex;
                break;
            }
            newIndex += forward ? 1 : -1;
        }
        // Returns the current child even when the scan found no new one.
        return children.get(currentFocusedChild);
    }

    /**
     * Returns default focus view for this container
     */
    public BaseButton getDefaultFocusChild() {
        // The index must lie within children, or ArrayList.get throws IndexOutOfBoundsException.
        return children.get(defaultChildFocusIndex);
    }

    /**
     * Sets default focus index view for this container
     * @param index The index of the child to focus by default
     */
    public void setDefaultChildFocusIndex(int index) {
        defaultChildFocusIndex = index;
    }

    /**
     * Fades in the view with a simple alpha animation.
     */
    public void fadein(int fadeDurationMilliseconds) {
        fadeView(view,true, fadeDurationMilliseconds);
    }

    /**
     * Fades out the view with a simple alpha animation.
     */
    public void fadeout(int fadeDurationMilliseconds) {
        fadeView(view,false,fadeDurationMilliseconds);
    }
    /**
     * Simple fade-in / fade-out animation for a single view.
     */
    private void fadeView(View view, boolean fadeIn,int fadeDuration) {
        if (view == null) return;
        // A fade-in shows the view first, so its alpha change is seen.
        if (fadeIn) view.setVisibility(View.VISIBLE);
        // The end action sets the final visibility once the alpha animation completes, so a
        // fade-out ends as GONE.
        view.animate()
                .alpha(fadeIn ? 1f : 0f)
                .setDuration(fadeDuration)
                .withEndAction(() -> view.setVisibility(fadeIn ? View.VISIBLE : View.GONE))
                .start();
        // The cast fails when context is not an ExoPlayerActivity; that case is only logged, and
        // the animation still runs.
        try {
            ((ExoPlayerActivity) context).setIsVisibleUI(fadeIn);
        }catch (Exception e) {
            Logger.getAnonymousLogger().warning("fadeout or in animation failed to update exoplayer activity");
        }
    }
}
