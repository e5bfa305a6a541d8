/*
 * Tracks an ExoPlayer's text tracks, turns them into display names, applies the user's choice as a
 * track selection override, and shows a popup menu for picking one. The constructor registers a
 * player listener that rescans tracks on each change outside ads and then runs the change
 * listeners. The scan fills subtitlesMap, which maps each formatted label to a group and track
 * position. Once a non-empty scan finishes outside an ad, later scans return the stored keys. Menu
 * clicks go through selectSubtitleTrack by label, which builds an override against the player's
 * current track groups; while open, the menu keeps the system bars hidden with immersive flags.
 */
package tv.galvemex.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds the per-player subtitle state that the menu, the track listener and the selection methods
 * share, so one instance is meant to serve one player.
 */
public class SubtitleController {
    private List<String> availableSubtitles;
    private final ExoPlayerActivity context;
    private final ExoPlayer player;
    private ArrayList<Tracks.Group> availableTextGroups = new ArrayList<>();
    private Tracks tracks;
    private SubtitleInfo currentSelectedSubtitles;
    private Tracks.Group currentSelectedSubtitlesGroup; // since player subtitle selection operation is based on media track groups

    private boolean subtitlesAreLoaded = false; // used to avoid repeated subtitle loading on every track change

    /**
     * Keys are labels after subtitleNameFormat. Two tracks whose labels format the same share one
     * key, and the later one in group order replaces the earlier.
     */
    private final Map<String, SubtitleInfo> subtitlesMap = new HashMap<>();

    /**
     * Run after every track change outside an ad, once availableSubtitles has been recomputed.
     */
    private ArrayList<Runnable> onSubtitlesChangeListeners = new ArrayList<>();

    /**
     * Package-private so a replacement controller can copy these listeners from the one it
     * replaces; they run when the subtitles popup is dismissed.
     */
    final List<Runnable> onSubtitlesMenuLeaveListeners = new ArrayList<>();

    public void addOnSubtitlesChangeListener(Runnable listener) {
        if(listener == null) return;
        this.onSubtitlesChangeListeners.add(listener);
    }

    public void removeOnSubtitlesChangeListener(Runnable listener) {
        if(listener == null) return;
        this.onSubtitlesChangeListeners.remove(listener);
    }

    private void notifyOnSubtitlesChangeListeners() {
        for (var listener : this.onSubtitlesChangeListeners) {
            listener.run();
        }
    }

    /**
     * Registers the track listener at once, so change listeners added after construction hear
     * every later track change.
     */
    SubtitleController(ExoPlayerActivity context, ExoPlayer player) {
        this.context = context;
        this.player = player;
        this.currentSelectedSubtitles = null;
        addEventListenerForSubtitles();
    }

    /**
     * Formatted label of the track the menu shows in bold. It is set by the track scan and by menu
     * clicks, and "Off" matches the menu's first item.
     */
    private String currentSubtitleTrack = "Off";

    private void addEventListenerForSubtitles() {
        if (this.player == null) return;
        this.player.addListener(new Player.Listener() {
            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // Track changes during an ad are skipped entirely, so neither the list nor the
                // listeners see ad text tracks.
                if (player.isPlayingAd()) return; // ignore ad tracks
                availableSubtitles = getAvailableSubtitles(tracks);
                notifyOnSubtitlesChangeListeners();
            }
        });
    }

    /**
     * indexToSelect is a position inside the last selected text group. With no such group the
     * parameters are reapplied unchanged.
     */
    public void selectSubtitleTrackToPlay(int indexToSelect) {
        if (this.player == null) return; // abort when no player is linked

        TrackSelectionParameters.Builder builder =
                this.player.getTrackSelectionParameters().buildUpon();

        if (currentSelectedSubtitlesGroup != null) {
            builder.setOverrideForType(new TrackSelectionOverride(currentSelectedSubtitlesGroup.getMediaTrackGroup(), indexToSelect));
        }

        this.player.setTrackSelectionParameters(builder.build());
    }

    /**
     * Turns the whole text track type off or on without touching any override, so turning it back
     * on restores the earlier override.
     */
    public void toggleOnOffSubtitles(boolean disabled) {
        if (this.player == null) return; // abort when no player is linked
        TrackSelectionParameters.Builder builder =
                this.player.getTrackSelectionParameters().buildUpon();

        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, disabled);
        this.player.setTrackSelectionParameters(builder.build());

    }

    /**
     * groupIndex is the position among all of the Tracks groups, counting non-text groups, so it
     * can be passed straight to getGroups().get. trackIndex is the position within that group.
     */
    public static class SubtitleInfo {
        String name;
        int groupIndex;
        int trackIndex;


        SubtitleInfo(int groupIndex, int trackIndex) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }

        @NonNull
        @Override
        public String toString() {
            // Only positions are printed; the name is left out.
            return "{" +
                    "groupIndex=" + groupIndex +
                    ", indexInsideGroup=" + trackIndex +
                    '}';
        }
    }

    /**
     * With no player this returns a new empty list, not the stored keys.
     */
    public List<String> getAvailableSubtitles() {
        if (this.player == null) return new ArrayList<>();
        return this.getAvailableSubtitles(this.player.getCurrentTracks());
    }

    /**
     * With no tracks, or once loading is done, this returns the stored keys without rescanning.
     * Otherwise it rebuilds the map and records which track is currently selected. The returned
     * list is an immutable copy of HashMap keys, so its order is not the order of the tracks.
     */
    private List<String> getAvailableSubtitles(@Nullable Tracks tracks) {
        if (player == null || tracks == null) return List.copyOf(subtitlesMap.keySet());
        if (subtitlesAreLoaded) return List.copyOf(subtitlesMap.keySet());
        subtitlesMap.clear(); // start from fresh in case of removed subtitle options
        availableSubtitles = new ArrayList<>(); // start a new subtitles array

        // Counts every group, not only text groups, so it matches the index the player's group
        // list uses later in selectSubtitleTrack.
        int groupIndex = 0;
        for (var trackGroup : tracks.getGroups()) {
            if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {
                this.availableTextGroups.add(trackGroup);

                // also add each subtitle
                for (int index = 0; index < trackGroup.length; index++) {
                    // Unsupported tracks get no entry and cannot be chosen from the menu.
                    if (trackGroup.isTrackSupported(index)) {
                        var format = trackGroup.getTrackFormat(index);
                        String label = format.label;
                        // Name falls back from label to language to "Unknown"; for example, a
                        // track with no label and language "de" is listed as "De".
                        if (label == null || label.isEmpty()) {
                            label = format.language;
                        }
                        if (label == null || label.isEmpty()) {
                            label = "Unknown";
                        }
                        // The stored name keeps the raw label, while the map key and
                        // currentSubtitleTrack use the formatted one. A label of "english SDH"
                        // gives the name "english SDH" and the key "English sdh".
                        SubtitleInfo subtitle = new SubtitleInfo(groupIndex, index);
                        subtitle.name = label;

                        // If several tracks report being selected, the last one scanned is kept.
                        if (trackGroup.isTrackSelected(index)) {
                            this.currentSelectedSubtitlesGroup = trackGroup;
                            this.currentSelectedSubtitles = subtitle;
                        }

                        label = subtitleNameFormat(label);
                        subtitlesMap.put(label, subtitle); // update hashMap based on new languages

                        if (trackGroup.isTrackSelected(index)) {
                            this.currentSubtitleTrack = label;
                            Logger.getLogger("tv.galvemex.subtitlesController")
                                    .info("selected " + label + "to be selected track");
                        }
                    }
                }
            }
            groupIndex += 1;
        }
        if (!subtitlesMap.isEmpty()) { // only if not empty, so that if an ad was active during the first fetch, subtitles are fetched again afterwards
            if (!player.isPlayingAd()) { // if no ad was playing and subtitles are available, mark them as fetched to avoid redundant fetches
                subtitlesAreLoaded = true;
            }
        }
        // Callers that index into this list, such as the menu, must keep the same copy, because
        // the next call may return the keys in another order.
        return List.copyOf(subtitlesMap.keySet());
    }

    public void selectSubtitleTrack(String subtitleKey) { // used in external call with the subtitle string displayed to user
        // "Off" disables the text type and forgets the selected track; the cached map stays as it
        // was.
        if ("Off".equals(subtitleKey)) {
            this.currentSelectedSubtitles = null;
            toggleOnOffSubtitles(true);
            return;
        }
        // Unknown keys, including labels stored before a rescan dropped them, are ignored and
        // nothing changes.
        if (!subtitlesMap.containsKey(subtitleKey)) return; // abort if can't find key

        SubtitleInfo subtitleInfo = subtitlesMap.get(subtitleKey);
        if (subtitleInfo == null) return;

        this.selectSubtitleTrack(subtitleInfo);
    }

    private void selectSubtitleTrack(SubtitleInfo subs) { // used with the resolved subtitle info
        if (this.player == null) return; // abort when no player is linked
        // Nothing is selected while no text group has been seen, whether or not one was selected.
        if (this.availableTextGroups.isEmpty()) return; // abort when no subtitles groups are found

        TrackSelectionParameters.Builder builder =
                this.player.getTrackSelectionParameters().buildUpon();

        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false); // for when subtitles were disabled by disable mode

        // fetch the correct MediaTrackGroup to build correct TrackSelectionOverride param
        try {
            // The stored groupIndex is applied to the tracks as they are now. If the groups have
            // shrunk, get throws, and the catch below logs the exception without changing the
            // selection state.
            Tracks currentTracks = this.player.getCurrentTracks();
            this.tracks = currentTracks;
            // For example, with groups [video, audio, text], groupIndex 2 picks the text group.
            Tracks.Group mediaTrackGroup = currentTracks.getGroups().get(subs.groupIndex);

            builder.setOverrideForType(new TrackSelectionOverride(mediaTrackGroup.getMediaTrackGroup(), subs.trackIndex));
            this.player.setTrackSelectionParameters(builder.build());
            // The group and info are recorded only after the new parameters were handed to the
            // player.
            this.currentSelectedSubtitlesGroup = mediaTrackGroup;
            this.currentSelectedSubtitles = subs;
        } catch (Exception e) {
            Logger.getLogger("tv.galvemex.exoplayer")
                    .warning("failed with fetching mediaGroup with error: \n" + e.getMessage());
        }
    }

    /**
     * Returns the raw, unformatted label, which can differ from the map key (for example, "english
     * SDH" against "English sdh").
     */
    public String getSelectedSubs() {
        if (this.currentSelectedSubtitles != null) {
            return this.currentSelectedSubtitles.name;
        }
        return "Off";
    }

    /**
     * Upper-cases the first letter in the whole string and lower-cases every later letter;
     * non-letters pass through unchanged. capitalizeNext is never set back to true, so only one
     * letter is capitalized: "PORTUGUÊS (BRASIL)" becomes "Português (brasil)". Null or empty
     * input is returned as it is.
     */
    public static String subtitleNameFormat(String name) {
        if (name == null || name.isEmpty()) return name;

        StringBuilder capitalized = new StringBuilder(name.length());
        boolean capitalizeNext = true;

        for (int i = 0; i < name.length(); i++) {
            char currentChar = name.charAt(i);

            if (capitalizeNext && Character.isLetter(currentChar)) {
                capitalized.append(Character.toUpperCase(currentChar));
                capitalizeNext = false;
            } else {
                if (Character.isLetter(currentChar))
                    capitalized.append(Character.toLowerCase(currentChar));
                else
                    capitalized.append(currentChar);
            }
        }
        return capitalized.toString();
    }

    private int dpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.75, 2 dp gives 3.5
        // + 0.5 = 4 px, where plain truncation would give 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void addSubtitlesMenuLeaveListener(Runnable listener) {
        this.onSubtitlesMenuLeaveListeners.add(listener);
    }

    public void removeSubtitlesMenuLeaveListener(Runnable listener) {
        this.onSubtitlesMenuLeaveListeners.remove(listener);
    }

    /**
     * Builds the popup afresh on every call: item 0 is "Off", and items 1..n follow the list
     * fetched below, with each item's tag equal to its position. Clicks turn the tag back into a
     * label and select it. The popup is placed above the anchor, right-aligned to it.
     */
    public void showSubtitlesMenu(@NonNull View anchor) {
        anchor.bringToFront();
        anchor.invalidate();      // Force redraw
        anchor.requestLayout();  // Force layout recalculation
        // Views built from this wrapped context pick up the popupMenu style.
        Context context = new ContextThemeWrapper(anchor.getContext(), R.style.popupMenu);

        // Create container layout
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.rounded_bar_with_background_color);

        int paddingHorizontal = dpToPx(context, 8);
        // Vertical padding is half the horizontal; for example, 8 dp at density 2 gives 16 px by 8
        // px.
        int paddingVertical = paddingHorizontal / 2;
        container.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        int minWidth = dpToPx(context, 24);
        container.setMinimumWidth(minWidth);

        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int margin = dpToPx(context, 2);
        marginParams.setMargins(margin, margin, margin, margin);

        // Add "Off" option
        TextView offOption = createMenuItem(context, "Off", 0, marginParams);

        if ("Off".equals(currentSubtitleTrack))
            offOption.setTypeface(null, Typeface.BOLD);
        else
            offOption.setTypeface(null, Typeface.NORMAL);

        // Adding with marginParams replaces the layout params that createMenuItem set, giving
        // every item a 2 dp margin.
        container.addView(offOption, marginParams);

        // Add subtitle options
        List<String> availableSubtitles = this.getAvailableSubtitles();
        int index = 0;
        for (String subtitle : availableSubtitles) {
            // Incremented before use, so subtitle items start at tag 1 and tag 0 stays free for
            // "Off".
            index++;
            TextView option = createMenuItem(context, subtitle, index, marginParams);
            if (subtitle.equals(this.currentSubtitleTrack))
                option.setTypeface(null, Typeface.BOLD);
            else
                option.setTypeface(null, Typeface.NORMAL);

            container.addView(option, marginParams);
        }

        // Create popup window
        PopupWindow popupWindow = new PopupWindow(
                container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // The PopupWindow is focusable, has a background drawable and is outside-touchable, so a
        // touch outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        container.setSystemUiVisibility(getFullScreenUiOptions());
        // Whenever the navigation bar becomes visible again while the popup is showing, the
        // immersive flags are put back.
        container.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Check if SYSTEM_UI_FLAG_HIDE_NAVIGATION is not set
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Re-apply the immersive flags
                container.setSystemUiVisibility(getFullScreenUiOptions());
            }
        });

        // Set click listeners for all items
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            child.setOnClickListener(v -> {
                // The tag was stored as a boxed Integer by createMenuItem; this cast unboxes it.
                int itemIndex = (int) v.getTag();

                String subtitleSelected;
                if (itemIndex == 0) {
                    subtitleSelected = "Off";
                } else {
                    subtitleSelected = availableSubtitles.get(itemIndex - 1);
                }

                // Updated before selection is tried, so the next menu shows this label in bold
                // even if selectSubtitleTrack finds no key or no text groups.
                currentSubtitleTrack = subtitleSelected;
                this.selectSubtitleTrack(subtitleSelected);
                popupWindow.dismiss();
            });
        }

        // The leave listeners are only hooked up when the anchor belongs to the player activity;
        // otherwise dismissing the popup runs none of them.
        if (anchor.getContext() instanceof ExoPlayerActivity) {
            popupWindow.setOnDismissListener(() -> {
                for (Runnable listener : onSubtitlesMenuLeaveListeners) {
                    listener.run();
                }
            });
        }

        // Measure the popup size
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED gives the natural size before showing, which the placement
        // below needs.
        int popupWidth = container.getMeasuredWidth();
        int popupHeight = container.getMeasuredHeight();

        // Get view's position on screen
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int xPos = location[0];
        int yPos = location[1];

        // Show popup above the anchor, right-aligned
        popupWindow.showAtLocation(
                anchor,
                Gravity.NO_GRAVITY,
                xPos + anchor.getWidth() - popupWidth,  // Right-aligned
                yPos - popupHeight                      // Top-aligned
        );

        // Flags are applied again 100 ms after showing, after the window has been attached.
        container.postDelayed(() -> {
            container.setSystemUiVisibility(getFullScreenUiOptions());
        }, 100);
    }

    private void tryReflectionOnPopupMenu(PopupMenu popupMenu) {
        try {
            // Access the internal MenuPopupWindow instance from PopupMenu
            Field mPopupField = popupMenu.getClass().getDeclaredField("mPopup");
            mPopupField.setAccessible(true);

            Object menuPopupWindow = mPopupField.get(popupMenu);
            if (menuPopupWindow != null) {
                // Access the mPopup field inside MenuPopupWindow (StandardMenuPopup)
                Field mPopupStdField = menuPopupWindow.getClass().getDeclaredField("mPopup");
                mPopupStdField.setAccessible(true);

                Object standardMenuPopup = mPopupStdField.get(menuPopupWindow);
                if (standardMenuPopup instanceof PopupWindow) {
                    // Get the content view of the PopupWindow
                    PopupWindow popupWindow = (PopupWindow) standardMenuPopup;
                    View contentView = popupWindow.getContentView();

                    // Apply immersive flags and listener
                    if (contentView != null) {
                        contentView.post(() -> {
                            contentView.setSystemUiVisibility(getFullScreenUiOptions());

                            contentView.setOnSystemUiVisibilityChangeListener(visibility -> {
                                // Check if SYSTEM_UI_FLAG_HIDE_NAVIGATION is not set
                                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                    contentView.setSystemUiVisibility(getFullScreenUiOptions());
                                }
                            });
                        });
                    }
                } else if (standardMenuPopup != null) {
                    Class<?> menuPopupWindowClass = standardMenuPopup.getClass();

                    // For androidx StandardMenuPopup
                    if ("androidx.appcompat.view.menu.StandardMenuPopup".equals(menuPopupWindowClass.getName())) {
                        Field mPopupField2 = menuPopupWindowClass.getDeclaredField("mPopup");
                        mPopupField2.setAccessible(true);

                        // Get the MenuPopupWindow from StandardMenuPopup
                        Object menuPopupWindow2 = mPopupField2.get(standardMenuPopup);
                        if (menuPopupWindow2 != null && "androidx.appcompat.widget.MenuPopupWindow".equals(menuPopupWindow2.getClass().getName())) {
                            // Get the anchor view using the public getAnchorView() method
                            Method getAnchorViewMethod = menuPopupWindow2.getClass().getMethod("getAnchorView");
                            Object anchorViewObj = getAnchorViewMethod.invoke(menuPopupWindow2);
                            if (anchorViewObj != null && "android.view.View".equals(anchorViewObj.getClass().getName())) {
                                final View anchorView = (View) anchorViewObj;
                                anchorView.post(() -> {
                                    anchorView.setSystemUiVisibility(getFullScreenUiOptions());
                                    anchorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                            anchorView.setSystemUiVisibility(getFullScreenUiOptions());
                                        }
                                    });
                                });
                            }

                            // Get the ListView using the public getListView() method
                            Method getListViewMethod = menuPopupWindow2.getClass().getMethod("getListView");
                            Object listViewObj = getListViewMethod.invoke(menuPopupWindow2);
                            if (listViewObj instanceof ListView) {
                                final ListView listView = (ListView) listViewObj;
                                listView.post(() -> {
                                    listView.setSystemUiVisibility(getFullScreenUiOptions());
                                    listView.setOnSystemUiVisibilityChangeListener(visibility -> {
                                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                            listView.setSystemUiVisibility(getFullScreenUiOptions());
                                        }
                                    });
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Log the error if reflection fails
            Logger.getLogger(context.getPackageName()).info("Failed to add immersive flags to popupMenu: " + e.getMessage());
        }
    }

    /**
     * Hides the status and navigation bars with sticky immersive mode. The LAYOUT flags keep
     * content laid out as if the bars were hidden, so it does not shift when they appear.
     */
    private int getFullScreenUiOptions() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    /**
     * Padding here uses 24 dp truncated rather than rounded; at density 2 that is 48 px horizontal
     * and 24 px vertical. The tag is the item's menu position that the click handlers read.
     */
    private TextView createMenuItem(Context context, String text, int tag, LinearLayout.LayoutParams margin) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(context.getColor(R.color.white));
        textView.setTag(tag);

        int horizontalPadding = (int) (24 * context.getResources().getDisplayMetrics().density);
        int verticalPadding = horizontalPadding / 2;  // Half the horizontal padding for vertical
        textView.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setBackgroundResource(R.drawable.custom_list_selector);

        // Make sure to match parent width
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(params);

        return textView;
    }

    private TextView createSubtitleOption(String text, boolean isSelected) {
        TextView textView = new TextView(this.context);
        textView.setText(text);
        textView.setTextSize(18);

        // Always set padding to 8 pixels
        textView.setPadding(8, 8, 8, 8);

        // Set focusable and clickable
        textView.setFocusable(true);
        textView.setClickable(true);

        textView.setTextColor(Color.BLACK);

        // Use a custom focus background drawable
        textView.setBackgroundResource(R.drawable.focus_selector);

        return textView;
    }
}
