/*
 * Holds a digit-only code of at most twelve characters, where `append` and `backspace` report
 * whether they changed it, plus a masked form for display.
 */
package net.lorvifen.tacznpcfire.client;

final class BoobyTrapKeypadModel {
    static final int MAX_LENGTH = 12;

    private final StringBuilder value = new StringBuilder();

    boolean append(char input) {
        // Non-digits and input past the limit are rejected without changing the value.
        if (!Character.isDigit(input) || value.length() >= MAX_LENGTH) {
            return false;
        }
        value.append(input);
        return true;
    }

    boolean backspace() {
        if (value.isEmpty()) {
            return false;
        }
        value.deleteCharAt(value.length() - 1);
        return true;
    }

    void clear() {
        value.setLength(0);
    }

    String value() {
        return value.toString();
    }

    String masked() {
        return "•".repeat(value.length());
    }
}
