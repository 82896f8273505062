/*
 * Serves as a base for database-level migration tests that look up repository services, capture
 * repository state and print it as tables. setUpRepoAccess and setUpDbAccess fill the service
 * fields, so they must run before migrationService or the remote service is used. fetchAllIds
 * builds one StateIdCollection per persistent EClass. checkIds later walks the static
 * STATE_IDS_BEFORE list, which must be assigned such a list first, and reports how many ids per
 * type are not found. Table sizes and snapshots of fixed REPOSITORY tables are built the same way,
 * and all printing depends on fShowDataFlag.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;
import com.ibm.team.repository.service.tests.RdbTableSnapshot;
import com.ibm.team.repository.service.tests.StateIdCollection;
import com.ibm.team.repository.service.tests.TableSizes;
import com.ibm.team.repository.service.tests.internal.AbstractRawDatabaseTest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * To subtypes of this abstract test case you can add tests which examine the repository contents
 * to assess their consistency after a migration (or not after any migration). Model data
 * can be printed out as tables.
 */
public abstract class AbstractServerMigrationTest extends AbstractRawDatabaseTest {

	/**
	 * Null until setUpRepoAccess runs; migrationService returns whatever is stored here.
	 */
	private IMigrationService fMigrationService;
	private IRepositoryItemService fItemService;
	private IRepositoryRemoteService fRemoteService;

	/*
	 * Set this to false if you don't want output
	 */
	private static boolean fShowDataFlag = true;
	
	/*
	 * State collected before a migration, to be checked against afterwards.
	 */
	static final String SELECT_COUNT = "select count(*) from ";
	/**
	 * Shared by every instance of every subclass; checkIds throws NullPointerException on
	 * iterator() if this is still null.
	 */
	static List STATE_IDS_BEFORE;
	
	// compare persistent classes to
	private static final EClass AUDITABLE = RepositoryPackage.eINSTANCE.getAuditable();
	private static final EClass SIMPLE_ITEM = RepositoryPackage.eINSTANCE.getSimpleItem();
	/**
	 * Holds the UnmanagedItem class; isPersistentClass treats a class extending any of these three
	 * as a candidate.
	 */
	private static final EClass VERSIONABLE = RepositoryPackage.eINSTANCE.getUnmanagedItem();
	
	
	public AbstractServerMigrationTest() {
		super();
	}
	
	protected IRepositoryItemService getRepoItemService() {
		return getService(IRepositoryItemService.class);
	}

	/**
	 * Fails the test through assertNotNull if either lookup returned null; the migration service
	 * is looked up first but checked second.
	 */
	protected void setUpRepoAccess() {
		fMigrationService = getService(IMigrationService.class);
	    fItemService = this.getRepoItemService();
		assertNotNull("Cannot continue without an Item service", fItemService);
	    assertNotNull("Cannot continue without a Migration service", fMigrationService);
	}
	
	
	/**
	 * Looks up the remote service and fails the test at once if none is returned.
	 */
	protected void setUpDbAccess() throws Exception {
		fRemoteService = getService(IRepositoryRemoteService.class);
		assertNotNull("Cannot continue without an Remote service", fRemoteService);
	}
	
	public IMigrationService migrationService(){
		return fMigrationService;
	}

	/**
	 * This method fetches the previous state and compares it with the current state.
	 * Call this typically after each portion of a migration to check that nothing new
	 * breaks.
	 * @return The results -as a DataSet.
	 * @throws Exception
	 */
	protected DataSet checkIds() throws Exception{
		// Builds one row per collection, pairing the target EClass name with the size of the list
		// StateIdCollection.checkIds returns; a type with nothing missing gives a row like (name,
		// 0).
		Iterator it = STATE_IDS_BEFORE.iterator();
		String[] cols2 = new String[]{"type", "no of ids not found"};
		DataSet aDS = new DataSet("ids", cols2);
		// fetch the current ids to compare
		// against the previous ones
		while(it.hasNext()){
			StateIdCollection each = (StateIdCollection)it.next();
			List aList = each.checkIds();
			Object[] aRow = new Object[2];
			aRow[0] = each.target().getName();
			aRow[1] = aList.size();
			aDS.add(aRow);
		}
		return aDS;
	}
	
	protected void showDiffs(DataSet diffs){
		// Returns before any table formatting when output is off.
		if(!isShowingData()) return;
		print(diffs.toTableString());
	}
	
	protected void section(String aTitle){
		String bars = "----------------------------------";
		if(isShowingData()){
			StringBuffer b = new StringBuffer();
			// Yields the bars glued directly to the title, with no spaces between them.
			b.append(bars).append(aTitle).append(bars);
			print(b.toString());
		}
	}
	
	protected void title(String aTitle){
		String bars = "===============================";
		if(isShowingData()){
			StringBuffer b = new StringBuffer();
			b.append(bars).append(aTitle).append(bars);
			print(b.toString());
		}
	}
	
	protected void print(String aString){
		// dev tool - don't report problems
		System.out.println(aString);
	}
	
	protected void print(StringBuffer b){
		// dev tool - don't report problems
		System.out.println(b);
	}
	
	protected boolean isShowingData(){
		return fShowDataFlag;
	}
	
	protected long now(){
		return System.currentTimeMillis();
	}
	
	protected void showTime(String msg, long time){
		StringBuffer b = new StringBuffer();
		// The message is built before the flag check, so it is formatted even when it is not
		// printed.
		b.append(msg).append(" - time: ").append(toTime(time));
		if(isShowingData()){
			print(b);
		}
	}
	
	/**
	 * For example, 1500 ms gives 1.5 and so "1.5s".
	 */
	protected String toSeconds(float milliSecs){
		StringBuffer b = new StringBuffer();
		b.append( milliSecs/ (float)1000).append("s");
		return b.toString();
	}
	protected String toMins(float milliSecs){
		StringBuffer b = new StringBuffer();
		float s = milliSecs/(float)1000;
		// For example, 90500 ms gives s 90.5, min 1 and secs 30.5, so "1m 30.5s".
		int min = (int)(s/(float)60);
		float secs = s - (min*60);
		b.append(min).append("m ").append(secs).append("s");
		return b.toString();
	}
	protected String toHours(float milliSecs){
		StringBuffer b = new StringBuffer();
		float s = milliSecs/ (float)1000;
		// For example, 3725000 ms gives hrs 1, s1 125, min 2 and secs 5.0, so "1h 2m 5.0s"; when
		// s1 is under 60 the minutes stay 0.
		int hrs = (int)( s/ (float)3600);
		float s1 = s - (hrs *3600);
		int min = 0;
		if(s1 >= 60 && s1 < 3600){
			 min = (int)(s1 / (float) 60);
		}
		float secs = s1 - (min * 60);
		b.append(hrs).append("h ").append(min).append("m ").append(secs).append("s");
		return b.toString();
	}
	protected String toTime(float milliSecs){
		// Chooses the unit from the seconds: under 60 goes to toSeconds, 60 up to 3600 to toMins,
		// 3600 and over to toHours, and each converts from the same millisecond value.
		float s = milliSecs / 1000;
		if(s <60){
			return toSeconds(milliSecs);
		} else
		if((s >= 60) && (s <3600)){
			return toMins(milliSecs);
		} else {
			return toHours(milliSecs);
		}
	}
	
	protected TableSizes tableSizes() throws TeamRepositoryException {
		IComponentService componentService = getService(IComponentService.class);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
		TableSizes aTS = new TableSizes(componentService,cmpms,transactionService);
		// tableSizes() runs once here, before the object is returned to the caller.
		aTS.tableSizes();
		return aTS;
	}
	
	protected List fetchAllIds() throws TeamRepositoryException{
		List aList = new ArrayList();
		Iterator it = persistentNameSpace().entrySet().iterator();
		while(it.hasNext()){
			EClass each = (EClass) ((Map.Entry)it.next()).getValue();
			IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
			// One collection per persistent class, bound to that class's mapped table; ids() is
			// called on each collection before it is added to the list.
			StateIdCollection c = new StateIdCollection(transactionService,each, tableName(each));
			c.ids();
			aList.add(c);
		}
		return aList;
	}
	
	public boolean isPersistentClass(EClass aClass){
		
		
		// Look for the base classes
		if(aClass.getEAllSuperTypes().contains(AUDITABLE)){
			return hasMetadataProvider(aClass);
			} else
				if(aClass.getEAllSuperTypes().contains(SIMPLE_ITEM)){
					return hasMetadataProvider(aClass);
							} else
								if(aClass.getEAllSuperTypes().contains(VERSIONABLE)){
									return hasMetadataProvider(aClass);
						} else
							return false;
	}	
	
	protected boolean hasMetadataProvider(EClass aClass){
		// True exactly when the manager returns a non-null mediator service for the class.
		if((getService(IComponentMetadataProviderManagerService.class).getMediatorService(aClass) != null)){
			return true;
		} else return false;
	}
	
	
	/*
	 * Returns a map key -name of the persistent class, value - EClass from the persistent space.
	 */
	protected Map persistentNameSpace(){
		// Visits every classifier of every component package and keeps only persistent EClasses.
		// Keys are simple names, so two classes with the same name in different packages leave
		// only the one seen last, and HashMap fixes no iteration order.
		Iterator it = getService(IComponentService.class).getComponentPackages().iterator();
		Map aMap = new HashMap();
		while(it.hasNext()){
			EPackage each = (EPackage)it.next();
			Iterator it2 = each.getEClassifiers().iterator();
			while(it2.hasNext()){
				Object each2 = it2.next();
				if(each2 instanceof EClass){
					EClass aClass = (EClass)each2;
					if(isPersistentClass(aClass)){
						aMap.put(aClass.getName(), aClass);
					}
				}
			}
		}
		return aMap;
	}
	
	/*
	 * Find the table name from this EClass
	 */
	protected String tableName(EClass aClass){
		IMappingService mappingService = getService(IMappingService.class);
		// Assumes the class has a table map; a null map would throw NullPointerException on
		// getTable.
		ItemTableMap map = mappingService.getTableMapForEClass(aClass);
		return map.getTable().getQualifiedName();
	}
	
	protected RdbTableSnapshot snapshotAllTypesTable() throws TeamRepositoryException{
		String[] cols = new String[]{"dbid", "item_type"};
		// Each snapshot helper builds an RdbTableSnapshot over one fixed REPOSITORY table and
		// column list, then calls snapshot() once before returning it.
		RdbTableSnapshot aTS = new RdbTableSnapshot(getService(IInternalTransactionService.class),"REPOSITORY.ALL_TYPES", cols);
		aTS.snapshot();
		return aTS;
	}
	
	protected RdbTableSnapshot snapshotItemTypesTable() throws TeamRepositoryException{
		String[] cols = new String[]{"item_uuid", "item_type_dbid"};
		RdbTableSnapshot aTS = new RdbTableSnapshot(getService(IInternalTransactionService.class),"REPOSITORY.ITEM_TYPES", cols);
		aTS.snapshot();
		return aTS;
	}
	
	protected RdbTableSnapshot snapshotItemStatesTable() throws TeamRepositoryException{
		String[] cols = new String[]{"item_uuid"};
		RdbTableSnapshot aTS = new RdbTableSnapshot(getService(IInternalTransactionService.class),"REPOSITORY.ITEM_STATES", cols);
		aTS.snapshot();
		return aTS;
	}
	
	
	protected RdbTableSnapshot snapshotContentStorageTable() throws TeamRepositoryException{
		String[] cols = new String[]{"uuid"};
		RdbTableSnapshot aTS = new RdbTableSnapshot(getService(IInternalTransactionService.class),"REPOSITORY.CONTENT_STORAGE", cols);
		aTS.snapshot();
		return aTS;
	}
	
	protected RdbTableSnapshot snapshotAuditableCurrentsTable() throws TeamRepositoryException{
		String[] cols = new String[]{"item_uuid"};
		RdbTableSnapshot aTS = new RdbTableSnapshot(getService(IInternalTransactionService.class),"REPOSITORY.ITEM_CURRENTS", cols);
		aTS.snapshot();
		return aTS;
	}
	
	
	protected Connection connectToTempDb() throws TeamRepositoryException, SQLException{
		// dbVendor and getDBPath come from AbstractRawDatabaseTest; the connection is returned
		// open and nothing here closes it, so the caller owns it.
		IDbProvider provider = DbProviderRegistry.INSTANCE.getProvider(dbVendor());	
		return provider.getConnection(getDBPath()); 
	}
	
	
	/*
	 * These will be the columns on the output
	 */
	protected String[] colsForIds(){
		return new String[]{"type", "no_of_ids", "simple_item"};
	}
	
	protected String[] colsForTableSizes(){
		// Column headers for table-size output; a new array is returned on each call.
		String [] cols = new String[]{"table_name", "no_of_rows"};
		return cols;
	}

}
