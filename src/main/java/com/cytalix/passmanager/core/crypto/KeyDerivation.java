/*
 * Turns a password and salt into a 32-byte key with Argon2id, using the cost settings the caller
 * passes in.
 */
package com.cytalix.passmanager.core.crypto;

import de.mkammerer.argon2.Argon2Advanced;
import de.mkammerer.argon2.Argon2Factory;

import java.nio.charset.StandardCharsets;

public class KeyDerivation {
    private static final int KEY_LENGTH_BYTES = 32;

    public byte[] deriveKey(char[] password, byte[] salt, int memoryCost, int iterations, int parallelism) {
        Argon2Advanced argon2 = Argon2Factory.createAdvanced(Argon2Factory.Argon2Types.ARGON2id);

        try {
            byte[] derivedKey = argon2.rawHash(
                    iterations,
                    memoryCost,
                    parallelism,
                    password,
                    StandardCharsets.UTF_8,
                    salt
            );
            // Any other length is wiped and rejected, so callers can count on exactly 32 bytes.
            if (derivedKey.length != KEY_LENGTH_BYTES) {
                SecureMemory.wipe(derivedKey);
                throw new IllegalStateException(
                        "Error crítico: Argon2 no devolvió " + KEY_LENGTH_BYTES +
                                " bytes. Longitud recibida: " + derivedKey.length
                );
            }

            return derivedKey;

        } finally {
            // The finally block clears the caller's password array on success or failure, so it
            // cannot be used again after this call.
            SecureMemory.wipe(password);
        }
    }
}
