/*
 * Controller for a settings window that shows and changes the auto-lock timeout kept in the vault
 * settings, saving the vault on each change. App's inactivity check reads the same setting every
 * second, so a new value applies at once.
 */
package com.cytalix.passmanager.ui.controllers;

import com.cytalix.passmanager.App;
import com.cytalix.passmanager.core.models.VaultSettings;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

public class SettingsController {

    @FXML
    private ComboBox<String> autoLockBox;
    @FXML
    private Hyperlink websiteLink;

    private VaultSettings settings;

    @FXML
    public void initialize() {
        settings = App.getVaultService().getDatabase().getSettings();

        // Configurar Hyperlink
        websiteLink.setOnAction(e -> App.openUrl("https://vendor.example/apps/vault"));

        // Configurar Auto-Lock
        autoLockBox.getItems().addAll("Disabled", "30 Seconds", "1 Minute", "5 Minutes", "10 Minutes");

        // Maps the stored seconds to a label. Any value other than 0, 30, 60 or 300 shows "10
        // Minutes", so 120 appears as "10 Minutes" while the stored value stays 120 until the user
        // picks another.
        int seconds = settings.getAutoLockSeconds();
        if (seconds == 0)
            autoLockBox.getSelectionModel().select("Disabled");
        else if (seconds == 30)
            autoLockBox.getSelectionModel().select("30 Seconds");
        else if (seconds == 60)
            autoLockBox.getSelectionModel().select("1 Minute");
        else if (seconds == 300)
            autoLockBox.getSelectionModel().select("5 Minutes");
        else
            autoLockBox.getSelectionModel().select("10 Minutes");

        // Turns the chosen label back into seconds, so "5 Minutes" becomes 300, and "Disabled"
        // falls to the default of 0.
        autoLockBox.setOnAction(e -> {
            String selected = autoLockBox.getValue();
            int newTime = 0;
            switch (selected) {
                case "30 Seconds":
                    newTime = 30;
                    break;
                case "1 Minute":
                    newTime = 60;
                    break;
                case "5 Minutes":
                    newTime = 300;
                    break;
                case "10 Minutes":
                    newTime = 600;
                    break;
                default:
                    newTime = 0;
                    break;
            }
            settings.setAutoLockSeconds(newTime);
            // A failed save is only printed. The new timeout is still set in memory and used by
            // the idle check.
            try {
                App.getVaultService().saveVault();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @FXML
    private void handleClose() {
        Stage stage = (Stage) autoLockBox.getScene().getWindow();
        stage.close();
    }
}
