/*
 * Holds the key-derivation settings, salt and IV that sit in front of the encrypted data, and
 * turns them into the byte layout written there. generateNew fills a fresh random salt and IV and
 * uses the built-in Argon2 settings. toBytes writes the magic, version, algorithm id, the three
 * cost ints and the length-prefixed salt and IV.
 */
package com.cytalix.passmanager.core.crypto;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class VaultHeader {
    // --- Constantes globales y configuración segura de fábrica ---
    public static final byte[] MAGIC = {'N', 'X', 'V', '1'};
    public static final int VERSION = 1;
    public static final int ALGO_ID_AES_ARGON2 = 1;

    // Configuración de fábrica de Argon2
    public static final int CURRENT_ARGON_MEMORY = 65536;
    public static final int CURRENT_ARGON_ITERATIONS = 4;
    public static final int CURRENT_ARGON_PARALLELISM = 4;

    // Tamaños criptográficos estrictos
    public static final int SALT_LENGTH = 32;
    public static final int IV_LENGTH = 12;

    // --- Datos reales en memoria ---
    private final int memoryCost;
    private final int iterations;
    private final int parallelism;
    private final byte[] salt;
    /**
     * Salt and IV arrays are kept as the references given, not copied.
     */
    private final byte[] iv;

    // Constructor usando para los datos crudos
    public VaultHeader(int memoryCost, int iterations, int parallelism, byte[] salt, byte[] iv) {
        this.memoryCost = memoryCost;
        this.iterations = iterations;
        this.parallelism = parallelism;
        this.salt = salt;
        this.iv = iv;
    }

    // Crea una cabecera nueva con salt e IV aleatorios
    public static VaultHeader generateNew() {
        SecureRandom rng = new SecureRandom();

        byte[] newSalt = new byte[SALT_LENGTH];
        rng.nextBytes(newSalt);

        byte[] newIv = new byte[IV_LENGTH];
        rng.nextBytes(newIv);

        return new VaultHeader(
                CURRENT_ARGON_MEMORY,
                CURRENT_ARGON_ITERATIONS,
                CURRENT_ARGON_PARALLELISM,
                newSalt,
                newIv
        );
    }

    // Serializador de la cabecera
    public byte[] toBytes() {
        // The 22 fixed bytes are 4 of magic, 1 version, 1 algorithm id, three 4-byte cost ints and
        // the 4-byte salt length; a generated header comes to 22 + 32 + 4 + 12 = 70 bytes.
        int totalSize = 22 + salt.length + 4 + iv.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.put(MAGIC);
        // VERSION and the algorithm id each take a single byte.
        buffer.put((byte) VERSION);
        buffer.put((byte) ALGO_ID_AES_ARGON2);

        // ByteBuffer writes ints big-endian, so a reader must use the same order.
        buffer.putInt(memoryCost);
        buffer.putInt(iterations);
        buffer.putInt(parallelism);

        buffer.putInt(salt.length);
        buffer.put(salt);

        buffer.putInt(iv.length);
        buffer.put(iv);

        return buffer.array();
    }

    // --- Getters ---
    public int getMemoryCost() { return memoryCost; }
    public int getIterations() { return iterations; }
    public int getParallelism() { return parallelism; }
    public byte[] getSalt() { return salt; }
    public byte[] getIv() { return iv; }
}
