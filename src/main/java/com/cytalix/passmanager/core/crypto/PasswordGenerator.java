/*
 * Builds random passwords and passphrases, with every choice drawn from one shared SecureRandom.
 * generateRandom picks characters from a pool that the flags assemble. generatePassphrase draws
 * words from a list that loadWords reads once from the classpath and then keeps in a static field
 * for all later calls.
 */
package com.cytalix.passmanager.core.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Random passwords and passphrases, all drawn from SecureRandom.
 */
public class PasswordGenerator {
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%^&*()-_=+[]{};:,.?";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static List<String> words;

    /**
     * Lowercase letters are always in the pool; the flags add uppercase, digits and symbols.
     */
    public static char[] generateRandom(int length, boolean useUpper, boolean useDigits, boolean useSymbols) {
        // With all flags set the pool holds 26 + 26 + 10 + 23 = 85 characters, and with none it
        // holds only the 26 lowercase letters. The four sets share no character, so every pool
        // character is equally likely.
        String pool = LOWER + (useUpper ? UPPER : "") + (useDigits ? DIGITS : "") + (useSymbols ? SYMBOLS : "");
        // A length of 0 gives an empty array, and a negative length throws
        // NegativeArraySizeException.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = pool.charAt(RANDOM.nextInt(pool.length()));
        }
        return result;
    }

    /**
     * Joins the given number of words from /words.txt with the separator, e.g. "river-amber-fox-cloud".
     */
    public static String generatePassphrase(int wordCount, String separator) {
        List<String> list = loadWords();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wordCount; i++) {
            if (i > 0) sb.append(separator);
            // Each word is drawn independently, so a phrase may repeat a word. A wordCount of 0
            // returns an empty string.
            sb.append(list.get(RANDOM.nextInt(list.size())));
        }
        return sb.toString();
    }

    private static synchronized List<String> loadWords() {
        if (words == null) {
            try (InputStream is = PasswordGenerator.class.getResourceAsStream("/words.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are trimmed and blank lines dropped. Because the method is synchronized,
                // two first callers cannot both read the file.
                words = reader.lines().map(String::trim).filter(w -> !w.isEmpty()).collect(Collectors.toList());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return words;
    }
}
