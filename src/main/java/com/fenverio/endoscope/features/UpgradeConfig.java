package com.fenverio.endoscope.features;

public class UpgradeConfig {
    /**
     * A key string; the field is not final.
     */
    public static String showUpgradeButton = "show-upgrade-button";
}
