package com.fenverio.endoscope.utils;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;

/**
 * Which app is in front (usage statistics; needs the usage access the user grants).
 */
public class PackageUtils {

    /** The package used last within the past minute, or "" when unknown. */
    public static String getForegroundPackage(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // No service: "" as for no answer.
        if (manager == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        // The last 60,000 ms; without usage access the list comes back empty and "" is returned.
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 1000, now);
        String latest = "";
        long latestTime = 0;
        if (stats != null) {
            for (UsageStats s : stats) {
                // Strictly greater, so among equal times the first package seen stays.
                if (s.getLastTimeUsed() > latestTime) {
                    latestTime = s.getLastTimeUsed();
                    latest = s.getPackageName();
                }
            }
        }
        return latest;
    }
}
