/*
 * Runs query tests against a remote repository's query service. Item and data queries are built
 * over query models (Team, Contributor, RefItem and others), sent through queryItems and
 * queryData, and checked on the returned items, rows, counts and order. setUp looks up the query,
 * contributor, log and item services before each test. The generic tests loop over the six root
 * models from allPathModels, collect the type names whose query threw, and assert once at the end.
 * Two static maps are shared across instances: the lazily built EClass cache, and ITEM_IDS, which
 * testGenericDataQueries fills and the PK and In tests read. Output is printed only when the
 * querytests.showdata system property is true.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IItemType.IRegistry;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.query.BaseAuditableBaselineQueryModel;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel.ItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.Team;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;
import com.ibm.team.repository.internal.tests.refpatterns.NoRefs;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefItemSubclass;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.internal.tests.refpatterns.query.BaseRefItemQueryModel.RefItemQueryModel;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

public class GenericQueryTestsForServer extends AbstractRemoteServiceTestCase {

	/**
	 * Shared empty argument array that the one-argument queryItems and queryData overloads pass on
	 * for queries that declare no input args.
	 */
	private static final Object[] NO_PARAMS = new Object[0];

	/**
	 * Millisecond timestamps from now(), taken around each query call; they feed only the timing
	 * printed by showTime.
	 */
	private long start, stop;

	/**
	 * Static, so a value set by one test instance is seen by all later instances. The named
	 * constructor sets it, and every print helper checks it first.
	 */
	private static boolean fShowDataFlag= false;
	/**
	 * Filled by setUp and null before it runs, so any test body relying on these needs setUp to
	 * have run first.
	 */
	private IQueryService fQueryService;
	private IRepositoryItemService fItemService;
	private IContributorService contribService;
	private ILogService logService;
	/**
	 * Cache of non-abstract EClasses keyed by EClass name; availableClasses builds it on first use
	 * and keeps it for the life of the JVM.
	 */
	private static HashMap fClasses = null;
	/**
	 * Maps an item type name to a HashSet of item UUIDs. testGenericDataQueries writes it;
	 * testGenericItemPKQueries and testGenericItemInQueries skip any type with no entry or an
	 * empty set, so they only query types already recorded in this JVM.
	 */
	private static HashMap ITEM_IDS= new HashMap();

	public GenericQueryTestsForServer(String name) {
		super(name);
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case; any other value or an absent property turns output off.
		fShowDataFlag = Boolean.getBoolean("querytests.showdata");//$NON-NLS-1$
	}

	/**
	 * Leaves the static show-data flag at whatever value an earlier instance set.
	 */
	public GenericQueryTestsForServer() {
	}

	public void testFirstTimeSetup () {
	};

	private boolean isShowingData() {
		return fShowDataFlag;
	}

	/**
	 * The filter is "root is null OR name is null" on Team; the test passes as long as the service
	 * returns a list rather than throwing.
	 */
	public void testQueryModelContainment() throws TeamRepositoryException {
		IPredicate pred= TeamQueryModel.ROOT.name()._isNull();
		IItemQuery q= IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q.filter(TeamQueryModel.ROOT._isNull()._or(pred));
		IItemQuery q2= IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		q2.filter(TeamQueryModel.ROOT._isNull()._and(pred));
		List items= queryItems(q);
		assertNotNull(items);
	}

	/**
	 * Two public teams share one contributor as a member. The query then puts the string argument
	 * on the left of _eq against members().name(), a multi-valued path, and binds it to the
	 * contributor's name. The UUID suffixes keep names distinct between runs against the same
	 * repository.
	 */
	public void testNestedSubSelects() throws Exception {
		ITeam team1= (ITeam) ITeam.ITEM_TYPE.createItem();
		team1.setName("Team1"+UUID.generate());
		team1.setContextId(IContext.PUBLIC);
		ITeam team2= (ITeam) ITeam.ITEM_TYPE.createItem();
		team2.setName("Team2"+UUID.generate());
		team2.setContextId(IContext.PUBLIC);
		team1= (ITeam) logService.save(team1);
		team2= (ITeam) logService.save(team2);
		ILogContributor contributor= (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
		contributor.setName("Contributor1"+UUID.generate());
		contributor.setUserId(contributor.getName());
		contributor.setContextId(IContext.PUBLIC);
		logService.save(contributor);
		// Edits are made on a working copy of each saved team, and the returned saved state
		// replaces the local reference after each save.
		team1= (ITeam) team1.getWorkingCopy();
		team1.addMember(contributor);
		team2= (ITeam) team2.getWorkingCopy();
		team2.addMember(contributor);
		team1= (ITeam) logService.save(team1);
		team2= (ITeam) logService.save(team2);

		IItemQuery q= IItemQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		// members() goes through a many-valued reference, so a team matches when any one of its
		// members has the given name.
		q.filter(q.newStringArg()._eq(TeamQueryModel.ROOT.members().name()));
		print(((AstQuery)q).toJavaString());

		List items= queryItems(q, new Object[] { contributor.getName() });
		assertNotNull(items);
	}

	/**
	 * Each multi-valued data test returns early, with no assertion, when "Team" is missing from
	 * availableClasses; otherwise it passes as long as the query does not throw.
	 */
	public void testMultiValuedDataQuery1() throws TeamRepositoryException {
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}

		IDataQuery query= IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		// modifiedBy().name() navigates from each team to the contributor that last modified it,
		// so the select joins across a reference.
		query.select(TeamQueryModel.ROOT.stateId(), TeamQueryModel.ROOT.modified(), TeamQueryModel.ROOT.modifiedBy().name());
		start= now();
		IDataQueryPage data= queryData(query);
		stop= now();
		if (isShowingData()) {
			System.out.println(((AstQuery)query).toJavaString()+" returned => "+data.getResultSize()+" data items");
			showTime(stop-start);
			showData(data);
		}
	}

	public void testMultiValuedDataQuery2() throws TeamRepositoryException {
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}

		IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		dataQuery.select(TeamQueryModel.ROOT.name(), TeamQueryModel.ROOT.itemId(), TeamQueryModel.ROOT.modifiedBy().name());
		// Rows come back sorted by team name ascending, which showData prints in page order.
		dataQuery.orderByAsc(TeamQueryModel.ROOT.name());
		start= now();
		IDataQueryPage data= queryData(dataQuery);
		stop= now();
		if (isShowingData()) {
			System.out.println(((AstQuery)dataQuery).toJavaString()+" returned => "+data.getResultSize()+" data items");
			showTime(stop-start);
			showData(data);
		}
	}

	public void testMultiValuedDataQuery3() throws TeamRepositoryException {
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}

		IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(TeamQueryModel.ROOT);
		// max and min over the same column with no grouping produce a single aggregate row.
		dataQuery.select(dataQuery.max(TeamQueryModel.ROOT.modified()), dataQuery.min(TeamQueryModel.ROOT.modified()));
		start= now();
		IDataQueryPage data= queryData(dataQuery);
		stop= now();
		if (isShowingData()) {
			System.out.println(((AstQuery)dataQuery).toJavaString()+" returned => "+data.getResultSize()+" data items");
			showTime(stop-start);
			showData(data);
		}
	}

	public void testGenericItemQuery() throws TeamRepositoryException {
		Object[] parms= new Object[1];
		parms[0]= Integer.valueOf(1);
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}

		TeamQueryModel t= TeamQueryModel.ROOT;
		// No filter is set, so every Team item the caller may see is returned and fetched.
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		start= now();
		List list= queryItems(itemQuery);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	public void testGenericItemQueryWithNullArg1() throws TeamRepositoryException {
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}
		TeamQueryModel t= TeamQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		// The one string argument is bound to null below; the test checks only that the service
		// accepts a null value for a string comparison.
		itemQuery.filter(t.name()._eq(itemQuery.newStringArg()));
		Object[] parms= new Object[1];
		parms[0]= null;
		start= now();
		List list= queryItems(itemQuery, parms);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	/**
	 * Same null-argument case with a date-time argument; unlike the others it does not check
	 * availableClasses first.
	 */
	public void testGenericItemQueryWithNullArg3() throws TeamRepositoryException {
		TeamQueryModel t= TeamQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		itemQuery.filter(t.modified()._eq(itemQuery.newDateTimeArg()));
		Object[] parms= new Object[1];
		parms[0]= null;
		start= now();
		List list= queryItems(itemQuery, parms);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	public void testGenericItemQueryWithNullArg2() throws TeamRepositoryException {
		String typeName= "Contributor";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}
		ContributorQueryModel c= ContributorQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(c);
		itemQuery.filter(c.name()._eq(itemQuery.newStringArg()));
		Object[] parms= new Object[1];
		parms[0]= null;
		start= now();
		List list= queryItems(itemQuery, parms);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	public void testGenericItemQueryWithArgs() throws TeamRepositoryException {
		Object[] parms= new Object[1];
		// "A%" is a LIKE pattern where % matches any run of characters, so it selects names
		// starting with "A".
		parms[0]= "A%";
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}
		TeamQueryModel t= TeamQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		IStringInputArg nameArg= itemQuery.newStringArg();
		// The same input arg appears twice in the filter, so a single parameter value fills both:
		// with "A%", a team matches only when its own name and some member's name both start with
		// "A".
		itemQuery.filter(t.members().name()._like(nameArg)._and(t.name()._like(nameArg)));
		start= now();
		List list= queryItems(itemQuery, parms);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	public void testMultiValuedDataQueryWithArgs() throws TeamRepositoryException {
		Object[] parms= new Object[1];
		parms[0]= "A%";
		String typeName= "Team";
		EClass type= getEClass(typeName);
		if (type == null) {
			print("==>"+typeName+" not available");
			return;
		}
		TeamQueryModel t= TeamQueryModel.ROOT;
		IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(t);
		dataQuery.select(t.name(), t.itemId());
		IStringInputArg nameArg= dataQuery.newStringArg();
		// Same double use of one argument as the item query, but here the name and id columns are
		// returned instead of items.
		dataQuery.filter(t.members().name()._like(nameArg)._and(t.name()._like(nameArg)));
		start= now();
		IDataQueryPage data= queryData(dataQuery, parms);
		stop= now();
		if (isShowingData()) {
			System.out.println(((AstQuery)dataQuery).toJavaString()+" returned => "+data.getResultSize()+" data items");
			showTime(stop-start);
			showData(data);
		}
	}

	/**
	 * The stored item holds one helper, which holds a list containing one NoRefs named
	 * "nested-helper-name". The query walks single -> many -> attribute. The finally block deletes
	 * the item whether the assertion passes or fails.
	 */
	public void testOneOneManyQuery() throws TeamRepositoryException {

		IUnlockedRepositoryItemService unlockedService= (IUnlockedRepositoryItemService)getService
		 (IUnlockedRepositoryItemService.class);
		RefItem newItem = (RefItem)RefItem.ITEM_TYPE.createItem();
		// The helper and its nested list are attached before saveItem, so they are stored as part
		// of the item.
		newItem.setSingleHelper(RefpatternsFactory.eINSTANCE.createRefHelper());
		NoRefs nestedHelper = RefpatternsFactory.eINSTANCE.createNoRefs();
		nestedHelper.setName("nested-helper-name");
		newItem.getSingleHelper().getManyHelpers().add(nestedHelper);
		newItem = (RefItem) unlockedService.saveItem(newItem);

		try {
			RefItemQueryModel r = RefItemQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
			query.filter(r.singleHelper().manyHelpers().name()._eq("nested-helper-name"));
			List items = queryItems(query);
			assertTrue("item found", containsItem(items, newItem));
		}
		finally{
			unlockedService.deleteItem(newItem);
		}
	}

	public void testOneManyOneWithDiscriminationQuery() throws TeamRepositoryException {

		IUnlockedRepositoryItemService unlockedService= (IUnlockedRepositoryItemService)getService
		 (IUnlockedRepositoryItemService.class);
		// Builds a RefItem whose many-valued helper list holds one helper pointing at a
		// RefItemSubclass item, then filters with _isTypeOf on that reference.
		RefItem newItem = (RefItem)RefItem.ITEM_TYPE.createItem();
		RefHelper refHelper = RefpatternsFactory.eINSTANCE.createRefHelper();
		newItem.getManyHelpers().add(refHelper);
		RefItem newItem2 = (RefItem)RefItemSubclass.ITEM_TYPE.createItem();
		// The subclass item is stored before the reference to it is set and before newItem is
		// saved with that reference.
		unlockedService.saveItem(newItem2);
		refHelper.setSingleItem(newItem2);
		newItem = (RefItem) unlockedService.saveItem(newItem);

		try {
			RefItemQueryModel r = RefItemQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
			query.filter(r.manyHelpers().singleItem()._isTypeOf(RefItemSubclass.ITEM_TYPE));
			List items = queryItems(query);
			assertTrue("item found", containsItem(items, newItem));
		}
		finally{
			unlockedService.deleteItem(newItem);
		}
	}

	/**
	 * Matches by item id rather than object equality, so a handle returned by a query counts as
	 * found even though it is a different object from the saved item. It is a linear scan, and a
	 * null handle is rejected up front.
	 */
	private boolean containsItem(List handles, IItemHandle handle) {
		if (handle == null) {
			throw new IllegalArgumentException("The handle should not be null");
		}
		for (int i = 0; i < handles.size(); i++) {
			IItemHandle other = (IItemHandle) handles.get(i);
			if (handle.getItemId().equals(other.getItemId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each root model, selects distinct item ids, records them in ITEM_IDS for the PK and In
	 * tests, and checks that no id repeats. Any exception records the type name and prints its
	 * stack trace, so one bad type does not stop the others.
	 */
	public void testGenericDataQueries() {

		if (isShowingData())
			section("Generic Sanity Test 3");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(each);
			dataQuery.select(each.itemId()).distinct();

			try {
				start= now();
				IDataQueryPage data= queryData(dataQuery);
				stop= now();
				if (isShowingData()) {
					System.out.println(((AstQuery)dataQuery).toJavaString()+" returned => "+data.getResultSize()+" data items");
					showTime(stop-start);
				}

				HashSet set= new HashSet();
				// getSize counts only the rows on the first page that queryData returns (up to
				// 100), so ITEM_IDS holds at most that many ids per type.
				for (int i= 0; i < data.getSize(); i++ ) {
					IDataRow row= data.getRow(i);
					set.add(row.getUUID(0));
				}
				ITEM_IDS.put(typeName, set);
				// The query uses distinct, so the row count equals the set size only when no UUID
				// came back twice.
				assertTrue(data.getSize() == set.size());
			} catch (Exception e) {
				failures.add(typeName);
				e.printStackTrace();
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		// Message example: failures [Team, Party] gives "2 queries failed for -> [Team, Party]".
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	public void testContains() throws TeamRepositoryException {
		TeamQueryModel t= TeamQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		// Selects teams whose member list contains the contributor that last modified that same
		// team.
		itemQuery.filter(t.members()._contains(t.modifiedBy()));
		start= now();
		List list= queryItems(itemQuery);
		stop= now();
		if (isShowingData()) {
			System.out.println("\n"+((AstQuery)itemQuery).toJavaString()+" returned => "+list.size());
			showTime(stop-start);
		}
	}

	/**
	 * Finds the single contributor with user id "ADMIN" and asserts there is exactly one. It then
	 * asks for contributors modified by that id, first with _eq and then with _in over a
	 * one-element argument array, and expects both queries to return something.
	 */
	public void testSingleValuedReferenceQueryWithIn() throws TeamRepositoryException {
		ContributorQueryModel c= ContributorQueryModel.ROOT;
		IItemQuery q= IItemQuery.FACTORY.newInstance(c);
		q.filter(c.userId()._eq("ADMIN"));
		List list= queryItems(q);
		assertTrue(list.size() == 1);
		UUID itemId= ((IItemHandle)list.get(0)).getItemId();
		q= IItemQuery.FACTORY.newInstance(c);
		q.filter(c.modifiedBy().itemId()._eq(q.newUUIDArg()));
		list= queryItems(q, new Object[]{itemId});
		assertFalse(list.isEmpty());
		q= IItemQuery.FACTORY.newInstance(c);
		// A one-element _in array needs one parameter, and the same itemId fills it.
		q.filter(c.modifiedBy().itemId()._in(new IUUID[]{q.newUUIDArg()}));
		list= queryItems(q, new Object[]{itemId});
		assertFalse(list.isEmpty());
	}
	
	/**
	 * The filter starts from Team while the query is rooted at Contributor; the model must reject
	 * this with IllegalArgumentException. Reaching fail means it did not, and the empty catch is
	 * the passing path.
	 */
	public void testContains2() {
		ContributorQueryModel c= ContributorQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(c);
		try {
			itemQuery.filter(TeamQueryModel.ROOT.members()._contains(c));
			fail("An exception should have been thrown");
		} catch (IllegalArgumentException e) {};
	}
	
	/**
	 * Runs the same three-key ascending sort as an item query and as a data query, asserts both
	 * report the same total, then compares the first rows field by field so the two query kinds
	 * must agree on order.
	 */
	public void testQuerySorting() throws TeamRepositoryException {
		Object[] parms= new Object[0];
		TeamQueryModel t= TeamQueryModel.ROOT;
		IItemQuery itemQuery= IItemQuery.FACTORY.newInstance(t);
		// Keys apply in order: itemId first, so name and modified only break ties between equal
		// ids.
		itemQuery.orderByAsc(t.itemId()).orderByAsc(t.name()).orderByAsc(t.modified());
		start= now();
		List list= queryItems(itemQuery);

		IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(t);
		dataQuery.select(t.itemId(), t.name(), t.modified());
		dataQuery.orderByAsc(t.itemId()).orderByAsc(t.name()).orderByAsc(t.modified());
		IDataQueryPage data= queryData(dataQuery, parms);
		assertEquals("different number of items returned by item and data query", list.size(),
		 data.getResultSize());

		int i= 0;
		Object[][] fields= new Object[list.size()][3];
		// Capped at 100 to match the page size queryData requests, so getRow(i) stays within the
		// first data page.
		int sizeToTest;
		if (list.size() > 100)
			sizeToTest= 100;
		else
			sizeToTest= list.size();
		for (int j= 0; j < sizeToTest; j++) {
			// queryItems returns fully fetched items, so the cast is to the Team implementation
			// class rather than a handle.
			Team each= (Team)list.get(j);
			fields[i][0]= each.getItemId().getUuidValue();
			fields[i][1]= each.getName();
			fields[i][2]= each.getModified();
			assertEquals("item id compare", each.getItemId(), data.getRow(i).getUUID(0));
			assertEquals("name compare", each.getName(), data.getRow(i).getString(1));
			assertEquals("modified compare", each.getModified(), data.getRow(i).getTimestamp(2));
			i++;
		}
		stop= now();
		if (isShowingData()) {
			showData(data);
			showTime(stop-start);
		}
	}

	/**
	 * For each root model, selects distinct last-modifier names sorted ascending and checks that
	 * no name repeats; a thrown exception records the type and the loop goes on.
	 */
	public void testGenericDataWithSortQueries() {
		if (isShowingData())
			section("Sorted Data Query");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IDataQuery qc= IDataQuery.FACTORY.newInstance(each);
			qc.select(each.modifiedBy().name()).distinct().orderByAsc(each.modifiedBy().name());
			try {
				start= now();
				IDataQueryPage data= queryData(qc);
				stop= now();
				if (isShowingData()) {
					System.out.println(((AstQuery)qc).toJavaString()+" returned => "+data.getResultSize()+" data items");
					showTime(stop-start);
					showData(data);
				}
				HashSet set= new HashSet();
				for (int i= 0; i < data.getResultSize(); i++ ) {
					IDataRow row= data.getRow(i);
					set.add(row.getString(0));
				}
				assertTrue(data.getResultSize() == set.size());
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Unfiltered item query per root model; it passes when every model's query and fetch complete
	 * without throwing.
	 */
	public void testGenericItemQueries() {
		if (isShowingData()) 
			section("Generic Item Sanity Test 1");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IItemQuery qc= IItemQuery.FACTORY.newInstance(each);
			if (isShowingData())
				System.out.println(((AstQuery)qc).toJavaString());
			try {
				start= now();
				List list= queryItems(qc);
				stop= now();
				if (isShowingData()) {
					System.out.print("\n returned => "+list.size()+" items returned");
					showTime(stop-start);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Same as testGenericItemQueries, but each query sorts by the modifier's name, so the order by
	 * has to join to the contributor.
	 */
	public void testGenericItemWithSortQueries() {
		if (isShowingData())
			section("Generic Item Sanity Test 1 with sort");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			IItemType itemType= AbstractQueryPathModel.getImplementation(each).getItemType();
			String typeName= itemType.getName();
			IItemQuery qc= IItemQuery.FACTORY.newInstance(each);
			qc.orderByAsc(each.modifiedBy().name());
			String q= ((AstQuery)qc).toJavaString();
			if (isShowingData())
				System.out.println(q);
			try {
				start= now();
				List list= queryItems(qc);
				stop= now();
				if (isShowingData()) {
					System.out.print("\n returned => "+list.size()+" items returned");
					showTime(stop-start);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Looks up one recorded id per type by primary key. HashSet iteration order is unspecified, so
	 * which id is used can differ between runs.
	 */
	public void testGenericItemPKQueries() {
		if (isShowingData())
			section("Generic Item Sanity Test 1a");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			IItemType itemType= AbstractQueryPathModel.getImplementation(each).getItemType();
			String typeName= itemType.getName();
			HashSet itemIds= (HashSet)ITEM_IDS.get(typeName);
			if (itemIds == null || itemIds.isEmpty())
				continue;
			IItemQuery qc= IItemQuery.FACTORY.newInstance(each);
			qc.filter(each.itemId()._eq(qc.newUUIDArg()));
			String q= ((AstQuery)qc).toJavaString();

			Object[] parms= new Object[1];
			// One UUID argument was declared, so exactly one parameter is supplied.
			parms[0]= itemIds.iterator().next();

			if (isShowingData())
				System.out.println(q);
			try {
				start= now();
				List list= queryItems(qc, parms);
				stop= now();
				if (isShowingData()) {
					showTime(stop-start);
					showItems(list);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Builds an _in filter with one UUID argument per id, up to 10. For example, a type with 25
	 * recorded ids gets 10 arguments, bound in set iteration order to the first 10 ids.
	 */
	public void testGenericItemInQueries() {
		if (isShowingData())
			section("Generic Item Sanity Test 1b");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			IItemType itemType= AbstractQueryPathModel.getImplementation(each).getItemType();
			String typeName= itemType.getName();
			HashSet itemIds= (HashSet)ITEM_IDS.get(typeName);
			if (itemIds == null || itemIds.isEmpty())
				continue;
			IItemQuery qc= IItemQuery.FACTORY.newInstance(each);
			// Arguments and parameters share this length, so the i-th argument is bound to the
			// i-th id.
			int j= Math.min(10, itemIds.size());
			IUUIDInputArg[] args= new IUUIDInputArg[j];
			Object[] parms= new Object[j];
			Iterator it2= itemIds.iterator();
			for (int i= 0; i < j; i++) {
				args[i]= qc.newUUIDArg();
				parms[i]= it2.next();
			}

			qc.filter(each.itemId()._in(args));
			String q= ((AstQuery)qc).toJavaString();
			if (isShowingData())
				System.out.println(q);
			try {
				start= now();
				int[] parameterTypes= new int[j];
				for (int i= 0; i < j; i++)
					parameterTypes[i]= 2;
				List list= queryItems(qc, parms);
				stop= now();
				if (isShowingData()) {
					showTime(stop-start);
					showItems(list);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Returns the first min(n, set size) elements in set iteration order; for example, a set of 3
	 * with n = 10 gives 3 entries.
	 */
	protected Object[] nParmItemIds(HashSet set, int n) {
		Iterator it= set.iterator();
		int j= Math.min(n, set.size());
		Object[] parms= new Object[j];
		for (int i= 0; i < j; i++)
			parms[i]= it.next();
		return parms;
	}

	/**
	 * For n = 3 this appends "?1, ?2, ?3)"; for n = 0 it appends only ")". The caller writes the
	 * opening parenthesis.
	 */
	protected void addParmsForInOn(StringBuffer buffer, int n) {
		for (int i= 0; i < n; i++ ) {
			buffer.append("?").append(i + 1);
			if (i < n - 1)
				buffer.append(", ");
		}
		buffer.append(")");
	}

	/**
	 * Each query is rooted at the modifiedBy path of a model, so it returns contributors reached
	 * from that item type rather than the items themselves.
	 */
	public void testGenericItem1To1NavigationQueries() {
		if (isShowingData())
			section("Generic Item Sanity Test 2");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IItemQuery qc= IItemQuery.FACTORY.newInstance(each.modifiedBy());
			String q= ((AstQuery)qc).toJavaString();

			try {
				start= now();
				List list= queryItems(qc);
				stop= now();
				if (isShowingData()) {
					System.out.println(q+" returned => "+list.size()+" items returned");
					showTime(stop-start);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * First finds the latest modified timestamp per type through a max aggregate. It then looks up
	 * the items whose modified value equals it, so the date-time argument is checked with a value
	 * the repository itself produced.
	 */
	public void testGenericItemPredicateQueries() {
		if (isShowingData())
			section("Generic Item Sanity Test last modified");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			IItemType itemType= AbstractQueryPathModel.getImplementation(each).getItemType();
			String typeName= itemType.getName();
			IDataQuery qc= IDataQuery.FACTORY.newInstance(each);
			qc.select(qc.max(each.modified()));

			IItemQuery qc2= IItemQuery.FACTORY.newInstance(each);
			qc2.filter(each.modified()._eq(qc2.newDateTimeArg()));
			String q= ((AstQuery)qc2).toJavaString();

			try {
				start= now();
				IDataQueryPage p= queryData(qc);
				// The aggregate has no grouping, so its single value sits in row 0, column 0.
				Object[] parms= { p.getRow(0).getTimestamp(0) };
				List list= queryItems(qc2, parms);
				stop= now();
				if (isShowingData()) {
					System.out.println(q.toString()+" returned => "+list.size()+" items returned");
					showTime(stop-start);
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData()) {
					System.out.println(">>>>ERROR ->"+typeName);
					e.printStackTrace();
				}
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * Distinct modifier names per model; the no-duplicate check runs only when output is on, so
	 * otherwise the test only checks that the query does not throw.
	 */
	public void testGenericDataQueriesWithNavigation() {
		if (isShowingData())
			section("Generic Sanity Test 4");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IDataQuery qc= IDataQuery.FACTORY.newInstance(each);
			qc.select(each.modifiedBy().name()).distinct();
			String q= ((AstQuery)qc).toJavaString();
			try {
				start= now();
				IDataQueryPage data= queryData(qc);
				stop= now();
				if (isShowingData()) {
					System.out.println(q+" returned => "+data.getResultSize()+" data items");
					showTime(stop-start);
					HashSet set= new HashSet();
					for (int i= 0; i < data.getResultSize(); i++ ) {
						IDataRow row= data.getRow(i);
						set.add(row.getString(0));
					}

					assertTrue(data.getResultSize() == set.size());
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	/**
	 * count over itemId per model; as in the navigation test, the row checks run only when output
	 * is on.
	 */
	public void testGenericAggDataQueries() {
		if (isShowingData())
			section("Generic Sanity Test 3");
		Iterator it= allPathModels().iterator();
		List failures= new ArrayList();

		while (it.hasNext()) {
			ItemQueryModel each= (ItemQueryModel)it.next();
			String typeName= AbstractQueryPathModel.getImplementation(each).getItemType().getName();
			IDataQuery dataQuery= IDataQuery.FACTORY.newInstance(each);
			dataQuery.select(dataQuery.count(each.itemId()));
			try {
				start= now();
				IDataQueryPage dataQueryPage= queryData(dataQuery);
				stop= now();
				if (isShowingData()) {
					showAggData(dataQueryPage, ((AstQuery)dataQuery).toJavaString());
					showTime(stop-start);

					HashSet set= new HashSet();
					for (int i= 0; i < dataQueryPage.getResultSize(); i++ ) {
						IDataRow row= dataQueryPage.getRow(i);
						// getInt is autoboxed before going into the set.
						set.add(row.getInt(0));
					}

					assertTrue(dataQueryPage.getResultSize() == set.size());
				}
			} catch (Exception e) {
				failures.add(typeName);
				if (isShowingData())
					System.out.println(">>>>ERROR ->"+typeName);
			}
		}
		assertTrue(assertionMsg(failures), failures.isEmpty());
	}

	public void testLast() {
	}

	private String assertionMsg(List failures) {
		StringBuffer buffer= new StringBuffer();
		buffer.append(failures.size());
		buffer.append(" queries failed for -> [");
		Iterator it= failures.iterator();
		while (it.hasNext()) {
			buffer.append(it.next());
			if (it.hasNext())
				buffer.append(", ");
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Array-based variant: each element of data must be an Object[] row, and only the first value
	 * of the first row is printed after the query text.
	 */
	public void showAggData(Object[] data, String query) {
		if (!isShowingData())
			return;
		if (data.length == 0) {
			System.out.println("---> no data returned!");
			return;
		}
		StringBuffer buffer= new StringBuffer();

		Object[] values= (Object[])data[0];
		buffer.setLength(0);
		buffer.append(query).append(" = > ").append(values[0]);
		System.out.println(buffer.toString());
	}

	/**
	 * Each element must be an Object[]; a null row prints only its 0-based index.
	 */
	public void showData(Object[] data) {
		if (!isShowingData())
			return;
		if (data.length == 0) {
			print("---> no data returned!");
			return;
		}
		print("\n");
		StringBuffer buffer= new StringBuffer();

		for (int i= 0; i < data.length; i++ ) {
			Object[] values= (Object[])data[i];
			buffer.setLength(0);
			buffer.append(i).append(". ");
			if (values != null)
				for (int j= 0; j < values.length; j++ ) {
					buffer.append(values[j]);
					if (j + 1 < values.length)
						buffer.append(", ");
				}
			print(buffer);
		}
	}

	/**
	 * Numbers items from 1, unlike the page printers, which number rows from 0.
	 */
	public void showItems(List items) {
		if (!isShowingData())
			return;
		if (items.size() == 0) {
			print("---> no data returned!");
			return;
		}
		System.out.println("\n");
		int i= 0;
		StringBuffer buffer= new StringBuffer();
		Iterator iter= items.iterator();
		while (iter.hasNext()) {
			buffer.setLength(0);
			i++ ;
			buffer.append(i).append(". ").append(iter.next());
			System.out.println(buffer.toString());
		}
	}

	private long now() {
		return System.currentTimeMillis();
	}

	private void showTime(long time) {
		if (isShowingData())
			print("   time: "+toSeconds(time));
	}

	/**
	 * The long argument widens to float and is divided as float, so 1500 ms prints as "1.5s".
	 */
	private String toSeconds(float milliSecs) {
		StringBuffer buffer= new StringBuffer();
		buffer.append(milliSecs / 1000).append("s");
		return buffer.toString();
	}

	public IQueryService queryService() {
		return fQueryService;
	}

	public IRepositoryItemService itemService() {
		return fItemService;
	}

	@Override
	protected void setUp() {
		// All lookups run before the assertions, so a missing service is reported by name rather
		// than surfacing later as a null dereference inside a test.
		fQueryService= (IQueryService)getService(IQueryService.class);
		contribService= (IContributorService)getService(IContributorService.class);
		logService= (ILogService) getService(ILogService.class);
		fItemService= getRepoItemService();
		assertNotNull("Cannot continue without an Item service", fItemService);
		assertNotNull("Contrib Service must not be null", contribService);
		assertNotNull("Cannot continue without a Query service", fQueryService);
	}

	private void section(String title) {
		String bars= "----------------------------------";
		if (isShowingData()) {
			StringBuffer buffer= new StringBuffer();
			buffer.append(bars).append(title).append(bars);
			print(buffer.toString());
		}
	}

	private void print(String text) {
		if (isShowingData())
			System.out.println(text);
	}

	private void print(StringBuffer buffer) {
		if (isShowingData())
			System.out.println(buffer);
	}

	private EClass getEClass(String name) {
		return (EClass)availableClasses().get(name);
	}

	/**
	 * Both registries are merged into one map. When an auditable and a simple type share an EClass
	 * name, the simple one is put second and replaces it.
	 */
	private HashMap availableClasses() {
		if (fClasses == null) {
			fClasses= new HashMap();
			addAuditables(fClasses);
			addSimpleItems(fClasses);
		}
		return fClasses;
	}

	private void addAuditables(HashMap map) {
		// Scans every registered item type; only auditable types that adapt to a non-abstract
		// EClass are kept.
		Iterator it= Arrays.asList(IRegistry.INSTANCE.getAllItemTypes()).iterator();
		while (it.hasNext()) {
			IItemType itemType= (IItemType)it.next();
			if (itemType.isAuditable()) {
				final EClass eClass= (EClass) itemType.getAdapter(EClass.class);
				if (!eClass.isAbstract())
					map.put(eClass.getName(), eClass);
			}

		}
	}

	private void addSimpleItems(HashMap map) {
		// Same scan as addAuditables, filtered on isSimple instead.
		Iterator it= Arrays.asList(IRegistry.INSTANCE.getAllItemTypes()).iterator();
		while (it.hasNext()) {
			IItemType itemType= (IItemType)it.next();
			if (itemType.isSimple()) {
				final EClass eClass= (EClass) itemType.getAdapter(EClass.class);
				if (!eClass.isAbstract())
					map.put(eClass.getName(), eClass);
			}
		}
	}

	protected List queryItems(IItemQuery itemQuery)
			throws TeamRepositoryException {
		return queryItems(itemQuery, NO_PARAMS);
	}

	/**
	 * Collects every handle across pages of 100 through the page token, then fetches full items in
	 * batches of at most 2048. The handle array is sized from getResultSize, so the total must
	 * match the pages returned.
	 */
	protected List queryItems(IItemQuery itemQuery, Object[] parameters)
			throws TeamRepositoryException {
		IItemQueryPage page = queryService().queryItems(itemQuery, parameters, 100);
		int j = 0;
		ItemHandle [] handles= new ItemHandle[page.getResultSize()];
		for (int i = 0; i < page.getSize(); i++) {
			handles[j++]= (ItemHandle) page.getItemHandles().get(i);
		}
		// Each later page is requested with the previous page's token and its next start position.
		while (page.hasNext()) {
			page = (IItemQueryPage) queryService().fetchPage(page.getToken(),
					page.getNextStartPosition(), 100);
			for (int i = 0; i < page.getSize(); i++) {
				handles[j++]= (ItemHandle) page.getItemHandles().get(i);
			}
		}
		List fetchedItems = new ArrayList(handles.length);
		// Worked example: 5000 handles give batches of 2048, 2048 and 904, with handleIndex
		// reaching 2048, 4096 and 5000. With 2048 or fewer, the whole array goes in one call.
		int handleIndex = 0;
		// fetch the items in batches of at most 2048 handles
		do {
			ItemHandle[] queryArray;
		    if (handles.length <= 2048) {
		        queryArray = handles;
		        handleIndex += handles.length;
		    } else {
		        int copyLen = Math.min(2048, handles.length - handleIndex);
		        queryArray = new ItemHandle[copyLen];
		        System.arraycopy(handles, handleIndex, queryArray, 0, copyLen);
		        handleIndex += copyLen;
		    }
		    // Retrieved items are appended in batch order, so the result follows the order of the
		    // handles.
		    fetchedItems.addAll(itemService().fetchItemsPermissionAware(queryArray, null).getRetrievedItems());
		} while (handles.length > handleIndex);
		return fetchedItems;
	}

	protected IDataQueryPage queryData(IDataQuery dataQuery)
			throws TeamRepositoryException {
		return queryData(dataQuery, NO_PARAMS);
	}

	/**
	 * Returns only the first page, up to 100 rows; callers see the full count only through
	 * getResultSize.
	 */
	protected IDataQueryPage queryData(IDataQuery dataQuery,
			Object[] parameters) throws TeamRepositoryException {
		return queryService().queryData(dataQuery, parameters, 100);
	}

	/**
	 * The empty check uses the total result size, but only rows on this page are printed, each
	 * read with getObject and numbered from 0.
	 */
	public void showData(IDataQueryPage dataPage) {
		if (!isShowingData())
			return;
		if (dataPage.getResultSize() == 0) {
			System.out.println("---> no data returned!");
			return;
		} else {
			System.out.println("\n");
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < dataPage.getSize(); i++) {
			IDataRow row = dataPage.getRow(i);
			buffer.setLength(0);
			buffer.append(i).append(". ");
			for (int j = 0; j < dataPage.getDataFields().size(); j++) {
				buffer.append((Object) row.getObject(j));
				if (j + 1 < dataPage.getDataFields().size())
					buffer.append(", ");
			}
			System.out.println(buffer.toString());
		}
	}

	/**
	 * Each column's code in returnTypes picks the typed accessor through getData, so the array
	 * needs one entry per selected field. Only the rows of the current page are printed.
	 */
	public void showData(IDataQueryPage dataPage, int[] returnTypes) {
		if (!isShowingData())
			return;
		if (dataPage.getResultSize() == 0) {
			System.out.println("---> no data returned!");
			return;
		} else {
			System.out.println("\n");
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < dataPage.getSize(); i++) {
			IDataRow row = dataPage.getRow(i);
			buffer.setLength(0);
			buffer.append(i).append(". ");
			for (int j = 0; j < dataPage.getDataFields().size(); j++) {
				buffer.append(getData(row, j, returnTypes));
				if (j + 1 < dataPage.getDataFields().size())
					buffer.append(", ");
			}
			System.out.println(buffer.toString());
		}
	}

	// the type code of each column selects the row accessor
	private Object getData(IDataRow row, int position, int[] types) {
		// Example: types {2, 4} read column 0 with getString and column 1 with getUUID; codes
		// outside 0 to 6 fall back to getObject.
		switch (types[position]) {
		case 0:
			return row.getInt(position);
		case 1:
			return row.getBoolean(position);
		case 2:
			return row.getString(position);
		case 3:
			return row.getTimestamp(position);
		case 4:
			return row.getUUID(position);
		case 5:
			return row.getDecimal(position);
		case 6:
			return row.getLong(position);
		default:
			return row.getObject(position);
		}
	}

	/**
	 * Reads the first column of the first row as a long, which fits the single count row from
	 * testGenericAggDataQueries.
	 */
	public void showAggData(IDataQueryPage data, String query) {
		if (!isShowingData())
			return;
		if (data.getResultSize() == 0) {
			System.out.println("---> no data returned!");
			return;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.setLength(0);
		buffer.append(query).append(" = > ").append(data.getRow(0).getLong(0));
		System.out.println(buffer.toString());
	}

	/**
	 * Builds a new list on each call; its order sets the order in which the generic tests run the
	 * models and list failed type names.
	 */
	private List allPathModels() {
		List list= new ArrayList();
		list.add(BaseAuditableBaselineQueryModel.AuditableBaselineQueryModel.ROOT);
		list.add(BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT);
		list.add(ContributorQueryModel.ROOT);
		list.add(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT);
		list.add(TeamQueryModel.ROOT);
		list.add(BasePartyQueryModel.PartyQueryModel.ROOT);
		return list;
	}
}
