/*
 * Runs the auditable item type check for the "com.ibm.team.repository.tests" model through
 * GenericHelper2, which is given the item, counter, query, content and import services obtained in
 * setUp. Only the item service is asserted non-null before the helper uses them.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.tests.generic.GenericHelper2;

public class LogModelIOTest extends AbstractRemoteServiceTestCase {
	
	private IUnlockedRepositoryItemService itemService;
	private IQueryService queryService;
	private IContentService contentService;
	private IRepositoryImportService importService;
	private ICounterService counterService;

	public LogModelIOTest(String name) {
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
		assertNotNull("Cannot continue without an Item service", itemService);
	}

	
	public void testAllLogModelAuditables() throws Exception {
		GenericHelper2 helper = new GenericHelper2(itemService, counterService, queryService, contentService, importService);
		helper.testAuditableItemTypes("com.ibm.team.repository.tests");
	}

}
