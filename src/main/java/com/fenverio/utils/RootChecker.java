package com.fenverio.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Tells whether the phone is rooted (an su binary is present), which allows the manual board
 * upgrade from local files.
 */
public class RootChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /** The check needs nothing from the context. */
    public RootChecker(Context context) {
    }

    /**
     * @throws IOException when the system's "which" cannot be run
     */
    public boolean isRooted() throws IOException {
        // The known paths are checked first; "which" runs only when none of them exists.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            // Any line printed by "which" counts as rooted; only the first is read.
            return reader.readLine() != null;
        } finally {
            reader.close();
            // In finally, so the process is ended even when reading fails.
            process.destroy();
        }
    }
}
