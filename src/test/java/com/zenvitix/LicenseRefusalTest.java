/*
 * Gives License an address and a code as the licence dialog does, and checks the refusal message
 * of each step, ending with a well-formed code that fails decryption and is not stored.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Base64;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** The shipped public key accepts no made-up code, and a refused licence is not stored. */
class LicenseRefusalTest {

    @Test
    void madeUpCodesAreRefusedAndNotStored() {
        new File(System.getProperty("user.home")).mkdirs();
        // as LicenseDialog hands over what is typed
        License license = License.getLicense("Signal Analysis");
        File stored = new File(FileIO.getAppDir("Signal Analysis"), "license.prop");
        // Removing any earlier licence file lets the closing exists check show that this run
        // stored nothing.
        stored.delete();

        // Though a code is given, the message names the address: the blank address is checked
        // first.
        assertFalse(license.setEmailAddress(" ").setLicenseCode("abc").isValid());
        assertEquals("E-mail address not set.", license.getLastMessage());

        assertFalse(license.setEmailAddress("user@example.com").setLicenseCode("").isValid());
        assertEquals("License code not set.", license.getLastMessage());

        assertFalse(license.setLicenseCode("not base64!").isValid());
        assertEquals("Unrecognised license code.", license.getLastMessage());

        // a code of the key's block size, in the URL-safe alphabet the dialog also takes
        byte[] block = new byte[256];
        // Seed 1 gives the same bytes on every run, so the decryption failure and its message are
        // the same each time.
        new Random(1).nextBytes(block);
        assertFalse(license.setLicenseCode(Base64.getUrlEncoder().encodeToString(block)).isValid());
        assertEquals("Failure decrypting: bad padding.", license.getLastMessage());
        assertFalse(license.isWarning());
        assertEquals(0, license.getValidTime());
        assertFalse(stored.exists());
    }
}
