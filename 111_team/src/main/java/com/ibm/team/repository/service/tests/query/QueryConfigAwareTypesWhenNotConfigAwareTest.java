/*
 * Checks that item queries over configuration-aware test types work on the server when no
 * configuration is in effect. Each test builds items with a UUID-based unique value and queries on
 * that value through a string argument. It expects exactly one handle, closes the result in a
 * finally block, and then fetches the complete item to confirm the stored field.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCBookQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCPersonQueryModel;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.internal.configaware.AbstractConfigurationAwareTest;

public class QueryConfigAwareTypesWhenNotConfigAwareTest extends AbstractConfigurationAwareTest {
	
    public QueryConfigAwareTypesWhenNotConfigAwareTest(String name) {
		super(name);
	}

	public void testSimpleSaveQueryFetch() throws TeamRepositoryException {
    	// A freshly generated UUID string makes the title unique, so exactly one book should match
    	// and the second hasNext call must return false.
    	String title = UUID.generate().getUuidValue();
    	getModelUtils().bookBuilder().title(title).buildIt(null);
    	
    	BaseCBookQueryModel.CBookQueryModel m = BaseCBookQueryModel.CBookQueryModel.ROOT;
    	IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
    	query.filter(m.title()._eq(query.newStringArg()));
    	
    	IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] {title});
    	IItemHandle handle;
    	try {
    		assertTrue(result.hasNext());
    		handle = result.nextHandle();
    		assertFalse(result.hasNext());
    	} finally {
    		// The result is closed even if an assertion fails; the handle read before closing is
    		// still used for the fetch below.
    		result.close();
    	}
    	
    	CBook book = (CBook) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    	assertEquals(title, book.getTitle());
    }

    public void testQueryWithJoin() throws TeamRepositoryException {
    	String city = UUID.generate().getUuidValue();
    	CAddress address = getModelUtils().addressBuilder().city(city).buildIt(null);

    	String name = UUID.generate().getUuidValue();
    	getModelUtils().personBuilder().address(address).name(name).buildIt(null);

    	BaseCPersonQueryModel.CPersonQueryModel m = BaseCPersonQueryModel.CPersonQueryModel.ROOT;
    	IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
    	// The filter follows the address reference from person to address and compares its city,
    	// so the query joins the two types.
    	q.filter(m.address().city()._eq(q.newStringArg()));

    	IItemQueryResult result = getServerQueryService().queryItems(q, new Object[] { city });
    	IItemHandle handle;
    	try {
    		assertTrue(result.hasNext());
    		handle = result.nextHandle();
    		assertFalse(result.hasNext());
    	} finally {
    		result.close();
    	}
    	
    	CPerson client = (CPerson) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    	assertEquals(name, client.getName());
    }

}
