/*
 * Collects static helpers that read package, device, locale and time facts through the App
 * context, build values for backend requests, and start other screens or apps with intents. The
 * version and hash helpers share one packageInfo lookup that asks for signatures, and they fall
 * back to empty or zero values when that lookup fails. The screen-starting helpers add
 * FLAG_ACTIVITY_NEW_TASK whenever the caller is not an Activity. Messages fall back to the App
 * context when no activity is given.
 */
package torvito.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.synevik.library.core.SyneVik;
import com.synevik.library.options.HCOptions;
import com.synevik.library.utils.samples.Basic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.backend.Link;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.core.Config;

import com.moo.joy.apollo.R;

public class Utils {

    /**
     * Returns null instead of throwing when the package is not found, and every caller here checks
     * for it. GET_SIGNATURES is requested so that getAppHash can read the signing certificates.
     */
    private static PackageInfo packageInfo() {
        try {
            return App.getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName() {
        return App.getContext().getPackageName();
    }

    /** Tag the old core logs under. */
    public static String getAppId() {
        return getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        // Both a failed lookup and a null versionName give an empty string, so callers never
        // receive null.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        // 0 marks an unknown version when the lookup fails.
        return info != null ? info.versionCode : 0;
    }

    public static String getDeviceId() {
        // Returns whatever the secure setting holds, including null where it is unset.
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentLang() {
        // Only the language code of the default locale, without the country: "en" for en_US.
        return Locale.getDefault().getLanguage();
    }

    /** Seconds since the epoch. */
    public static int getTimestamp() {
        // Dividing before the int cast keeps the value small: 1,700,000,000,123 ms becomes
        // 1,700,000,000 s.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static Calendar toCalendar(int timestamp) {
        Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000L widens to long first, so a timestamp such as 1,700,000,000 does not
        // overflow int when it becomes milliseconds.
        calendar.setTimeInMillis(timestamp * 1000L);
        return calendar;
    }

    /** The backend's request encoding: Base64 of the UTF-8 text. */
    public static String encrypt(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline; "abc" encodes to "YWJj".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Hands its input back: the stored keys stay as they are. */
    public static String decrypt(String text) {
        return text;
    }

    /**
     * Identifies this build to the backend: SHA-256 of the package name and signing
     * certificates, sent encoded like every other request value.
     */
    public static String getAppHash() {
        try {
            // Any exception, including a missing algorithm, falls to the catch below and yields
            // "".
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(getPackageName().getBytes(StandardCharsets.UTF_8));
            PackageInfo info = packageInfo();
            // Without package info or signatures, the hash covers only the package name.
            if (info != null && info.signatures != null) {
                // Certificates are fed in the array order the package manager returns, and the
                // digest depends on that order.
                for (Signature signature : info.signatures) {
                    digest.update(signature.toByteArray());
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, with a leading zero below 16, so the
                // 32-byte digest gives 64 characters; Locale.US keeps the digits ASCII.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            // The 64 hex characters are then Base64-encoded, which gives 88 characters.
            return encrypt(hex.toString());
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isConnected(App.getContext());
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra data; only whether the lookup throws matters.
            App.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The history tab lists app usage, so it needs usage access. */
    public static boolean isHistoryAvailable(Context context) {
        return AppUsageStateManager.isPermissionGranted(context);
    }

    public static boolean isDoubleVideoEnabled() {
        // Reads the static Config flag on every call, so a change to it takes effect on the next
        // call.
        return Config.enableEmbedDoubleVideo;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * App.getContext().getResources().getDisplayMetrics().density);
    }

    public static Map<String, String> parseQuery(String url) {
        Map<String, String> map = new HashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name, getQueryParameter gives only the first value; a URL without a
            // query gives an empty map.
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // A non-Activity context can only start an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // When no app can handle the URL, the URL itself is shown as a toast on the App
            // context.
            showMessage(url, null);
        }
    }

    /** Opens the watch-to-earn screen; the double screen only where it is enabled and not for police. */
    public static void openGenericVideo(Activity activity, NoticeResponse notice, boolean useDoubleCredit, int credit, String gigLink) {
        if (activity == null) return;
        // A null notice counts as not police; the other two conditions must still both hold.
        boolean doubleVideo = useDoubleCredit && isDoubleVideoEnabled() && (notice == null || !notice.is_police);
        Intent intent = new Intent(activity, doubleVideo ? EmbedDoubleVideoActivity.class : EmbedVideoActivity.class);
        // Both screens are sent the same two extras under these keys.
        intent.putExtra("other_url", gigLink);
        intent.putExtra("video_credit", credit);
        activity.startActivity(intent);
    }

    public static void shareProfile(Context context, ProfileResponse response) {
        // A missing profile gives an empty id, so the link still forms and ends in "ref=".
        String id = response.profile != null ? response.profile.id : "";
        // The query part is appended to Link.PAGE_URL as it stands, so that constant must end
        // where a query can begin.
        String text = context.getString(R.string.share_profile_text, Link.PAGE_URL + "ty=invite&ref=" + id);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser with the system's default heading.
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Opens the embedded support chat. */
    public static void openIntercom(Context context) {
        App.startSupportChat(context);
        // the library's sample file groups, so that its document picker is turned on
        SyneVik.showChatScreen(context, new HCOptions.Builder().setFileExtensions(new Basic().getImagesFileExtensions()).build());
    }

    public static void showSnackbar(String message, Activity activity) {
        // A missing activity or message does nothing, with no error.
        if (activity == null || message == null) return;
        // android.R.id.content is the activity's content root, so the snackbar attaches to
        // whatever layout the activity set.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void showMessage(String message, Activity activity) {
        showMessage(message, activity, Toast.LENGTH_SHORT);
    }

    public static void showMessage(String message, Activity activity, int duration) {
        // Without an activity the toast uses the App context, so it can still show from code that
        // has no activity.
        Context context = activity != null ? activity : App.getContext();
        Toast.makeText(context, message, duration).show();
    }

    public static void destroyWebView(WebView webView) {
        if (webView == null) return;
        // Detaching from the parent first keeps the view tree from holding a WebView that is about
        // to be destroyed.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        // destroy() comes last, after loading has stopped and the children are gone, because the
        // WebView must not be used after it.
        webView.destroy();
    }
}
