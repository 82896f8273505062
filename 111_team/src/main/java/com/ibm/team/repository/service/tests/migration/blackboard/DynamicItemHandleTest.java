/*
 * Checks that a blackboard DynamicItemHandle's toString includes its item id and, when one is
 * given, its state id. Fresh random UUID strings are used, so a match cannot come from the fixed
 * namespace or type arguments.
 */
package com.ibm.team.repository.service.tests.migration.blackboard;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;

import junit.framework.TestCase;

public class DynamicItemHandleTest extends TestCase {
    public void testToString() {
        String itemid = UUID.generate().getUuidValue();
        String stateid = UUID.generate().getUuidValue();
        DynamicItemHandle handle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("nsuri", "typename", itemid, stateid);
        String toString = handle.toString();
        assertTrue("ItemId in toString", toString.contains(itemid));
        assertTrue("StateId in toString", toString.contains(stateid));
    }
    
    public void testToStringMissingStateId() {
        String itemid = UUID.generate().getUuidValue();
        // A null state id must still give a string that contains the item id. Nothing is asserted
        // about the state part.
        DynamicItemHandle handle = BlackboardFactory.eINSTANCE.createDynamicItemHandle("nsuri", "typename", itemid, null);
        String toString = handle.toString();
        assertTrue("ItemId in toString", toString.contains(itemid));
    }
}
