package de.daltalix.lib;

final class ParameterSanitizer {

    /**
     * For example, a 300-character value keeps its first 255 characters.
     */
    private static final int MAX_LENGTH = 255;

    /**
     * Cuts a value to MAX_LENGTH characters; logs nothing, since it runs before the session exists.
     */
    static String sanitize(String value) {
        // null and values of 255 or fewer characters are returned as the same instance.
        if (value == null || value.length() <= MAX_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_LENGTH);
    }

    /**
     * Warns only when a cut actually happens.
     */
    static String sanitizeWithLog(String value, String name) {
        if (value != null && value.length() > MAX_LENGTH) {
            Logger.logWarning(String.format("%s is longer than %d characters and has been cut", name, MAX_LENGTH));
        }
        return sanitize(value);
    }
}
