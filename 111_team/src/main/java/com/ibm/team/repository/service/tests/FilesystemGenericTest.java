/*
 * Runs a generic check over the auditable item types of the "com.ibm.team.filesystem" namespace.
 * setUp obtains the item, query, content, import and counter services from the remote test case.
 * Only the item service is asserted to be present. The single test passes all five services to
 * GenericHelper2, which does the actual checking.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.generic.GenericHelper2;

public class FilesystemGenericTest extends AbstractRemoteServiceTestCase
{
    private IUnlockedRepositoryItemService itemService;
    private IQueryService queryService;
    private IContentService contentService;
    private IRepositoryImportService importService;
    private ICounterService counterService;
    
    public FilesystemGenericTest(String name)
    {
        super(name);
   	}
        
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        itemService = getService(IUnlockedRepositoryItemService.class);
        queryService = getService(IQueryService.class);
        contentService = getService(IContentService.class);
        importService = getService(IRepositoryImportService.class);
        counterService = getService(ICounterService.class);

        // The other four services are passed on without a null check.
        assertNotNull("Cannot continue without an Item service", itemService);
    }

    public void testAllAuditableItemTypes() throws Exception
    {
        GenericHelper2 helper = new GenericHelper2(itemService, counterService, queryService, contentService, importService);
        helper.testAuditableItemTypes("com.ibm.team.filesystem");
    }    
}
