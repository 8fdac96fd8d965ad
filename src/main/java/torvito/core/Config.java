package torvito.core;

/**
 * App-wide switches. They are plain mutable statics: the debug dialog flips them at run time.
 */
public class Config {

    public static boolean DEBUG = false;

    // build flavor
    public static boolean isDefaultFlavor = true;
    public static boolean isGooglePlay = true;
    public static boolean isDevServer, isOpenApi, isDev, isPartner, isVhost, isBeta, isFree;
    public static boolean skipSignatureValidation;

    // profile screen mode: the first one set decides the tabs
    public static boolean luckyDrawMode;
    public static boolean playMode = true;
    public static boolean shopMode;
    public static boolean offerMode;

    // feature switches
    public static boolean ownOffers = true, facebook, video = true, update, migrate, forceMigrate, force,
            inStore, retention, cashback, sample, webViewClick, lockscreenPriority, dailyClaim,
            facebookNoCoin, trialPay, peanutLabs, pollfish, enableCashback, enableGig = true,
            enableInvite, staff, mopub, adColony, fyber, shutdown, enableSearchRedirect, redeem = true,
            isPolice, noticeControl, autoDownload, doubleCoin, enableAdscendMedia, gigsTask, codeFeature,
            appUsage, quest, isEnableYoutubeView, intercom, syneVik = true, enableGambling, enableGooglePay,
            enableAutoRedirectPage, profileControl, enableGigsVideoContinuous, enableIronSource, gigClutter,
            enableEmbedControlWebView, enableEmbedDoubleVideo, forceScreenshotNotification;

    public static boolean gamblingRestricted;

    public static String dbm = "", dbmKeyMain = "", dbmKeyCash = "", dbmKeyUploadHub = "";

    // analytics and ad network ids
    public static String mainAnalyticsId = "main";
    public static boolean hasSubAnalytics;
    public static String fyberId = "";
    public static String mopubId = "";

    public static String getSubAnalyticsId() {
        return mainAnalyticsId + "-sub";
    }

    public static String getFbAnalyticsId() {
        return "";
    }

    /** Flavors other than the default one link to the alternative rewards host. */
    public static boolean useAltHost() {
        return !isDefaultFlavor;
    }
}
