package com.cytalix.passmanager.core.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cytalix.passmanager.core.crypto.CryptoManager;
import com.cytalix.passmanager.core.crypto.KeyDerivation;
import com.cytalix.passmanager.core.crypto.SecureMemory;
import com.cytalix.passmanager.core.crypto.VaultHeader;
import com.cytalix.passmanager.core.models.VaultDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

public class VaultService {
    private final CryptoManager cryptoManager;
    private final KeyDerivation keyDerivation;
    private final Gson gson;

    // --- Estado actual aplicación en RAM ---
    private byte[] activeMasterKey;
    private VaultHeader activeHeader;
    private VaultDatabase activeDatabase;
    private File currentFile;

    public VaultService() {
        this.cryptoManager = new CryptoManager();
        this.keyDerivation = new KeyDerivation();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    // Verifica si se desbloqueo la boveda
    public boolean isUnlocked() {
        // Both the key and the database must be present; lock clears both.
        return activeMasterKey != null && activeDatabase != null;
    }

    // Retorna el DB
    public VaultDatabase getDatabase() {
        return activeDatabase;
    }

    // Para cerrar la bóveda
    public void lock() {
        // The key bytes are wiped before the reference is dropped, so the array does not linger in
        // memory.
        SecureMemory.wipe(activeMasterKey);
        activeMasterKey = null;

        if (activeDatabase != null) {
            activeDatabase.wipeAll();
        }

        activeDatabase = null;
        activeHeader = null;
        currentFile = null;
    }

    // Crear una una nueva bóveda
    public void createNewVault(File file, char[] password) throws Exception {
        this.activeDatabase = new VaultDatabase();
        this.currentFile = file;

        // The header comes first because key derivation needs its salt and Argon2 values.
        // deriveKey wipes the password array.
        this.activeHeader = VaultHeader.generateNew();

        this.activeMasterKey = keyDerivation.deriveKey(
                password,
                activeHeader.getSalt(),
                activeHeader.getMemoryCost(),
                activeHeader.getIterations(),
                activeHeader.getParallelism()
        );

        // Writes the empty vault at once, creating or overwriting the file.
        saveVault();
    }

    // Leer y descifrar un archivo existente
    public void loadVault(File file, char[] password) throws Exception {
        if (!file.exists()) throw new FileNotFoundException("File not found.");

        byte[] fileContent = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(fileContent);

        // Layout mirrors VaultHeader.toBytes. A file shorter than the fixed fields throws
        // BufferUnderflowException instead of the format error.
        byte[] magic = new byte[VaultHeader.MAGIC.length];
        buffer.get(magic);
        if (!Arrays.equals(magic, VaultHeader.MAGIC)) {
            throw new IllegalArgumentException("Corrupted or invalid file format.");
        }

        // Saltamos Version(1) y AlgoId(1)
        buffer.get();
        buffer.get();

        int mem = buffer.getInt();
        int iter = buffer.getInt();
        int paral = buffer.getInt();

        int saltLen = buffer.getInt();
        // Rejects non-positive or oversized lengths before allocating, so a corrupt length cannot
        // cause NegativeArraySizeException or a huge array.
        if (saltLen <= 0 || saltLen > buffer.remaining()) {
            throw new IllegalArgumentException("Corrupted or invalid file format.");
        }
        byte[] salt = new byte[saltLen];
        buffer.get(salt);

        int ivLen = buffer.getInt();
        if (ivLen <= 0 || ivLen > buffer.remaining()) {
            throw new IllegalArgumentException("Corrupted or invalid file format.");
        }
        byte[] iv = new byte[ivLen];
        buffer.get(iv);

        VaultHeader header = new VaultHeader(mem, iter, paral, salt, iv);

        // ENCRYPTED PAYLOAD
        // Leer todo el resto del archivo después de donde quedó el puntero del ByteBuffer
        int headerSize = buffer.position();
        byte[] encryptedBody = Arrays.copyOfRange(fileContent, headerSize, fileContent.length);

        byte[] derivedKey = keyDerivation.deriveKey(password, salt, mem, iter, paral);

        try {
            // The AAD is rebuilt from the parsed fields with the current VERSION and ALGO_ID
            // constants, so any edited header byte, including those two, fails the tag check.
            byte[] decryptedBytes = cryptoManager.decrypt(encryptedBody, derivedKey, iv, header.toBytes());

            try (ByteArrayInputStream bis = new ByteArrayInputStream(decryptedBytes);
                 InputStreamReader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {

                activeDatabase = gson.fromJson(reader, VaultDatabase.class);
            }

            // The key is kept only after decryption and parsing succeed.
            this.activeMasterKey = derivedKey;
            this.activeHeader = header;
            this.currentFile = file;

            SecureMemory.wipe(decryptedBytes);

        } catch (GeneralSecurityException e) {
            // Password equivocado o archivo dañado
            SecureMemory.wipe(derivedKey);
            // A wrong password and a damaged or edited file both end up here and cannot be told
            // apart.
            throw new GeneralSecurityException("Incorrect Password.", e);
        }
    }

    // Encriptar y guardar cambios de la DB de la sesión actual al archivo físico
    public void saveVault() throws Exception {
        if (!isUnlocked()) throw new IllegalStateException("Vault is locked.");

        // Serializar VaultDatabase JSON (texto plano)
        String jsonString = gson.toJson(activeDatabase);
        byte[] plainBytes = jsonString.getBytes(StandardCharsets.UTF_8);

        // Generar el IV
        SecureRandom rng = new SecureRandom();
        byte[] newIv = new byte[VaultHeader.IV_LENGTH];
        rng.nextBytes(newIv);

        // Crear headr temporal con el Nuevo IV (pero manteniendo la derivación actual para que podamos reutilizar la MasterKey)
        VaultHeader saveHeader = new VaultHeader(
                activeHeader.getMemoryCost(),
                activeHeader.getIterations(),
                activeHeader.getParallelism(),
                activeHeader.getSalt(), //siempre debe ser el MISMO salt
                newIv
        );

        // Obtener el encabezado serializado para la AAD criptográfica
        byte[] aad = saveHeader.toBytes();

        // Encriptar todo el JSON
        byte[] encryptedBody = cryptoManager.encrypt(plainBytes, activeMasterKey, newIv, aad);

        // Escribir los bytes en un archivo .tmp auxiliar
        File tempFile = new File(currentFile.getAbsolutePath() + ".tmp");

        // Writing to the .tmp file first leaves the original untouched if writing fails. The
        // header bytes written here are exactly the AAD that loadVault rebuilds.
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // Escribir la cabecera
            fos.write(aad);
            // Escribir el cuerpo cifrado
            fos.write(encryptedBody);
        }

        // El .tmp sobrescribe de forma atómica al archivo original
        Files.move(tempFile.toPath(), currentFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

        // Updated only after the move succeeds, so the in-memory IV matches the file on disk.
        this.activeHeader = saveHeader;
    }
}
