package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;

import java.io.InputStream;

import junit.framework.TestCase;

public class DemarshalSpecialItemTests extends TestCase {
    
    /**
     * These resources are loaded relative to this class's package through getResourceAsStream.
     */
    private static final String GENERALIZED_ITEM_FILE = "generalizedItem.xml"; //$NON-NLS-1$
    private static final String BROKEN_ITEM_FILE = "brokenPackageItem.xml"; //$NON-NLS-1$
    private static final String BROKEN_ITEM_FILE2 = "brokenPackageItem2.xml"; //$NON-NLS-1$
    /**
     * A MarshallingException caused by an unknown package must have a message starting with this
     * text.
     */
    private static final String PACKAGE_ERROR = "Cannot find package"; //$NON-NLS-1$

    /**
     * Demarshals the item stored in generalizedItem.xml.
     */
    public void testGeneralizedItem() throws Exception {
        DocumentMarshaller eObjectMarshaller = new DocumentMarshaller();
        InputStream generalizedItemInputStream = getClass().getResourceAsStream(GENERALIZED_ITEM_FILE);
        try {
            Item item = (Item)eObjectMarshaller.demarshalInputStreamToObject(generalizedItemInputStream);
            assertNotNull(item);
        } finally {
            // getResourceAsStream returns null for a missing resource, so this close would then
            // throw a NullPointerException and hide the real failure.
            generalizedItemInputStream.close();
        }
    }

    /**
     * Demarshals the item stored in brokenPackageItem.xml, which uses a package that cannot be found.
     */
    public void testBrokenItem() throws Exception {
        DocumentMarshaller eObjectMarshaller = new DocumentMarshaller();
        InputStream generalizedItemInputStream = getClass().getResourceAsStream(BROKEN_ITEM_FILE);
        try {
            // With tolerance on, which is restored at the end of the next test, a missing package
            // still yields an item instead of an exception.
            Item item = (Item)eObjectMarshaller.demarshalInputStreamToObject(generalizedItemInputStream);
            assertNotNull(item);
        } finally {
            generalizedItemInputStream.close();
        }
    }

    /**
     * brokenPackageItem2.xml uses a package that cannot be found.
     * test to make sure demarshalling code throws a MarshallingException when tolerance for bad packages is turned off
     */
    public void testBrokenItem_toleranceDisabled() throws Exception {
        // This is a JVM-wide property, so it also affects any other test running in the same
        // process until it is reset below.
        System.setProperty("com.ibm.team.repository.marshal.tolerance","false"); //$NON-NLS-1$  //$NON-NLS-2$
        DocumentMarshaller eObjectMarshaller = new DocumentMarshaller();
        InputStream generalizedItemInputStream = getClass().getResourceAsStream(BROKEN_ITEM_FILE2);
        try {
            eObjectMarshaller.demarshalInputStreamToObject(generalizedItemInputStream);
            fail("With tolerance turned off, a broken package should have thrown a MarshallingException "+ //$NON-NLS-1$
            		"with a \"cannot find package\" message"); //$NON-NLS-1$
        } catch(MarshallingException e) {
        	assertTrue(e.getMessage().startsWith(PACKAGE_ERROR));
        } finally {
            generalizedItemInputStream.close();
        }
        // This reset runs only if the assertions above pass; a failure leaves tolerance disabled
        // for later tests.
        System.setProperty("com.ibm.team.repository.marshal.tolerance","true"); //$NON-NLS-1$  //$NON-NLS-2$
    }
    
}
