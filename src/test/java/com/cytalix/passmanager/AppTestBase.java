package com.cytalix.passmanager;

import com.cytalix.passmanager.core.models.VaultDatabase;
import com.cytalix.passmanager.core.models.VaultEntry;
import com.cytalix.passmanager.core.services.VaultService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the real App in Surefire's working directory (under target/), where it keeps its vault
 * file, and drives it through the screen.
 */
abstract class AppTestBase extends FxRobot {
    static final String MASTER = "master-pass-1";
    static final File VAULT = new File("nexum_vault.dat");
    static final Path OPENED_URLS = Path.of("opened-urls.txt");
    /** Where a save writes first; a folder in its place makes every save fail, as a broken disk would. */
    static final Path SAVE_TMP = Path.of("nexum_vault.dat.tmp");

    private Application app;

    void launch() throws Exception {
        FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(App.class);
    }

    /** What the program does on exit once its window is closed. */
    void exitApp() throws Exception {
        FxToolkit.cleanupApplication(app);
        app = null;
    }

    @AfterEach
    void stopApp() throws Exception {
        if (app != null) FxToolkit.cleanupAfterTest(this, app);
        else FxToolkit.cleanupStages();
        Files.deleteIfExists(VAULT.toPath());
        Files.deleteIfExists(OPENED_URLS);
        Files.deleteIfExists(SAVE_TMP);
    }

    Stage primaryStage() {
        return FxToolkit.toolkitContext().getRegisteredStage();
    }

    static VaultEntry entry(String title, String user, String password, String url, String... categories) {
        return new VaultEntry(title, user, password.toCharArray(), url, List.of(categories));
    }

    static void writeVault(VaultEntry... entries) throws Exception {
        VaultService service = new VaultService();
        service.createNewVault(VAULT, MASTER.toCharArray());
        for (VaultEntry e : entries) service.getDatabase().addEntry(e);
        service.saveVault();
    }

    /** Writes a vault holding these entries, starts the App and unlocks it at the login view. */
    void unlockWith(VaultEntry... entries) throws Exception {
        writeVault(entries);
        launch();
        unlock();
    }

    void unlock() {
        type("#passwordField", MASTER);
        clickOn("#actionButton");
    }

    /** Replaces the text of a field as a user would: click, select all, type. */
    void type(String query, String text) {
        type(lookup(query).<Node>query(), text);
    }

    void type(Node field, String text) {
        clickOn(field).push(KeyCode.CONTROL, KeyCode.A).write(text);
    }

    String text(String query) {
        Node node = lookup(query).query();
        return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
    }

    TableRow<?> row(int index) {
        return lookup(".table-row-cell").<TableRow<?>>queryAll().stream()
                .filter(r -> r.getIndex() == index).findFirst().orElseThrow();
    }

    /** The node matching query inside the table row at index. */
    Node inRow(int index, String query) {
        return from(row(index)).lookup(query).query();
    }

    Node inDialog(String query) {
        return from(lookup(".dialog-pane").<Node>query()).lookup(query).query();
    }

    /** The vault file as a fresh service reads it with the master password. */
    static VaultDatabase readVault() throws Exception {
        VaultService service = new VaultService();
        service.loadVault(VAULT, MASTER.toCharArray());
        return service.getDatabase();
    }

    /** Waits until the stand-in browser has been asked to open count addresses, and lists them. */
    static List<String> openedUrls(int count) throws Exception {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Files.exists(OPENED_URLS)
                && Files.readAllLines(OPENED_URLS).size() == count);
        return Files.readAllLines(OPENED_URLS);
    }

    static String clipboard() throws Exception {
        return onFx(() -> Clipboard.getSystemClipboard().getString());
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        return WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(call));
    }
}
