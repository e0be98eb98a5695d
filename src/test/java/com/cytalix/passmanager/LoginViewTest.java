/*
 * Drives the login view through launch, create, unlock, reset, lock, auto-lock and window close,
 * with or without a vault file already present. Tests check which mode the view shows, its status
 * messages and whether the vault file exists. They also check App.getVaultService() to confirm the
 * vault is locked and that entry password arrays were zeroed.
 */
package com.cytalix.passmanager;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login view: start, create, unlock, reset, lock, auto-lock and close. */
class LoginViewTest extends AppTestBase {

    @Test
    void startsInSetupModeWithoutVaultAndUnlockModeWithOne() throws Exception {
        launch();
        assertEquals("NEXUMVault 2.0.0", primaryStage().getTitle());
        assertEquals("Initial Setup", text("#titleLabel"));
        assertTrue(lookup("#confirmPasswordField").query().isVisible());
        // The App is shut down so that the second launch starts fresh and sees the vault file
        // written next.
        exitApp();

        writeVault();
        launch();
        assertEquals("Welcome Back", text("#titleLabel"));
        assertFalse(lookup("#confirmPasswordField").query().isVisible());
    }

    @Test
    void createRefusesShortOrMismatchedPasswordsThenWritesVault() throws Exception {
        launch();
        type("#passwordField", "short12");
        type("#confirmPasswordField", "short12");
        clickOn("#actionButton");
        // "short12" has 7 characters, one below the minimum of 8.
        assertEquals("Password too short (min 8).", text("#statusLabel"));

        type("#passwordField", MASTER);
        type("#confirmPasswordField", MASTER + "x");
        clickOn("#actionButton");
        assertEquals("Passwords do not match.", text("#statusLabel"));
        // Neither refusal writes a file; the vault appears only once both checks pass.
        assertFalse(VAULT.exists());

        type("#confirmPasswordField", MASTER);
        clickOn("#actionButton");
        assertTrue(lookup("#vaultTable").tryQuery().isPresent());
        assertTrue(readVault().getEntries().isEmpty());
    }

    @Test
    void wrongPasswordShakesAndRightOneShowsEntries() throws Exception {
        writeVault(entry("Gmail", "alice", "pw", "mail.example", "Social"));
        launch();
        List<Number> shakes = new ArrayList<>();
        // Records every translateX value of the root so that the shake can be checked frame by
        // frame.
        lookup("#rootBox").query().translateXProperty().addListener((o, a, b) -> shakes.add(b));

        type("#passwordField", "wrong-password");
        clickOn("#actionButton");
        assertEquals("Incorrect Password or Corrupted File.", text("#statusLabel"));
        assertFalse(App.getVaultService().isUnlocked());
        // Waits for the shake to finish, which ends on the values 10, -10 and back to 0.
        sleep(400);
        assertEquals(List.of(10.0, -10.0, 0.0), shakes);

        // A failed attempt leaves the view usable, so the right password unlocks in the same
        // session.
        unlock();
        TableView<?> table = lookup("#vaultTable").queryTableView();
        assertEquals(1, table.getItems().size());
        assertEquals("1 items", text("#totalEntriesLabel"));
        assertTrue(lookup("alice").tryQuery().isPresent());
    }

    @Test
    void resetDeletesVaultOnlyOnOk() throws Exception {
        writeVault();
        launch();
        clickOn("#forgotPasswordLink");
        clickOn("Cancel");
        assertTrue(VAULT.exists());
        // Cancel keeps both the file and the unlock mode.
        assertEquals("Welcome Back", text("#titleLabel"));

        clickOn("#forgotPasswordLink");
        clickOn("OK");
        assertFalse(VAULT.exists());
        assertEquals("Initial Setup", text("#titleLabel"));
        assertEquals("Create Vault", text("#actionButton"));
    }

    @Test
    void eyeButtonsSwitchMaskedAndPlainTextOnLoginAndEntryForm() throws Exception {
        launch();
        type("#passwordField", MASTER);
        clickOn("#togglePassBtn");
        // Each eye button swaps a masked field for a plain one holding the same text, and swaps
        // back on a second click.
        assertShown("#passwordTextField", "#passwordField", MASTER);
        clickOn("#togglePassBtn");
        assertShown("#passwordField", "#passwordTextField", MASTER);

        type("#confirmPasswordField", MASTER);
        clickOn("#toggleConfirmBtn");
        assertShown("#confirmPasswordTextField", "#confirmPasswordField", MASTER);
        clickOn("#actionButton");

        clickOn("+ Add");
        type("#passwordField", "s3cret-word");
        clickOn("#togglePasswordBtn");
        assertShown("#passwordTextField", "#passwordField", "s3cret-word");
        clickOn("#togglePasswordBtn");
        assertShown("#passwordField", "#passwordTextField", "s3cret-word");
    }

    private void assertShown(String shown, String hidden, String text) {
        assertTrue(lookup(shown).query().isVisible());
        assertFalse(lookup(hidden).query().isVisible());
        assertEquals(text, text(shown));
    }

    @Test
    void autoLockReturnsToLoginAfterIdleTime() throws Exception {
        unlockWith(entry("Gmail", "alice", "pw", "", "Social"));
        // Changes the live settings of the unlocked vault directly, so the 1-second limit applies
        // without going through the settings window.
        App.getVaultService().getDatabase().getSettings().setAutoLockSeconds(1);
        // 2.5 seconds without input is well past the 1-second limit.
        sleep(2500);
        assertFalse(App.getVaultService().isUnlocked());
        assertEquals("Welcome Back", text("#titleLabel"));
    }

    @Test
    void lockVaultWipesKeyAndEntries() throws Exception {
        unlockWith(entry("Gmail", "alice", "pw", "", "Social"));
        // Keeps a reference to the entry's own array, which lock must zero in place.
        char[] password = App.getVaultService().getDatabase().getEntries().get(0).getPassword();
        clickOn("Lock Vault");
        assertFalse(App.getVaultService().isUnlocked());
        // "pw" has two characters, so the wiped array equals two '\0' characters.
        assertArrayEquals(new char[2], password);
        assertEquals("Welcome Back", text("#titleLabel"));
    }

    @Test
    void closingWindowLocksVault() throws Exception {
        unlockWith(entry("Gmail", "alice", "pw", "", "Social"));
        char[] password = App.getVaultService().getDatabase().getEntries().get(0).getPassword();
        Stage stage = primaryStage();
        // A close request must hide the window. The checks after exitApp show that shutting down
        // then locks the vault and wipes the entries.
        interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(stage.isShowing());
        exitApp();
        assertFalse(App.getVaultService().isUnlocked());
        assertArrayEquals(new char[2], password);
    }
}
