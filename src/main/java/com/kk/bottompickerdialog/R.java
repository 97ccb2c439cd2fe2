package com.kk.bottompickerdialog;

public final class R {

    public static final class style {
        public static final int Animation_Popup = 0x7f070003;
        public static final int Animation_CustomPopup = 0x7f070002;
    }

    public static final class layout {
        public static final int picker_footer = 0x7f030089;
        public static final int picker_header = 0x7f03008a;
    }

    public static final class id {
        public static final int picker_cancel = 0x7f0c0238;
        public static final int picker_submit = 0x7f0c0237;
        public static final int picker_title  = 0x7f0c0239;
    }

    public static final class anim {
        public static final int popup_in = 0x7f04000a;
        public static final int popup_out = 0x7f04000b;
    }

}
