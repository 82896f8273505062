/*
 * Checks that TestableWeakLinearHashSet.get hands back the first instance stored for a value when
 * later asked with an equal value. The tests also check that this still holds after shiftForward
 * and shiftBackward move the set's split and level. Each test builds a fresh set, so no state is
 * shared between them.
 */
package com.ibm.team.repository.service.tests.internal;

import junit.framework.TestCase;

public class WeakLinearHashSetTest extends TestCase {

	/**
	 * The first get on an empty set stores checkA and returns that same object. A second get with
	 * the equal checkB must return checkA rather than checkB.
	 */
	public void testEasy() {
		TestableWeakLinearHashSet hse = new TestableWeakLinearHashSet();
        Integer checkA = 4;
        Integer got = (Integer)hse.get(checkA);
        
        assertSame("Simple test", checkA, got);
        
        Integer checkB = 4;
        
        got = (Integer)hse.get(checkB);
        assertSame("Found the wrong entry", checkA, got);
	}
	
	public void testAfterSplit() {
		TestableWeakLinearHashSet hse = new TestableWeakLinearHashSet();
        Integer checkA = 2;
        Integer got = (Integer)hse.get(checkA);
        
        assertSame("Simple test", checkA, got);
        // From the starting split 1, level 1 (asserted in testAfterUnsplit), one forward shift is
        // expected to give split 0, level 2.
        hse.shiftForward();
        assertEquals("Split after shift", 0, hse.getSplit());
        assertEquals("Level after shift", 2, hse.getLevel());
        
		got = (Integer)hse.get(checkA);
        assertSame("Same item after split", checkA, got);
        
        Integer checkB = 2;
        got = (Integer)hse.get(checkB);
        assertSame("Equal item after split", checkA, got);
	}
	
	public void testAfterUnsplit() {
		TestableWeakLinearHashSet hse = new TestableWeakLinearHashSet();
        Integer checkA = 2;
        Integer got = (Integer)hse.get(checkA);
        
        assertSame("Simple test", checkA, got);
        assertEquals("Split before shift", 1, hse.getSplit());
        assertEquals("Level after shift", 1, hse.getLevel());
        // A forward shift followed by a backward one must restore split 1 and level 1, and lookups
        // must still find checkA.
        hse.shiftForward();
        hse.shiftBackward();
        assertEquals("Split after shift", 1, hse.getSplit());
        assertEquals("Level after shift", 1, hse.getLevel());
        
		
        Integer checkB = 2;
        got = (Integer)hse.get(checkB);
        assertSame("Equal item after split", checkA, got);
	}
}
