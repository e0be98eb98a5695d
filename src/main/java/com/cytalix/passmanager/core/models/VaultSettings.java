/*
 * Holds per-vault preferences: the idle time before auto-lock, starting at 30 seconds, and a theme
 * string, starting at "dark".
 */
package com.cytalix.passmanager.core.models;

import java.io.Serializable;

public class VaultSettings implements Serializable {
    private int autoLockSeconds;
    private String themePreference;


    public VaultSettings() {
        this.autoLockSeconds = 30;
        this.themePreference = "dark";
    }

    public int getAutoLockSeconds() { return autoLockSeconds; }
    /**
     * App's idle check skips locking when this is 0 or less.
     */
    public void setAutoLockSeconds(int seconds) { this.autoLockSeconds = seconds; }

    public String getThemePreference() { return themePreference; }
    public void setThemePreference(String theme) { this.themePreference = theme; }
}
