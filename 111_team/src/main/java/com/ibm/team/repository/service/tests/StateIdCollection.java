/*
 * Reads the id column of one database table and later checks which of those ids still exist. ids()
 * lazily loads every item_id or state_id, picking the column by whether the target EClass has
 * SimpleItem among its supertypes. checkIds() re-queries each cached id one at a time and returns
 * those no longer found; checkIds(List) does the same for a caller's list. Each database access
 * runs inside transactionService.runExclusive, with SQLException wrapped as
 * TeamRepositoryException, and the server version record table is never checked.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

public class StateIdCollection {
	
	private EClass fTarget;
 	private String fTableName;
	/**
	 * Cached ids, null until ids() first runs; the checkIdsExist methods treat null as nothing to
	 * check.
	 */
	private List fIds;
	/**
	 * A Boolean rather than a boolean, so that null can mean not yet computed.
	 */
	private Boolean fSimpleItem;
	
	private IInternalTransactionService transactionService;

	
	static final String SELECT_STATE_ID = "select state_id from ";
	static final String SELECT_ITEM_ID = "select item_id from ";

	static final String SELECT_ONE = "select 1 from ";
	static final String WHERE_STATE_ID_EXISTS = " where state_id = ?";
	static final String WHERE_ITEM_ID_EXISTS = " where item_id = ?";
	static final String VERSION_RECORD_TABLE = "REPOSITORY.SERVER_VERSION_RECORD";
	static final String UUID = "uuid";
	
	private static final EClass SIMPLE_ITEM = RepositoryPackage.eINSTANCE.getSimpleItem();

	public StateIdCollection(IInternalTransactionService transactionService,EClass aTarget, String aTableName) {
		this.transactionService = transactionService;
		target(aTarget);
		tableName(aTableName);
	}
	public void target(EClass aTarget) {
		this.fTarget = aTarget;
	}
	public void tableName(String aName) {
		this.fTableName = aName;
	}
	public String tableName() {
		return this.fTableName;
	}
	public EClass target() {
		return this.fTarget;
	}
	/**
	 * Queries only on the first call; later calls return the same list even if the table has
	 * changed, so fresh data needs a new instance.
	 */
	public List ids() throws TeamRepositoryException {
		if (this.fIds == null) {
			this.fIds = fetchIds();
		}
		return this.fIds;
	}
	public List basicIds() {
		return this.fIds;
	}
	
	public void doFetchIds(final List aList) throws TeamRepositoryException {
	    transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					addIds(txConnection, aList);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
	    });
	}

	public void doIdCheck(final List aList) throws TeamRepositoryException {
	    transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					checkIdsExist(txConnection, aList);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
	    });
	}
	
	public void doIdCheck(final List listToCheck, final List aList) throws TeamRepositoryException {
	    transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					checkIdsExist(txConnection, listToCheck, aList);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
	    });
	}
	
	private void addIds(Connection c, List aList) throws SQLException {
		StringBuffer b = new StringBuffer();
		if (isSimpleItem())
			b.append(SELECT_ITEM_ID).append(tableName());
		else
			b.append(SELECT_STATE_ID).append(tableName());

		// The table name is concatenated straight into the SQL, so it must be a usable table
		// identifier; the query has no parameters.
		PreparedStatement ps = c.prepareStatement(b.toString());
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			aList.add(rs.getString(1));
		ps.close();
		rs.close();
	}
	/**
	 * Computed once from the target's full supertype set; getEAllSuperTypes excludes the class
	 * itself, so a target that is exactly SimpleItem counts as not simple.
	 */
	public boolean isSimpleItem() {
		if (fSimpleItem == null) {
			fSimpleItem = Boolean.valueOf(target().getEAllSuperTypes().contains(SIMPLE_ITEM));
		}
		return fSimpleItem.booleanValue();
	}
	public int size() throws TeamRepositoryException {
		return ids().size();
	}
	
	private List fetchIds() throws TeamRepositoryException {
		List aList = new ArrayList();
		doFetchIds(aList);
		return aList;
	}
	
	/**
	 * If ids() has never run, the cache is null, checkIdsExist returns at once and this yields an
	 * empty list. An empty result proves every id exists only after ids() has loaded them.
	 */
	public List checkIds() throws TeamRepositoryException {
		List aList = new ArrayList();
		if (isVersionRecord()) return aList;
		doIdCheck(aList);
		return aList;
	}
	
	public List checkIds(List listToCheck) throws TeamRepositoryException {
		List aList = new ArrayList();
		if (isVersionRecord()) return aList;
		doIdCheck(listToCheck, aList);
		return aList;
	}
	
	/**
	 * The match ignores case, so a lower-case spelling of the version record table is skipped too.
	 */
	private boolean isVersionRecord() {
		return tableName().equalsIgnoreCase(VERSION_RECORD_TABLE);
	}
	
	/**
	 * Runs one parameterized select 1 per cached id, reusing a single prepared statement, and adds
	 * each id that returns no row to notFound. Example: cached ids [a, b] with only a still
	 * present gives notFound [b].
	 */
	public void checkIdsExist(Connection c, List notFound) throws SQLException {
		if (basicIds() == null) return;
		StringBuffer b = new StringBuffer();
		b.append(SELECT_ONE);
		if (isSimpleItem())
			b.append(tableName()).append(WHERE_ITEM_ID_EXISTS);
		else
			b.append(tableName()).append(WHERE_STATE_ID_EXISTS);
				
		Iterator it = basicIds().iterator();
		PreparedStatement ps = c.prepareStatement(b.toString());
		ResultSet rs = null;
		while(it.hasNext()) {
			String each = (String)it.next(); 
			ps.setString(1, each);
			rs = ps.executeQuery();
			if (!rs.next()) {
				notFound.add(each);
			}
		}
		ps.close();
		if (rs != null) rs.close();
	}
	
	/**
	 * Same per-id lookup, but over listToCheck; it still returns early when the cache is null,
	 * even though the loop never reads the cached ids.
	 */
	public void checkIdsExist(Connection c, List listToCheck, List notFound) throws SQLException {
		if (basicIds() == null) return;
		StringBuffer b = new StringBuffer();
		b.append(SELECT_ONE);
		if (isSimpleItem())
			b.append(tableName()).append(WHERE_ITEM_ID_EXISTS);
		else
			b.append(tableName()).append(WHERE_STATE_ID_EXISTS);
				
		Iterator it = listToCheck.iterator();
		PreparedStatement ps = c.prepareStatement(b.toString());
		ResultSet rs = null;
		while(it.hasNext()) {
			String each = (String)it.next(); 
			ps.setString(1, each);
			rs = ps.executeQuery();
			if (!rs.next()) {
				notFound.add(each);
			}
		}
		ps.close();
		if (rs != null) rs.close();
	}
	
	/**
	 * Builds a one-column uuid data set named after the table, with one row per id, and loads the
	 * ids first if needed.
	 */
	public DataSet toDataSet() throws TeamRepositoryException {
		String[] cols = {UUID};
		DataSet aDS = new DataSet(tableName(), cols);
		Iterator it = ids().iterator();
		while(it.hasNext()) {
			Object[] anArray = {it.next()}; 
			aDS.add(anArray);
		}
		return aDS;
	}
}
