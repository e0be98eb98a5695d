/*
 * Shows and edits the auto-lock setting of the open vault, and offers a link. initialize reads the
 * settings object from the database and selects the label matching the stored seconds. It then
 * attaches a handler that maps the chosen label back to seconds, stores the value and saves the
 * whole vault.
 */
package com.cytalix.passmanager.ui.controllers;

import com.cytalix.passmanager.App;
import com.cytalix.passmanager.core.models.VaultSettings;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

public class SettingsController {

    @FXML private ComboBox<String> autoLockBox;
    @FXML private Hyperlink websiteLink;
    
    private VaultSettings settings;

    @FXML
    public void initialize() {
        settings = App.getVaultService().getDatabase().getSettings();

        // The link opens a fixed address through App.openUrl.
        websiteLink.setOnAction(e -> App.openUrl("https://app-maker.example/apps/password-vault"));
        
        // Poblar Auto-Bloqueo 
        autoLockBox.getItems().addAll("Disabled", "30 Seconds", "1 Minute", "5 Minutes", "10 Minutes");
        
        // Seleccionar valor actual
        int seconds = settings.getAutoLockSeconds();
        // Any stored value other than 0, 30, 60 or 300 shows as "10 Minutes"; for example, 120
        // seconds is displayed as 10 minutes.
        if (seconds == 0) autoLockBox.getSelectionModel().select("Disabled");
        else if (seconds == 30) autoLockBox.getSelectionModel().select("30 Seconds");
        else if (seconds == 60) autoLockBox.getSelectionModel().select("1 Minute");
        else if (seconds == 300) autoLockBox.getSelectionModel().select("5 Minutes");
        else autoLockBox.getSelectionModel().select("10 Minutes");

        // Guardar cambios al seleccionar
        autoLockBox.setOnAction(e -> {
            // The handler is attached after the initial selection, so preselecting does not
            // trigger a save. "Disabled" and any unknown label map to 0.
            String selected = autoLockBox.getValue();
            int newTime = 0;
            switch (selected) {
                case "30 Seconds": newTime = 30; break;
                case "1 Minute": newTime = 60; break;
                case "5 Minutes": newTime = 300; break;
                case "10 Minutes": newTime = 600; break;
                default: newTime = 0; break;
            }
            settings.setAutoLockSeconds(newTime);
            // A failed save is only printed, and the new value stays in the in-memory settings.
            try { App.getVaultService().saveVault(); } catch (Exception ex) { ex.printStackTrace(); }
        });
    }

    /**
     * Closes the window found through the combo box's scene.
     */
    @FXML private void handleClose() {
        Stage stage = (Stage) autoLockBox.getScene().getWindow();
        stage.close();
    }
}
