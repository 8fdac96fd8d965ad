package torvito.common;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.Map;

/**
 * How long other apps were used and when they were installed, through the usage access the user
 * grants in the system settings.
 */
public class AppUsageStateManager {

    private final Context context;

    public AppUsageStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isPermissionGranted(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 21) return false;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void requestPermission(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // no settings screen for usage access on this device
        }
    }

    /** Foreground time in ms of packageName since it was installed. */
    public long getUsageTime(String packageName) {
        if (!isPermissionGranted(context)) return 0;
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = manager.queryAndAggregateUsageStats(getInstalledTime(context, packageName), now);
        UsageStats usage = stats != null ? stats.get(packageName) : null;
        return usage != null ? usage.getTotalTimeInForeground() : 0;
    }

    /** Install time in ms, 0 when the package is not installed. */
    public long getInstalledTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
