/*
 * Checks string-only query operators against contributor names and one change event category. The
 * operators covered are _like with and without an escape character, given as a literal or as an
 * input argument; single quotes in _like and _in; _lower; and _substring. setUp creates two
 * contributors whose names differ only in the first character, "_" against "a", and share a
 * UUID-based suffix, so no other stored contributor matches the patterns. In a like pattern an
 * unescaped "_" matches any one character, so "_" plus the suffix finds both contributors, while
 * the escaped form finds only the underscore one.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.INumeric;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;

import java.util.List;

/**
 * Tests for operators that are only applicable to strings
 */
public class QueryStringTest extends AbstractQueryPrimitiveTest {

    public QueryStringTest(String name) {
        super(name);
    }

    /**
     * Renewed in every setUp; testInNeedsEscaping, testLower and testSubstring overwrite it with
     * their own unique names.
     */
    private String contribBaseName;
    private IContributor contrib1, contrib2;
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        contribBaseName = "test" + UUID.generate().getUuidValue();
        // contrib1's name starts with a literal underscore; contrib2's starts with "a", which the
        // unescaped wildcard "_" also matches.
        contrib1 = getNewContrib("_" + contribBaseName);
        contrib2 = getNewContrib("a" + contribBaseName);
    }

    /*
     * Test using the like operator with a literal escape that has to be escaped in the db
     */
    public void testFieldLikeLiteralEscape() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // The Java text "\\_" is one backslash then underscore. With '\\' as the escape character
        // the underscore is matched literally, so only contrib1 is found.
        query.filter(c.name()._like("\\_" + contribBaseName, '\\'));
        IItemQueryPage results = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("num results", 1, results.getResultSize());
        assertEquals("result", contrib1.getItemId(), results.getItemHandles().get(0).getItemId());
    }

    /*
     * Test using the like operator with an input argument as the escape that has to be escaped in the db
     */
    public void testFieldLikeInputArgEscape() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // Same pattern as the literal test, but the text arrives as a query argument, so the
        // escape must also apply to a value bound at execution.
        query.filter(c.name()._like(query.newStringArg(), '\\'));
        IItemQueryPage results = queryService.queryItems(query, new Object[] { "\\_" + contribBaseName }, 10);
        assertEquals("num results", 1, results.getResultSize());
        assertEquals("result", contrib1.getItemId(), results.getItemHandles().get(0).getItemId());
    }

    /*
     * Test using the like operator with a literal argument that has to be escaped in the db
     */
    public void testFieldLikeLiteral() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // The leading "_" is a wildcard here, so both contributors match and two results are
        // expected.
        query.filter(c.name()._like("_" + contribBaseName));
        IItemQueryPage results = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("num results", 2, results.getResultSize());
        List<IItemHandle> list = results.getItemHandles();
        assertContains("contains contrib1", list, contrib1);
        assertContains("contains contrib2", list, contrib2);
    }
    
    /*
     * Test using the like operator with a literal containing a single quote
     */
    public void testFieldLikeSingleQuote() throws TeamRepositoryException {
        IContributor contrib = getNewContrib(contribBaseName + "' test");
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // The quote must survive into the database literal. The pattern is the suffix, a quote, a
        // space and "%", and "%" matches the trailing "test" of the name made above.
        query.filter(c.name()._like(contribBaseName + "' %"));
        IItemQueryPage results = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("num results", 1, results.getResultSize());
        List<IItemHandle> list = results.getItemHandles();
        assertContains("contains contrib", list, contrib);
    }

    /*
     * Test using the like operator
     */
    public void testFieldLikeInputArg() throws TeamRepositoryException {
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        query.filter(c.name()._like(query.newStringArg()));
        IItemQueryPage results = queryService.queryItems(query, new Object[] { "_" + contribBaseName }, 10);
        assertEquals("num results", 2, results.getResultSize());
        List<IItemHandle> list = results.getItemHandles();
        assertContains("contains contrib1", list, contrib1);
        assertContains("contains contrib2", list, contrib2);
    }

    /*
     * Test that a string containing a single quote is escaped when used with the in operator
     */
    public void testInNeedsEscaping() throws TeamRepositoryException {
        // The apostrophe in this name must be escaped when _in builds its list of values;
        // otherwise the single expected contributor would not be found.
        contribBaseName = "test's contrib " + UUID.generate().getUuidValue();
        IContributor contribWithQuote = getNewContrib(contribBaseName);
        
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        query.filter(c.name()._in(contribBaseName));
        IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("result size", 1, page.getResultSize());
        assertContains("item returned", page.getItemHandles(), contribWithQuote);
    }
    
    public void testLower() throws TeamRepositoryException {
        contribBaseName = "UPPER_CASE_NAME " + UUID.generate().getUuidValue();
        IContributor upperCaseContrib = getNewContrib(contribBaseName);
        
        ContributorQueryModel c = ContributorQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // Only the stored name is lowered by _lower, so the match depends on lowering happening in
        // the query, not on the literal. For example, "UPPER_CASE_NAME x" lowered equals
        // "upper_case_name x".
        query.filter(c.name()._lower()._eq(contribBaseName.toLowerCase()));
        IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        assertEquals("result size", 1, page.getResultSize());
        assertContains("item returned", page.getItemHandles(), upperCaseContrib);
    }
    
    public void testSubstring() throws TeamRepositoryException {
    	contribBaseName = "abcdefghijk " + UUID.generate().getUuidValue();
    	IContributor alphaContrib = getNewContrib(contribBaseName);
    	IChangeEventService ceService = getService(IChangeEventService.class);
    	// The event is created for the new contributor and placed in the public context before
    	// saving, and its category holds the string that _substring cuts.
    	IChangeEvent event = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem(alphaContrib);
    	event.setContextId(IContext.PUBLIC);
    	event.setCategory("abcdefghijk");
    	final IChangeEvent savedEvent = ceService.save(event);
    	try {
    		final ChangeEventQueryModel c = ChangeEventQueryModel.ROOT;
        	assertSingleResult(c, new NumericFilterFactory() {
                @Override
                public Object[] applyFilter(IItemQuery query, INumeric numeric) {
                    // The expected "bcde" is four characters starting at the second character of
                    // "abcdefghijk". It matches only if the start 2 counts from 1 and the length
                    // taken from the numeric is the 4 passed below.
                    query.filter(c.eventCategory()._substring(2, numeric)._eq("bcde"));
                    return null;
                }
            }, 4, savedEvent);
    	} finally {
    		// Runs in finally so the saved event is deleted even when the assertion fails.
    		ceService.delete(savedEvent);
    	}
    }
}
