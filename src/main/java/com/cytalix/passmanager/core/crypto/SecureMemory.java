package com.cytalix.passmanager.core.crypto;

import java.util.Arrays;

/**
 * Overwrites secrets with zeros once they are no longer needed. A null array is left alone.
 */
public class SecureMemory {

    public static void wipe(char[] data) {
        if (data != null) Arrays.fill(data, '\0');
    }

    public static void wipe(byte[] data) {
        if (data != null) Arrays.fill(data, (byte) 0);
    }
}
