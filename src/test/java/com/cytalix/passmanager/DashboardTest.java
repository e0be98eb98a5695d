/*
 * Checks the unlocked dashboard through the screen, against a vault of three entries written
 * before each test. Each test acts through clicks, menus and typing. It then checks the visible
 * table and labels, and it checks the vault file by decrypting it again with readVault. Some tests
 * replace the save's temporary file with a folder so that later saves fail, and then check that
 * the screen still changes while an error notice appears.
 */
package com.cytalix.passmanager;

import com.cytalix.passmanager.core.models.VaultDatabase;
import com.cytalix.passmanager.core.models.VaultEntry;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard: the table's buttons and menus, search, the sidebar's categories. */
class DashboardTest extends AppTestBase {
    /**
     * Fetched after unlock in the setup. Its items reflect the current search or category filter,
     * not the whole vault.
     */
    private TableView<VaultEntry> table;

    @BeforeEach
    void unlockThreeEntries() throws Exception {
        // Gmail has the weak password "abc" in Social. Bank has a 16-character password mixing all
        // four classes, in Finance and Work. Netflix is in Entertainment. Row indexes below follow
        // this order.
        unlockWith(entry("Gmail", "alice", "abc", "mail.google.com", "Social"),
                entry("Bank", "bob", "Xy7$kLm9!pQr2#Tz", "https://bank.example", "Finance", "Work"),
                entry("Netflix", "carol", "n3tfl1x", "netflix.com", "Entertainment"));
        table = lookup("#vaultTable").queryTableView();
    }

    /**
     * Titles of the rows the table currently shows, in display order.
     */
    private List<String> titles() {
        return table.getItems().stream().map(VaultEntry::getTitle).toList();
    }

    /**
     * Looks only inside the category sidebar, so a name such as "Work" cannot match a table cell
     * instead.
     */
    private Node sidebar(String query) {
        return from(lookup("#categoryListContainer").<Node>query()).lookup(query).query();
    }

    @Test
    void deleteAsksAndRemovesOnlyOnOk() throws Exception {
        // Cancel must leave the file alone, so the vault still reads back with three entries.
        clickOn(inRow(0, "\u2716"));
        clickOn("Cancel");
        assertEquals(3, readVault().getEntries().size());

        clickOn(inRow(0, "\u2716"));
        clickOn("OK");
        assertEquals(List.of("Bank", "Netflix"), titles());
        assertEquals(List.of("Bank", "Netflix"), readVault().getEntries().stream().map(VaultEntry::getTitle).toList());

        // A folder in the temporary file's place makes this save fail. The row still disappears
        // from the table, while the file keeps Gmail removed but Bank present.
        Files.createDirectory(SAVE_TMP);
        clickOn(inRow(0, "\u2716"));
        clickOn("OK");
        assertEquals("Error saving vault", text("#notificationLabel"));
        assertEquals(List.of("Netflix"), titles());
    }

    @Test
    void detailsShowEachFieldWithRevealAndCopy() throws Exception {
        clickOn(inRow(0, "\u2139"));
        Node pane = lookup(".dialog-pane").query();
        // Collects the text of every plain field in the dialog, whatever its order.
        List<String> shown = from(pane).lookup(".text-field").<TextField>queryAll().stream()
                .map(TextField::getText).toList();
        assertTrue(shown.containsAll(List.of("Gmail", "alice", "abc", "mail.google.com")));
        PasswordField masked = from(pane).lookup(".password-field").query();
        assertTrue(masked.isVisible());

        clickOn(from(pane).lookup("\ud83d\udc41").queryButton());
        assertFalse(masked.isVisible());
        // Several copy buttons share this glyph, one per grid row. Grid row 1 holds the user name,
        // so the clipboard should read "alice".
        clickOn(from(pane).lookup("\u2750").queryAll().stream()
                .filter(b -> Integer.valueOf(1).equals(GridPane.getRowIndex(b))).findFirst().orElseThrow());
        assertEquals("alice", clipboard());
        clickOn("Close");
    }

    @Test
    void contextMenuCopiesAndClearsPasswordAfterThirtySeconds() throws Exception {
        // The categories cell shows the list joined by ", ", which gives a node inside the Bank
        // row to right-click.
        rightClickOn(inRow(1, "Finance, Work"));
        clickOn("Copy Username");
        assertEquals("bob", clipboard());
        assertEquals("Username Copied", text("#notificationLabel"));

        rightClickOn(inRow(1, "Finance, Work"));
        clickOn("Copy Password");
        assertEquals("Xy7$kLm9!pQr2#Tz", clipboard());
        assertEquals("Password Copied", text("#notificationLabel"));
        // The password must still be on the clipboard at 29 seconds and gone by 31 seconds, which
        // brackets a 30-second clear.
        sleep(29, TimeUnit.SECONDS);
        assertEquals("Xy7$kLm9!pQr2#Tz", clipboard());
        sleep(2, TimeUnit.SECONDS);
        assertNull(clipboard());
    }

    private Circle dot(int row) {
        // Finds the strength dot as the one Circle node in that row.
        return from(row(row)).lookup((Node n) -> n instanceof Circle).query();
    }

    @Test
    void eyeRevealsPasswordForFiveSecondsAndDotShowsStrength() {
        Circle dot = dot(0);
        HBox pane = (HBox) dot.getParent();
        // "abc" scores 0 (under 8 characters, one class) and is WEAK, so it gets the red dot.
        // Bank's password scores 3 for length plus 3 for four classes, which gives 6 and
        // EXCELLENT, so its dot is green.
        assertEquals(Color.web("#FF453A"), dot.getFill());
        moveTo(dot);
        assertTrue(lookup("Weak Password").tryQuery().isPresent());
        assertEquals(Color.web("#30D158"), dot(1).getFill());

        // In the password cell the field sits at child 1 and the eye button at child 2. Revealing
        // swaps child 1 for a plain TextField.
        clickOn(pane.getChildren().get(2));
        assertInstanceOf(TextField.class, pane.getChildren().get(1));
        assertFalse(pane.getChildren().get(1) instanceof PasswordField);
        assertEquals("abc", ((TextField) pane.getChildren().get(1)).getText());
        // After more than five seconds the cell must have swapped back to a masked field by
        // itself.
        sleep(5500);
        assertInstanceOf(PasswordField.class, pane.getChildren().get(1));

        clickOn(pane.getChildren().get(2));
        // Gmail is revealed again and the table is then filtered to Bank. The row now shown must
        // start masked while still holding Bank's own password.
        type("#searchField", "bank");
        HBox shown = (HBox) dot(0).getParent();
        assertInstanceOf(PasswordField.class, shown.getChildren().get(1));
        assertEquals("Xy7$kLm9!pQr2#Tz", ((TextField) shown.getChildren().get(1)).getText());
    }

    @Test
    void searchMatchesTitleUserUrlAndCategoryInAnyCase() {
        // Each query matches on a different field (title, user name, URL, category) in a different
        // letter case. The count label follows the filtered rows, including "0 items".
        type("#searchField", "GMAIL");
        assertEquals(List.of("Gmail"), titles());
        type("#searchField", "Bob");
        assertEquals(List.of("Bank"), titles());
        type("#searchField", "NETFLIX.com");
        assertEquals(List.of("Netflix"), titles());
        type("#searchField", "work");
        assertEquals(List.of("Bank"), titles());
        assertEquals("1 items", text("#totalEntriesLabel"));
        type("#searchField", "zzz");
        assertEquals("0 items", text("#totalEntriesLabel"));
    }

    @Test
    void sidebarCategoryFiltersAndAllItemsShowsAll() {
        // Choosing a category filters the table and renames the section title, and "All Items"
        // restores all three rows.
        clickOn(sidebar("Work"));
        assertEquals(List.of("Bank"), titles());
        assertEquals("Work", text("#sectionTitleLabel"));
        clickOn(sidebar("All Items"));
        assertEquals(3, titles().size());
    }

    private void openCategoryMenu(String category, String item) {
        Node button = sidebar(category);
        // Under Xvfb no window manager gives the focus back after a dialog, and a menu opened
        // without it closes as the pointer moves onto it.
        interact(() -> primaryStage().requestFocus());
        moveTo(button);
        // The dots button is found next to the category, inside the same parent node.
        clickOn(from(button.getParent()).lookup(".menu-button-dots").<Node>query());
        clickOn(item);
    }

    @Test
    void categoriesAddRenameRecolourAndIgnoreEmptyName() throws Exception {
        clickOn("+ New Category");
        // Saving with an empty name must add nothing, so the vault keeps its six category names.
        clickOn("Save");
        assertEquals(6, readVault().getCategoryNames().size());

        clickOn("+ New Category");
        type(inDialog(".text-field"), "Travel");
        clickOn("Save");
        VaultDatabase saved = readVault();
        // The new category is appended at index 6 and gets the default colour "#0A84FF" when none
        // is picked.
        assertEquals("Travel", saved.getCategoryNames().get(6));
        assertEquals("#0A84FF", saved.getCategoryColor("Travel"));
        assertTrue(lookup("#categoryListContainer").lookup("Travel").tryQuery().isPresent());

        openCategoryMenu("Social", "Edit Category");
        type(inDialog(".text-field"), "Friends");
        clickOn("Save");
        saved = readVault();
        assertFalse(saved.getCategoryNames().contains("Social"));
        // A rename also rewrites the entries' category lists, both in the saved file and in the
        // table's objects.
        assertEquals(List.of("Friends"), saved.getEntries().get(0).getCategories());
        assertEquals("Friends", table.getItems().get(0).getCategories().get(0));

        openCategoryMenu("Friends", "Edit Category");
        clickOn(inDialog(".color-picker"));
        // Picks the eleventh square of the colour palette, which only has to differ from the
        // default colour.
        clickOn(lookup(".color-square").nth(10).<Node>query());
        clickOn("Save");
        assertNotEquals("#0A84FF", readVault().getCategoryColor("Friends"));

        Files.createDirectory(SAVE_TMP);
        clickOn("+ New Category");
        type(inDialog(".text-field"), "Pets");
        clickOn("Save");
        assertEquals("Error saving vault", text("#notificationLabel"));
        // Even though the save fails, the new category still appears in the sidebar.
        assertTrue(lookup("#categoryListContainer").lookup("Pets").tryQuery().isPresent());
    }

    @Test
    void deleteCategoryLeavesGeneralOnEmptiedEntriesAndGeneralStays() throws Exception {
        // Bank loses both of its categories. An entry left with none gets "General".
        openCategoryMenu("Finance", "Delete Category");
        clickOn("OK");
        openCategoryMenu("Work", "Delete Category");
        clickOn("OK");
        // Asking to delete "General" shows no confirmation and removes nothing, which the missing
        // dialog-pane and the name still in the file confirm.
        openCategoryMenu("General", "Delete Category");

        VaultDatabase saved = readVault();
        assertEquals(List.of("General"), saved.getEntries().get(1).getCategories());
        assertFalse(saved.getCategoryNames().contains("Finance"));
        assertTrue(saved.getCategoryNames().contains("General"));
        assertEquals(List.of("General"), table.getItems().get(1).getCategories());
        assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
    }

    @Test
    void urlLinkOpensInBrowserWithHttpsAdded() throws Exception {
        clickOn("netflix.com");
        clickOn("https://bank.example");
        assertEquals(List.of("https://netflix.com", "https://bank.example"), openedUrls(2));
    }
}
