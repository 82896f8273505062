/*
 * Exercises the query service's exists predicate against log problems, contributors, teams and
 * links. setUp fetches the query, log and link services and builds a link helper. The tests then
 * save items through the log service and join them with links saved through that helper. They run
 * item queries whose filters must stay on the query's own root model unless an exists predicate
 * correlates a second model. Results are checked by item id with assertExists and assertNotExists.
 * Link type names are unique per run, so link-based matches come only from links this test
 * creates.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.links.service.test.helpers.ServiceLinkTestHelper;
import com.ibm.team.links.tests.common.service.IRemoteSaveUnregisteredLinkService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.ProblemState;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.util.Iterator;
import java.util.List;

public class ExistsPredicateQueryTests extends AbstractRepositoryServiceTest {

	private IQueryService queryService;
    private ILogService logService;
    private ILinkService linkService;
    private ServiceLinkTestHelper helper;

    public ExistsPredicateQueryTests(String name) {
        super(name);
    }

    @Override
	protected void setUp() throws Exception {
        super.setUp();

        queryService = (IQueryService) getService(IQueryService.class);
        logService = (ILogService) getService(ILogService.class);
        linkService = (ILinkService) getService(ILinkService.class);
        // The helper needs two things: the link service library, obtained from the link service
        // itself, and the unregistered link save service. createLinks relies on both through the
        // helper.
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IRemoteSaveUnregisteredLinkService unregSvc = (IRemoteSaveUnregisteredLinkService) getService(IRemoteSaveUnregisteredLinkService.class);
        helper = new ServiceLinkTestHelper(linkServiceLibrary, unregSvc);

    }

    /**
     * Checks that a filter may only use attributes of the model the query was created on. A
     * contributor predicate on a contributor query and a members predicate on a team query run.
     * Predicates from the log contributor model throw IllegalArgumentException, alone or joined
     * with _and. The final exists predicate is the accepted way to bring the second model into a
     * team query.
     */
    public void testQueriesWithMultipleRoot() throws Exception {


    	BaseContributorQueryModel.ContributorQueryModel queryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
    	BaseLogContributorQueryModel.LogContributorQueryModel logContributorQueryModel = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
    	// The predicate and the query share one root here, so this call must run without error;
    	// its result is not inspected.
    	IPredicate predicate = queryModel.name()._isNull();
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        query.filter(predicate);
        queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);

        // This name() comes from a different root model than the contributor root the query was
        // created on, so the service rejects it when the query runs.
        predicate = logContributorQueryModel.name()._isNull();
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        query.filter(predicate);
        try{
        	queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
        	fail("Should not have allowed to query with different root item types");
        }catch(IllegalArgumentException e){

        }

    	BaseTeamQueryModel.TeamQueryModel teamQueryModel = BaseTeamQueryModel.TeamQueryModel.ROOT;
    	predicate = teamQueryModel.members()._isEmpty();
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(teamQueryModel);
        query.filter(predicate);
        queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);

        predicate = logContributorQueryModel.name()._isNull();
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(teamQueryModel);
        query.filter(predicate);
        try{
        	queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);
        	fail("Should not have allowed to query with different root item types");
        }catch(IllegalArgumentException e){
        }

    	// Combining a valid team predicate with the foreign one through _and does not make the
    	// foreign one acceptable; the combined filter is still rejected.
    	predicate = teamQueryModel.members()._isEmpty();
    	IPredicate logContributorProblemPredicate = logContributorQueryModel.name()._isNull();
    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(teamQueryModel);
        query.filter(predicate._and(logContributorProblemPredicate));
        try{
        	queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);
        	fail("Should not have allowed to query with different root item types");
        }catch(IllegalArgumentException e){
        }

    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(teamQueryModel);
    	// The log contributor predicate sits inside the exists sub-query, correlated by matching
    	// the log contributor's item id to the team's item id. The outer query therefore keeps a
    	// single root and runs.
    	IPredicate existsPredicate = teamQueryModel._exists(logContributorQueryModel, logContributorQueryModel.itemId(), teamQueryModel.itemId(), logContributorQueryModel.name()._isNull());
    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(teamQueryModel);
        query.filter(existsPredicate);
        queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 10);
    }

    /**
     * Builds five problems and two contributors and links some of them under two run-unique link
     * types. It then checks exists and not-exists filters as more links are added. Each block's
     * expected set follows from the links made up to that point.
     */
    public void testExistsPredicateUsingLinks() throws Exception {

    	LogProblem submittedProblem1 = createLogProblem(uniqueName("Summary1"),ProblemState.SUBMITTED_LITERAL);
    	LogProblem submittedProblem2 = createLogProblem(uniqueName("Summary2"),ProblemState.SUBMITTED_LITERAL);
    	LogProblem submittedProblem3 = createLogProblem(uniqueName("Summary3"),ProblemState.SUBMITTED_LITERAL);
    	LogProblem duplicateProblem4 = createLogProblem(uniqueName("Summary4"),ProblemState.DUPLICATE_LITERAL);
    	LogProblem resolvedProblem5 = createLogProblem(uniqueName("Summary5"),ProblemState.RESOLVED_LITERAL);

    	IContributor contrib1 = getNewContrib();
    	IContributor contrib2 = getNewContrib();

    	String ownedByLinkType = uniqueName("OwnedBy");
    	String createdByLinkType = uniqueName("CreatedBy");

    	// Links so far, with contrib1 always the source: OwnedBy to problems 1 and 5, and
    	// CreatedBy to problem 2.
    	createLinks(contrib1, submittedProblem1, ownedByLinkType);
    	createLinks(contrib1, submittedProblem2, createdByLinkType);
    	createLinks(contrib1, resolvedProblem5, ownedByLinkType);

    	BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
    	BaseLogProblemQueryModel.LogProblemQueryModel logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
    	IPredicate ownedByLink = linksQueryModel.name()._eq(ownedByLinkType);
    	// Keeps a problem when some link with this run's OwnedBy name has that problem's item id
    	// as its target item id. With the links above that is problems 1 and 5, hence exactly two
    	// handles.
    	IPredicate ownedByExistsPredicate = logProblemQueryModel._exists(
    			linksQueryModel, linksQueryModel.targetRef().referencedItem().itemId(), logProblemQueryModel.itemId(), ownedByLink);
    	IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
    	query.filter(ownedByExistsPredicate);
    	IItemQueryPage page = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);
    	assertNotNull(page);
    	assertTrue("Two log problems with contrib links should be present", page.getItemHandles().size() == 2);
    	List itemHandles = page.getItemHandles();
    	assertExists(itemHandles, submittedProblem1);
    	assertExists(itemHandles, resolvedProblem5);

        linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
    	logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
    	ownedByLink = linksQueryModel.name()._eq(ownedByLinkType);
    	ownedByExistsPredicate = logProblemQueryModel._exists(
    			linksQueryModel, linksQueryModel.targetRef().referencedItem().itemId(), logProblemQueryModel.itemId(), ownedByLink);
    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
    	// The assertions expect state 0 to keep the SUBMITTED problem 1 and drop the RESOLVED
    	// problem 5 from the OwnedBy matches.
    	IPredicate submittedPredicate = logProblemQueryModel.problemstate()._eq(0);
    	query.filter(submittedPredicate._and(ownedByExistsPredicate));
    	page = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 10);
    	assertNotNull(page);
    	assertTrue("1 log problems with contrib links should be present", page.getItemHandles().size() == 1);
    	itemHandles = page.getItemHandles();
    	assertExists(itemHandles, submittedProblem1);
    	assertNotExists(itemHandles, resolvedProblem5);

    	// After these two calls, problems 1, 2 and 5 are all targets of CreatedBy links.
    	createLinks(contrib2, resolvedProblem5, createdByLinkType);
    	createLinks(contrib2, submittedProblem1, createdByLinkType);

    	//query for the submitted problems that are not the target of a CreatedBy link
    	linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
    	logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
    	IPredicate createdByLinkType3 = linksQueryModel.name()._eq(createdByLinkType);
    	// _not turns the exists into "no CreatedBy link targets this problem". Among the five,
    	// only problem 3 qualifies, since problem 4 fails the state test. Submitted problems saved
    	// by other runs can also match, so the size check is only non-zero and the page limit is
    	// raised to 100.
    	IPredicate createdByNotExistsPredicate3 = logProblemQueryModel._exists(
    			linksQueryModel, linksQueryModel.targetRef().referencedItem().itemId(),
    			logProblemQueryModel.itemId(), createdByLinkType3)._not();
    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
    	submittedPredicate = logProblemQueryModel.problemstate()._eq(0);
    	query.filter(submittedPredicate._and(createdByNotExistsPredicate3));
    	page = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 100);
    	assertNotNull(page);
    	assertTrue("One log problems with contrib links should be present", page.getItemHandles().size() != 0);
    	itemHandles = page.getItemHandles();
    	assertExists(itemHandles, submittedProblem3);
    	assertNotExists(itemHandles, submittedProblem1);
    	assertNotExists(itemHandles, submittedProblem2);
    	assertNotExists(itemHandles, resolvedProblem5);
    	assertNotExists(itemHandles, duplicateProblem4);

    	//a CreatedBy link with the problem as its source does not affect the target-based query
    	createLinks(submittedProblem3, contrib2, createdByLinkType);

    	// The same predicate objects are reused, and the expected handles are unchanged from the
    	// previous block because only target ids are correlated.
    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
    	submittedPredicate = logProblemQueryModel.problemstate()._eq(0);
    	query.filter(submittedPredicate._and(createdByNotExistsPredicate3));
    	page = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 100);
    	assertNotNull(page);
    	assertTrue("One log problems with contrib links should be present", page.getItemHandles().size() != 0);
    	itemHandles = page.getItemHandles();
    	assertExists(itemHandles, submittedProblem3);
    	assertNotExists(itemHandles, submittedProblem1);
    	assertNotExists(itemHandles, submittedProblem2);
    	assertNotExists(itemHandles, resolvedProblem5);
    	assertNotExists(itemHandles, duplicateProblem4);

    	//query for the submitted problems that are neither source nor target of a CreatedBy link
    	linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
    	logProblemQueryModel = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
    	createdByLinkType3 = linksQueryModel.name()._eq(createdByLinkType);
    	// Two separate not-exists checks, one correlating on the link's source item and one on its
    	// target, and a problem must pass both. Problem 3 is now a CreatedBy source, and problems
    	// 1 and 2 are targets, so none of the five may appear. Problems from other runs may still
    	// be listed, which is why no size is asserted.
    	IPredicate createdByNotExistsSourcePredicate3 = logProblemQueryModel._exists(
    			linksQueryModel, linksQueryModel.sourceRef().referencedItem().itemId(),
    			logProblemQueryModel.itemId(), createdByLinkType3)._not();
    	IPredicate createdByNotExistsTargetPredicate3 = logProblemQueryModel._exists(
    			linksQueryModel, linksQueryModel.targetRef().referencedItem().itemId(),
    			logProblemQueryModel.itemId(), createdByLinkType3)._not();

    	query = (IItemQuery) IItemQuery.FACTORY.newInstance(logProblemQueryModel);
    	IPredicate submittedPredicate2 = logProblemQueryModel.problemstate()._eq(0);
    	query.filter(submittedPredicate2._and(createdByNotExistsSourcePredicate3)._and(createdByNotExistsTargetPredicate3));
    	page = queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS, 100);
    	assertNotNull(page);
    	itemHandles = page.getItemHandles();
    	assertNotExists(itemHandles, submittedProblem1);
    	assertNotExists(itemHandles, submittedProblem2);
    	assertNotExists(itemHandles, submittedProblem3);
    	assertNotExists(itemHandles, duplicateProblem4);
    	assertNotExists(itemHandles, resolvedProblem5);
    }


    /**
     * Returns on the first handle with the same item id and fails if none matches, including when
     * the list is empty.
     */
    private void assertExists(List itemHandles, IItemHandle handle) {
        assertNotNull(itemHandles);
        assertNotNull(handle);

        for (Iterator i = itemHandles.iterator(); i.hasNext();) {
            IItemHandle h = (IItemHandle) i.next();
            if (h.getItemId().equals(handle.getItemId()))
                return;
        }
        fail("Item " + handle.getItemId() + " is not present in query result");
    }


    /**
     * Fails on the first handle whose item id matches; an empty list passes.
     */
    private void assertNotExists(List itemHandles, IItemHandle handle) {
        assertNotNull(itemHandles);
        assertNotNull(handle);

        for (Iterator i = itemHandles.iterator(); i.hasNext();) {
            IItemHandle h = (IItemHandle) i.next();
            if (h.getItemId().equals(handle.getItemId()))
                fail("Item " + handle.getItemId() + " is present in query result");
        }
    }


    /**
     * Saves a new public team with a unique name and returns the copy given back by the log
     * service.
     */
    private ITeam createTeam() throws Exception {
        ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName(uniqueName("Some Team"));
        team.setContextId(IContext.PUBLIC);
        return (ITeam) logService.save(team);
    }

    /**
     * Each problem gets its own freshly saved team as responsible team, so every call saves two
     * items. The returned saved problem is the handle later compared by item id.
     */
    private LogProblem createLogProblem(String summary, ProblemState problemState) throws Exception {
        ITeam team = createTeam();
        LogProblem logProblem = (LogProblem) LogProblem.ITEM_TYPE.createItem();
        logProblem.setProblemstate(problemState);
        logProblem.setSummary(summary);
        logProblem.setTeamResponsible(team);
        logProblem.setContextId(IContext.PUBLIC);

        return (LogProblem) logService.save(logProblem);
    }

    /**
     * Wraps both items in item references and saves one link of the given type from source to
     * target. The exists queries correlate on these references' referenced item ids.
     */
    private void createLinks(IItem source, IItem target, String linkType) throws Exception {
        IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(source);
        IReference targetRef = IReferenceFactory.INSTANCE.createReferenceToItem(target);

        ILink link = helper.createLink(linkType, sourceRef, targetRef);
        helper.saveLink(link);
    }

}
