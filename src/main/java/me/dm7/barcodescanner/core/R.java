package me.dm7.barcodescanner.core;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int viewfinder_border = 2131099821;
        public static final int viewfinder_laser = 2131099822;
        public static final int viewfinder_mask = 2131099823;
    }

    public static final class id {
        private id() {
        }

        public static final int camera_preview = 2131296308;
        public static final int view_finder_view = 2131296561;
    }

    public static final class integer {
        private integer() {
        }

        public static final int viewfinder_border_length = 2131361827;
        public static final int viewfinder_border_width = 2131361828;
    }

    public static final class layout {
        private layout() {
        }

        public static final int merge_camera_preview_view_finder = 2131492938;
    }
}
