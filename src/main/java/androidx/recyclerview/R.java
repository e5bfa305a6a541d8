package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int item_touch_helper_previous_elevation = 0x7f0b016d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] RecyclerView = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f04010b, 0x7f04010c,
                0x7f04010d, 0x7f04010e, 0x7f04010f, 0x7f0401ac, 0x7f0402a6,
                0x7f0402e8, 0x7f0402f3
        };
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }

    public static final class attr {
        private attr() {}

        public static final int fastScrollEnabled = 0x7f04010b;
        public static final int fastScrollHorizontalThumbDrawable = 0x7f04010c;
        public static final int fastScrollHorizontalTrackDrawable = 0x7f04010d;
        public static final int fastScrollVerticalThumbDrawable = 0x7f04010e;
        public static final int fastScrollVerticalTrackDrawable = 0x7f04010f;
        public static final int layoutManager = 0x7f0401ac;
        public static final int recyclerViewStyle = 0x7f040296;
        public static final int reverseLayout = 0x7f0402a6;
        public static final int spanCount = 0x7f0402e8;
        public static final int stackFromEnd = 0x7f0402f3;
    }

    public static final class dimen {
        private dimen() {}

        public static final int fastscroll_default_thickness = 0x7f070081;
        public static final int fastscroll_margin = 0x7f070082;
        public static final int fastscroll_minimum_range = 0x7f070083;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f07008b;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f07008c;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f07008d;
    }
}
