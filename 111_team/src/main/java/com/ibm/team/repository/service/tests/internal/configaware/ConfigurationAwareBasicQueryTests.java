/*
 * Checks that server item queries on configuration-aware item types return only the items visible
 * in the configuration the query runs in. The stream and baseline tests each build fresh
 * configurations and save a simple item or an auditable in one of them through a shared helper.
 * They then check that the query finds it there and not in the other configuration. The query
 * builders return either an unfiltered query or one that filters the data field by a single string
 * argument. Two further tests check that a query with no configuration in context throws, and that
 * items in the common configuration show up alongside a stream's own items.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.query.BaseConfigurationAwareTestAuditableQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseConfigurationAwareTestSimpleItemQueryModel;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ExecuteDataQuery;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConfigurationAwareBasicQueryTests extends AbstractConfigurationAwareTest {

    public ConfigurationAwareBasicQueryTests(String name) {
        super(name);
    }

    public void testQuerySimpleItemInStream() throws TeamRepositoryException {
    	String data = uniqueName("testQuerySimpleItemInStream0");
    	
    	// The final flag picks a simple item (true) or an auditable (false). EMPTY_PARAMETERS is
    	// passed because the unfiltered query declares no arguments.
    	doTestItemQueryInOneStreamButNotTheOther(data, queryAllSimpleItems(), IServerQueryService.EMPTY_PARAMETERS, true);
    }

    public void testQueryAuditableInStream() throws TeamRepositoryException {
    	String data = uniqueName("testQueryAuditableInStream0");
    	
    	doTestItemQueryInOneStreamButNotTheOther(data, queryAllAuditables(), IServerQueryService.EMPTY_PARAMETERS, false);
    }

    public void testQuerySingleSimpleItemInStream() throws TeamRepositoryException {
        String data = uniqueName("testQuerySingleSimpleItemInStream0");
        // The one-element array binds the unique data string to the query's single string
        // argument, so only the item created here can match.
        doTestItemQueryInOneStreamButNotTheOther(data, querySimpleItemsWithMatchingData(), new Object[] { data }, true);
    }

    public void testQuerySingleAuditableInStream() throws TeamRepositoryException {
        String data = uniqueName("testQuerySingleAuditableInStream0");
        doTestItemQueryInOneStreamButNotTheOther(data, queryAuditablesWithMatchingData(), new Object[] { data }, false);
    }

    public void testQuerySimpleItemInBaseline() throws TeamRepositoryException {
    	String data = uniqueName("testQuerySimpleItemInBaseline0");
    	
    	doTestItemQueryInOneBaselineButNotTheOther(data, queryAllSimpleItems(), IServerQueryService.EMPTY_PARAMETERS, true);
    }

    public void testQueryAuditableInBaseline() throws TeamRepositoryException {
    	String data = uniqueName("testQueryAuditableInBaseline0");
    	
    	doTestItemQueryInOneBaselineButNotTheOther(data, queryAllAuditables(), IServerQueryService.EMPTY_PARAMETERS, false);
    }

    public void testQuerySingleSimpleItemInBaseline() throws TeamRepositoryException {
        String data = uniqueName("testQuerySingleSimpleItemInBaseline0");
        doTestItemQueryInOneBaselineButNotTheOther(data, querySimpleItemsWithMatchingData(), new Object[] { data }, true);
    }

    public void testQuerySingleAuditableInBaseline() throws TeamRepositoryException {
        String data = uniqueName("testQuerySingleAuditableInBaseline0");
        doTestItemQueryInOneBaselineButNotTheOther(data, queryAuditablesWithMatchingData(), new Object[] { data }, false);
    }

    /**
     * No configuration is put in context before querying, so queryItems is expected to throw
     * TeamRepositoryException.
     */
    public void testQueryConfigAwareTypeWithoutConfigInContext() {
        IItemQuery query = queryAllSimpleItems();
    	Logger dataQueryLogger = LogManager.getLogger(ExecuteDataQuery.class);
    	Level originalLevel = dataQueryLogger.getLevel();
    	// Raising the level to FATAL keeps the expected failure from being logged by
    	// ExecuteDataQuery at lower levels. The finally block restores the old level for later
    	// tests.
    	dataQueryLogger.setLevel(Level.FATAL);
    	try {
    		getServerQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
        	// fail throws an assertion error, not a TeamRepositoryException, so it escapes the
        	// catch block below; the finally block still runs.
        	fail("Attempt to query without context set should fail");
    	} catch (TeamRepositoryException e) {
    		// pass
    	} finally {
    		dataQueryLogger.setLevel(originalLevel);
    	}
    }
    
    public void testBasicCommonConfigurationQuery() throws TeamRepositoryException {
    	// These are three independent root streams. stream3 gets no link of its own and serves as
    	// the control.
    	IConfiguration stream1 = getTestStream(null);
    	IConfiguration stream2 = getTestStream(null);
    	IConfiguration stream3 = getTestStream(null);
    	
    	// create two auditable links in streams 1 and 2 and one in the common configuration, all with the same name 
    	String name = UUID.generate().getUuidValue();
    	
    	AuditableLink s1Link = createAuditableLink(name);
    	saveItemInConfiguration(s1Link, stream1);
    	
    	AuditableLink s2Link = createAuditableLink(name);
    	saveItemInConfiguration(s2Link, stream2);
    	
    	AuditableLink commonLink = createAuditableLink(name);
    	// The third link goes to the common configuration, which the expected counts below show is
    	// visible from every configuration.
    	getUnlockedConfigurationAwareRepositoryItemService().saveItemInCommonConfiguration(commonLink);
    	
    	// The baseline is taken after s1Link is saved, so it should see the same links as stream1.
    	IConfiguration baseline = getTestBaseline(stream1);

        // Auditable Link has mixed-in VVC so this should apply
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel m = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.name()._eq(q.newStringArg()));
        
        // Configured query will return the stream and the common version
        checkQueryResultCountInConfiguration(q, new Object[] {name}, stream1, 2);
        // The baseline holds s1Link plus the common link, so 2, the same as stream1.
        checkQueryResultCountInConfiguration(q, new Object[] {name}, baseline, 2);
        // stream3 sees only the common link, so 1. s2Link is never counted in stream1 or stream3,
        // which shows the streams are isolated.
        checkQueryResultCountInConfiguration(q, new Object[] {name}, stream3, 1);
    }
    
	/**
	 * Builds an unsaved link with the given name and with source and target references to two
	 * fresh change events; the caller decides which configuration to save it in.
	 */
	private AuditableLink createAuditableLink(String name)
			throws TeamRepositoryException {
		IChangeEvent srcEvent = getNewChangeEvent();
    	IChangeEvent trgEvent = getNewChangeEvent();
    	AuditableLink link = (AuditableLink) AuditableLink.ITEM_TYPE.createItem();
    	link.setName(name);
    	IReference src = IReferenceFactory.INSTANCE.createReferenceToItem(srcEvent);
    	IReference trg = IReferenceFactory.INSTANCE.createReferenceToItem(trgEvent);
    	link.setSourceRef(src);
    	link.setTargetRef(trg);
		return link;
	}

    
    // write an item in one stream and check it is found there but not in the other stream
    private void doTestItemQueryInOneStreamButNotTheOther(String data, final IItemQuery query, final Object[] queryParms, boolean testSimpleItem) throws TeamRepositoryException {
    	// Both streams are new roots (null parent), so w2 can contain nothing the query would
    	// match.
    	IConfiguration w1 = getTestStream(null);
    	IConfiguration w2 = getTestStream(null);
    	if (testSimpleItem) {
    		createTestSimpleItem(data, w1);
    	} else {
    		createTestAuditable(data, w1);
    	}
    	checkItemInOneConfigurationButNotTheOther(query, queryParms, w1, w2);

    }
    
    // write an item in a stream and create a baseline. Make sure the item appears 
    // in the baseline and not in a different baseline created before the item
    private void doTestItemQueryInOneBaselineButNotTheOther(String data, final IItemQuery query, final Object[] queryParms, boolean testSimpleItem) throws TeamRepositoryException {
    	// Order matters: s1 is taken before the item is created and s2 after. Swapping them would
    	// invert the expected counts of 0 and 1.
    	IConfiguration w = getTestStream(null);
    	IConfiguration s1 = getTestBaseline(w);
    	if (testSimpleItem) {
    		createTestSimpleItem(data, w);
    	} else {
    		createTestAuditable(data, w);
    	}
    	IConfiguration s2 = getTestBaseline(w);
    	// Counts the returned handles by walking the result. Closing in finally releases the
    	// result even if iteration throws.
    	IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
			@Override
			public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				int resultCount = 0;
				IItemQueryResult result = getServerQueryService().queryItems(query, queryParms);
				try {
					while (result.hasNext()) {
						result.nextHandle();
						resultCount++;
					}
				} finally {
					result.close();
				}
				return resultCount;
			}
		};
		// The same block runs in each baseline, giving 0 in s1 and 1 in s2. Because w is a fresh
		// stream, even the unfiltered queries see just the one item.
		assertEquals(Integer.valueOf(0), executeBlockInConfiguration(block, s1));
		assertEquals(Integer.valueOf(1), executeBlockInConfiguration(block, s2));
    }

    
    /**
     * With no filter, the query returns every item of this type visible in the current
     * configuration.
     */
    private IItemQuery queryAllSimpleItems() {
		BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel model = 
	    	BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel.ROOT;
	    return IItemQuery.FACTORY.newInstance(model);
    }
    
    private IItemQuery queryAllAuditables() {
		BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel model = 
	    	BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel.ROOT;
	    return IItemQuery.FACTORY.newInstance(model);
    }
    
    private IItemQuery querySimpleItemsWithMatchingData() {
		BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel model = 
	    	BaseConfigurationAwareTestSimpleItemQueryModel.ConfigurationAwareTestSimpleItemQueryModel.ROOT;
	    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	    // newStringArg adds one positional argument, filled from the first element of the
	    // parameter array passed to queryItems.
	    query.filter(model.data()._eq(query.newStringArg()));
		return query;
    }

    private IItemQuery queryAuditablesWithMatchingData() {
		BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel model = 
	    	BaseConfigurationAwareTestAuditableQueryModel.ConfigurationAwareTestAuditableQueryModel.ROOT;
	    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
	    query.filter(model.data()._eq(query.newStringArg()));
		return query;
    }

}
