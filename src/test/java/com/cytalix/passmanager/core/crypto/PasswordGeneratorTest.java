/*
 * Checks the length and character classes of generated passwords and the word count and form of
 * generated passphrases.
 */
package com.cytalix.passmanager.core.crypto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordGeneratorTest {

    @Test
    void randomHasLengthAndOnlyTheChosenClasses() {
        String lowerOnly = new String(PasswordGenerator.generateRandom(50, false, false, false));
        assertTrue(lowerOnly.matches("[a-z]{50}"), lowerOnly);

        String all = new String(PasswordGenerator.generateRandom(300, true, true, true));
        assertEquals(300, all.length());
        // With 300 draws from the 85-character pool, the chance of missing digits is (75/85)^300,
        // about 5e-17.
        for (String cls : new String[] {".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"}) {
            assertTrue(all.matches(cls), cls);
        }
    }

    @Test
    void passphraseJoinsWordCountWithSeparator() {
        String phrase = PasswordGenerator.generatePassphrase(5, " + ");
        // split takes a regex, so the "+" of the separator must be escaped.
        String[] words = phrase.split(" \\+ ");
        assertEquals(5, words.length, phrase);
        for (String w : words) assertTrue(w.matches("[a-z]+"), phrase);
    }
}
