/*
 * Holds one vault record: a title, user name, password, URL and a list of category names, all
 * changed through plain setters. The password is a char array so that wipeSensitiveData can zero
 * it in place when the vault locks.
 */
package com.cytalix.passmanager.core.models;

import com.cytalix.passmanager.core.crypto.SecureMemory;

import java.util.ArrayList;
import java.util.List;

public class VaultEntry {
    private String title;
    private String username;
    private char[] password;
    private String url;
    private List<String> categories;

    /**
     * The categories are copied, so callers may pass read-only lists and the dashboard can edit
     * getCategories() in place.
     */
    public VaultEntry(String title, String username, char[] password, String url, List<String> categories) {
        this.title = title;
        this.username = username;
        // The array is stored as given, not copied, so wiping this entry also zeroes the caller's
        // array. The lock tests rely on this by keeping a reference from getPassword and checking
        // it afterwards.
        this.password = password;
        this.url = url;
        this.categories = new ArrayList<>(categories);
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    /**
     * This returns the entry's own array, so any change a caller makes to it changes the stored
     * password.
     */
    public char[] getPassword() { return password; }
    public void setPassword(char[] password) { this.password = password; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public List<String> getCategories() { return categories; }
    /**
     * The list is copied here as in the constructor, and a null list makes the ArrayList
     * constructor throw NullPointerException.
     */
    public void setCategories(List<String> categories) { this.categories = new ArrayList<>(categories); }

    public void wipeSensitiveData() {
        // Only the password is cleared; the title, user name, URL and categories keep their
        // values.
        SecureMemory.wipe(password);
    }
}
