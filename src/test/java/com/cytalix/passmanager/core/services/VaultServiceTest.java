/*
 * Checks VaultService against a real encrypted file in a temporary folder: saving and reloading,
 * wrong passwords, damaged or foreign files, and locking. Before each test a vault is created,
 * given one entry, one extra category and a 300-second auto-lock, and saved. Each test then reads
 * that file back with a fresh service or locks the one that wrote it.
 */
package com.cytalix.passmanager.core.services;

import com.cytalix.passmanager.core.models.VaultDatabase;
import com.cytalix.passmanager.core.models.VaultEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VaultServiceTest {
    /**
     * JUnit gives each test its own empty folder, so no test sees another's file.
     */
    @TempDir Path dir;
    private File file;
    /**
     * JUnit builds a new test instance for each test, so this service holds only the vault made in
     * createVault.
     */
    private final VaultService service = new VaultService();

    @BeforeEach
    void createVault() throws Exception {
        file = dir.resolve("vault.dat").toFile();
        service.createNewVault(file, "master-pass".toCharArray());
        VaultDatabase db = service.getDatabase();
        db.addEntry(new VaultEntry("Gmail", "alice", "s3cret".toCharArray(), "mail.google.com", List.of("Social", "Work")));
        db.addCategory("Travel", "#123456");
        db.getSettings().setAutoLockSeconds(300);
        // The entry, the "Travel" colour and the setting are all in the file before any test reads
        // it.
        service.saveVault();
    }

    @Test
    void reloadsEntriesCategoriesAndSettingsWithSamePassword() throws Exception {
        VaultService reader = new VaultService();
        reader.loadVault(file, "master-pass".toCharArray());
        VaultDatabase db = reader.getDatabase();
        VaultEntry entry = db.getEntries().get(0);
        assertEquals("alice", entry.getUsername());
        assertArrayEquals("s3cret".toCharArray(), entry.getPassword());
        assertEquals(List.of("Social", "Work"), entry.getCategories());
        assertEquals("#123456", db.getCategoryColor("Travel"));
        assertEquals(300, db.getSettings().getAutoLockSeconds());
        assertTrue(reader.isUnlocked());
    }

    @Test
    void wrongPasswordThrowsAndStaysLocked() {
        VaultService reader = new VaultService();
        // A wrong password throws during load and leaves the reader locked with no database.
        assertThrows(GeneralSecurityException.class, () -> reader.loadVault(file, "wrong-pass".toCharArray()));
        assertFalse(reader.isUnlocked());
        assertNull(reader.getDatabase());
    }

    @Test
    void refusesEditedHeaderAndFilesThatAreNoVault() throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[69] ^= 1; // the last byte of the 70-byte header, in the IV
        Files.write(file.toPath(), bytes);
        assertThrows(GeneralSecurityException.class, () -> new VaultService().loadVault(file, "master-pass".toCharArray()));

        Files.write(file.toPath(), "just some text, not a vault".getBytes(StandardCharsets.UTF_8));
        // A file that is not a vault at all fails with IllegalArgumentException, not the
        // GeneralSecurityException a damaged vault gives.
        assertThrows(IllegalArgumentException.class, () -> new VaultService().loadVault(file, "master-pass".toCharArray()));
    }

    @Test
    void lockWipesPasswordsAndForgetsDatabase() {
        char[] password = service.getDatabase().getEntries().get(0).getPassword();
        service.lock();
        // "s3cret" has six characters, so the wiped array equals six '\0' characters.
        assertArrayEquals(new char[6], password);
        assertFalse(service.isUnlocked());
        assertNull(service.getDatabase());
        // Once locked, the service refuses to save.
        assertThrows(IllegalStateException.class, service::saveVault);
    }
}
