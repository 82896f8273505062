/*
 * Base class for query tests that turns AST and item queries into SQL with SqlQueryGenerator and
 * runs them against the repository's query and item services. setUp must run first: it looks up
 * the services that the query helpers, the SQL generator and the database-provider checks all
 * read. The query helpers page through results, and item queries then load full items with
 * permission checks. Static flags control whether queries run at all, whether read access control
 * is applied, and whether results are printed. Team ids and item classes are cached in static
 * collections shared by every instance.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQuery;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQueryGenerator;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.ITeam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class AbstractSqlGenTestCase extends AbstractRepositoryServiceTest {

	/**
	 * Passed as the parameter array by the helper overloads that take no parameters.
	 */
	protected static final Object[] NO_PARAMS = new Object[0];
	/**
	 * Filled once by allTeamIds and shared by all instances, because the field is static.
	 */
	protected static final List TEAM_IDS = new ArrayList();
	
	// context UUIDs, for use with Read Access Control tests...
	static final String PUBLIC =  "_8lNyYNwSEd2pIJ5QVwgQGg";
	/**
	 * Together with PUBLIC, these are the three context ids passed to the SQL generator when read
	 * access control is on.
	 */
	static final String CONTEXT_1 = "_A4ZSsM0IEd2QZMpdHsqrtA";
	static final String CONTEXT_2 = "_ubLyEvbsEd2djsN6zNj8Vg";
	
	// used to time query execution under timing tests
	protected Timestamp start;
	/**
	 * Set by subclasses around a timed query; showTime() reads both, so both must be set before
	 * calling it.
	 */
	protected Timestamp stop;

	// flag indicates if test output should include dumps of queries and data
	protected static boolean fShowDataFlag = false;
		
	// flag indicates if to do read access control
	protected static boolean fReadAccessControlFlag = true;

	// flag to turn on false, to skip runing all AST queries (does only sql generation, no svr tests)
	protected static boolean fRunAstQueryFlag = true;

	// default page size
	protected static int PAGE_SIZE = 250;
	/**
	 * When true, showDataQueryResult stops walking rows once its counter reaches fLimit.
	 */
	protected static boolean fLimitFlag = false;
	protected static int fLimit = 100; 

	// current services needed by all tests
	protected IQueryService fQueryService2;
	/**
	 * Looked up in setUp, and not used by any helper here.
	 */
	protected IServerQueryService fNoCachingQueryService;
	protected IRepositoryItemService fItemService;
	protected IContributorService contribService;
	protected IMappingService mappingService;
	/**
	 * Needed by the SQL generator and by every database-provider check.
	 */
	protected IComponentMetadataProviderManagerService cmpms;

	// non-abstract auditable and simple item classes, by name
	private static HashMap fClasses;
	
	
	/**
	 * Boolean.getBoolean is true only when the property's value is "true", ignoring case. Because
	 * the flag is static, the most recently built instance sets it for all of them.
	 */
	public AbstractSqlGenTestCase(String name) {
		super(name);
		fShowDataFlag = Boolean.getBoolean("querytests.showdata");
	}
	
	/**
	 * @return whether test output includes dumps of queries and data
	 */
	protected boolean isShowingData() {
		return fShowDataFlag;
	}

	protected boolean isRunningAstQuery() {
		return fRunAstQueryFlag;
	}

	protected boolean isReadAccessControl() {
		return fReadAccessControlFlag;
	}
	
	protected SqlQueryGenerator sqlGenerator(AstQuery  q)  throws TeamRepositoryException {
		return sqlGenerator(q, isReadAccessControl());
	}

	/**
	 * With read access on, the generator also gets true and the three context ids. Otherwise it
	 * uses the three-argument constructor and checks no contexts.
	 */
	protected SqlQueryGenerator sqlGenerator(AstQuery  q, boolean readAccessFlag)  throws TeamRepositoryException {
		if (readAccessFlag) {
			return new SqlQueryGenerator(cmpms, mappingService, q, true, contextIds());			
		} else {
			return new SqlQueryGenerator(cmpms, mappingService, q);
		}
	}
	
	private String[] contextIds() {
		String[] ids = { PUBLIC, CONTEXT_1, CONTEXT_2 };
		return ids;
	}

	/**
	 * Takes the first min(n, size) elements in the set's iteration order. For example, n = 5 with
	 * 3 ids gives a 3-element array, and an empty set gives an empty array.
	 */
	protected Object[] nParmItemIds(HashSet aSet, int n) {
		Iterator it = aSet.iterator();
		int j = Math.min(n, aSet.size());
		Object[] parms = new Object[j];
		for (int i = 0; i < j; i++) {
			parms[i] = it.next();
		}
		return parms;
	}

	/**
	 * Appends numbered placeholders and the closing parenthesis; the caller must already have
	 * written "(". For n = 3 it appends "?1, ?2, ?3)", and for n = 0 only ")".
	 */
	protected void addParmsForInOn(StringBuffer b, int n) {
		for (int i = 0; i < n; i++) {
			b.append("?").append(i+1);
			if (i < n-1) {b.append(", ");}
		}
		b.append(")");
	}


	/**
	 * fetch all team areas
	 * @throws TeamRepositoryException 
	 */
	protected List allTeamIds() throws TeamRepositoryException {
		// Runs the query only while the cache is empty. If it returns no rows, or queries are
		// turned off so queryData gives an empty result, the query runs again on the next call.
		if (TEAM_IDS.isEmpty()) {
			BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;		
			AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
			q.select(t.itemId());
			IDataQueryPage data = queryData(q);	
			for (int i=0; i < data.getResultSize(); i++) {
				IDataRow row = data.getRow(i);	
				TEAM_IDS.add(row.getObject(0));
			}
		}
		return TEAM_IDS;
	}

	/**
	 * Fetches every team item and returns the first one. The list must not be empty, otherwise
	 * get(0) throws.
	 */
	protected ITeam getOneTeam()  throws TeamRepositoryException {		
	BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;		
	AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(t);
	List aList = queryItems(q);
	return (ITeam)aList.get(0);
}
	
	/**
	 * True for the Contributor, Team and Party item types.
	 */
	protected boolean isPartyOrSubclass(IDynamicQueryModel m) {
		if (isModelFor(m, "Contributor")) { return true;}
		if (isModelFor(m, "Team")) { return true;}
		if (isModelFor(m, "Party")) { return true;}
		return false;
	}
	
	/**
	 * Compares the item type name exactly and with case, so "team" does not match "Team".
	 */
	protected boolean isModelFor(IDynamicQueryModel m, String aName) {
		if (m.getItemType().getName().equals(aName)){
			return true;
		}
		return false;
	}

	//
	// --- various utility methods for debugging independent of query type ---
	//
	
	/**
	 * show data
	 */
	public void showAggData(Object[] anArray, String aQuery) {
		if (!isShowingData()) {return;}
		
		if (anArray.length == 0 ) {
			System.out.println("---> no data returned!");
			return;
		}
		
		StringBuffer b = new StringBuffer();
		Object[] anArray2 = (Object[]) anArray[0];
		b.setLength(0);
		b.append(aQuery).append(" = > ").append(((Object)anArray2[0]));
		System.out.println(b.toString());
	}
	
	/**
	 * show data
	 */
	public void showData(Object[] anArray) {
		if (!isShowingData()) {return;}
		
		if (anArray.length == 0 ) {
			print("---> no data returned!");
			return;
		}
		
		print("\n");
		
		int i, j;
		StringBuffer b = new StringBuffer();
		Object[] anArray2;
		for (i=0; i < anArray.length; i++) {
			anArray2 = (Object[]) anArray[i];
			b.setLength(0);
			b.append(i).append(". ");
			if (anArray2 != null) {
				for (j = 0; j < anArray2.length; j++) {
					b.append(anArray2[j]);
					if (j+1 < anArray2.length) { b.append(", "); }
				}
			}
			print(b);
		}
	}
	
	/**
	 * show data
	 */
	public void showItems(List items) {
		if (!isShowingData()) {return;}
		
		if (items.size() == 0 ) {
			print("---> no data returned!");
			return;
		}
		
		System.out.println("\n");
		
		int i = 0;
		StringBuffer b = new StringBuffer();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			b.setLength(0);
			i++;
			b.append(i).append(". ").append(iter.next());
			System.out.println(b.toString());			
		}
	}
	
	protected void showTime(){
		showTime(stop.getTime() - start.getTime());
	}
	
	protected void showTime(long time){
		if (isShowingData()) {
			print("   time: " + toSeconds(time));
		}
	}
	
	/**
	 * Divides by 1000 as a float, so 1500 ms gives "1.5s".
	 */
	protected String toSeconds(float milliSecs) {
		StringBuffer b = new StringBuffer();
		b.append(milliSecs / (float)1000).append("s");
		return b.toString();
	}
	
	public IQueryService queryService2() {
		return fQueryService2;
	}
	
	public IServerQueryService noCachingQueryService() {
		return fNoCachingQueryService;
	}
	
	public IRepositoryItemService itemService() {
	  return fItemService;
	}
	
	/**
	 * Walks every page through the token and next start position, fetching pageSize rows at a
	 * time. The counter c starts at 1 and rises after each row. With fLimitFlag on and fLimit =
	 * 100, the walk ends after 99 rows, when c reaches 100. The second limit check is needed
	 * because the inner break leaves only the for loop.
	 */
	protected void showDataQueryResult (IDataQueryPage dataQueryPage, int pageSize)
    	throws TeamRepositoryException {	 

	  IDataQueryPage page = dataQueryPage;
	  boolean hasNext = false;
	  int n = page.getDataFields().size();
	  int s = page.getResultSize();
	  
	  if (fShowDataFlag) {
		  print("Total number of data rows returned: " + s);
	  }
	  int c = 1;
	  
	  do {
		  for (int i = 0; i < page.getSize(); i++) {
			  if (fShowDataFlag) {
				  IDataRow aRow = page.getRow(i);
				  showRow(aRow, c, n);
			  }
			  c++;
			  if (fLimitFlag && (c >= fLimit)) { break; }
		  }
		  if (fLimitFlag && (c >= fLimit)) { break; }
		  hasNext = page.hasNext();
		  if (hasNext) {
			  page = (IDataQueryPage)queryService2().fetchPage(page.getToken(), page.getNextStartPosition(), pageSize);
		  }
	  } while (hasNext);
  }
  
	/**
	 * Prints the first n columns of the row as strings, after its 1-based number.
	 */
	protected void showRow(IDataRow aRow, int row, int n) {
		StringBuffer b = new StringBuffer();
		b.append(row).append(". ");
		for (int i = 0; i < n; i++) {
			b.append(aRow.getString(i));
			if (i < n-1) {b.append(", ");}
		}
		print(b);
	}

	protected void print(SqlQuery q ) {
		if (!isShowingData()) {return;}
		System.out.println(q.query());
		System.out.println(q.outputShape());
	}

	protected void print(Map aMap) {
		if (!isShowingData()) {return;}
		StringBuffer b = new StringBuffer();
		Map.Entry each;
		for (Iterator it = aMap.entrySet().iterator(); it.hasNext();) {
			each = (Map.Entry) it.next();
			b.append(each.getKey()).append(" => ").append(each.getValue());
			if (it.hasNext()) { b.append("\n"); }
		}
		System.out.println(b.toString());			
	}
	
	protected void print(Object ... args ) {
		if (!isShowingData()) {return;}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			b.append(args[i]);
		}
		System.out.println(b.toString());
	}

	/**
	 * Each print call checks the show-data flag itself, so nothing appears when it is off.
	 */
	protected void print(AstQuery q ) {
		print("--------");
		print(q.toJavaString());
		print("--------");
		print(q.toDynamicJavaString());
		print("--------");
	}

	protected void print(StringBuffer b) {
		if (!isShowingData()) {return;}
		System.out.println(b);
	}

	
	/**
	 * Lowercases the SQL so upper-case keywords also match. It counts the places where the token
	 * "left" is directly followed by "outer". For example, "SELECT … LEFT OUTER JOIN a … LEFT
	 * OUTER JOIN b" gives 2, and a bare "left join" is not counted.
	 */
	protected int numberOfLeftOuterJoins(String sql){
		VapStringReader r = new VapStringReader(sql.toLowerCase());
		int i = 0;
		while(r.hasNext()){
			r.skipUpToSubString("left");
			if (r.atEnd()) {return i;}
			if (r.nextToken().equals("left") && r.nextToken().equals("outer")) {
				i++;
			}
		}
		return i;
	}
	
	protected EClass getEClass(String aName) {
		return (EClass) availableClasses().get(aName);
	}
	
	/**
	 * Built lazily on first use and kept in a static map. Simple items are added after auditables,
	 * so if a simple class has the same name as an auditable one, it replaces it.
	 */
	protected HashMap availableClasses(){
		if (fClasses == null) {
			fClasses = new HashMap();
			addAuditables(fClasses);
			addSimpleItems(fClasses);
		}
		return fClasses;
	}
	
	/**
	 * Adds only concrete classes of auditable item types, keyed by their EClass name.
	 */
	protected void addAuditables(HashMap aMap) {
		Iterator it = Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes()).iterator();
		while (it.hasNext()) {
			IItemType itemType = (IItemType)it.next();
			if (itemType.isAuditable()) {
				EClass aClass = (EClass)itemType.getAdapter(EClass.class);
				if (!aClass.isAbstract()) { aMap.put(aClass.getName(), aClass); }
			}
		}
	}
	
	protected void addSimpleItems(HashMap aMap) {
		Iterator it = Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes()).iterator();
		while (it.hasNext()) {
			IItemType itemType = (IItemType)it.next();
			if (itemType.isSimple()) {
				EClass aClass = (EClass)itemType.getAdapter(EClass.class);
				if (!aClass.isAbstract()) { aMap.put(aClass.getName(), aClass); }
			}
		}
	}
	
	/**
	 * Collects handles 100 at a time, keeping at most 2048. It then loads the items through the
	 * permission-aware fetch and returns only the items that were retrieved. When queries are off
	 * it returns an empty list.
	 */
	protected List queryItems(AstQuery astQuery) throws TeamRepositoryException {
		return queryItems(astQuery, NO_PARAMS);
	}


	protected List queryItems(AstQuery astQuery, Object[] parameters)
			throws TeamRepositoryException {
		if (!isRunningAstQuery()) { return new ArrayList(); }
		IItemQueryPage page = queryService2().queryItems(astQuery, parameters, 100);
		int j = 0;
		ItemHandle[] anArray = new ItemHandle[Math.min(page.getResultSize(),2048)];
		for (int i=0; (i < page.getSize()) && (j < 2048); i++) {
			anArray[j++] = (ItemHandle)page.getItemHandles().get(i);
		}
		while (page.hasNext()) {
			page = (IItemQueryPage) queryService2().fetchPage(
					page.getToken(), page.getNextStartPosition(), 100);
			for (int i=0; (i < page.getSize()) && (j < 2048); i++) {
				anArray[j++] = (ItemHandle)page.getItemHandles().get(i);
			}
		}
		return itemService().fetchItemsPermissionAware(anArray, null).getRetrievedItems();
	}

	/**
	 * Same flow as the AstQuery overload, but the array is sized to the full result size with no
	 * 2048 cap.
	 */
	protected List queryItems(IItemQuery itemQuery, Object[] parameters)
			throws TeamRepositoryException {
		if (!isRunningAstQuery()) { return new ArrayList(); }

		IItemQueryPage page = queryService2().queryItems(itemQuery, parameters, 100);
		int j = 0;
		ItemHandle[] anArray = new ItemHandle[page.getResultSize()];
		for (int i=0; i < page.getSize(); i++) {
			anArray[j++] = (ItemHandle)page.getItemHandles().get(i);
		}
		while (page.hasNext()) {
			page = (IItemQueryPage) queryService2().fetchPage(
					page.getToken(), page.getNextStartPosition(), 100);
			for (int i=0; i < page.getSize(); i++) {
				anArray[j++] = (ItemHandle)page.getItemHandles().get(i);
			}
		}
		return itemService().fetchItemsPermissionAware(anArray, null).getRetrievedItems();
	}

	protected IDataQueryPage queryData(AstQuery astQuery) throws TeamRepositoryException {
		return queryData(astQuery, NO_PARAMS);
	}

	/**
	 * Returns only the first page of up to PAGE_SIZE rows; callers page further themselves, for
	 * example through showDataQueryResult.
	 */
	protected IDataQueryPage queryData(AstQuery astQuery, Object[] parameters)
			throws TeamRepositoryException {
		if (!isRunningAstQuery()) { return IDataQueryPage.EMPTY_RESULT; }
		return queryService2().queryData(astQuery, parameters, PAGE_SIZE);
	}
	
	/**
	 * show data
	 */
	public void
	showData(IDataQueryPage dataPage)
	{
		if (dataPage.getResultSize() == 0)
		{
			System.out.println("---> no data returned!");
			return;
		}
		
		System.out.println("\n");
		
		int i, j;
		StringBuffer b = new StringBuffer();
		IDataRow row;
		for (i = 0; i < dataPage.getSize(); ++i)
		{
			row = dataPage.getRow(i);
			b.setLength(0);
			b.append(i).append(". ");
			for (j = 0; j < dataPage.getDataFields().size(); ++j)
			{
				b.append(row.getObject(j));
				if (j+1 < dataPage.getDataFields().size())
				{
					b.append(", ");
				}
			}
			System.out.println(b.toString());			
		}
	}
	
	
	/**
	 * show data using returnTypes to apply typed getters
	 */
	public void
	showData (IDataQueryPage dataPage, int [] returnTypes)
	{
		if (dataPage.getResultSize() == 0)
		{
			System.out.println("---> no data returned!");
			return;
		}
		
		System.out.println("\n");
		
		int i, j;
		StringBuffer b = new StringBuffer();
		IDataRow row;
		for (i = 0; i < dataPage.getSize(); ++i)
		{
			row = dataPage.getRow(i);
			b.setLength(0);
			b.append(i).append(". ");
			for (j = 0; j < dataPage.getDataFields().size(); ++j)
			{	
				b.append(getData(row, j, returnTypes));
				if (j+1 < dataPage.getDataFields().size())
				{
					b.append(", ");
				}
			}
			System.out.println(b.toString());			
		}
	}
	
	/**
	 * Maps each column's type code to a typed getter: 0 int, 1 boolean, 2 string, 3 timestamp, 4
	 * UUID, 5 decimal, 6 long. Any other code falls back to getObject. For example, types {2, 6}
	 * read column 0 as a string and column 1 as a long.
	 */
	protected Object getData(IDataRow row, int position, int [] types) {
		switch(types[position]) {
			case 0:	return row.getInt(position);
			case 1: return row.getBoolean(position);
			case 2: return row.getString(position);
			case 3: return row.getTimestamp(position);
			case 4: return row.getUUID(position);
			case 5: return row.getDecimal(position);
			case 6: return row.getLong(position);
		}
		return row.getObject(position);
	}
	
		public void
		showAggData(IDataQueryPage data, String aQuery)
		{
			if (!isShowingData()) {return;}
			
			if (data.getResultSize() == 0 )
			{
				System.out.println("---> no data returned!");
				return;
			}
			
			StringBuffer b = new StringBuffer();
			b.setLength(0);
			b.append(aQuery).append(" = > ").append(data.getRow(0).getLong(0));
			System.out.println(b.toString());
		}

	protected List<IDynamicItemQueryModel> allPathModels() {
		return allPathModels(true);
	}
	
	/**
	 * Keeps auditable or simple item types that have a query model. When the flag is false,
	 * configuration-aware types are skipped before that test.
	 */
	protected List<IDynamicItemQueryModel> allPathModels(boolean includeConfigurationAwareModels) {
		Iterator<IItemType> it = Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes()).iterator();
		List<IDynamicItemQueryModel> aList = new ArrayList<IDynamicItemQueryModel>();
		while (it.hasNext()) {
			IItemType itemType = it.next();
			if(!includeConfigurationAwareModels && itemType.isConfigurationAware()){
				continue;
			}
			if ((itemType.isAuditable() || itemType.isSimple()) && (itemType.getQueryModel() != null)) {
				aList.add(itemType.getQueryModel());
			}
		}
		return aList;
	}
	
	protected List<IDynamicQueryModel> allDynamicPathModels() {
		return allDynamicPathModels(true);
	}
	
	/**
	 * Unlike allPathModels, it keeps any type with a query model, whatever its kind. If a type
	 * fails while its model is read, the type is skipped and its name is printed, and the scan
	 * carries on.
	 */
	protected List<IDynamicQueryModel> allDynamicPathModels(boolean includeConfigurationAwareModels) {
		Iterator<IItemType> it = Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes()).iterator();
		List<IDynamicQueryModel> aList = new ArrayList<IDynamicQueryModel>();
		IDynamicQueryModel dqm = null;
		IItemType itemType = null;
		while (it.hasNext()) {
			try {
				itemType = it.next();
				if(!includeConfigurationAwareModels && itemType.isConfigurationAware()){
					continue;
				}
				dqm = itemType.getQueryModel();
			} catch (Throwable e) {
				dqm = null;
				print("====> getQueryModel failed: " + (itemType == null ? null : itemType.getName()));				
			}
			
			if (dqm != null ) { aList.add(dqm);}
			
		}
		return aList;
		
	}
	
	/**
	 * Returns null when the class name is not in availableClasses or when getting the model
	 * throws.
	 */
	protected IDynamicQueryModel getDynamicQueryModelFor(String aClassName) {
		
		IDynamicQueryModel dqm = null;
		
		try {
			
			EClass aClass = getEClass(aClassName);
			if (aClass != null) {
				dqm = (IDynamicQueryModel)ItemUtil.itemTypeFor(aClass).getQueryModel();
			} 
			
		} catch (Throwable e) {
			dqm = null;
		}
		
		return dqm;
	}
	

	
	protected List queryItems(IItemQuery astQuery) throws TeamRepositoryException {
		return queryItems(astQuery, NO_PARAMS);
	}
	
	
	
	protected IDataQueryPage queryData(IDataQuery dataQuery) throws TeamRepositoryException {
		return queryData(dataQuery, NO_PARAMS);
	}
	
	protected IDataQueryPage queryData(IDataQuery dataQuery, Object[] parameters)
			throws TeamRepositoryException {
		if (!isRunningAstQuery()) { return IDataQueryPage.EMPTY_RESULT; }

		return queryService2().queryData(dataQuery, parameters, PAGE_SIZE);
	}
	
	/**
	 * The cast fails with ClassCastException if the named field is not a string field; toDate
	 * behaves the same way for date-time fields.
	 */
	protected IStringField toString(IDynamicQueryModel d, String aName) {
		return (IStringField)d.getField(aName);
	}
	
	protected IDateTimeField toDate(IDynamicQueryModel d, String aName) {
		return (IDateTimeField)d.getField(aName);
	}


	
	/**
	 * Looks up the type within the repository namespace; getTestItemType uses the test namespace
	 * instead.
	 */
	protected IItemType getRepoItemType(String aName) {
		return IItemType.IRegistry.INSTANCE.getItemType(aName, "com.ibm.team.repository");
	}
	
	protected IItemType getTestItemType(String aName) {
		return IItemType.IRegistry.INSTANCE.getItemType(aName, "com.ibm.team.repository.tests");
	}
	
	public void testFirstTimeSetup() {
	}
	
	@Override
	protected void setUp() {
		fQueryService2 = getService(IQueryService.class);
		fNoCachingQueryService = getService(IServerQueryService.class);
		contribService = getService(IContributorService.class);
		mappingService = getService(IMappingService.class);
		cmpms = getService(IComponentMetadataProviderManagerService.class);
		fItemService = getRepoItemService();
		
		assertNotNull("Cannot continue without an Item service", fItemService);
		assertNotNull("Contrib Service must not be null", contribService);
		assertNotNull("Cannot continue without a Query service", fQueryService2);
		assertNotNull("Cannot continue without a Mapping service", mappingService);

	}
	
	private IDbProvider getDbProvider(){	    	
		return cmpms.getDbProvider();    	
	}
	/**
	 * Lowercased so that the provider checks below match whatever the case of the name.
	 */
	private String getDbProviderName(){   
		IDbProvider dbProvider = getDbProvider();
		return dbProvider.getName().toLowerCase();    	
	}

	@Override
	protected boolean isOracle() {
		if(getDbProviderName().indexOf("oracle") != -1){
			return true;
		}
		return false;
	}
	
	protected boolean isSqlServer(){
		if(getDbProviderName().indexOf("sqlserver") != -1){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches any name containing "db2", so it is also true wherever isDB2i is true.
	 */
	protected boolean isDB2(){
		if(getDbProviderName().indexOf("db2") != -1){
			return true;
		}
		return false;
	}
	
	protected boolean isDB2i(){
		if(getDbProviderName().indexOf("db2i") != -1){
			return true;
		}
        return false;
	}
	
	protected boolean isDerby() {
		if(getDbProviderName().indexOf("derby") != -1){
			return true;
		}
		return false;
	}
}
