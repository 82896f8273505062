/*
 * Checks the change-event context resolver registry: by component id, it expects no resolver for
 * the core repository but one for the application-managed test component. It then builds a change
 * event for an auditable struct from that component, looks a resolver up again by the struct
 * type's namespace URI, and expects the event to resolve to the public context.
 */
package com.ibm.team.repository.service.tests.readaccess;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationManagedAuditableStruct;
import com.ibm.team.repository.internal.applicationmanagedtest.ApplicationmanagedtestPackage;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ChangeEventContextResolverRegistry;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

public class ChangeEventContextResolverTests extends AbstractRepositoryServiceTest
{
    public ChangeEventContextResolverTests(String name)
    {
        super(name);
    }

    protected void setUp() throws Exception
    {
        super.setUp();
    }
    
    public void testDefinedChangeEventContextResolver() throws Exception
    {
        IChangeEventContextResolver resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver("com.ibm.team.repository");
        assertNull("There must not be a change event location resolver defined for repo", resolver);
        
        final String testId = "com.ibm.team.repository.tests.applicationmanaged";
        resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(testId);
        assertNotNull("There must be a change event location resolver defined for app managed component",resolver);
        
        // Create struct
        IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
        // The item type is found by the EMF class name of the struct within the test component id,
        // so the created item belongs to that component.
        ApplicationManagedAuditableStruct auditableStruct = (ApplicationManagedAuditableStruct) 
            IItemType.IRegistry.INSTANCE.getItemType(ApplicationmanagedtestPackage.eINSTANCE.getApplicationManagedAuditableStruct().getName(),testId).createItem();
        changeEvent.setOwnerNamespace(auditableStruct.getItemType().getNamespaceURI());
        changeEvent.setItem(auditableStruct);
        // A random context id is stored on the event, yet the test expects PUBLIC below, so the
        // resolver's answer is not simply the event's own context id.
        changeEvent.setContextId(UUID.generate());

        IItemHandle itemHandle = changeEvent.getItem();
        // This second lookup is keyed by the item type's namespace URI rather than the component
        // id, and it must also find a resolver.
        resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(itemHandle.getItemType().getNamespaceURI());
        assertNotNull(resolver);
    
        final UUID contextValue = resolver.getChangeEventContextId(changeEvent);
        assertEquals(IContext.PUBLIC, contextValue);
    }
}
