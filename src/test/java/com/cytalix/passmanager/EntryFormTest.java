/*
 * Drives the add and edit entry form and the settings window on a freshly unlocked vault. Each
 * test checks the form's own labels and fields, then decrypts the vault file again to confirm what
 * was saved.
 */
package com.cytalix.passmanager;

import com.cytalix.passmanager.core.models.VaultEntry;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The entry form and the settings window. */
class EntryFormTest extends AppTestBase {

    @Test
    void addSavesEntryUnderGeneralOnlyWithTitleAndPassword() throws Exception {
        // Starts with an empty vault, so the first saved entry is index 0.
        unlockWith();
        clickOn("+ Add");
        type("#passwordField", "abc");
        assertEquals("Strength: WEAK", text("#strengthLabel"));
        type("#passwordField", "Xy7$kLm9!pQr2#Tz");
        assertEquals("Strength: EXCELLENT", text("#strengthLabel"));
        // With a password but no title, saving is refused: the form stays open and the file has no
        // entries.
        clickOn("#saveButton");
        assertTrue(lookup("#saveButton").tryQuery().isPresent());
        assertTrue(readVault().getEntries().isEmpty());

        type("#titleField", "Bank");
        type("#usernameField", "bob");
        type("#urlField", "bank.example");
        clickOn("#saveButton");
        assertEquals("Entry Created", text("#notificationLabel"));
        assertEquals("1 items", text("#totalEntriesLabel"));
        VaultEntry saved = readVault().getEntries().get(0);
        // No category was selected, so the entry is saved under "General".
        assertEquals(List.of("Bank", "bob", "Xy7$kLm9!pQr2#Tz", "bank.example", List.of("General")),
                List.of(saved.getTitle(), saved.getUsername(), new String(saved.getPassword()), saved.getUrl(),
                        saved.getCategories()));
    }

    @Test
    void diceFillsRandomPasswordOrPassphraseInPlainText() throws Exception {
        unlockWith();
        clickOn("+ Add");
        clickOn("#generateBtn");
        clickOn("Random Characters (Complex)");
        assertTrue(lookup("#passwordTextField").query().isVisible());
        // The random option yields 24 characters and switches the form to the plain text field so
        // the result is visible.
        assertEquals(24, text("#passwordTextField").length());

        clickOn("#generateBtn");
        clickOn("Passphrase (Memorable)");
        assertTrue(lookup("#passwordTextField").query().isVisible());
        // The passphrase option yields four lowercase words joined by "-".
        assertTrue(text("#passwordTextField").matches("[a-z]+(-[a-z]+){3}"), text("#passwordTextField"));
    }

    @Test
    void pencilOpensFilledFormAndUpdateSaves() throws Exception {
        unlockWith(entry("Gmail", "alice", "abc", "mail.google.com", "Social"));
        clickOn(inRow(0, "\u270e"));
        assertEquals("Edit Entry", text("#headerLabel"));
        assertEquals("alice", text("#usernameField"));
        assertEquals("abc", text("#passwordField"));
        ListView<String> categories = lookup("#categoryList").queryListView();
        assertEquals(List.of("Social"), categories.getSelectionModel().getSelectedItems());

        type("#usernameField", "alice@example.com");
        // Holding Control adds Work to the existing selection instead of replacing Social.
        press(KeyCode.CONTROL).clickOn(from(categories).lookup("Work").<Node>query()).release(KeyCode.CONTROL);
        clickOn("Update");
        assertEquals("Entry Updated", text("#notificationLabel"));
        VaultEntry saved = readVault().getEntries().get(0);
        assertEquals("alice@example.com", saved.getUsername());
        // The saved list keeps the sidebar order, Social then Work.
        assertEquals(List.of("Social", "Work"), saved.getCategories());
    }

    @Test
    void autoLockChoiceIsSavedAndShownAfterNextUnlockAndLinkOpensSite() throws Exception {
        unlockWith();
        clickOn("Settings");
        ComboBox<String> box = lookup("#autoLockBox").queryComboBox();
        assertEquals("30 Seconds", box.getValue());
        clickOn(box).clickOn("5 Minutes");
        // The choice is written to the vault as soon as it is picked, before Close, and 5 Minutes
        // is stored as 300 seconds.
        assertEquals(300, readVault().getSettings().getAutoLockSeconds());
        clickOn("#websiteLink");
        assertEquals(List.of("https://app-maker.example/apps/password-vault"), openedUrls(1));
        clickOn("Close");

        clickOn("Lock Vault");
        unlock();
        clickOn("Settings");
        // After lock and unlock the box shows the value read back from the vault, not the default
        // of 30 Seconds.
        assertEquals("5 Minutes", lookup("#autoLockBox").<ComboBox<String>>query().getValue());
        clickOn("Close");
    }
}
