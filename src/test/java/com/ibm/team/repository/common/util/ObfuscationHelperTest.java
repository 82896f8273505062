/*
 * Tests that encryptString and decryptString give back the original text, including a non-ASCII
 * character, and that decryptString refuses text that encryptString did not produce or that was
 * changed afterwards.
 */
package com.ibm.team.repository.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class ObfuscationHelperTest {

    @Test
    void encryptedTextComesBack() throws Exception {
        String encrypted = ObfuscationHelper.encryptString("db password é");
        assertNotEquals("db password é", encrypted);
        assertEquals("db password é", ObfuscationHelper.decryptString(encrypted));
    }

    @Test
    void plainOrAlteredValueIsNotTakenForAnEncryptedOne() throws Exception {
        // Plain text is refused with GeneralSecurityException instead of being returned.
        assertThrows(GeneralSecurityException.class, () -> ObfuscationHelper.decryptString("secret"));
        String encrypted = ObfuscationHelper.encryptString("secret");
        // Swaps the character at index 20 for a different one, B if it was A and A otherwise, so
        // the text surely changes.
        String altered = (encrypted.charAt(20) == 'A' ? 'B' : 'A') + "";
        String tampered = encrypted.substring(0, 20) + altered + encrypted.substring(21);
        assertThrows(GeneralSecurityException.class, () -> ObfuscationHelper.decryptString(tampered));
    }
}
