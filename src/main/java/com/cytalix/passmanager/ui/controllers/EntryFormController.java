/*
 * Backs a dialog that both creates and edits a vault entry. initialize fills a multi-select
 * category list from the open database, pairs a hidden PasswordField with a plain TextField for
 * show/hide, and sets button icons. setEntryToEdit, when called afterwards, switches the form to
 * edit mode and fills it. The two password fields share one text value through a binding: a
 * listener on that value rates password strength, and the generator menu writes into it.
 * handleSave writes the form into a new or the existing VaultEntry, saves the vault, and records
 * success in a flag the caller reads through isSaved.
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

    @FXML private TextField titleField, usernameField, urlField;
    @FXML private PasswordField passwordField; // Oculto
    @FXML private TextField passwordTextField; // Visible
    @FXML private Button togglePasswordBtn;
    @FXML private Button generateBtn;
    @FXML private ListView<String> categoryList;
    @FXML private Label strengthLabel, headerLabel;
    @FXML private Button saveButton;

    /**
     * Set only after a successful save; it stays false on cancel or on a failed save, and that is
     * what isSaved reports.
     */
    private boolean saved = false;
    /**
     * Null means create mode; it is set by setEntryToEdit or by the first save of a new entry.
     */
    private VaultEntry entryToEdit = null;
    /**
     * Tracks which of the two password fields is shown; handleSave and applyPassword read it.
     */
    private boolean isPasswordVisible = false;

    @FXML
    public void initialize() {
        // Categories already in the database become the choices, and MULTIPLE mode lets an entry
        // carry several.
        List<String> existingCats = App.getVaultService().getDatabase().getCategoryNames();
        categoryList.getItems().addAll(existingCats);
        categoryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        setupPasswordFeatures();
        setupIcons();
    }

    // --- Iconos ---
    private void setupIcons() {
        setBtnIcon(generateBtn, "dice.png");
        setBtnIcon(togglePasswordBtn, "eye-closed.png");
    }

    /**
     * Loads a 16x16 icon from the /icons resources and replaces the button text with it. If the
     * resource is missing, the button keeps its text, and any load error is swallowed so an image
     * never stops the form.
     */
    private void setBtnIcon(Button btn, String iconName) {
        try (InputStream is = App.class.getResourceAsStream("/icons/" + iconName)) {
            if (is != null) {
                ImageView iv = new ImageView(new Image(is));
                iv.setFitWidth(16); iv.setFitHeight(16);
                btn.setGraphic(iv);
                btn.setText("");
            }
        } catch (Exception e) {}
    }

    /**
     * Must run after initialize, because it selects categories in the list that initialize filled
     * and writes into the bound password fields. It switches the header and button to edit
     * wording, then copies each entry field into the form.
     */
    public void setEntryToEdit(VaultEntry entry) {
        this.entryToEdit = entry;
        headerLabel.setText("Edit Entry");
        saveButton.setText("Update");

        // Cargar datos
        titleField.setText(entry.getTitle());
        usernameField.setText(entry.getUsername());
        urlField.setText(entry.getUrl());
        // Poner contraseña en ambos campos (ocultos y visibles)
        String pass = new String(entry.getPassword());
        passwordField.setText(pass);
        passwordTextField.setText(pass);

        // Selección de categorías
        categoryList.getSelectionModel().clearSelection();
        // The selection is cleared first so that only the entry's own categories end up selected.
        for (String cat : entry.getCategories()) {
            categoryList.getSelectionModel().select(cat);
        }
    }

    public boolean isSaved() { return saved; }

    // --- LÓGICA DE PASSWORD VISIBLE/OCULTO ---
    private void setupPasswordFeatures() {
        // Inicialmente ocultamos el TextField
        passwordTextField.setManaged(false);
        // setManaged(false) as well as setVisible(false) keeps the hidden field from taking layout
        // space, so the visible field sits in the same slot.
        passwordTextField.setVisible(false);

        // Sincronizar texto: Cuando cambia uno, cambia el otro
        passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());

        // Listener para la fuerza
        passwordField.textProperty().addListener((obs, oldVal, newVal) -> updateStrength(newVal));
    }

    @FXML
    private void handleTogglePassword() {
        // Each click flips the flag and swaps which field is managed and visible, along with the
        // eye icon. The text copy keeps both fields equal before the swap, which the binding also
        // guarantees.
        isPasswordVisible = !isPasswordVisible;

        if (isPasswordVisible) {
            // MOSTRAR TEXTO
            passwordTextField.setText(passwordField.getText());
            passwordTextField.setManaged(true);
            passwordTextField.setVisible(true);

            passwordField.setManaged(false); // Ocultar el otro
            passwordField.setVisible(false);

            setBtnIcon(togglePasswordBtn, "eye-open.png");
        } else {
            // OCULTAR TEXTO
            passwordField.setText(passwordTextField.getText());
            passwordField.setManaged(true);
            passwordField.setVisible(true);

            passwordTextField.setManaged(false);
            passwordTextField.setVisible(false);

            setBtnIcon(togglePasswordBtn, "eye-closed.png");
        }
    }

    // --- GENERADOR AVANZADO ---
    @FXML
    private void handleGenerate() {
        // Mini menú desplegable rápido
        ContextMenu menu = new ContextMenu();

        MenuItem randomChars = new MenuItem("Random Characters (Complex)");
        randomChars.setOnAction(e -> {
            // Calls the generator with length 24 and three true flags, turns the characters into
            // the field text, then wipes the char array.
            char[] pass = PasswordGenerator.generateRandom(24, true, true, true);
            applyPassword(new String(pass));
            SecureMemory.wipe(pass);
        });

        MenuItem passphrase = new MenuItem("Passphrase (Memorable)");
        passphrase.setOnAction(e -> {
            // Passes 4 and "-" to the passphrase generator and applies the result unchanged.
            String pass = PasswordGenerator.generatePassphrase(4, "-"); // 4 palabras
            applyPassword(pass);
        });

        menu.getItems().addAll(randomChars, passphrase);
        // A fresh menu is built on each click and shown just below the generate button.
        menu.show(generateBtn, Side.BOTTOM, 0, 0);
    }

    /**
     * Writes the generated text into the fields and, if the password is hidden, toggles to the
     * plain field so the new value is readable. A field that is already visible stays as it is.
     */
    private void applyPassword(String pass) {
        passwordField.setText(pass);
        passwordTextField.setText(pass);
        if (!isPasswordVisible) handleTogglePassword(); // Auto-mostrar al generar
    }

    /**
     * Runs for every change of passwordField's text; because of the binding, typing in the visible
     * field also reaches it. Empty or null text clears the label. Otherwise the label shows the
     * calculated level with a colour style per level, bold for EXCELLENT.
     */
    private void updateStrength(String pass) {
        if (pass == null || pass.isEmpty()) { strengthLabel.setText(""); return; }
        PasswordStrength.Strength s = PasswordStrength.calculate(pass.toCharArray());
        strengthLabel.setText("Strength: " + s.toString());
        switch (s) {
            case WEAK: strengthLabel.setStyle("-fx-text-fill: #FF453A;"); break;
            case FAIR: strengthLabel.setStyle("-fx-text-fill: #FF9F0A;"); break;
            case GOOD: strengthLabel.setStyle("-fx-text-fill: #32D74B;"); break;
            case EXCELLENT: strengthLabel.setStyle("-fx-text-fill: #30D158; -fx-font-weight: bold;"); break;
        }
    }

    @FXML
    private void handleSave() {
        // Obtenemos la contraseña del campo que esté activo
        String finalPassword = isPasswordVisible ? passwordTextField.getText() : passwordField.getText();
        String title = titleField.getText();
        // An empty title or password returns silently: nothing is stored and the window stays
        // open.
        if (title.isEmpty() || finalPassword.isEmpty()) return;

        List<String> selectedCats = categoryList.getSelectionModel().getSelectedItems();
        // With no category selected, the entry gets the single category "General".
        if (selectedCats.isEmpty()) selectedCats = List.of("General");

        // A null entryToEdit means a new entry is added. Otherwise the existing object is changed
        // in place before saving, so the in-memory entry keeps the edits even if saveVault fails.
        // A new entry becomes the one edited, so saving again after a failure does not add it twice.
        if (entryToEdit == null) {
            VaultEntry newEntry = new VaultEntry(title, usernameField.getText(), finalPassword.toCharArray(), urlField.getText(), selectedCats);
            App.getVaultService().getDatabase().addEntry(newEntry);
            entryToEdit = newEntry;
        } else {
            entryToEdit.setTitle(title);
            entryToEdit.setUsername(usernameField.getText());
            entryToEdit.setPassword(finalPassword.toCharArray());
            entryToEdit.setUrl(urlField.getText());
            entryToEdit.setCategories(selectedCats);
        }

        // saved becomes true only after saveVault succeeds. On an exception the user is told, the
        // window stays open and isSaved() stays false.
        try {
            App.getVaultService().saveVault();
            saved = true;
            closeWindow();
        } catch (Exception e) {
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Error saving vault");
            // The alert gets the app stylesheet, and its window is registered with App before it
            // is shown and waited on.
            alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            App.registerStage((Stage) alert.getDialogPane().getScene().getWindow());
            alert.showAndWait();
        }
    }

    /**
     * Closes without saving, so saved stays false.
     */
    @FXML private void handleCancel() { closeWindow(); }
    /**
     * Finds the window through the title field's scene.
     */
    private void closeWindow() { Stage stage = (Stage) titleField.getScene().getWindow(); stage.close(); }
}
