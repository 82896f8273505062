package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * DB utilities using JDBC
 */
public class JdbcDB implements IDbUtilStrings {

	private static Logger logger = Logger.getLogger( JdbcDB.class );
	
	static final String CLOSING_CONNECTION_MSG = ">>>>closing connection";
	
	static final String QUERY = "Query";
	static final String PARMS = "Parms";
	static final String URL = "URL";
	static final String PRODUCT_NAME = "Product Name";
	static final String PRODUCT_VERSION = "Product Version";
	static final String ROWS_IN_RESULT = "number rows in result set";
	static final String COLUMNS_IN_RESULT = "number of columns in result set";
	static final String FIRST_ROW_TIME = "result set first row processing time";
	static final String PROCESSING_TIME = "result set processing time";
	static final String AVG_ROW = "result set avg row processing time";
	static final String NUM_PARMS = "number of parms";
	static final String AVG_EXEC_FOR = "avg execution time for ";
	static final String RUNS = " runs";
	static final String EXEC_TIME = "execution time";
	static final String FIRST_TIME = "first time execution";
	static final String DRIVER_NAME = "Jdbc Driver Name";
	static final String DRIVER_VERSION = "Jdbc Driver Version";
	static final String MAJOR_VERSION = "Jdbc Driver Major";
	static final String MINOR_VERSION = "Jdbc Driver Minor";
	static final String DELIMITERS = "( ";
	
	static final String NO_CONNECTION = "<no connection>";
	static final String ERROR_OCCURRED = "<error occurred>";

    static final String NO_CONNECTION_MSG = Messages.getServerString("JdbcDB.NoConnection");
    static final String ERROR_EXEC_STMT_MSG = Messages.getServerString("JdbcDB.ErrorPreparingOrExecuting");
	
    private boolean fShowResults = true;
	private Connection fConnection;
	private String fProduct;
	private StringBuffer fMsg;

	public JdbcDB(Connection aConn) {
		connection(aConn);
	}
	
	public JdbcDB() {
		super();
	}
	
	public Connection connection() {
		return fConnection;
	}
	
	public void connection(Connection aConn) {
		fConnection = aConn;
	}
	
	/**
	 * The message buffer is created lazily and shared by all the show methods; reset() clears it
	 * before each use, so this class must not be used by more than one thread at a time.
	 */
	private StringBuffer msg() {
		if (fMsg == null) {
			fMsg = new StringBuffer();
		}
		return fMsg;
	}
	
	private void reset() {
		msg().setLength(0);
	}
	
	/**
	 * Execute a sql statement using the default connection
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @throws SQLException
	 */
	public void executeQueryOn(String aStmt) throws SQLException {
		// When there is no connection this returns quietly, without the error that executeQuery
		// would log.
		Connection aConn = connection();
		if (aConn == null) {
			return;
		}
		executeQuery(aStmt);
	}
	
	/**
	 * Return a debug string for <code>rs</code>
	 * @param rs a result set of data
	 * @return
	 * @throws SQLException
	 */
	public String showResultSet(ResultSet rs) throws SQLException {
		ResultFormatter aFormatter = new ResultFormatter(rs);
		String results = aFormatter.toDataString();
		if ( logger.isDebugEnabled() ) {
			logger.debug(results);
		}
		return results;
	}
	
	/**
	 * Execute a sql statement using no parms
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @return
	 * @throws SQLException
	 */
	public String executeQuery(String aStmt) throws SQLException {
		// The shared empty list means showHeaderInfo still logs a "Parms =>" line with no entries.
		return executeQuery(aStmt, Collections.EMPTY_LIST);
	}
	
	/**
	 * Execute the stored procedure and return the result
	 * @param aStmt the sql statement to execute
	 * @return
	 * @throws SQLException
	 */
	public String executeCallWithResult(String aStmt) throws SQLException {
		return executeCall(aStmt, Collections.EMPTY_LIST, true);
	}
	
	/**
	 * Execute the stored procedure
	 * @param aStmt the sql statement to execute
	 * @return
	 * @throws SQLException
	 */
	public String executeCall(String aStmt) throws SQLException {
		return executeCall(aStmt, Collections.EMPTY_LIST, false);
	}

	/**
	 * Execute the stored procedure with args in <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt
	 * @param parms
	 * @return
	 * @throws SQLException
	 */
	public String executeCall(String aStmt, Object[] parms) throws SQLException {
		return executeCall(aStmt, Arrays.asList(parms), false);
	}
	
	/**
	 * Execute the stored procedure with args in <code>parms</code>
	 * Return the result
	 * The passed statement should be a valid sql statement
	 * @param aStmt
	 * @param parms
	 * @return
	 * @throws SQLException
	 */
	public String executeCallWithResult(String aStmt, Object[] parms) throws SQLException {
		return executeCall(aStmt, Arrays.asList(parms), true);
	}
	/**
	 * Execute a sql statement using <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param parms a list of arguments needed to run <code>aStmt</code>
	 * @return
	 * @throws SQLException
	 */
	public String executeQuery(String aStmt, Object[] parms) throws SQLException {
		return executeQuery(aStmt, Arrays.asList(parms));
	}
	
	
	/**
	 * Execute a sql statement in batch with multiple sets of <code>setsOfParms</code>
	 * Note: each element of <code>setsOfParms</code> SHOULD be either a List or array
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param setsOfParms the sets of args for each execution
	 * @throws SQLException
	 */
	public void executeQueryBatch(String aStmt, List setsOfParms) throws SQLException {
		// Each element is run as its own statement execution, not as a JDBC batch. An element that
		// is neither a List nor an Object[] fails with ClassCastException, and any rows already
		// run stay applied.
		Iterator it = setsOfParms.iterator();
		while (it.hasNext()) {
			Object each = it.next();
			if (each instanceof List) {
				executeQuery(aStmt, (List)each);
			} else { // assume array
				executeQuery(aStmt, (Object[])each);
			}
		}	
	}
	
	
	/**
	 * Execute a sql statement in batch with multiple sets of <code>setsOfParms</code>
	 * Note: each element of <code>setsOfParms</code> SHOULD be either a List or array
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param setsOfParms the sets of args for each execution
	 * @throws SQLException
	 */
	public void executeQueryBatch(String aStmt, Object[] setsOfParms) throws SQLException {
		for (int i = 0; i < setsOfParms.length; i++) {
			Object each = setsOfParms[i];
			if (each instanceof List) {
				executeQuery(aStmt, (List)each);
			} else { // assume array
				executeQuery(aStmt, (Object[])each);
			}
		}		
	}

	/**
	 * Execute a stored procedure using <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param parms a list of arguments needed to run <code>aStmt</code>
	 * @param isSelect indicates whether it is a select statement 
	 * @return
	 * @throws SQLException
	 */
	public String executeCall(String aStmt, List parms, boolean isSelect) throws SQLException {
		Connection aConn = connection();
		// Parameters are passed as null here, so the header shows only the statement and not the
		// call arguments.
		showHeaderInfo(aStmt, null);
		if (aConn == null) {
			logger.error(NO_CONNECTION_MSG);
			return "";
		}
		ResultSet rs = null;
		CallableStatement cs = null;
		try {
			long start = System.currentTimeMillis();
			cs = aConn.prepareCall(aStmt);
			for (int i = 0; i < parms.size(); i++) {
				setArg(cs, i + 1, parms.get(i));
			}
			// When isSelect is false the call's result sets, if any, are never read.
			if (isSelect) {
				rs = cs.executeQuery();
			} else {
				cs.execute();
			}
		
			long finish = System.currentTimeMillis();
			showRunInfo(parms, finish - start);
			if (isSelect && isShowingResults()) {
				return showResultSet(rs);	
			} else {
				return "";
			}
		} catch (final SQLException e1) {
		    // The wrapper reports the statement text as its message but hands back the driver's
		    // exception from both getNextException and getCause, so callers that walk either chain
		    // reach the original SQL error and its SQLState.
		    String reason = NLS.bind(ERROR_EXEC_STMT_MSG, aStmt);
		    SQLException newException = new SQLException(reason) {
				private static final long serialVersionUID = 1L;
				@Override
				public SQLException getNextException() {
					return e1;
				}
				@Override
				public Throwable getCause() {
					return e1;
				}
		    };
			logger.error(reason, e1);
			throw newException;
		} finally {
			// The result set and statement share one try, so if closing the result set throws, the
			// statement is not closed; executeQuery below closes each one separately.
			try {
				if (rs != null) {
					rs.close();
				}
				if (cs != null) {
					cs.close();
				}
			} catch (SQLException e) { }
		}

	}

	/**
	 * Execute a sql statement using <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param parms a list of arguments needed to run <code>aStmt</code>
	 * @return
	 * @throws SQLException
	 */
	public String executeQuery(String aStmt, List parms) throws SQLException {
		Connection aConn = connection();
		showHeaderInfo(aStmt, parms);
		if (aConn == null) {
			logger.error(NO_CONNECTION_MSG);
			return "";
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		// The leading keyword decides between executeQuery and execute; a statement that returns
		// rows but starts with another keyword runs through execute, and its rows are never
		// formatted.
		boolean isSelect = isSelect(aStmt);
		try {
			long start = System.currentTimeMillis();
			ps = aConn.prepareStatement(aStmt);
			for (int i = 0; i < parms.size(); i++) {
				setArg(ps, i + 1, parms.get(i));
			}
			if (isSelect) {
				rs = ps.executeQuery();
			} else {
				ps.execute();
			}
		
			long finish = System.currentTimeMillis();
			showRunInfo(parms, finish - start);
			if (isSelect && isShowingResults()) {
				return showResultSet(rs);	
			} else {
				return "";
			}
		} catch (final SQLException e1) {
		    // The wrapper reports the statement text as its message but hands back the driver's
		    // exception from both getNextException and getCause, so callers that walk either chain
		    // reach the original SQL error and its SQLState.
		    String reason = NLS.bind(ERROR_EXEC_STMT_MSG, aStmt);
		    SQLException newException = new SQLException(reason) {
				private static final long serialVersionUID = 1L;
				@Override
				public SQLException getNextException() {
					return e1;
				}
				@Override
				public Throwable getCause() {
					return e1;
				}
		    };
			logger.error(reason, e1);
			throw newException;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) { }
		}

	}
	
	/**
	 * Return a debug string describing <code>parms</code>
	 * @param parms a list of parm values
	 * @return
	 */
	private String parmInfo(List parms) {
		StringBuffer sb = new StringBuffer();
		sb.append(PARMS).append(" => ");
		Iterator it = parms.iterator();
		int i = 1;
		while (it.hasNext()) {
			sb.append(i++).append(".").append(" ").append(it.next());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	private void showRunInfo(List parms, long time) {
		if (logger.isDebugEnabled()) {
			reset();
			if (parms != null) {
				msg().append(NUM_PARMS).append(" = ").append(parms.size()).append("\n");
			}
			msg().append(EXEC_TIME).append(" = ").append(time);
			logger.debug(msg());		
		}
	}
	
	/**
	 * Execute a sql statement using no parms
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 */
	public void timeQuery(String aStmt) {
		// A fresh list is passed, not null, because the loop below calls parms.size().
		timeQuery(aStmt, new ArrayList());
	}

	/**
	 * Execute a sql statement using <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param parms a list of arguments needed when executing <code>aStmt</code>
	 */
	public void timeQuery(String aStmt, Object[] parms) {
		timeQuery(aStmt, Arrays.asList(parms));
	}
	
	/**
	 * Execute a sql statement using <code>parms</code>
	 * The passed statement should be a valid sql statement
	 * @param aStmt the sql statement to execute
	 * @param parms a list of arguments needed when executing <code>aStmt</code>
	 */
	public void timeQuery(String aStmt, List parms) {
		Connection aConn = connection();
		showHeaderInfo(aStmt, parms);
		if (aConn == null) {
			return;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean isSelect = isSelect(aStmt);
		try {
			long start = System.currentTimeMillis();
			ps = aConn.prepareStatement(aStmt);
			for (int i = 0; i < parms.size(); i++) {
				setArg(ps, i + 1, parms.get(i));
			}
			if (isSelect) {
				rs = ps.executeQuery();
			} else {
				ps.execute();
			}
		
			long finish = System.currentTimeMillis();
			showRunInfo(parms, finish - start);
			if (!isSelect) {
				return;
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			
			int numberOfColumns = rsmd.getColumnCount();
			int j = 0;
			start = System.currentTimeMillis();
			long firstRow = 0;
			while (rs.next()) {
				j++;
				// Every column is fetched so the timing includes the cost of reading the whole
				// row; the array itself is dropped.
				Object[] anArray = new Object[numberOfColumns];
				for (int c = 0; c < numberOfColumns; c++) {
					anArray[c] = rs.getObject(c+ 1);
				}
				// The first-row time is measured from just before the fetch loop, so it covers
				// only fetching and decoding the first row, not executing the statement.
				if (j == 1) {
					firstRow = System.currentTimeMillis() - start;
				}
			}
			finish = System.currentTimeMillis();
			// Average rows use integer division before widening to float, so 25 ms over 10 rows
			// shows 2.0, not 2.5; zero rows report 0 rather than dividing by zero.
			showQueryTimeInfo(j, numberOfColumns, firstRow, finish - start,
					j != 0 ? (finish - start) / j : 0);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) { }
		}

	}
	
	private void showQueryTimeInfo(int j, int numberOfColumns,
			long firstRow, long time, float avg) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		reset();
		msg().append(ROWS_IN_RESULT).append(
						" => ").append(j).append("\n").append(
						COLUMNS_IN_RESULT).append(" => ").append(
								numberOfColumns).append("\n").append(
								FIRST_ROW_TIME).append(" => ").append(
										firstRow).append("\n").append(
												PROCESSING_TIME).append(" => ")
												.append(time).append("\n").append(
														AVG_ROW).append(" => ").append(avg);
		logger.debug(msg());

	}
	
	private void showHeaderInfo(String query, List parms) {
		if (logger.isDebugEnabled()) {
			reset();
			msg().append(QUERY).append(" => ").append(query);
			logger.debug(msg());
			if (parms != null) {
				logger.debug(parmInfo(parms));
			}
		}
	}
	
	public long executeCount(String aStmt) {
		Connection aConn = connection();
		// -1 means no connection or an error while running the statement; a real count is never
		// negative.
		long  theCount = -1;
		showHeaderInfo(aStmt, null);
		if (aConn == null) {
			return theCount;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			long start = System.currentTimeMillis();
			ps = aConn.prepareStatement(aStmt);
			rs = ps.executeQuery();
			// The result of next() is ignored, so an empty result makes getLong throw; that is
			// caught below and the method returns -1, the same value it returns when there is no
			// connection.
			rs.next();
			theCount = rs.getLong(1);
			long finish = System.currentTimeMillis();
			showRunInfo(null, finish - start);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) { }
		}
		return theCount;
	}
	
	/**
	 * Return the size of the passed query
	 * The passed must be a SELECT statement
	 * @param aStmt
	 * @return
	 */
	public long resultSetSize(String aStmt) {
		Connection aConn = connection();
		if (aConn == null) {
			return -1;
		}
		// The derived table needs a correlation name ("as x") on some databases; with "select a
		// from t" this sends "select count(*) from (select a from t) as x". Locale.ENGLISH keeps
		// the format from depending on the server's default locale.
		return executeCount(String.format(Locale.ENGLISH, "select count(*) from (%s) as x", aStmt)); //$NON-NLS-1$

	}
		
	public void closeConnection() {
		logger.debug(CLOSING_CONNECTION_MSG);
		try {
			if (connection() != null) {
				connection().close();
			}
		} catch (Exception e) {
			logger.error(e);
		} 
	}
	
	/**
	 * Return true if <code>aStmt</code> is of the form
	 * SELECT ...
	 * WITH ...
	 * VALUES ...
	 * Otherwise return false.
	 * (Case is ignored)
	 * @param aStmt
	 * @return
	 */
	public boolean isSelect(String aStmt) {
		// Leading '(' and ' ' characters are skipped first, so "((select 1))" is still treated as
		// a select; the first token ends at the next space, so a keyword followed by a newline or
		// tab is read together with the following text and does not match.
		VapStringReader aReader = new VapStringReader(aStmt);
		aReader.skipChar(DELIMITERS);
		String token = aReader.gatherUntil(' ');
		if ( token.equalsIgnoreCase("SELECT") || token.equalsIgnoreCase("WITH") || token.equalsIgnoreCase("VALUES") ) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Don't display the result set
	 */
	public void doNotShowResults() {
		fShowResults = false;
	}
	
	/**
	 * Display the result set
	 */
	public void doShowResults() {
		fShowResults = true;
	}
	
	/**
	 * Return true if we are showing result set content.
	 * Otherwise return false.
	 * @return
	 */
	public boolean isShowingResults() {
		return fShowResults;
	}
	
	public List dbPrimaryKeys(String aSchema, String aTable) {
		List aList = new ArrayList();
		ResultSet rs = null;
		try {
			// Unlike most methods here, there is no null check on the connection; a
			// NullPointerException is caught and logged, and the method returns an empty list.
			DatabaseMetaData anMD = connection().getMetaData();
			rs = anMD.getPrimaryKeys(null, aSchema, aTable);
			while (rs.next()) {
				aList.add(rs.getString("COLUMN_NAME"));
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
		}
		return aList;
	}
	
	public String dbPrimaryKeyName(String aSchema, String aTable) {
		ResultSet rs = null;
		try {
			DatabaseMetaData anMD = connection().getMetaData();
			rs = anMD.getPrimaryKeys(null, aSchema, aTable);
			// Only the first row is read; every row of one primary key carries the same PK_NAME.
			// Returns null when the table has no primary key or when an error is logged.
			while (rs.next()) {
				return rs.getString("PK_NAME");
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
		}
		return null;
	}
	
	/**
	 * Returns a list of <index-name, column-name, non-unique, asc-or-desc, ordinal-position, type>
	 * @param aSchema
	 * @param aTable
	 * @return
	 */
	public List dbIndices(String aSchema, String aTable) {
		List aList = new ArrayList();
		ResultSet rs = null;
		try {
			DatabaseMetaData anMD = connection().getMetaData();
			// unique=false asks for all indices, and approximate=false asks for exact values.
			rs = anMD.getIndexInfo(null, aSchema, aTable, false, false);
			while (rs.next()) {
				List index = new ArrayList();
				// see doc for getIndexInfo for description of each column
				index.add(rs.getString("INDEX_NAME"));
				index.add(rs.getString("COLUMN_NAME"));
				index.add(rs.getBoolean("NON_UNIQUE"));
				index.add(rs.getString("ASC_OR_DESC"));
				index.add(rs.getInt("ORDINAL_POSITION"));
				index.add(rs.getInt("TYPE"));
				// Rows with a null INDEX_NAME, such as the table-statistics rows getIndexInfo can
				// return, are skipped.
				if (index.get(0) != null) {
					// will get a table reference, but no index
					aList.add(index);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
		}
		return aList;
	}
	
	public void showDbProductInfo() {
		if (!logger.isDebugEnabled()) {
			return;
		}
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return;
		}
		DatabaseMetaData anMD = null;
		try {
			anMD = connection().getMetaData();
			reset();
			msg().append("\n").append(PRODUCT_NAME).append(" => ").append(
					anMD.getDatabaseProductName()).append("\n").append(
					PRODUCT_VERSION).append(" => ").append(
					anMD.getDatabaseProductVersion());
			logger.debug(msg());
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public void showJdbcInfo() {
		if (!logger.isDebugEnabled()) {
			return;
		}
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return;
		}
		DatabaseMetaData anMD = null;
		try {
			anMD = connection().getMetaData();
			reset();
			msg().append("\n").append(DRIVER_NAME).append(" => ")
					.append(anMD.getDriverName()).append("\n").append(
							DRIVER_VERSION).append(" => ").append(
							anMD.getDriverVersion()).append("\n").append(
							MAJOR_VERSION).append(" => ").append(
							anMD.getJDBCMajorVersion()).append("\n").append(
							MINOR_VERSION).append(" => ").append(
							anMD.getJDBCMinorVersion());
			logger.debug(msg());
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	public void showURL() {
		if (!logger.isDebugEnabled()) {
			return;
		}
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return;
		}
		DatabaseMetaData anMD = null;
		try {
			anMD = connection().getMetaData();
			reset();
			msg().append(URL).append(" => ").append(anMD.getURL());
			logger.debug(msg());
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Used only by toString, so it returns marker text instead of throwing or logging.
	 */
	private String getURL() {
		if (connection() == null) {
			return NO_CONNECTION;
		}
		try {
			DatabaseMetaData anMD = connection().getMetaData();
			return anMD.getURL();
		} catch (Exception e) {
			return ERROR_OCCURRED;
		}
	}

	public String productName() {		
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return "";
		}
		try {
			fProduct = connection().getMetaData()
					.getDatabaseProductName();
		} catch (Exception e) {
			logger.error(e);
		}
		// On error, the last product name read successfully is returned, or null if none has been
		// read yet.
		return fProduct;
	}
	
	public List dbSchemas() throws SQLException {
		List aList = new ArrayList();
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return new ArrayList();
		}
		DatabaseMetaData anMD = connection().getMetaData();
		ResultSet rs = anMD.getSchemas();
		try {
			while (rs.next()) {
				aList.add(rs.getString("TABLE_SCHEM"));
			}
		} finally {
			rs.close();
		}
		return aList;
	}
	
	/**
	 * Return a list of <column-name, data-type, nullable, type-name, column-size, decimal-digits>
	 * @param aSchemaName
	 * @param aTableName
	 * @return
	 */
	public List dbColumns(String aSchemaName, String aTableName) {
		List aList = new ArrayList();
		if (connection() == null) {
			logger.error(NO_CONNECTION_MSG);
			return new ArrayList();
		}
		ResultSet rs = null;
		try {
			DatabaseMetaData anMD = connection().getMetaData();
			rs = anMD.getColumns(null, aSchemaName, aTableName, null);
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				// getInt gives 0 for a SQL NULL, so a missing COLUMN_SIZE or DECIMAL_DIGITS shows
				// up as 0.
				Integer type = rs.getInt("DATA_TYPE");
				// This assumes IS_NULLABLE is never null. An empty string, meaning unknown, counts
				// as not nullable.
				Boolean nullable = rs.getString("IS_NULLABLE").equalsIgnoreCase("YES");
				String typeName = rs.getString("TYPE_NAME");
				Integer colSize = rs.getInt("COLUMN_SIZE");
				Integer decDigits = rs.getInt("DECIMAL_DIGITS");
				List sublist = Arrays.asList(new Serializable[] {colName, type, nullable, typeName, colSize, decDigits});
				aList.add(sublist);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) { }
		}
		return aList;
	}
	
	public String dbProductName() throws SQLException {
		DatabaseMetaData metaData = fConnection.getMetaData();
		return metaData.getDatabaseProductName();
	}
	public boolean isDB2() throws SQLException {
		// The match is a substring test on the upper-cased product name, so any product name that
		// contains "DB2" counts.
		if (dbProductName().toUpperCase(Locale.ROOT).indexOf("DB2") > -1) {
			return true;
		}
		return false;
	}
	public boolean isOracle() throws SQLException {
		if (dbProductName().toUpperCase(Locale.ROOT).indexOf("ORACLE") > -1) {
			return true;
		}
		return false;
	}
	
	public Set<String> dbTables(String aSchemaName) throws SQLException {
		Set<String> aList = new HashSet<String>();
		DatabaseMetaData anMD = fConnection.getMetaData();
		// Only rows whose TABLE_TYPE is exactly "TABLE" are kept. On Oracle, names containing '$'
		// are dropped as well.
		ResultSet rs = anMD.getTables(null, aSchemaName, "%", null);
		try {
			boolean isOracle = isOracle();
			while (rs.next()) {
				if (rs.getString("TABLE_TYPE").equals("TABLE")) {
					String aName = rs.getString("TABLE_NAME");
					if (isOracle) {
						if ((aName.indexOf('$') == -1)) {
							aList.add(aName);
						}
					} else {
						aList.add(aName);
					}
				}
			}
		} finally {
			rs.close();
		}
		return aList;
	}
	
	public Set<String> dbViews(String aSchemaName) throws SQLException {
		Set<String> aList = new HashSet<String>();
		DatabaseMetaData anMD = fConnection.getMetaData();
		// A null name pattern leaves the table name unrestricted; only rows of type "VIEW" are
		// kept.
		ResultSet rs = anMD.getTables(null, aSchemaName, null, null);
		try {
			while (rs.next()) {
				if (rs.getString("TABLE_TYPE").equals("VIEW")) {
					aList.add(rs.getString("TABLE_NAME"));
				}
			}
		} finally {
			rs.close();
		}
		return aList;
	}
	
	public void showTableContents(String aTable) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// The table name is appended without quoting, so it must already be a valid SQL identifier
		// or a schema-qualified name.
		sb.append("SELECT * FROM ").append(aTable);
		executeQueryOn(sb.toString());
	}
	
	public void showTableSize(String aTable) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*) FROM ").append(aTable);
		executeQueryOn(sb.toString());
	}
	
	public void showDbStateFor(String aSchema) throws SQLException {
		List aList = new ArrayList();
		Iterator it = dbTables(aSchema).iterator();
		while (it.hasNext()) {
			aList.add(DbUtil.qualifiedTableName((String)it.next(), aSchema));
		}
		it = dbViews(aSchema).iterator();
		while (it.hasNext()) {
			aList.add(DbUtil.qualifiedTableName((String)it.next(), aSchema));
		}
		showDbStateFor(aList);
	}
	
	public void showDbSizeFor(String aSchema) throws SQLException {
		List aList = new ArrayList();
		Iterator it = dbTables(aSchema).iterator();
		while (it.hasNext()) {
			aList.add(DbUtil.qualifiedTableName((String)it.next(), aSchema));
		}
		it = dbViews(aSchema).iterator();
		while (it.hasNext()) {
			aList.add(DbUtil.qualifiedTableName((String)it.next(), aSchema));
		}
		showDbSizeFor(aList);
	}
	
	public void showDbStateFor(List aList) throws SQLException {
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			showTableContents((String)it.next());
		}
	}
	
	public void showDbSizeFor(List aList) throws SQLException {
		Iterator it = aList.iterator();
		while (it.hasNext()) {
			showTableSize((String)it.next());
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getSimpleName()).append("(").append(getURL()).append(")");
		return sb.toString();
	}
	
	/**
	 * Helper method to set args into a prepared statement.
	 * Falls back to setObject for types not handled explicitly.
	 * @param ps
	 * @param position
	 * @param value
	 * @throws SQLException
	 */
	private void setArg(PreparedStatement ps, int position, Object value) throws SQLException {
		// IsNull is checked first so a typed SQL null can be bound; a plain Java null falls
		// through to setObject.
		if (value instanceof IsNull) {
			ps.setNull(position, ((IsNull)value).jdbcType());
		} else if (value instanceof Integer){
			ps.setInt(position, (Integer)value);
		} else if (value instanceof Boolean) {
			ps.setBoolean(position, (Boolean)value);
		} else if (value instanceof String) {
			ps.setString(position, (String)value);
		} else if (value instanceof Double) {
			ps.setDouble(position, (Double)value);
		} else if (value instanceof Float) { 
			ps.setFloat(position, (Float)value);
		} else if (value instanceof Time) {
			ps.setTime(position, (Time)value);
		} else if (value instanceof Timestamp) {
			ps.setTimestamp(position, (java.sql.Timestamp)value);
		} else if (value instanceof Date) {
			Date utilDate = (Date)value;			
			java.sql.Date sqlDate = new java.sql.Date(utilDate.getTime());
			ps.setDate(position, sqlDate);
		} else if (value instanceof byte[]) {
			ps.setBytes(position, (byte[])value);
		} else if (value instanceof BigDecimal) {
			ps.setBigDecimal(position, (BigDecimal)value);
		} else if (value instanceof Long) {
			ps.setLong(position, (Long)value);
		} else {
			ps.setObject(position, value);
		}

		
	}
	
	/**
	 * A table of current table names and their sizes as of this 
	 * point in time.
	 * @return
	 * @throws SQLException 
	 */
	public TableSizes currentTableSizes() throws SQLException {
		TableSizes aTS = new TableSizes();
		Iterator it = dbSchemas().iterator();
		while (it.hasNext()) {
			String aSchema = (String)it.next();
			Iterator it2 = dbTables(aSchema).iterator();
			while (it2.hasNext()) {
				String aTable = (String)it2.next();
				addTableSize(DbUtil.qualifiedTableName(aTable, aSchema), aTS.data());
			}
		}
		return aTS;
	}
	
	/**
	 * Same as currentTableSizes but exclude those tables whose
	 * names match any string in <code>aList</code> - case is ignored
	 * @param aList
	 * @return
	 * @throws SQLException
	 */
	public TableSizes currentTableSizesExcept(List aList) throws SQLException {
		TableSizes aTS = new TableSizes();
		Iterator it = dbSchemas().iterator();
		while (it.hasNext()) {
			String aSchema = (String)it.next();
			Iterator it2 = dbTables(aSchema).iterator();
			while (it2.hasNext()) {
				String aTable = (String)it2.next();
				String aName = DbUtil.qualifiedTableName(aTable, aSchema);
				if (!isInExclusionList(aName, aList)) {
					addTableSize(aName, aTS.data());
				}
			}
		}
		return aTS;
	}

	/**
	 * Comparison ignores case and needs the whole name to match, including the schema qualifier
	 * produced by qualifiedTableName.
	 */
	private boolean isInExclusionList(String aName, Collection c) {
		Iterator it = c.iterator();
		while (it.hasNext()) {
			String each = (String)it.next();
			if (each.equalsIgnoreCase(aName)) {
				return true;
			}
		}
		return false;
	}
	
	private void addTableSize(String tableName, DataSet aDS) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from ").append(tableName); //$NON-NLS-1$
		PreparedStatement ps = connection().prepareStatement(sb.toString());
		try {
			ResultSet rs = ps.executeQuery();
			try {
				rs.next();
				// getInt is used, so counts above Integer.MAX_VALUE are not represented exactly.
				// An empty result makes getInt throw, and that aborts the whole size scan.
				aDS.add(new Object[] { tableName, rs.getInt(1)});
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Does the table exist with the specified schema and name
	 *
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	public boolean doesTableExist(String schemaName, String tableName)
	throws SQLException{
		
		DatabaseMetaData aMD = connection().getMetaData();
		// tableName is a metadata search pattern, so '_' and '%' act as wildcards and can match
		// other tables.
		ResultSet tables = aMD.getTables(null, schemaName, tableName, null);
		try {
			while (tables.next()) {
				return true;  // got one
			}
		} finally {
			tables.close();
		}
		return false; // no tables
	}
	
	/**
	 * does the index exist on the table for the specified index
	 * name
	 * @param schemaName
	 * @param tableName
	 * @param indexName
	 * @return
	 * @throws SQLException
	 */
	public boolean doesIndexExist(String schemaName, String tableName, String indexName ) 
	throws SQLException {
		DatabaseMetaData anMD = connection().getMetaData();
		ResultSet rs = anMD.getIndexInfo(null, schemaName, tableName, false, false);
		try {
			while (rs.next()) {
				// see doc for getIndexInfo for description of each column
				String aName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
				if (aName != null) {
					// The comparison is case-sensitive; the name must match the case in which the
					// catalog stores it.
					if (aName.equals(indexName)) {
						return true;
					}
				}
			} 
		} finally {
			rs.close();
		}
		return false;
	}
	
	public boolean doesSchemaExist(String schemaName)
	throws SQLException{
		
		DatabaseMetaData aMD = connection().getMetaData();
		ResultSet schemas = aMD.getSchemas();
		try {
			while (schemas.next()) {
				String aName = schemas.getString("TABLE_SCHEM"); //$NON-NLS-1$
				if (aName != null) {
					// The comparison is case-sensitive against the catalog's stored form of the
					// name.
					if (aName.equals(schemaName)) {
						return true;
					}
				}
			} 
		} finally {
			schemas.close();
		}
		return false;
	}
	
}
