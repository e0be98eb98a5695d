/*
 * JUnit tests for the crypto layer: an encrypt and decrypt round trip with a key derived from a
 * fresh header, failure on a tampered ciphertext, zeroing of wiped arrays, and password strength
 * classes. Each test builds its own header, key and data, with no shared state between them.
 */
package com.cytalix.passmanager.crypto;

import com.cytalix.passmanager.core.crypto.CryptoManager;
import com.cytalix.passmanager.core.crypto.KeyDerivation;
import com.cytalix.passmanager.core.crypto.PasswordStrength;
import com.cytalix.passmanager.core.crypto.SecureMemory;
import com.cytalix.passmanager.core.crypto.VaultHeader;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * PRUEBAS DE AUDITORÍA DE SEGURIDAD CRIPTOGRÁFICA
 * Verifica cifrado, descifrado, borrado de memoria y resistencia a manipulación.
 */
class CryptoTest {

    @Test
    void audit_EncryptionDecryptionCycle() throws GeneralSecurityException {
        System.out.println("TEST 1: Ciclo Completo de Cifrado AES-256-GCM");

        // Datos Originales
        byte[] originalData = "SuperSecretData_2026".getBytes(StandardCharsets.UTF_8);
        char[] masterPass = "master_password".toCharArray();

        // Generar Cabecera (Metadata) real
        VaultHeader header = VaultHeader.generateNew();

        // Derivar Clave Real
        KeyDerivation kdf = new KeyDerivation();
        CryptoManager crypto = new CryptoManager();

        // Generar la clave a partir de los datos reales
        byte[] key = kdf.deriveKey(masterPass,
                header.getSalt(),
                header.getMemoryCost(),
                header.getIterations(),
                header.getParallelism());

        // Validaciones de Clave
        assertNotNull(key);
        // A 32-byte key equals 256 bits, the size AES-256 needs.
        assertEquals(32, key.length, "La clave derivada DEBE ser de 256 bits (32 bytes)");

        // Cifrar (AES-GCM con AAD)
        byte[] aad = header.toBytes();
        byte[] encrypted = crypto.encrypt(originalData, key, header.getIv(), aad);

        assertFalse(Arrays.equals(originalData, encrypted), "Los datos cifrados NO deben ser iguales al original");

        // Descifrar (AES-GCM con AAD)
        byte[] decrypted = crypto.decrypt(encrypted, key, header.getIv(), aad);

        // Comparar
        assertArrayEquals(originalData, decrypted, "El descifrado debe recuperar los datos exactos");

        System.out.println("✅ Cifrado/Descifrado: ÉXITO");
    }

    @Test
    void audit_TamperResistance() throws Exception {
        System.out.println("TEST 2: Resistencia a Manipulación (Tampering)");

        char[] pass = "test".toCharArray();
        VaultHeader header = VaultHeader.generateNew();
        KeyDerivation kdf = new KeyDerivation();
        CryptoManager crypto = new CryptoManager();

        byte[] key = kdf.deriveKey(pass, header.getSalt(),
                header.getMemoryCost(),
                header.getIterations(),
                header.getParallelism());

        byte[] data = "integrity_check".getBytes();
        byte[] aad = header.toBytes(); // Importante para consistencia
        byte[] encrypted = crypto.encrypt(data, key, header.getIv(), aad);

        // EL ATAQUE: Modificar 1 solo bit del archivo cifrado
        encrypted[encrypted.length - 1] = (byte) (encrypted[encrypted.length - 1] ^ 0x01);

        System.out.println("Simulando corrupción de archivo...");

        // Intentar desencriptar debe lanzar una excepción (MAC mismatch)
        assertThrows(GeneralSecurityException.class, () -> {
            crypto.decrypt(encrypted, key, header.getIv(), aad);
        }, "El sistema DEBE lanzar excepción si el archivo fue modificado (GCM Tag Mismatch)");

        System.out.println("✅ Integridad GCM: ÉXITO (Ataque bloqueado)");
    }

    @Test
    void audit_SecureMemoryWipe() {
        System.out.println("TEST 3: Borrado Seguro de Memoria");
        char[] sensitive = { 's', 'e', 'c', 'r', 'e', 't' };
        // A copy is kept so the wiped array can be compared with the original contents.
        char[] copy = Arrays.copyOf(sensitive, sensitive.length);

        // Borrar
        SecureMemory.wipe(sensitive);

        // Verificar que el original ya no coincide
        assertFalse(Arrays.equals(sensitive, copy), "El array original debe haber sido sobrescrito");

        // Verificar que todos son 0x00
        for (char c : sensitive) {
            // Each element must be '\0', not just some of them.
            assertEquals('\0', c, "La memoria debe contener nulos (0x00)");
        }
        System.out.println("✅ Limpieza de Memoria: ÉXITO");
    }

    @Test
    void audit_PasswordStrength() {
        System.out.println("TEST 4: Analizador de Fortaleza");

        // Short digit-only and repeated-letter inputs must rate WEAK, a mixed 8-character input
        // FAIR, and a long mixed passphrase with a symbol EXCELLENT. No GOOD case is checked.
        assertEquals(PasswordStrength.Strength.WEAK, PasswordStrength.calculate("12345".toCharArray()));
        assertEquals(PasswordStrength.Strength.WEAK, PasswordStrength.calculate("aaaaaa".toCharArray()));
        assertEquals(PasswordStrength.Strength.FAIR, PasswordStrength.calculate("Pass1234".toCharArray()));
        assertEquals(PasswordStrength.Strength.EXCELLENT, PasswordStrength.calculate("Correct-Horse-Battery-Staple-9!".toCharArray()));

        System.out.println("✅ Algoritmo de Fuerza: ÉXITO");
    }

}
