/*
 * Drives the start screen, which either creates a vault or unlocks one depending on whether the
 * vault file exists. initialize chooses the mode, binds each password field to its plain-text
 * twin, and sets the eye icons; the mode methods relabel the screen and show or hide the confirm
 * row. handleAction reads the master password into a char array and checks it in create mode. It
 * then hands the array to the vault service to create or load, moves to the dashboard, and wipes
 * the array whatever the outcome. handleReset deletes the file after a confirmation dialog and
 * drops the screen back into create mode.
 */
package com.cytalix.passmanager.ui.controllers;

import com.cytalix.passmanager.App;
import com.cytalix.passmanager.core.crypto.SecureMemory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class LoginController {

    @FXML private Label titleLabel;
    @FXML private Label statusLabel;

    // Campos de Password
    @FXML private PasswordField passwordField;
    @FXML private TextField passwordTextField; // Visible
    @FXML private Button togglePassBtn;

    @FXML private PasswordField confirmPasswordField;
    @FXML private TextField confirmPasswordTextField; // Visible
    @FXML private Button toggleConfirmBtn;

    @FXML private Button actionButton;
    @FXML private Hyperlink forgotPasswordLink;
    @FXML private VBox rootBox;

    /**
     * True when no vault file exists; it decides whether handleAction creates a vault or loads
     * one.
     */
    private boolean isSetupMode = false;
    /**
     * The path is relative, so the file is looked up in the process working directory.
     */
    private final File vaultFile = new File("nexum_vault.dat");

    // Estados de visibilidad
    private boolean isPassVisible = false;
    /**
     * Together with isPassVisible, tracks which field of each pair is shown, so handleAction reads
     * from the active one.
     */
    private boolean isConfirmVisible = false;

    @FXML
    public void initialize() {
        checkMode();

        // Vincular los campos para que al escribir en uno se escriba en el otro
        passwordField.textProperty().bindBidirectional(passwordTextField.textProperty());
        // Binding only when the confirm field exists avoids a NullPointerException for a layout
        // without it; setVisible checks for null the same way.
        if (confirmPasswordField != null) {
            confirmPasswordField.textProperty().bindBidirectional(confirmPasswordTextField.textProperty());
        }

        // Configurar iconos iniciales
        setBtnIcon(togglePassBtn, "eye-closed.png");
        setBtnIcon(toggleConfirmBtn, "eye-closed.png");
    }

    // Método auxiliar para poner iconos en los botones
    private void setBtnIcon(Button btn, String iconName) {
        // Loads a 16x16 icon from /icons onto the button and drops its text. A missing resource
        // leaves the button as it was, and errors are ignored.
        try (InputStream is = App.class.getResourceAsStream("/icons/" + iconName)) {
            if (is != null) {
                ImageView iv = new ImageView(new Image(is));
                iv.setFitWidth(16); iv.setFitHeight(16);
                btn.setGraphic(iv);
                btn.setText(""); // Quitar texto
            }
        } catch (Exception ignored) {}
    }

    private void checkMode() {
        // Whether the file exists is all that picks the mode; its contents are first read when
        // unlocking.
        if (vaultFile.exists()) setupLoginMode();
        else setupCreateMode();
    }

    @FXML
    private void handleTogglePass() {
        isPassVisible = !isPassVisible;
        toggleField(isPassVisible, passwordField, passwordTextField, togglePassBtn);
    }

    @FXML
    private void handleToggleConfirm() {
        isConfirmVisible = !isConfirmVisible;
        toggleField(isConfirmVisible, confirmPasswordField, confirmPasswordTextField, toggleConfirmBtn);
    }

    /**
     * Shared by both pairs. It copies the text into the field about to be shown, swaps the managed
     * and visible flags so only one field takes layout space, and swaps the eye icon.
     */
    private void toggleField(boolean visible, PasswordField pf, TextField tf, Button btn) {
        if (visible) {
            tf.setText(pf.getText());
            tf.setManaged(true); tf.setVisible(true);
            pf.setManaged(false); pf.setVisible(false);
            setBtnIcon(btn, "eye-open.png");
        } else {
            pf.setText(tf.getText());
            pf.setManaged(true); pf.setVisible(true);
            tf.setManaged(false); tf.setVisible(false);
            setBtnIcon(btn, "eye-closed.png");
        }
    }

    private void setupLoginMode() {
        isSetupMode = false;
        titleLabel.setText("Welcome Back");
        statusLabel.setText("Enter your Master Password to unlock.");

        // Login mode hides the whole confirm row, including its plain-text twin in case that was
        // left visible.
        setVisible(confirmPasswordField, false);
        setVisible(confirmPasswordTextField, false);
        setVisible(toggleConfirmBtn, false);
        forgotPasswordLink.setVisible(true); // Asegurarse que se vea

        actionButton.setText("Unlock Vault");
    }

    private void setupCreateMode() {
        isSetupMode = true;
        titleLabel.setText("Initial Setup");
        statusLabel.setText("Create a strong Master Password.");

        // Only the PasswordField and its toggle are shown; the plain twin appears only through the
        // toggle.
        setVisible(confirmPasswordField, true);
        setVisible(toggleConfirmBtn, true);
        forgotPasswordLink.setVisible(false); // Ocultar si no hay nada que recuperar

        actionButton.setText("Create Vault");
    }

    /**
     * Sets visible and managed together so hidden controls leave no gap, and does nothing for a
     * null control.
     */
    private void setVisible(Control c, boolean val) {
        if (c != null) { c.setVisible(val); c.setManaged(val); }
    }

    @FXML
    private void handleAction() {
        // Resets the status colour first, since an earlier showError left it in the danger style.
        statusLabel.setStyle("-fx-text-fill: -fx-text-muted;");
        // Obtener el valor del campo activo
        String pwdStr = isPassVisible ? passwordTextField.getText() : passwordField.getText();
        // The password is passed on as a char array so that finally can wipe it.
        char[] password = pwdStr.toCharArray();

        try {
            if (isSetupMode) {
                String confirmStr = isConfirmVisible ? confirmPasswordTextField.getText() : confirmPasswordField.getText();
                char[] confirm = confirmStr.toCharArray();

                // The length check runs first: a 7-character password is rejected even if the
                // confirmation matches. These returns still pass through finally, so the array is
                // wiped.
                if (password.length < 8) { showError("Password too short (min 8)."); return; }
                if (!Arrays.equals(password, confirm)) { showError("Passwords do not match."); return; }

                App.getVaultService().createNewVault(vaultFile, password);
                goToDashboard();
            } else {
                // A wrong password or a damaged file is expected to surface here as an exception,
                // which the generic catch below handles.
                App.getVaultService().loadVault(vaultFile, password);
                goToDashboard();
            }
        } catch (IOException e) {
            // An I/O failure, such as the dashboard view failing to load, is not a wrong password.
            e.printStackTrace();
            showError("Could not open vault: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(); // Debug en consola
            showError("Incorrect Password or Corrupted File.");
            // Efecto de vibración
            rootBox.setTranslateX(10);
            // Shake effect: the box moves right at once, left at 100 ms and back to 0 at 200 ms.
            new Timeline(
                    new KeyFrame(Duration.millis(100), e2 -> rootBox.setTranslateX(-10)),
                    new KeyFrame(Duration.millis(200), e2 -> rootBox.setTranslateX(0))
            ).play();
        } finally {
            // Runs on success, on every error and on each early return, clearing the char array
            // after the vault service has used it.
            SecureMemory.wipe(password);
        }
    }

    @FXML
    private void handleReset() {
        System.out.println("Botón Reset presionado."); // Debug para confirmar clic

        // Crear alerta
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // CANCEL is added next to the alert's OK button, and only an OK result deletes the file.
        alert.getButtonTypes().add(ButtonType.CANCEL);
        alert.setTitle("Reset Vault");
        alert.setHeaderText("⚠️ DANGER: DELETE EVERYTHING?");
        alert.setContentText("Since this is a secure offline vault, there is NO WAY to recover your password.\n\n" +
                "The only option is to DELETE the database file and start over.\n\n" +
                "Are you sure you want to lose all data?");

        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());

        // Registrar la ventana del diálogo
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // The dialog stage is registered with App and given the app stylesheet before it opens.
        App.registerStage(stage);

        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                if (vaultFile.exists()) {
                    // Existence is checked first, so a missing file skips the delete but still
                    // resets the screen.
                    Files.delete(vaultFile.toPath());
                }
                // Resetear UI
                passwordField.clear();
                passwordTextField.clear();
                // With the file gone, checkMode now switches to create mode.
                checkMode();

                // The success message goes through showError, so it appears in the danger style.
                showError("Vault deleted. You can now create a new one.");
            } catch (IOException e) {
                showError("Could not delete file: " + e.getMessage());
            }
        }
    }

    /**
     * Writes the message to the status label in the danger colour; handleAction resets the colour
     * on its next run.
     */
    private void showError(String msg) {
        statusLabel.setText(msg);
        statusLabel.setStyle("-fx-text-fill: -fx-danger;");
    }

    /**
     * An IOException from loading the dashboard view reaches handleAction's IOException branch.
     */
    private void goToDashboard() throws IOException {
        App.setRoot("dashboard");
    }
}
