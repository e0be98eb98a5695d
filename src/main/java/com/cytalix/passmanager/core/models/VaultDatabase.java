/*
 * Keeps the entries, settings and category list in memory, with a color for each category. The
 * constructor seeds six categories in a fixed order. Categories are tracked twice, as an ordered
 * name list and a name-to-color map, and addCategory and wipeAll change both together.
 */
package com.cytalix.passmanager.core.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VaultDatabase {
    private List<VaultEntry> entries;
    private VaultSettings settings;
    private Map<String, String> categoryColors;
    private List<String> categoriesList;

    public VaultDatabase() {
        this.entries = new ArrayList<>();
        this.settings = new VaultSettings();
        this.categoryColors = new HashMap<>();
        this.categoriesList = new ArrayList<>();

        addDefaultCategory("General", "#8E8E93");
        addDefaultCategory("Social", "#0A84FF");
        addDefaultCategory("Work", "#FF9F0A");
        addDefaultCategory("Finance", "#30D158");
        addDefaultCategory("Entertainment", "#BF5AF2");
        addDefaultCategory("Shopping", "#FF375F");
    }

    private void addDefaultCategory(String name, String color) {
        categoriesList.add(name);
        categoryColors.put(name, color);
    }

    public List<VaultEntry> getEntries() { return entries; }
    public void addEntry(VaultEntry entry) { this.entries.add(entry); }
    public void removeEntry(VaultEntry entry) { this.entries.remove(entry); }

    public VaultSettings getSettings() {
        // Recreates default settings when the field is null, so callers always get an object.
        if (settings == null) settings = new VaultSettings();
        return settings;
    }

    public List<String> getCategoryNames() {
        return categoriesList;
    }

    public String getCategoryColor(String categoryName) {
        // Unknown names get the same color value as General.
        return categoryColors.getOrDefault(categoryName, "#8E8E93");
    }

    public void addCategory(String name, String color) {
        // A repeated name keeps a single list slot but takes the new color.
        if (!categoriesList.contains(name)) {
            categoriesList.add(name);
        }
        categoryColors.put(name, color);
    }


    /**
     * Wipes each entry's sensitive data before clearing the list; the settings object is left in
     * place.
     */
    public void wipeAll() {
        if (entries != null) {
            for (VaultEntry entry : entries) {
                entry.wipeSensitiveData();
            }
            entries.clear();
        }
        categoryColors.clear();
        categoriesList.clear();
    }
}
