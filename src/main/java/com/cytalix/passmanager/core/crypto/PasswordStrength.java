package com.cytalix.passmanager.core.crypto;

/**
 * Rates a password by its length and by how many character classes (lower, upper, digits,
 * symbols) it mixes.
 */
public class PasswordStrength {

    public enum Strength { WEAK, FAIR, GOOD, EXCELLENT }

    public static Strength calculate(char[] password) {
        boolean lower = false, upper = false, digit = false, symbol = false;
        for (char c : password) {
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else symbol = true;
        }

        // One point per length step (8, 12, 16) and one per class beyond the first, so the score
        // runs from 0 to 6. Example: "Pass1234" gets 1 + 2 = 3, which is FAIR.
        int score = (password.length >= 8 ? 1 : 0) + (password.length >= 12 ? 1 : 0)
                + (password.length >= 16 ? 1 : 0);
        int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0);
        score += Math.max(classes - 1, 0);

        if (score < 3) return Strength.WEAK;
        if (score == 3) return Strength.FAIR;
        if (score < 6) return Strength.GOOD;
        return Strength.EXCELLENT;
    }
}
