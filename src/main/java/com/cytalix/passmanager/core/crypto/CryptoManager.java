/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, which both hides and authenticates the
 * data. Each call builds its own Cipher from the raw key and IV, so the class keeps no state
 * between calls.
 */
package com.cytalix.passmanager.core.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    /**
     * With a 128-bit tag, encrypt returns the plaintext length plus 16 bytes, and decrypt expects
     * those 16 tag bytes at the end of its input.
     */
    private static final int TAG_LENGTH_BIT = 128;

    public byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {

        SecretKey secretKey = new SecretKeySpec(key, "AES");

        GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);

        if (aad != null) {
            cipher.updateAAD(aad);
        }

        return cipher.doFinal(plaintext);
    }

    public byte[] decrypt(byte[] ciphertext, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {

        SecretKey secretKey = new SecretKeySpec(key, "AES");
        GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);

        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);

        if (aad != null) {
            cipher.updateAAD(aad);
        }

        // Throws instead of returning data when the key, IV, AAD or ciphertext differ from the
        // ones used to encrypt.
        return cipher.doFinal(ciphertext);
    }
}
