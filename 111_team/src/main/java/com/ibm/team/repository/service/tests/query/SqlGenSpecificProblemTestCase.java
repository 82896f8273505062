/*
 * Runs repository queries through SQL generation for a range of model shapes. Each method builds
 * an item query or a data query, either over a dynamic model looked up by type name or over a
 * generated query-model ROOT, and attaches predicates. It then prints the query's paths, the SQL
 * from sqlGenerator and the query itself. Many methods also execute the query through the
 * inherited queryItems or queryData helpers, bracketing the call with the shared start and stop
 * fields that showTime reads. Methods that assert a row count first save Log or RefItem items so
 * known rows exist, and some delete them again in a finally block.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.ProblemState;
import com.ibm.team.repository.internal.tests.query.BaseFullORMBaselineQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Relies on AbstractSqlGenTestCase for the model lookups, sqlGenerator, queryItems, queryData,
 * print, isShowingData and the start/stop timing fields used throughout.
 */
public class SqlGenSpecificProblemTestCase extends AbstractSqlGenTestCase {

    public SqlGenSpecificProblemTestCase(String name) {
        super(name);
    }

    /**
     * Filters AreaItemAssociation rows by the itemId of the item reached through the internalItem
     * reference, compared against a fixed UUID literal.
     */
    public void ttttestBuildQueryGeneric1To1ToItemRelationship() throws TeamRepositoryException {
        IDynamicQueryModel dqm = getDynamicQueryModelFor("AreaItemAssociation");
        // getDynamicQueryModelFor yields null when the named type has no dynamic model; the method
        // then just returns, so it ends without running any query or assertion.
        if (dqm == null) {return;}
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance((IItemQueryModel)dqm);

        // Navigation is by name: getReference follows the reference, and getField picks the
        // column. The IUUIDField cast is what exposes an _eq that takes a UUID.
        IUUIDField itemId = (IUUIDField)dqm.getReference("internalItem").getField("itemId");
        q.filter(itemId._eq(UUID.valueOf("_0CK8cNixEdu3e7s2ZAh63Q")));

        print(q.allPaths());
        // The filter crosses exactly one reference, so exactly one path is expected; a predicate
        // over a second reference would raise this count and fail the assertion.
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        
        // start and stop must enclose only the query call, because showTime reports the time
        // between them.
        start = now();
        List aList = this.queryItems(q);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }
    
    /**
     * Same shape as the method above, but the filter walks internalArea instead of internalItem,
     * so the single path leads to the area side of the association.
     */
    public void ttttestBuildQueryGeneric1To1ToAuditableRelationship() throws TeamRepositoryException {
        IDynamicQueryModel dqm = getDynamicQueryModelFor("AreaItemAssociation");
        if (dqm == null) {return;}
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance((IItemQueryModel)dqm);

        IUUIDField itemId = (IUUIDField)dqm.getReference("internalArea").getField("itemId");
        q.filter(itemId._eq(UUID.valueOf("_0CK8cNixEdu3e7s2ZAh63Q")));

        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        
        start = now();
        List aList = this.queryItems(q);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    /**
     * Repeats the internalItem variant with a different UUID literal; everything else, including
     * the one-path assertion, is unchanged.
     */
    public void ttttestBuildQueryGeneric1To1ToAuditableRelationship2() throws TeamRepositoryException {
        IDynamicQueryModel dqm = getDynamicQueryModelFor("AreaItemAssociation");
        if (dqm == null) {return;}
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance((IItemQueryModel)dqm);

        IUUIDField itemId = (IUUIDField)dqm.getReference("internalItem").getField("itemId");
        q.filter(itemId._eq(UUID.valueOf("_CUCYsPTDEduSXdaFnmhyJw")));

        print(q.allPaths());
        assertTrue(q.allPaths().size() == 1);
        print(sqlGenerator(q).generate());
        print(q);
        
        start = now();
        List aList = this.queryItems(q);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    /*
     * TEST: using a multi-relationship predicate
     */
    public void tttestUnansweredDiscussionElements1() throws TeamRepositoryException {
        // Builds the predicate: directed to the contributor AND (not answered by that contributor
        // OR no answers at all).
        IDynamicQueryModel m = getDynamicQueryModelFor("DiscussionElement");
        if (m == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)m);

        // One handle argument object feeds all three contributor comparisons below, and paramRefs
        // supplies a single value. So directedTo, owner and modifiedBy are all compared with the
        // same contributor.
        IItemHandleInputArg argContrib = query.newItemHandleArg();
        IPredicate predDirectedToContrib = ((IManyItemQueryModel)m.getReference("directedTo"))._contains(argContrib);
        // _isEmpty on the many-valued childrenDiscussionElements reference covers elements that
        // have no children at all.
        IPredicate predNoAnswers = ((IManyQueryModel)m.getReference("childrenDiscussionElements"))._isEmpty();

        // p1 and p2 go through the many-valued children and then the single owner or modifiedBy
        // reference. The _not is applied to their disjunction, not to each comparison separately.
        IPredicate p1 = ((ISingleItemQueryModel)m.getReference("childrenDiscussionElements").getReference("owner"))._eq(argContrib);
        IPredicate p2 = ((ISingleItemQueryModel)m.getReference("childrenDiscussionElements").getReference("modifiedBy"))._eq(argContrib);
        IPredicate predNotAnsweredByContrib = (p1._or(p2))._not();

        IPredicate predicate = predDirectedToContrib._and(
                predNotAnsweredByContrib._or(predNoAnswers)
                );        
        query.filter( predicate );
        
        ArrayList paramRefs = new ArrayList();
        EClass aClass = getEClass("Contributor");
        // The handle is built from the Contributor EClass with a freshly generated UUID and a null
        // state id; it is the only entry of paramRefs.
        IItemHandle aHandle = ItemUtil.createItemHandle(aClass, UUID.generate(), null);
        paramRefs.add(aHandle);

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        
        start = now();
        // toArray passes the arguments positionally, and their order must match the order in which
        // the query's arguments were created; here there is only one.
        List aList = this.queryItems(q, paramRefs.toArray());
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    /**
     * Matches AuditableLinks whose source or target referencedItem equals a handle argument. The
     * query is only printed and never executed.
     */
    public void testAuditableLinkQuery( ) throws TeamRepositoryException {
        IDynamicQueryModel d = getDynamicQueryModelFor("AuditableLink");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);

        // rIModel first points at the sourceRef side. It is reassigned to the targetRef side only
        // after sourcePredicate has been built from it, so each predicate keeps its own path.
        IDynamicQueryModel rIModel = d.getReference("sourceRef").getReference("referencedItem");
        // Each side creates its own handle argument, so running this query would need two
        // positional values, source first and target second.
        IPredicate sourcePredicate = ((ISingleItemQueryModel)rIModel)._eq(query.newItemHandleArg());
        rIModel = d.getReference("targetRef").getReference("referencedItem");
        IPredicate targetPredicate = ((ISingleItemQueryModel)rIModel)._eq(query.newItemHandleArg());
        IPredicate predRefs = sourcePredicate._or(targetPredicate);
        query.filter( predRefs ); 
        
        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
    }

    /*
     * <list> on an Auditable: categorizations whose categories contain a given item
     */
    public void tttestDuplicatesInItemQuery1() throws TeamRepositoryException {
        // Categorization query over the many-valued categories reference. Only its paths, SQL and
        // text are printed.
        IDynamicQueryModel d = getDynamicQueryModelFor("Categorization");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);
        // _contains on a many-valued item reference takes a newly created handle argument as its
        // operand.
        query.filter( ((IManyItemQueryModel)d.getReference("categories"))._contains(query.newItemHandleArg()) ); 
        
        ArrayList paramRefs = new ArrayList();
        EClass aClass = getEClass("Contributor");
        paramRefs.add(ItemUtil.createItemHandle(aClass, UUID.generate(), null));

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
    }

    /*
     * Variant of above
     */    
    public void ttttestDuplicatesInItemQuery2() throws TeamRepositoryException {
        // Same contains pattern applied to the children reference of AuditableCategory.
        IDynamicQueryModel d = getDynamicQueryModelFor("AuditableCategory");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);
        query.filter( ((IManyItemQueryModel)d.getReference("children"))._contains(query.newItemHandleArg()) ); 
        
        ArrayList paramRefs = new ArrayList();
        EClass aClass = getEClass("Contributor");
        paramRefs.add(ItemUtil.createItemHandle(aClass, UUID.generate(), null));

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
    }

    /*
     * Variant of above
     */    
    public void tttestDuplicatesInItemQuery3() throws TeamRepositoryException {
        IDynamicQueryModel d = getDynamicQueryModelFor("Categorization");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);
        // Two separate handle arguments are created, projectArea's first and members' second, so
        // positional values would follow that order.
        IPredicate categoryInArea = ((ISingleItemQueryModel)d.getReference("projectArea"))._eq(query.newItemHandleArg());
        // The path crosses two references, the many-valued categories and then members, before the
        // contains check.
        IPredicate membersContainItem = ((IManyItemQueryModel)d.getReference("categories").getReference("members"))._contains(query.newItemHandleArg());

        query.filter( categoryInArea._and(membersContainItem) ); 
        
        ArrayList paramRefs = new ArrayList();
        EClass aClass = getEClass("Contributor");
        paramRefs.add(ItemUtil.createItemHandle(aClass, UUID.generate(), null));

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
    }

    /*
     * Single item reference from the changes of a ChangeSet, which may point to unmanaged items
     */
    public void ttttestChangeSetWithUnmanagedObjectRef1() throws TeamRepositoryException {
        // ChangeSet query comparing the single item reference under changes with a handle
        // argument.
        IDynamicQueryModel d = getDynamicQueryModelFor("ChangeSet");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);

        // changes is navigated with getReference and then item, and the result is cast to a
        // single-item model so that _eq takes a handle argument.
        query.filter( ((ISingleItemQueryModel)d.getReference("changes").getReference("item"))._eq(query.newItemHandleArg()) );

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(q);
        print(sqlGenerator(q).generate());
        
        ArrayList parms = new ArrayList();
        EClass aClass = getEClass("Contributor");
        // The one parameter is a Contributor handle with a fresh UUID. It supplies the value for
        // the only argument created above.
        parms.add(ItemUtil.createItemHandle(aClass, UUID.generate(), null));

        start = now();
        List aList = this.queryItems(q, parms.toArray());
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }
    
    /**
     * Same path as the variant above, but compares the itemId column of changes.item with a UUID
     * argument instead of a handle.
     */
    public void tttestChangeSetWithUnmanagedObjectRef2() throws TeamRepositoryException {
        IDynamicQueryModel d = getDynamicQueryModelFor("ChangeSet");
        if (d == null) {return;}
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance((IDynamicItemQueryModel)d);

        query.filter( ((IUUIDField)d.getReference("changes").getReference("item").getField("itemId"))._eq(query.newUUIDArg()) );

        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(q);
        print(sqlGenerator(q).generate());

        ArrayList parms = new ArrayList();
        // Because the argument comes from newUUIDArg, the parameter is a bare UUID rather than an
        // item handle.
        parms.add(UUID.generate());

        start = now();
        List aList = this.queryItems(q, parms.toArray());
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    /*
     * Contains-check on the reports of the problem a LogProblem is a duplicate of
     */
    public void testLogProblemItemQuery() throws TeamRepositoryException {
        
        // Uses the generated model's ROOT directly, so there is no lookup that can return null and
        // no early exit.
        BaseLogProblemQueryModel.LogProblemQueryModel r = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(r);

        // Both operands start from r.duplicateOf().reports(): the contains check compares that
        // collection with the reporter reached through the same prefix.
        q.filter(r.duplicateOf().reports()._contains(r.duplicateOf().reports().reporter()));
                
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        List aList = this.queryItems(q);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    /**
     * The IProblem is only created in memory and never saved; it exists to supply a ProblemState
     * literal as the query argument.
     */
    public void testEnumPassedAsArg() throws TeamRepositoryException {

        IProblem problem = (IProblem)IProblem.ITEM_TYPE.createItem();
        problem.setProblemstate(ProblemState.SUBMITTED_LITERAL);
        problem.setTeamResponsible(getOneTeam());
        problem.setSummary("summary");

        BaseLogProblemQueryModel.LogProblemQueryModel t = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
        qc.select(t.itemId());
        // newEnumArg makes the state column comparable with a value passed at execution time.
        qc.filter(t.problemstate()._eq(qc.newEnumArg()));
        
        // Passes the enum literal object itself. No result is checked, so the method passes as
        // long as queryData does not throw.
        queryData(qc, new Object[]{problem.getProblemstate()});
    }

    /**
     * Same query as the method above, except that the argument passed is the enum's getValue()
     * result instead of the literal object.
     */
    public void testEnumPassedAsArg2() throws TeamRepositoryException {

        IProblem problem = (IProblem)IProblem.ITEM_TYPE.createItem();
        problem.setProblemstate(ProblemState.SUBMITTED_LITERAL);
        problem.setTeamResponsible(getOneTeam());
        problem.setSummary("summary");

        BaseLogProblemQueryModel.LogProblemQueryModel t = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
        qc.select(t.itemId());
        qc.filter(t.problemstate()._eq(qc.newEnumArg()));
        
        queryData(qc, new Object[]{problem.getProblemstate().getValue()});
    }

    public void tttestORMBaselineQuery() throws TeamRepositoryException {

        BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel model = BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel.ROOT;
        // The query root is members().item() of the baseline model, not the model itself, so it
        // queries the items reached through the members list.
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model.members().item());
        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        
        start = now();
        List aList = this.queryItems(q);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    public void testORMBaselineQuery2() throws TeamRepositoryException {

        BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel model = BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        // _isTypeOf limits the member item to the NestedHelperLists type identified by that name
        // and namespace.
        IPredicate memberTypePredicate = model.members().item()._isTypeOf(ItemUtil.itemTypeFor("NestedHelperLists", "com.ibm.team.repository.tests.nestedhelperlists"));
        // _like with "fred%" matches baselines whose name starts with fred, for example fred or
        // fredA; both conditions must hold.
        IPredicate predicate = model.name()._like("fred%")._and(memberTypePredicate);                    
        query.filter(predicate);
        AstQuery q = (AstQuery)query;
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);
        
        start = now();
        List aList = this.queryItems(q);
        stop = now();        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }

    public void testORMBaselineQuery3() throws TeamRepositoryException {

        BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel model = BaseFullORMBaselineQueryModel.FullORMBaselineQueryModel.ROOT;
        // Data-query form of the filter above: it selects the itemId of the member items instead
        // of returning baseline items.
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        query.select(model.members().item().itemId());
        IPredicate memberTypePredicate = model.members().item()._isTypeOf(ItemUtil.itemTypeFor("NestedHelperLists", "com.ibm.team.repository.tests.nestedhelperlists"));
        IPredicate predicate = model.name()._like("fred%")._and(memberTypePredicate);                    
        query.filter(predicate);
        AstQuery q = (AstQuery)query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();        
        if (isShowingData()) {
            this.print(q.getQueryString());
            // Data queries return a page, so the count comes from getResultSize instead of a list
            // size.
            this.print(" returned => " + data.getResultSize());
            this.showTime();
        }
    }

    // Selects reference data of a concrete reference
    
    public void testConcreteReferenceData() throws TeamRepositoryException {

        // Selects two columns per contributor, the itemId and stateId of its modifiedBy reference,
        // with no filter.
        BaseContributorQueryModel.ContributorQueryModel model = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        query.select(model.modifiedBy().itemId(), model.modifiedBy().stateId());
        AstQuery q = (AstQuery)query;
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + data.getResultSize());
            this.showTime();
        }
    }

    /*
     * Compares a datetime property reached through a multi-valued path
     * (logProblem.reports.date) against a date input argument
     */
    public void ttttestDateTypeWithDateInputArg() throws TeamRepositoryException, ParseException {
        
        BaseLogProblemQueryModel.LogProblemQueryModel r = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        // The date input argument is created on q itself, after the cast to AstQuery.
        AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(r);

        // reports is many-valued, so the date comparison runs across a collection path against a
        // datetime argument.
        q.filter(
            r.reports().date()._ltOrEq(q.newDateTimeArg())
        );
        
        // The pattern parses millisecond precision in the default time zone; this call is the
        // reason ParseException is declared.
        Date d = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse("2008-02-11 10:46:21.609");
        Object[] parms = new Object[]{ d };
        
        print(q.allPaths());
        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        List aList = this.queryItems(q, parms);
        stop = now();
        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + aList.size());
            this.showTime();
        }
    }
    
    public void testGenericMultiItemQuery() throws Exception {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        
        // The first log is saved before it is edited, so that the self-reference placed in its own
        // extension points to a stored item.
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);

        Log savedLog = (Log)getService(ILogService.class).save(log);
        Log workingCopy = (Log)savedLog.getWorkingCopy();
        // The extension "Test" is mapped to a singleton list holding the saved log itself, and the
        // working copy is then saved again.
        workingCopy.getItemExtensions().put("Test", Collections.singletonList(savedLog));
        savedLog = (Log)getService(ILogService.class).save(workingCopy);
        assertNotNull(savedLog);

        logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        
        log = (Log)logType.createItem();
        uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        // The second log gets an empty "Test" list, so the contains check below can never match
        // it.
        log.getItemExtensions().put("Test", Collections.emptyList());
        log = (Log)getService(ILogService.class).save(log);
        assertNotNull(log);
        
        BaseLogQueryModel.LogQueryModel r = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
        IItemHandleInputArg arg = query.newItemHandleArg();
        query.filter(r.itemExtensions().value()._contains(arg));
        // Worked case: log1 has Test→[log1] and log2 has Test→[], and the argument is log1. Only
        // log1 contains it, so the expected size is 1.
        IItemQueryPage results = getQueryService().queryItems(query, new Object[] { savedLog }, 1);
        assertEquals("Results size", 1, results.getSize());
    }
    
    public void testFilterOnMultiItemCollection() throws Exception {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        
        // As before, the first log is saved first so that its working copy can point at itself.
        Log savedLog = (Log)getService(ILogService.class).save(log);
        Log workingCopy = (Log)savedLog.getWorkingCopy();
        workingCopy.getItemExtensions().put("Test", Collections.singletonList(savedLog));
        savedLog = (Log)getService(ILogService.class).save(workingCopy);
        assertNotNull(savedLog);
        
        logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        
        log = (Log)logType.createItem();
        uniqueName = uniqueName("Log");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        log = (Log)getService(ILogService.class).save(log);
        workingCopy = (Log) log.getWorkingCopy();
        // The second log also references only itself under "Test", so both logs carry the key but
        // with different values.
        workingCopy.getItemExtensions().put("Test", Collections.singletonList(log));
        log = (Log)getService(ILogService.class).save(workingCopy);
        assertNotNull(log);
        
        BaseLogQueryModel.LogQueryModel r = BaseLogQueryModel.LogQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
        IItemHandleInputArg arg = query.newItemHandleArg();
        // The key and value conditions are both on itemExtensions. Worked case: log1 has
        // Test→[log1], log2 has Test→[log2], and the argument is log1, so exactly one row is
        // expected.
        query.filter(r.itemExtensions().key()._eq("Test")._and(r.itemExtensions().value()._contains(arg)));

        IItemQueryPage results = getQueryService().queryItems(query, new Object[] { savedLog }, 1);
        assertEquals("Results size", 1, results.getResultSize());
    }
    
    public void testIsMissingOnGeneric() throws Exception {
        IItemType itemType = RefItem.ITEM_TYPE;
        RefItem item = (RefItem)itemType.createItem();
        // singleAbstract gets a handle with a fresh random UUID, so no stored item is behind it.
        // The assertion of one row relies on _isMissing being true for that reference.
        item.setSingleAbstract(itemType.createItemHandle(UUID.generate(), null));
        item.setContextId(IContext.PUBLIC);
        item = (RefItem)getService(IUnlockedRepositoryItemService.class).saveItem(item);

        BaseRefItemQueryModel.RefItemQueryModel r = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
        // r._eq(item) pins the result to this saved item, so other RefItems in the repository
        // cannot change the count.
        query.filter(r.singleAbstract()._isMissing()._and(r._eq(item)));
        IItemQueryPage results = getQueryService().queryItems(query, new Object[] { }, 1);
        assertEquals("Results size", 1, results.getResultSize());
    }

    public void testIsMissingOnGenericNested() throws Exception {
        IItemType itemType = RefItem.ITEM_TYPE;
        RefItem nestedItem = (RefItem)itemType.createItem();
        nestedItem.setSingleAbstract(itemType.createItemHandle(UUID.generate(), null));
        nestedItem.setContextId(IContext.PUBLIC);
        nestedItem = (RefItem)getService(IUnlockedRepositoryItemService.class).saveItem(nestedItem);

        RefItem item = (RefItem)itemType.createItem();
        // The outer item's singleAbstract points to the authenticated contributor and its
        // singleItem to nestedItem, whose own singleAbstract is the dangling handle.
        item.setSingleAbstract(getAuthenticatedContributorHandle());
        item.setSingleItem(nestedItem);
        item.setContextId(IContext.PUBLIC);
        item = (RefItem)getService(IUnlockedRepositoryItemService.class).saveItem(item);

        BaseRefItemQueryModel.RefItemQueryModel r = BaseRefItemQueryModel.RefItemQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
        // _isMissing is checked one level down, through singleItem. The outer item is returned
        // only because the nested item's reference has no stored target.
        query.filter(r.singleItem().singleAbstract()._isMissing()._and(r._eq(item)));
        IItemQueryPage results = getQueryService().queryItems(query, new Object[] { }, 1);
        assertEquals("Results size", 1, results.getResultSize());
    }

    /*
     * Selects an enum-valued property
     */
    
    public void testEnum() throws TeamRepositoryException {

        BaseAuditableLinkQueryModel.AuditableLinkQueryModel r = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        AstQuery q = (AstQuery)IDataQuery.FACTORY.newInstance(r);

        // Selects only the referenceType of targetRef, which is an enum-valued attribute, with no
        // filter.
        q.select(r.targetRef().referenceType());
        
        print(q.toJavaString());
        print(q);
        print(sqlGenerator(q).generate());
        
        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();        
        if (isShowingData()) {
            this.print(q.getQueryString());
            this.print(" returned => " + data.getResultSize());
            this.showTime();
        }
    }

    /*
     * Selects an enum that is defined outside the repository service class path
     */
    
    public void testEnumOusideRepoServiceClassPath() throws TeamRepositoryException {

        BaseLogProblemQueryModel.LogProblemQueryModel model = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery q = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        // Selects the problemstate enum column. Nothing is checked, so the method passes as long
        // as queryData completes without an exception.
        q.select(model.problemstate());
        queryData(q);
    }

    /*
     * LIKE with a single quote as escape character
     */
    public void testEscapingWithSingleQuote() throws TeamRepositoryException {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        // The name contains a literal % that later patterns must either escape or cover with a
        // wildcard.
        String uniqueName = uniqueName("Log%name");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        Log savedLog = (Log)getService(ILogService.class).save(log);
        // The saved log is deleted in finally, so it is removed even when the assertion fails.
        try {
            BaseLogQueryModel.LogQueryModel r = BaseLogQueryModel.LogQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
            // The escape character is a single quote, but the pattern contains none, so its %
            // stays a wildcard that also matches the literal %. The itemId equality limits the
            // match to one row.
            query.filter(r.itemId()._eq(savedLog.getItemId())._and(r.name()._like(uniqueName, '\'')));
            IItemQueryPage results = getQueryService().queryItems(query, new Object[] { }, 1);
            assertEquals("Results size", 1, results.getResultSize());
        } finally {
            getService(ILogService.class).delete(savedLog);
        }
    }

    /*
     * Same test as above except that the pattern contains an escaped '%' followed by a wildcard
     */
    public void testEscapingWithSingleQuote2() throws TeamRepositoryException {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log%name");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        Log savedLog = (Log)getService(ILogService.class).save(log);
        try {
            BaseLogQueryModel.LogQueryModel r = BaseLogQueryModel.LogQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
            
            // The suffix is everything after the eight characters of "Log%name". The quote escapes
            // the first % as a literal, and the second % is a wildcard covering "name". For
            // example, Log%name123 gives Log'%%123, which matches it.
            String aPattern = "Log\'%%" + uniqueName.substring("Log%name".length());
            query.filter(r.itemId()._eq(savedLog.getItemId())._and(r.name()._like(aPattern, '\'')));
            IItemQueryPage results = getQueryService().queryItems(query, new Object[] { }, 1);
            assertEquals("Results size", 1, results.getResultSize());
        } finally {
            getService(ILogService.class).delete(savedLog);
        }
    }

    public void testTargetWithMatchDirective() throws TeamRepositoryException {
        IItemType logType = ILogVerticalFactory.LOG_ITEM_TYPE;
        Log log = (Log)logType.createItem();
        String uniqueName = uniqueName("Log%name");
        log.setName(uniqueName);
        log.setContextId(IContext.PUBLIC);
        Log savedLog = (Log)getService(ILogService.class).save(log);
        try {
            BaseLogQueryModel.LogQueryModel r = BaseLogQueryModel.LogQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
            // substring(9) skips one character more than the eight in "Log%name", and with no
            // escape character the % is a wildcard. For example, Log%name123 gives Log%23, which
            // still matches it.
            String aPattern = "Log%" + uniqueName.substring(9);
            query.filter(r.itemId()._eq(savedLog.getItemId())._and(r.name()._like(aPattern)));
            IItemQueryPage results = getQueryService().queryItems(query, new Object[] { }, 1);
            assertEquals("Results size", 1, results.getResultSize());
        } finally {
            getService(ILogService.class).delete(savedLog);
        }
    }

    /*
     * IDataQuery with nothing other than select
     */
    public void testBug99995() throws TeamRepositoryException {
        // Data query that has a select and no filter.
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
        query.select(BaseContributorQueryModel.ContributorQueryModel.ROOT.modified());
        IDataQueryPage page = getQueryService().queryData(query, new Object[] { }, 10);
        // getRow(0) needs at least one contributor row; the first column holds the selected
        // modified timestamp.
        Object timestamp = page.getRow(0).getObject(0);
        print(timestamp);
    }

}
