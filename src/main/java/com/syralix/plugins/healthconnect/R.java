package com.syralix.plugins.healthconnect;

public final class R {
    private R() {}

    public static final class string {
        public static int sync_service_label;

        static {
            sync_service_label = 0x7f0e0046;
        }

        private string() {}
    }
}
