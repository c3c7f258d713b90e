package com.prirenia.doctorassistant.utils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ValidationUtils {

    public static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * True when the whole entry matches the question's validation regex. An empty regex sets no
     * rule, and a regex that does not compile is not held against the user.
     */
    public static boolean isValidForCreatePatient(String value, String regex) {
        if (regex == null || regex.isEmpty()) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            return Pattern.compile(regex).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Checks a new password and its confirmation. Returns null when they can be sent, otherwise the
     * message to show: the two must be equal and at least PASSWORD_MIN_LENGTH characters long.
     */
    public static String checkPassword(String newPassword, String confirmPassword) {
        if (!newPassword.equals(confirmPassword)) {
            return "The passwords do not match.";
        }
        if (newPassword.length() < PASSWORD_MIN_LENGTH) {
            return "The password must be at least " + PASSWORD_MIN_LENGTH + " characters long.";
        }
        return null;
    }
}
