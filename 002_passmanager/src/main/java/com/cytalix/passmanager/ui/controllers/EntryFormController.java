/*
 * Controller for a dialog that either creates a vault entry or edits the one passed to
 * setEntryToEdit, then saves the vault to disk. initialize fills a multi-select category list from
 * the database names and binds the masked and plain password fields so they always share one text,
 * and every change refreshes the strength label. handleSave checks the input, builds or updates
 * the entry, saves the vault, and sets saved before closing so the opener can read isSaved.
 * setEntryToEdit must come after initialize, because it selects categories in the list that
 * initialize fills.
 */
package com.cytalix.passmanager.ui.controllers;

import com.cytalix.passmanager.App;
import com.cytalix.passmanager.core.crypto.PasswordGenerator;
import com.cytalix.passmanager.core.crypto.PasswordStrength;
import com.cytalix.passmanager.core.crypto.SecureMemory;
import com.cytalix.passmanager.core.models.VaultEntry;

import java.io.InputStream;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class EntryFormController {

    // FXML
    @FXML
    private TextField titleField;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField passwordTextField;
    @FXML
    private Button togglePasswordBtn;
    @FXML
    private Button generateBtn;
    @FXML
    private TextField urlField;
    @FXML
    private ListView<String> categoryList;

    @FXML
    private Label strengthLabel;
    @FXML
    private Label headerLabel;
    @FXML
    private Button saveButton;

    /**
     * Set to true only after saveVault succeeds, so it stays false on cancel and on a failed save.
     */
    private boolean saved = false;
    /**
     * Null means create mode. After a first add it holds the new entry, so the form switches to
     * edit behaviour.
     */
    private VaultEntry entryToEdit = null;
    private boolean isPasswordVisible = false;

    @FXML
    public void initialize() {
        List<String> existingCats = App.getVaultService().getDatabase().getCategoryNames();
        categoryList.getItems().addAll(existingCats);
        categoryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setupPasswordFeatures();
        setupIcons();
    }

    private void setupIcons() {
        setBtnIcon(generateBtn, "dice.png");
        setBtnIcon(togglePasswordBtn, "eye-closed.png");
    }

    /**
     * Loads /icons/<name> at 16x16 and clears the button text. If the resource is missing or
     * loading throws, the button keeps its current text and graphic.
     */
    private void setBtnIcon(Button btn, String iconName) {
        try (InputStream is = App.class.getResourceAsStream("/icons/" + iconName)) {
            if (is != null) {
                ImageView iv = new ImageView(new Image(is));
                iv.setFitWidth(16);
                iv.setFitHeight(16);
                btn.setGraphic(iv);
                btn.setText("");
            }
        } catch (Exception e) {
        }
    }

    public void setEntryToEdit(VaultEntry entry) {
        this.entryToEdit = entry;
        headerLabel.setText("Edit Entry");
        saveButton.setText("Update");
        titleField.setText(entry.getTitle());
        usernameField.setText(entry.getUsername());
        urlField.setText(entry.getUrl());

        // Copies the entry's char array into an immutable String, because the text fields only
        // accept Strings.
        String pass = new String(entry.getPassword());
        passwordField.setText(pass);
        passwordTextField.setText(pass);
        // Clearing first leaves only the entry's own categories selected, whatever was selected
        // before.
        categoryList.getSelectionModel().clearSelection();
        for (String cat : entry.getCategories()) {
            categoryList.getSelectionModel().select(cat);
        }
    }

    public boolean isSaved() {
        return saved;
    }

    private void setupPasswordFeatures() {
        // The plain field starts hidden and unmanaged, so it takes no layout space until it is
        // toggled.
        passwordTextField.setManaged(false);
        passwordTextField.setVisible(false);
        // Because of the bidirectional binding, typing in either field updates both. That lets one
        // listener on passwordField cover both, and the strength updates once per change.
        passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
        passwordField.textProperty().addListener((obs, oldVal, newVal) -> updateStrength(newVal));
    }

    @FXML
    private void handleTogglePassword() {
        isPasswordVisible = !isPasswordVisible;
        if (isPasswordVisible) {
            // With the binding in place, both fields already hold the same text. The copy keeps
            // them in step either way, and the real switch is the visible and managed flags.
            passwordTextField.setText(passwordField.getText());
            passwordTextField.setManaged(true);
            passwordTextField.setVisible(true);
            passwordField.setManaged(false);
            passwordField.setVisible(false);
            setBtnIcon(togglePasswordBtn, "eye-open.png");
        } else {
            passwordField.setText(passwordTextField.getText());
            passwordField.setManaged(true);
            passwordField.setVisible(true);
            passwordTextField.setManaged(false);
            passwordTextField.setVisible(false);
            setBtnIcon(togglePasswordBtn, "eye-closed.png");
        }
    }

    @FXML
    private void handleGenerate() {
        ContextMenu menu = new ContextMenu();

        MenuItem randomChars = new MenuItem("Random Characters (Complex)");
        randomChars.setOnAction(e -> {
            // Generates 24 characters with all three options on. The char array is wiped after
            // being copied into a String, but the String copy remains in the fields.
            char[] pass = PasswordGenerator.generateRandom(24, true, true, true);
            applyPassword(new String(pass));
            SecureMemory.wipe(pass);
        });

        MenuItem passphrase = new MenuItem("Passphrase (Memorable)");
        passphrase.setOnAction(e -> {
            // Four words joined by "-".
            String pass = PasswordGenerator.generatePassphrase(4, "-");
            applyPassword(pass);
        });

        menu.getItems().addAll(randomChars, passphrase);
        menu.show(generateBtn, Side.BOTTOM, 0, 0);
    }

    private void applyPassword(String pass) {
        passwordField.setText(pass);
        passwordTextField.setText(pass);
        // Switches to the plain field if it is hidden, so the user sees the generated password.
        if (!isPasswordVisible)
            handleTogglePassword();
    }

    private void updateStrength(String pass) {
        // Empty or null text clears the label and skips the strength calculation.
        if (pass == null || pass.isEmpty()) {
            strengthLabel.setText("");
            return;
        }
        PasswordStrength.Strength s = PasswordStrength.calculate(pass.toCharArray());
        strengthLabel.setText("Strength: " + s.toString());

        switch (s) {
            case WEAK ->
                strengthLabel.setStyle("-fx-text-fill: #FF453A;");
            case FAIR ->
                strengthLabel.setStyle("-fx-text-fill: #FF9F0A;");
            case GOOD ->
                strengthLabel.setStyle("-fx-text-fill: #32D74B;");
            case EXCELLENT ->
                strengthLabel.setStyle("-fx-text-fill: #30D158; -fx-font-weight: bold;");
        }
    }

    @FXML
    private void handleSave() {
        // Both fields hold the same text through the binding, and this reads whichever one is
        // shown.
        String finalPassword = isPasswordVisible ? passwordTextField.getText() : passwordField.getText();

        // Title and password are required. If either is empty, nothing happens and no message is
        // shown. Username and URL may be empty.
        if (!titleField.getText().isEmpty() && !finalPassword.isEmpty()) {

            // Obtenemos las categorías SELECCIONADAS por el usuario.
            List<String> selectedCats = categoryList.getSelectionModel().getSelectedItems();

            // Fallback si no hay categorías seleccionadas
            if (selectedCats.isEmpty()) {
                // With nothing selected, the entry gets the single category "General", held in an
                // immutable list.
                selectedCats = List.of("General");
            }

            if (entryToEdit == null) {
                // Crear nuevo CON las categorías seleccionadas
                VaultEntry newEntry = new VaultEntry(
                        titleField.getText(),
                        usernameField.getText(),
                        finalPassword.toCharArray(),
                        urlField.getText(),
                        selectedCats // <-- Pasamos la lista seleccionada
                );
                // The new entry goes into the in-memory database before saving, so saveVault
                // writes it.
                App.getVaultService().getDatabase().addEntry(newEntry);
                // Saving again after a failure then edits this entry instead of adding it twice.
                entryToEdit = newEntry;
            } else {
                // Editar existente
                entryToEdit.setTitle(titleField.getText());
                // Edits change the entry object in place, so the database sees them without being
                // added again.
                entryToEdit.setUsername(usernameField.getText());
                entryToEdit.setPassword(finalPassword.toCharArray());
                entryToEdit.setUrl(urlField.getText());

                // Actualizar las categorías elegidas
                entryToEdit.setCategories(selectedCats);
            }

            // saved is set and the window closed only if saveVault succeeds. On failure the entry
            // is already added or changed in memory, the user is told and the dialog stays open.
            try {
                // Guardar en disco
                App.getVaultService().saveVault();
                saved = true;
                closeWindow();
            } catch (Exception e) {
                e.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error saving vault");
                alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            // Registering the alert's stage makes input in the dialog count as activity for
            // auto-lock while it is open.
            App.registerStage((Stage) alert.getDialogPane().getScene().getWindow());
                alert.showAndWait();
            }
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        // Closes whichever window hosts the form, found through any of its controls.
        Stage stage = (Stage) titleField.getScene().getWindow();
        stage.close();
    }
}
