/*
 * Checks VersionStringComparator against fixed pairs of version strings, each listed lower first.
 * Every pair is compared in both argument orders and again with the reversed comparator, plus one
 * pair of equal strings.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.internal.util.VersionStringComparator;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class VersionStringComparatorTest extends TestCase  {
    
    /**
     * Each entry is {lower, higher}. For example, the pairs require that "1.00" sorts below
     * "1.01", that a shorter "1.0" sorts below "1.0.1", and that ".6", with an empty leading
     * segment, sorts below "1.0".
     */
    private static List<String[]> tests = new ArrayList<String[]>(10);
    
    static {
        tests.add(new String[] { "1.0.0.2", "3.0" });
        tests.add(new String[] { "1.00", "1.01" });
        tests.add(new String[] { "1.0.0.0.0.61", "1.0.0.0.0.62" });
        tests.add(new String[] { "1.0", "1.0.1" });
        tests.add(new String[] { "0.6", "1.0" });
        tests.add(new String[] { ".6", "1.0" });
    }
    
    public void testVersionStringComparator() {
        VersionStringComparator inst = new VersionStringComparator();
        
        for (String[] versions : tests) {
            try {
                assertTrue("Failed to compare " + versions[0] + " and " + versions[1], inst.compare(versions[0], versions[1]) < 0);
            }
            catch (NumberFormatException e) {
                throw new RuntimeException("Failed to compare " + versions[0] + " and " + versions[1], e);
            }
            try {
                assertTrue("Failed to compare " + versions[1] + " and " + versions[0], inst.compare(versions[1], versions[0]) > 0);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to compare " + versions[1] + " and " + versions[0], e);
            }
        
        }
    }
    
    public void testReverseVersionStringComparator() {
        // Passing true builds a comparator whose signs must be the opposite of the default one for
        // every pair.
        VersionStringComparator inst = new VersionStringComparator(true);

        for (String[] versions : tests) {
            assertTrue("Failed to compare " + versions[0] + " and " + versions[1], inst.compare(versions[0], versions[1]) > 0);
            assertTrue("Failed to compare " + versions[1] + " and " + versions[0], inst.compare(versions[1], versions[0]) < 0);
        }
    }
    
    public void testEqualVersionStringComparator() {
        assertTrue("Failed to compare equal strings", new VersionStringComparator().compare("2.3.4", "2.3.4") == 0);
    }

}
