package com.fenverio.crash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenverio.endoscope.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Counts the app's crashes: installed by the application as the default uncaught exception
 * handler, it records each crash in its preferences and then hands it on to the handler it
 * replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // init may run more than once; without this check the handler would keep itself as the one
        // it hands on to and call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SharedPreferences prefs = getPrefs(context);
        // commit() writes synchronously, so the count and class name are stored before the crash
        // is handed on.
        prefs.edit().putInt("count", prefs.getInt("count", 0) + 1)
                .putString("last", ex.getClass().getName()).commit();
        // With no handler replaced, the crash is only recorded.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public int getCrashCount(Context context) {
        return getPrefs(context).getInt("count", 0);
    }

    /**
     * Shows the crashes not shown before and returns the count of all crashes.
     */
    public int showCrashDialog(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        int count = getCrashCount(activity);
        // "shown" holds the count at the last dialog, so each crash is announced once: count 3,
        // shown 2 shows "3" and stores 3.
        if (count > prefs.getInt("shown", 0)) {
            prefs.edit().putInt("shown", count).commit();
            new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(activity.getString(R.string.crash_title))
                    .setContentText(activity.getString(R.string.crash_count, count))
                    .show();
        }
        return count;
    }

    /** The class of the last crash's exception, or null. */
    String getLastCrash(Context context) {
        return getPrefs(context).getString("last", null);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("crash", Context.MODE_PRIVATE);
    }
}
