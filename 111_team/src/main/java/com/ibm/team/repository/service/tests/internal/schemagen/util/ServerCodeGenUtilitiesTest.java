/*
 * Checks how ServerCodeGenUtilities picks identifiers: isValid rejects a name that is too long,
 * reserved or already used, and findUniqueNumberSuffix appends the lowest free number, dropping
 * trailing characters when the result would exceed the length limit. Each test builds fresh
 * reserved and used sets, so earlier additions never leak into another test.
 */
package com.ibm.team.repository.service.tests.internal.schemagen.util;

import com.ibm.team.repository.service.internal.schemagen.util.ServerCodeGenUtilities;

import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

/**
 * Tests some functionality of {@link ServerCodeGenUtilities}, useful for
 * server side code generation.
 */
public class ServerCodeGenUtilitiesTest extends TestCase {

    /**
     * The second argument is a length limit: the four-character "TEST" passes with 100 and fails
     * with 2.
     */
    public void testIsValid() {
        Set reservedWords = new HashSet();
        reservedWords.add("RESERVED");
        Set alreadyUsed = new HashSet();
        alreadyUsed.add("USED");
        
        // All tests use the shared static INSTANCE rather than building their own utility.
        ServerCodeGenUtilities util = ServerCodeGenUtilities.INSTANCE;

        // one valid case
        assertEquals("valid length", true, util.isValid("TEST", 100, reservedWords, alreadyUsed));
        
        // invalid length
        assertEquals("invalid length", false, util.isValid("TEST", 2, reservedWords, alreadyUsed));
        
        // reserved word
        assertEquals("reserved word", false, util.isValid("RESERVED", 100, reservedWords, alreadyUsed));

        // in use word
        assertEquals("reserved word", false, util.isValid("USED", 100, reservedWords, alreadyUsed));
    }

    /**
     * With room to spare, the name keeps all its characters and only the number grows: "USED" is
     * taken, so "USED0" comes back.
     */
    public void testFindUniqueNumberSuffix() {
        Set reservedWords = new HashSet();
        reservedWords.add("RESERVED");
        Set alreadyUsed = new HashSet();
        alreadyUsed.add("USED");
        
        ServerCodeGenUtilities util = ServerCodeGenUtilities.INSTANCE;
        
        // simple
        assertEquals("simple", "USED0", util.findUniqueNumberSuffix("USED", 10, Integer.MAX_VALUE, reservedWords, alreadyUsed));

        // add to already used
        alreadyUsed.add("USED0");
        // Once "USED0" is also used, the search moves on to the next number, giving "USED1".
        assertEquals("simple", "USED1", util.findUniqueNumberSuffix("USED", 10, Integer.MAX_VALUE, reservedWords, alreadyUsed));

        // use all taken
        for (int i = 0; i < 10; i++) {
            alreadyUsed.add("USED" + i);
        }
        // Every one-digit suffix "USED0" to "USED9" is taken, and the third argument is lowered to
        // 9, so no candidate is expected and the result is null.
        assertEquals("all taken", null, util.findUniqueNumberSuffix("USED", 10, 9, reservedWords, alreadyUsed));
    }
    
    /**
     * With a limit of 4, "USED" plus "0" would be five characters, so one trailing character is
     * dropped first, giving "USE0".
     */
    public void testFindUniqueNumberSuffixTruncate() {
        Set reservedWords = new HashSet();
        reservedWords.add("RESERVED");
        Set alreadyUsed = new HashSet();
        alreadyUsed.add("USED");
        
        ServerCodeGenUtilities util = ServerCodeGenUtilities.INSTANCE;
        
        // test that we properly truncate when out of room
        assertEquals("single char drop", "USE0", util.findUniqueNumberSuffix("USED", 4, Integer.MAX_VALUE, reservedWords, alreadyUsed));

        // test repeated single char drop
        alreadyUsed.add("USE0");
        // The shortened stem "USE" is kept while its numbers last, so "USE1" follows "USE0".
        assertEquals("single char drop 2", "USE1", util.findUniqueNumberSuffix("USED", 4, Integer.MAX_VALUE, reservedWords, alreadyUsed));

        // test that we properly truncate to 2
        for (int i = 0; i < 10; i++) {
            alreadyUsed.add("USE" + i);
        }
        // With "USE0" to "USE9" all used, a two-digit number would make "USE" plus two digits five
        // characters, so a second character is dropped; the expected result is "US10", not "US0".
        assertEquals("two char drop", "US10", util.findUniqueNumberSuffix("USED", 4, Integer.MAX_VALUE, reservedWords, alreadyUsed));
    }

}
