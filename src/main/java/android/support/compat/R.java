package android.support.compat;

public final class R
{
    public static final class styleable
    {
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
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

        static
        {
            FontFamily = new int[]{2130903190, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130903188, 2130903196, 2130903197};
        }
    }

    public static final class id
    {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230746;
        public static final int actions = 2131230747;
        public static final int async = 2131230753;
        public static final int blocking = 2131230756;
        public static final int chronometer = 2131230773;
        public static final int forever = 2131230807;
        public static final int icon = 2131230811;
        public static final int icon_group = 2131230812;
        public static final int info = 2131230815;
        public static final int italic = 2131230816;
        public static final int line1 = 2131230820;
        public static final int line3 = 2131230821;
        public static final int normal = 2131230838;
        public static final int notification_background = 2131230839;
        public static final int notification_main_column = 2131230840;
        public static final int notification_main_column_container = 2131230841;
        public static final int right_icon = 2131230850;
        public static final int right_side = 2131230851;
        public static final int tag_transition_group = 2131230890;
        public static final int text = 2131230891;
        public static final int text2 = 2131230892;
        public static final int time = 2131230898;
        public static final int title = 2131230899;
    }
}
