package android.support.v7.recyclerview;

public final class R {

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130903226, 2130903317};
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130903231, 2130903232, 2130903233, 2130903236, 2130903237, 2130903238};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily = new int[]{2130903190, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903188, 2130903196, 2130903197};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130903183, 2130903184, 2130903185, 2130903186, 2130903187, 2130903230, 2130903291, 2130903307, 2130903313};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099732;
        public static final int compat_button_inset_vertical_material = 2131099733;
        public static final int compat_button_padding_horizontal_material = 2131099734;
        public static final int compat_button_padding_vertical_material = 2131099735;
        public static final int compat_control_corner_material = 2131099736;
        public static final int fastscroll_default_thickness = 2131099789;
        public static final int fastscroll_margin = 2131099790;
        public static final int fastscroll_minimum_range = 2131099791;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099799;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099800;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099801;
        public static final int notification_action_icon_size = 2131099802;
        public static final int notification_action_text_size = 2131099803;
        public static final int notification_big_circle_margin = 2131099804;
        public static final int notification_content_margin_start = 2131099805;
        public static final int notification_large_icon_height = 2131099806;
        public static final int notification_large_icon_width = 2131099807;
        public static final int notification_main_column_padding_top = 2131099808;
        public static final int notification_media_narrow_margin = 2131099809;
        public static final int notification_right_icon_size = 2131099810;
        public static final int notification_right_side_padding_top = 2131099811;
        public static final int notification_small_icon_background_padding = 2131099812;
        public static final int notification_small_icon_size_as_large = 2131099813;
        public static final int notification_subtext_size = 2131099814;
        public static final int notification_top_pad = 2131099815;
        public static final int notification_top_pad_large_text = 2131099816;
    }
}
