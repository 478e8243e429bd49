package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130968681;
        public static final int cardCornerRadius = 2130968682;
        public static final int cardElevation = 2130968683;
        public static final int cardMaxElevation = 2130968684;
        public static final int cardPreventCornerOverlap = 2130968685;
        public static final int cardUseCompatPadding = 2130968686;
        public static final int cardViewStyle = 2130968687;
        public static final int contentPadding = 2130968753;
        public static final int contentPaddingBottom = 2130968754;
        public static final int contentPaddingLeft = 2130968755;
        public static final int contentPaddingRight = 2130968756;
        public static final int contentPaddingTop = 2130968757;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099708;
        public static final int cardview_light_background = 2131099709;
        public static final int cardview_shadow_end_color = 2131099710;
        public static final int cardview_shadow_start_color = 2131099711;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165266;
        public static final int cardview_default_elevation = 2131165267;
        public static final int cardview_default_radius = 2131165268;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820557;
        public static final int CardView = 2131820741;
        public static final int CardView_Dark = 2131820742;
        public static final int CardView_Light = 2131820743;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
