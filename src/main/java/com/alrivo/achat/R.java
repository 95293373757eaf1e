package com.alrivo.achat;

/** Identifiants de ressources. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 2131034134;
        public static int shortcut_legacy_background = 2131034147;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_maskable = 2131296258;
        public static int ic_fg = 2131296256;
        public static int ic_launcher = 2131296257;
    }
    public static final class bool {
        private bool() {}
        public static int enableSiteSettingsShortcut = 2130837505;
        public static int enableNotification = 2130837504;
    }
    public static final class color {
        private color() {}
        public static int navigationDividerColorDark = 2130903058;
        public static int backgroundColor = 2130903040;
        public static int shortcut_background = 2130903063;
        public static int colorPrimary = 2130903041;
        public static int navigationDividerColor = 2130903057;
        public static int colorPrimaryDark = 2130903042;
        public static int fondDemarrage = 2130903054;
        public static int navigationColor = 2130903055;
        public static int navigationColorDark = 2130903056;
    }
    public static final class string {
        private string() {}
        public static int hostName = 2131427356;
        public static int google_crash_reporting_api_key = 2131427354;
        public static int project_id = 2131427360;
        public static int google_app_id = 2131427353;
        public static int generatorApp = 2131427351;
        public static int google_storage_bucket = 2131427355;
        public static int google_api_key = 2131427352;
        public static int gcm_defaultSenderId = 2131427350;
        public static int launcherName = 2131427358;
        public static int fallbackType = 2131427348;
        public static int orientation = 2131427359;
        public static int webManifestUrl = 2131427363;
        public static int assetStatements = 2131427329;
        public static int launchUrl = 2131427357;
        public static int appName = 2131427328;
        public static int providerAuthority = 2131427361;
    }
    public static final class style {
        private style() {}
        public static int Theme_YourAchat = 2131492869;
    }
    public static final class integer {
        private integer() {}
        public static int splashScreenFadeOutDuration = 2131165185;
    }
    public static final class xml {
        private xml() {}
        public static int shortcuts = 2131623936;
    }
}
