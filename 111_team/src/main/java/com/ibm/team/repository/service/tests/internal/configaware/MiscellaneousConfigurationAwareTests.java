/*
 * Checks configuration-aware behaviour in two ways: a server-side service call made while a system
 * property forces configuration awareness on, and item-type registry lookups that report whether
 * test item types are configuration aware and storable in the common configuration. The tests do
 * not depend on each other. The only state they share is the JVM-wide system property, which the
 * first test puts back before it returns.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestAuditable;
import com.ibm.team.repository.internal.tests.ConfigurationAwareTestSimpleItem;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.internal.ITestAbstractService;

public class MiscellaneousConfigurationAwareTests extends AbstractRepositoryServiceTest {

    /**
     * System property that the first test sets to "true" for the length of the service call.
     */
    private static final String CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME = "com.ibm.team.repository.service.internal.configurationAware";
    
    public MiscellaneousConfigurationAwareTests(String name) {
        super(name);
    }

    public void testRunWithActiveConfiguration() throws TeamRepositoryException {
        // setProperty returns the previous value, or null if the property was unset, so the
        // finally block can restore the JVM to its earlier state for later tests.
        String oldPropertyValue = System.setProperty(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME, "true"); //$NON-NLS-1$
        try {
            String result = getService(ITestAbstractService.class).testRunWithActiveConfiguration();
            // The test passes only when the service call returns null.
            assertNull(result);
        } finally {
            // An unset property has to be cleared, not set back, because System.setProperty throws
            // NullPointerException for a null value.
            if (oldPropertyValue == null) {
                System.clearProperty(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME);                
            } else {
                System.setProperty(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME, oldPropertyValue); 
            } 
        }
    }

    public void testTypeIsConfigurationAware() {
        // Item types are looked up by the EMF class name together with the namespace
        // "com.ibm.team.repository.tests".
        IItemType simpleCAItemType = IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getConfigurationAwareTestSimpleItem().getName(), "com.ibm.team.repository.tests");
        assertTrue(simpleCAItemType.isConfigurationAware());
        IItemType auditableCAItemType = IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable().getName(), "com.ibm.team.repository.tests");
        assertTrue(auditableCAItemType.isConfigurationAware());
        // The contributor type acts as a negative control, so a registry that reported every type
        // as configuration aware would fail.
        assertFalse(IContributor.ITEM_TYPE.isConfigurationAware());
    }

    public void testCommonConfigurationAnnotation() {
        
        // The cast checks that the registered type creates instances of the generated simple-item
        // class.
        ConfigurationAwareTestSimpleItem simpleItem = (ConfigurationAwareTestSimpleItem) 
                IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getConfigurationAwareTestSimpleItem().getName(),
                                                         "com.ibm.team.repository.tests").createItem();
        assertTrue(simpleItem.getItemType().isStoreableInCommonConfiguration());
        
        ConfigurationAwareTestAuditable auditableItem = (ConfigurationAwareTestAuditable)
                IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getConfigurationAwareTestAuditable().getName(),
                                                         "com.ibm.team.repository.tests").createItem();
        // Both items are configuration aware, yet only the simple item is storable in the common
        // configuration.
        assertFalse(auditableItem.getItemType().isStoreableInCommonConfiguration());
                
    }


}
