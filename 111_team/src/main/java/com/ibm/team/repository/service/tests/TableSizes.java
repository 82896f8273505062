package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

/**
 * gets table sizes for all tables of the component schemas
 */
public class TableSizes {

	private DataSet fTableSizes;
	private IComponentMetadataProviderManagerService cmpms;
	private IComponentService componentService;
	private IInternalTransactionService transactionService;

	static final String SELECT_COUNT = "select count(*) from ";

	public TableSizes(IComponentService componentService, IComponentMetadataProviderManagerService cmpms, IInternalTransactionService transactionService) {
		this.cmpms = cmpms;
		this.componentService = componentService;
		this.transactionService = transactionService;
	}
	
	/**
	 * Tables are listed in dependency order of the component packages, so the size rows follow
	 * that order.
	 */
	private List<String> allTables() throws TeamRepositoryException {
		List<String> tableNames = new ArrayList<String>();
		EPackage[] sorted = getAllPackagesSorted(false);
		for (int i = 0; i < sorted.length; i++) {
			ISchema schema = getSchema(sorted[i].getNsURI());
			for(ITable each : schema.getTables()) {
				tableNames.add(each.getName());
			}
		}
		return tableNames;
	}
	
	private ISchema getSchema(String packageNsUri) throws TeamRepositoryException {
		return cmpms.getSchema(packageNsUri);
	}

	private EPackage[] getAllPackagesSorted(boolean rootFirst) {
		Collection verticalPackages = componentService.getComponentPackages();
		return EMFPackageUtil.INSTANCE.asDependencySortedArray((EPackage[])verticalPackages.toArray(new EPackage[verticalPackages.size()]), rootFirst);
	}
	
	/**
	 * Extracts the object name from a create or alter statement, for example "create unique index
	 * X.Y on ..." yields "X.Y". Any other statement kind throws.
	 */
	public String artifactNameFrom(String aCreate) {
		VapStringReader aReader = new VapStringReader(aCreate);
		aReader.skipSpaces();
		String token = aReader.gatherUntil(' '); 
		if (token.equalsIgnoreCase("create") || token.equalsIgnoreCase("alter")) {
			aReader.skipChar(" ");
			token = aReader.gatherUntil(' ');
			// we only care about the following artifacts
			if (token.equalsIgnoreCase("table") || token.equalsIgnoreCase("tablespace") ||
				token.equalsIgnoreCase("view") || token.equalsIgnoreCase("index")) {
				aReader.skipSpaces();
				return nextSQLElementName(aReader);
			} else if (token.equalsIgnoreCase("unique")) {
				aReader.skipSpaces();
				token = aReader.gatherUntil(' '); 
				if (token.equalsIgnoreCase("index")) {
					aReader.skipSpaces();
					return nextSQLElementName(aReader);
				}
			}
			throw new RuntimeException("unexpected token \"" + token + "\" in statement => "+ aCreate);
		} else throw new RuntimeException("unexpected token = > " + token);
	}
	
	/**
	 * Loops until the name ends at a comma, space or parenthesis; each dot is appended and the
	 * next qualifier read. A name running to end of input depends on what peek returns there.
	 */
	public String nextSQLElementName(VapStringReader aReader) {
		StringBuffer aBuffer = new StringBuffer();
		while(true) {
			nextDottedNameChunkOn(aReader, aBuffer);
			char ch = aReader.peek(); // assumes the name is dot separated for each qualification  
			if (ch == ',' || ch == ' ' || ch == '(') {
				return aBuffer.toString();
			}
			aBuffer.append(aReader.next());
		}
	}
	
	public String nextDottedNameChunkOn(VapStringReader aReader, StringBuffer aBuffer) {
		
		if (aReader.peek() == '\"')
			aBuffer.append(aReader.nextDoubleQuotedChunk());
		else
			aBuffer.append(aReader.gatherUntil(" ,.("));
		return aBuffer.toString();
	}
	
	/**
	 * Unquoted names are upper-cased with the English locale so that case folding does not vary
	 * with the default locale; quoted names keep their case. An empty name throws.
	 */
	public String normalize(String aName) {
		if (aName.charAt(0) != '\"')
			return aName.toUpperCase(Locale.ENGLISH);
		return aName;
	}
	
	/**
	 * Snapshot taken once and cached; a new instance is needed for fresh counts.
	 */
	public DataSet tableSizes() throws TeamRepositoryException {
		if (fTableSizes == null) {
			fTableSizes = snapshotTableSizes();
		}
		return fTableSizes;
	}
	
	public String toTableString() {
		StringBuffer b = new StringBuffer();
		try {
			tableSizes().printDataOn(b);
		} catch (Exception e) {
			throw new RuntimeException("something blew up");
		}
		return b.toString();
	}
	
	private DataSet snapshotTableSizes() throws TeamRepositoryException {
		String[] colNames = {"table_name", "no_of_rows"};
		DataSet aDS = new DataSet("tablesizes", Arrays.asList(colNames));
		Iterator it = allTables().iterator();
		while(it.hasNext()) {
			// Each table is counted in its own exclusive transaction, so the counts are not one
			// consistent snapshot.
			doTableSize((String)it.next(), aDS);
		}
		return aDS;
	}
	
	public void doTableSize(final String tableName, final DataSet aDS) throws TeamRepositoryException {
	    transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				try {
					addTableSize(txConnection, tableName, aDS);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
	    });
	}
	
	private void addTableSize(Connection c, String tableName, DataSet aDS) throws SQLException {
		StringBuffer b = new StringBuffer();
		b.append(SELECT_COUNT).append(tableName);
		PreparedStatement ps = c.prepareStatement(b.toString());
		ResultSet rs = ps.executeQuery();
		// count(*) always returns one row, so the result of next() is not checked.
		rs.next();
		Object[] anArray = {tableName, Integer.valueOf(rs.getInt(1))}; 
		aDS.add(anArray);
		ps.close();
		rs.close();
	}
	
	/** 
	 * this is a convenient way to merge and compare; rows are keyed by table name
	 * @see HashMap#put(Object, Object)
	 */
	public HashMap toHashMap() throws TeamRepositoryException {
		return toHashMap(tableSizes());
	}
	
	/** 
	 * this is a convenient way to merge and compare; rows are keyed by table name
	 * @see HashMap#put(Object, Object)
	 */
	private HashMap toHashMap(DataSet aDS) {
		HashMap aMap = new HashMap();
		Iterator it = aDS.dataPoints().iterator();
		while(it.hasNext()) {
			Object[] each = (Object[])it.next();
			// A later row with the same table name replaces an earlier one.
			aMap.put(each[0], each);
		}
		return aMap;
	}
	
	/**
	 * @param aNewRow1 a [table, rows] row, may be null
	 * @param aOldRow2 a [table, rows] row, may be null
	 * @return an Object[] of size 3 holding the table name, the new row count and the old row count,
	 * or null if both row counts are the same
	 */
	private Object[] diff(Object[] aNewRow1, Object[] aOldRow2) {
		// Slot 1 stays null when the table is only in the old set, and slot 2 stays null when it
		// is only in the new set. For example new [T, 5] and old [T, 3] give [T, 5, 3].
		Object[] diff = new Object[3];
		if (aOldRow2 == null) {
			diff[0] = aNewRow1[0];
			diff[1] = aNewRow1[1];
			return diff;
		} else if (aNewRow1 == null) {
			diff[0] = aOldRow2[0];
			diff[2] = aOldRow2[1];
			return diff;
		} else if (((Integer)aNewRow1[1]).intValue() != ((Integer)aOldRow2[1]).intValue()) {
			diff[0] = aNewRow1[0];
			diff[1] = aNewRow1[1];
			diff[2] = aOldRow2[1];
			return diff;
		} else 
			return null;
	}
	
	/** 
	 * compare with another table set
	 * @param aTS the table sizes to compare with
	 * @return a data set with the columns { "table", "before", "after" } holding all tables whose sizes differ
	 * or that exist in only one of the two table sets
	 */
	public DataSet compareWith(TableSizes aTS) throws TeamRepositoryException {
		HashMap aMap = aTS.toHashMap();
		Iterator it = tableSizes().dataPoints().iterator();
		String[] cols = {"table", "before", "after"};
		DataSet aDS = new DataSet("table row diffs", cols);
		while(it.hasNext()) {
			Object[] each = (Object[])it.next();
			Object[] aDiff = diff(each, (Object[])aMap.get(each[0]));
			if (aDiff != null) aDS.add(aDiff);
			// Matched tables are removed so that only tables missing from this instance are left
			// for the second loop.
			aMap.remove(each[0]);
		}
		it = aMap.values().iterator();
		while(it.hasNext()) {
			aDS.add(diff(null, (Object[])it.next()));
		}
		return aDS;
	}
	
	/** 
	 * compare with another data set of table sizes
	 * @param aTS a data set of [table, rows] tuples; the sizes of this instance are used as the "after" values
	 * @return a data set with the columns { "table", "after", "before" } holding all tables whose sizes differ
	 * or that exist in only one of the two data sets
	 */
	public DataSet compareWith(DataSet aTS) throws TeamRepositoryException {
		Map aMap = toHashMap(aTS);
		Iterator it = tableSizes().dataPoints().iterator();
		// Same logic as the other overload, but the columns are labelled after and before to match
		// the order in diff.
		String[] cols = {"table", "after", "before"};
		DataSet aDS = new DataSet("table row diffs", cols);
		while(it.hasNext()) {
			Object[] each = (Object[])it.next();
			Object[] aDiff = diff(each, (Object[])aMap.get(each[0]));
			if (aDiff != null) aDS.add(aDiff);
			aMap.remove(each[0]);
		}
		it = aMap.values().iterator();
		while(it.hasNext()) {
			aDS.add(diff(null, (Object[])it.next()));
		}
		return aDS;
	}
}
