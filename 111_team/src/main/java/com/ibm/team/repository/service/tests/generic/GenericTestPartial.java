/*
 * Abstract JUnit base that runs generic repository tests over every item type in the namespaces a
 * subclass supplies. setUp looks up the repository services and suspends scheduled background
 * tasks, and tearDown resumes them. testAllItemTypes asks the subclass for a helper and runs
 * auditable item types first, then simple ones, optionally timed through PerformanceTestRunner2.
 * avg, sum and logResults are helpers for result lists keyed by item type.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class GenericTestPartial extends AbstractRemoteServiceTestCase
{
	/**
	 * While false, testAllItemTypes runs doTest directly without the performance runner.
	 */
	private boolean reportPerformance = false;
	static Log logger = LogFactory.getLog(GenericTestPartial.class);
	static int TEST_ITERATIONS = 15;

	protected IUnlockedRepositoryItemService itemService;
	protected IQueryService queryService;
	protected IContentService contentService;
	protected IRepositoryImportService importService;
	protected ICounterService counterService;

	public GenericTestPartial(String name)
	{
		super(name);
	}
	
	protected void setUp() throws Exception
	{
		super.setUp();
	
		this.itemService = (IUnlockedRepositoryItemService)getService(IUnlockedRepositoryItemService.class);
		this.counterService = (ICounterService)getService(ICounterService.class);
		this.queryService = (IQueryService)getService(IQueryService.class);
		this.contentService = (IContentService)getService(IContentService.class);
		this.importService = (IRepositoryImportService)getService(IRepositoryImportService.class);

		IInternalAsynchronousTaskSchedulerService svc = (IInternalAsynchronousTaskSchedulerService)super.getService(IInternalAsynchronousTaskSchedulerService.class);
		// Scheduled tasks are held off for the whole test; tearDown must resume them, or they stay
		// suspended for later tests.
		svc.suspendScheduledTaskExecution();
		
		// Only the item service is required; the other services may be null here.
		assertNotNull("Cannot continue without an Item service", this.itemService);
	}
	
	protected void tearDown() throws Exception {
		IInternalAsynchronousTaskSchedulerService svc = (IInternalAsynchronousTaskSchedulerService)super.getService(IInternalAsynchronousTaskSchedulerService.class);
		svc.resumeScheduledTaskExecution();
		super.tearDown();
	}	
	
	public void testAllItemTypes() throws Exception
	{
		if(reportPerformance)
		{	
			// The anonymous runner's test() just delegates to doTest.
			new PerformanceTestRunner2()
			{
				protected void test() throws Exception {
					doTest();
				}
			}.run(this, 1, 1);
		}
		else
		{
			doTest();
		}
	}

	// This call is NOT in the setUp() because doTest() gets called by PerformanceTestRunner2.
	private void doTest() throws Exception {
		// A fresh helper is built on each call, so repeated runs from the performance runner do
		// not share helper state.
		GenericHelperPartial helper = createGenericHelper(this.itemService, this.counterService, this.queryService, this.contentService, this.importService);
		helper.testAuditableItemTypes(getNsURIsToTest());
		helper.testSimpleItemTypes(getNsURIsToTest());
	}
	
	protected abstract Set getNsURIsToTest();
	protected abstract GenericHelperPartial createGenericHelper(IUnlockedRepositoryItemService itemService, ICounterService counterService, IQueryService queryService, IContentService contentService, IRepositoryImportService importService);
	
	/**
	 * Expects a list of Integer; an empty list gives NaN, since 0f / 0 is NaN.
	 */
	public static float avg(List integers)
	{
		return ((float)sum(integers)) / integers.size();
	}
	
	public static int sum(List integers)
	{
		int aSum = 0;
		for (int i=0; i<integers.size(); i++)
			aSum += ((Integer)integers.get(i)).intValue();
		return aSum;
	}
	
	/**
	 * Writes the heading, then one debug line per entry with the item type name followed by
	 * comma-separated values, such as "Task,3,5".
	 */
	protected void logResults(String heading, Map results)
	{
		logger.debug(heading);

		Iterator entries = results.entrySet().iterator();
		Map.Entry next = null;
		IItemType key = null;
		List values = null;
		StringBuffer sb = new StringBuffer();
		while (entries.hasNext())
		{
			// One buffer is reused, so it is cleared before each entry.
			sb.setLength(0);
			next = (Map.Entry)entries.next();
			key = (IItemType)next.getKey();
			values = (List)next.getValue();

			sb.append(key.getName());
			for (int i=0; i<values.size(); i++)
			{
				sb.append(',').append(values.get(i));
			}
			logger.debug(sb.toString());
		}
	}
}
