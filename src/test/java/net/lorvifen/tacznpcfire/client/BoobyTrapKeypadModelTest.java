/*
 * Checks the keypad model: it refuses letters, stops at MAX_LENGTH, masks one bullet per digit,
 * and backspace fails on empty.
 */
package net.lorvifen.tacznpcfire.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoobyTrapKeypadModelTest {
    @Test
    void keypadTakesUpToTwelveDigitsAndShowsOnlyBullets() {
        BoobyTrapKeypadModel keypad = new BoobyTrapKeypadModel();
        assertFalse(keypad.append('a'));
        assertFalse(keypad.backspace());
        for (int i = 0; i < BoobyTrapKeypadModel.MAX_LENGTH; i++) {
            // With i from 0 to 11, i % 10 yields 0–9 then 0 and 1, giving "012345678901".
            assertTrue(keypad.append((char) ('0' + i % 10)));
        }
        assertFalse(keypad.append('5'));
        assertEquals("012345678901", keypad.value());
        assertEquals("•".repeat(12), keypad.masked());
        assertTrue(keypad.backspace());
        assertEquals("01234567890", keypad.value());
    }
}
