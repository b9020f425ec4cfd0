package net.lorvifen.tacznpcfire;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password rules and salted hashing for booby traps. Mode 0 (PIN) takes 1 to 12 digits, mode 1
 * (text) 1 to 32 characters. Only the salt and hash are stored, never the password.
 */
public final class BoobyTrapPassword {
    static final int MAX_PIN_CHARS = 12;
    static final int MAX_TEXT_CHARS = 32;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final int ITERATIONS = 10_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private BoobyTrapPassword() {
    }

    public static boolean valid(String password, int passwordMode) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        if (passwordMode == BoobyTrapSnapshot.PASSWORD_PIN) {
            return password.length() <= MAX_PIN_CHARS
                    && password.chars().allMatch(character -> character >= '0' && character <= '9');
        }
        return password.length() <= MAX_TEXT_CHARS;
    }

    /**
     * Throws IllegalArgumentException for a password the mode does not accept. The mode and a
     * case-insensitive setting go into the hash, so a hash only verifies under the settings it
     * was made with.
     */
    static PasswordHash hash(String password, int mode, boolean caseSensitive) {
        if (!valid(password, mode)) {
            throw new IllegalArgumentException("Invalid booby-trap password");
        }
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return new PasswordHash(encoder.encodeToString(salt),
                encoder.encodeToString(derive(password, mode, caseSensitive, salt)));
    }

    /**
     * False for an invalid password, a missing or malformed salt or hash, or a mismatch. The
     * comparison takes the same time wherever the bytes differ.
     */
    static boolean verify(String password, int mode, boolean caseSensitive, String saltBase64, String hashBase64) {
        if (!valid(password, mode) || saltBase64 == null || hashBase64 == null
                || saltBase64.isBlank() || hashBase64.isBlank()) {
            return false;
        }
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] expected = decoder.decode(hashBase64);
            byte[] actual = derive(password, mode, caseSensitive, decoder.decode(saltBase64));
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static byte[] derive(String password, int mode, boolean caseSensitive, byte[] salt) {
        String normalized = caseSensitive ? password : password.toLowerCase(Locale.ROOT);
        char[] input = (mode + (caseSensitive ? ":cs:" : ":ci:") + normalized).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(input, salt, ITERATIONS, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", exception);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Base64 text: 24 characters of salt and 44 of hash, within the 64 and 128 that
     * BoobyTrapSavedData keeps.
     */
    record PasswordHash(String saltBase64, String hashBase64) {
    }
}
