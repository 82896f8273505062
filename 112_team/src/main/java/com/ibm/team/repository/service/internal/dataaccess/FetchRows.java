package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.LogFactory;

/**
 * Convenient class to support prepared statement queries and results.
 */
public abstract class FetchRows {

	static final String MAX_ROWS_NOT_SET_MSG = Messages.getServerString("FetchRows.cannotSetMaxRows");
	static final String ERROR_SETTING_ROW_LIMIT = Messages.getServerString("FetchRows.errorSettingRowLimit");
	static final String ERROR_EXECUTING_QUERY = Messages.getServerString("FetchRows.errorExecutingQuery");
	static final String ERROR_STEPPING_INTO_NEXT_ROW_MSG = Messages.getServerString("FetchRows.errorSteppingToNextRow");
	static final String ERROR_PROCESSING_ROW_MSG = Messages.getServerString("FetchRows.errorProcessingRow");
	static final String ERROR_CLOSING_MSG = Messages.getServerString("FetchRows.errorAfterFetchingRow");
	static final String DBID_COULD_NOT_BE_FOUND_MSG = Messages.getServerString("FetchRows.DbidNotFound");
	static final String ERROR_PREPARING_QUERY = Messages.getServerString("FetchRows.errorPreparingQuery");
	
	static final String STMT = "\n   stmt = "; 
	static final String ROW_NUMBER = "\n   row = ";
	static final String DB2Z = "DB2Z";
	// Used by processRow to detect columns having a CLOB type
	private int[] columnTypes = null;
	
	/**
	 * Guards timer and pendingTimerTasks. One timer thread is shared by all instances. It is
	 * created when the first timed query starts and torn down when the last pending task is
	 * removed.
	 */
	private static final Object timerLock=new Object();
	private static List<TimerTask> pendingTimerTasks;
	private static Timer timer;
	
	/**
	 * Cancels the statement when the time limit passes. calledCancel is set before cancel() so
	 * that executeQuery can tell a timeout abort apart from an ordinary failure, even if cancel()
	 * itself throws.
	 */
	private static class QueryKillerTimerTask extends TimerTask
	{
		private final Statement statement;
		private final int maxTime;
		private final String sql;
		private final AtomicBoolean calledCancel = new AtomicBoolean();
		public QueryKillerTimerTask(Statement statement, String sql, int maxTime) {
			this.statement = statement;
			this.sql = sql;
			this.maxTime = maxTime;
		}
		@Override
		public void run() {
			try {
				// This must come before statement.cancel(). The executing thread may see the
				// resulting SQLException before cancel() returns.
				calledCancel.set(true);
				statement.cancel();
			} catch (SQLException e) {
				String message = NLS.bind(Messages.getServerString("FetchRows.ErrorCancelingQuery"), 
						sql, maxTime); //$NON-NLS-1$
				LogFactory.getLog(getClass()).warn(message, e);
			}
		}
		
		public boolean wasCancelCalled() {
			return calledCancel.get();
		}
	}
	
	/**
	 * A value <= 0 means no query time limit and no killer task is scheduled. The ResultSet
	 * constructor always uses -1.
	 */
	private final int maxQueryTimeInMs;
	private String query;
	private PreparedStatement stmt;
	private ResultSet rs;
	private int rowNumber;

	
	public FetchRows(Connection connection, String query, Object[] parameters) throws SQLException {
		this(connection, query, null, parameters);
	}

	public FetchRows(Connection connection, String query, int[] parmTypes, Object[] parameters) throws SQLException {
		this(connection, query, parmTypes, parameters, -1);
	}
	
	/**
	 * 
	 * @param connection
	 * @param query
	 * @param parmTypes - may be null, in which case setParms(Object[]) (methods like setBoolean())
	 * 				are not used and setObject() is used instead.
	 * @param parameters
	 * @throws SQLException
	 */
	public FetchRows(Connection connection, String query, int[] parmTypes, Object[] parameters, int maxQueryTimeInMs) throws SQLException {
		this.maxQueryTimeInMs=maxQueryTimeInMs;
		sqlQuery(query);
		prepareStmt(connection, parmTypes, parameters);
	}

	/**
	 * Wraps an existing result set. Because resultSet() is already non-null, executeQuery does
	 * nothing and setMaxRows with a positive limit throws. execute() only walks the given rows and
	 * then closes them.
	 */
	public FetchRows(ResultSet rs) {
		maxQueryTimeInMs=-1;
		resultSet(rs);

		// No query text is known for a supplied result set.
		sqlQuery(null);
	}
	
	/**
	 * Calls execute(0) - ie sets no limit on the number of rows returned.
	 * Query execution is performed by calling execute(int) programmatically.
	 * @see execute(int)
	 * @throws InternalRepositoryException when an issue arises.
	 */
	public final int execute() throws InternalRepositoryException {
		return execute(0);
	}
	
	/**
	 * When parmTypes is given, it must have at least parameters.length entries. Each code from 0
	 * to 9 selects a typed setter in populateArg. On a bind failure the statement is closed and
	 * cleared, so closeResources will not touch it again. The close error is dropped so that the
	 * original exception is the one rethrown.
	 */
	protected void setParms(int[] parmTypes, Object[] parameters) throws SQLException {
		if(parmTypes == null) {
			setParms(parameters);
		} else {
			if(parameters != null) {
				Object parameter = null;
				try {
					for (int i = 1; i <= parameters.length; i++) {
						parameter = parameters[i-1];
						populateArg(stmt, parmTypes[i -1], i, parameter);
					}
				} catch (SQLException e) {
					try {
						stmt().close();
					} catch (SQLException ex) {
						// ignored so the original exception is not hidden
					}
					finally {
						stmt(null);
					}
					throw e;
				}
			}
		}
	}

	/**
	 * Untyped binding uses setObject. Timestamps are the exception: they go through the database
	 * provider so that it controls how the value is stored.
	 */
	protected void setParms(Object[] parameters) throws SQLException {
		if(parameters != null) {
			Object parameter = null;
			try {
				for (int i = 1; i <= parameters.length; i++) {
					parameter = parameters[i-1];
					if (parameter instanceof Timestamp) {
						IDbProvider provider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
						provider.setTimestampArg(stmt(), i, (Timestamp)parameter);
					} else
						stmt().setObject(i, parameter);
				}
			} catch (SQLException e) {
				try {
					stmt().close();
				} catch (SQLException ex) {
					// ignored so the original exception is not hidden
				}
				finally{
					stmt(null);
				}
				throw e;
			}
		}
	}
	
	/**
	 * This must run before executeQuery. Once a result set exists, the limit can no longer apply,
	 * so that case is reported as an error. A value <= 0 leaves the statement untouched.
	 */
	protected void setMaxRows(int maxRows) throws InternalRepositoryException {
		if (maxRows > 0) {
			try {
				if (stmt() != null && resultSet() == null)
					stmt().setMaxRows(maxRows);
				else
					throw new InternalRepositoryException(generateMsg(MAX_ROWS_NOT_SET_MSG));
			}
			catch (SQLException sqle) {
				throw new InternalRepositoryException(generateMsg(ERROR_SETTING_ROW_LIMIT), sqle);				
			}
		}		
	}
	
	protected void executeQuery() throws InternalRepositoryException {
		// Skipped when a result set already exists, either from the ResultSet constructor or from
		// an earlier call, so that the statement is not run twice.
		if (resultSet() == null) { // don't do query twice
			try {
				PreparedStatement statement=stmt();
				QueryKillerTimerTask killerTask=startQueryKiller(statement);	
				ResultSet results;
				try {
					results = statement.executeQuery();
				} catch(SQLException exp) {
					// If the killer task fired, the failure is reported as an abort after
					// maxQueryTimeInMs rather than as a generic query error.
					if(killerTask!=null && killerTask.wasCancelCalled()) {
						String message = NLS.bind(Messages.getClientString("FetchRows.QueryWasAborted"), //$NON-NLS-1$
								query, maxQueryTimeInMs);
						throw new InternalRepositoryException(message, exp);
					}
					throw exp;
				} catch(UncheckedRepositoryException exp) {
					if(killerTask!=null && killerTask.wasCancelCalled()) {
						String message = NLS.bind(Messages.getClientString("FetchRows.QueryWasAborted"), //$NON-NLS-1$
								query, maxQueryTimeInMs);
						throw new InternalRepositoryException(message, exp);
					}						
					throw exp;
				} finally {
					// Runs on success and on failure, so that a finished query's task is never
					// left scheduled to cancel a statement later.
					stopQueryKiller(killerTask);
				}
				resultSet(results);
			} catch (SQLException e) {
				throw new InternalRepositoryException(generateMsg(ERROR_EXECUTING_QUERY), e);
			}
		}
	}

	/**
	 * Only acts when a limit was set, in which case killerTask is non-null. Cancelling the shared
	 * timer once no tasks remain lets its thread end. The next timed query creates a fresh timer.
	 */
	private void stopQueryKiller(QueryKillerTimerTask killerTask) {
		if(maxQueryTimeInMs>0) {
			synchronized (timerLock) {
				killerTask.cancel();
				if(timer!=null && pendingTimerTasks!=null) {
					pendingTimerTasks.remove(killerTask);
					if(pendingTimerTasks.isEmpty()) {
						timer.cancel();
						timer=null;
						pendingTimerTasks=null;
					}
				}
			}
		}
	}

	/**
	 * Returns null when no limit is set. Callers check for null before asking wasCancelCalled.
	 */
	private QueryKillerTimerTask startQueryKiller(PreparedStatement statement) {
		if(maxQueryTimeInMs>0) {
			QueryKillerTimerTask killerTask=new QueryKillerTimerTask(statement, sqlQuery(), maxQueryTimeInMs);
			synchronized (timerLock) {
				if(timer==null) {
					timer = new Timer("Jazz query timeout watcher"); //$NON-NLS-1$
					pendingTimerTasks = new LinkedList<TimerTask>();
				}
				pendingTimerTasks.add(killerTask);
				timer.schedule(killerTask, maxQueryTimeInMs);
			}
			return killerTask;
		}
		return null;
	}

	protected void processResultSet() throws InternalRepositoryException {
		// Stops when next() returns false. A null result set, for example after a failed query,
		// processes no rows. The row number is incremented before processRow, so it is 1-based
		// inside processRow and ends equal to the count of rows read.
		while (resultSet() != null) {
			try {
				if (!resultSet().next())
					return;
			} catch (SQLException e) {
				throw new InternalRepositoryException(generateMsg(ERROR_STEPPING_INTO_NEXT_ROW_MSG), e);
			}
			incrRowNumber();
			try {
				processRow();
			} catch (InternalRepositoryException e) {
				throw new InternalRepositoryException(generateMsg(ERROR_PROCESSING_ROW_MSG), e);
			} catch(SQLException sqle){
				throw new InternalRepositoryException(generateMsg(ERROR_PROCESSING_ROW_MSG), sqle);
			}
		}
	}
	
	/**
	 * Used to do any required clean-up of resources (ResultSet and Statement).
	 * The Connection that they use will be closed elsewhere.
	 * Called by execute() so does not have to be called externally.
	 * @throws InternalRepositoryException if an issue occurs.
	 */
	public void closeResources() throws InternalRepositoryException {
		// The result set is closed before its statement. Each field is nulled after closing, so a
		// second call does nothing. If the result set close throws, the statement is left open.
		try {
			if (resultSet() != null) {
				// clean up resources
				resultSet().close();
				resultSet(null);
			}

			// clean up resources
			if (stmt() != null) {
				stmt().close();
				stmt(null);
			}
		} catch (SQLException e) {
			throw new InternalRepositoryException(generateMsg(ERROR_CLOSING_MSG), e);
		}
	}
	
	/**
	 * Executes a query and processes the results.
	 * @param maxRows - maximum number of results to return from the query: value <= 0 means no limit
	 * @return the number of rows processed
	 * @throws InternalRepositoryException - when an issue arises.
	 */
	public final int execute(int maxRows) throws InternalRepositoryException {
		// Resources are closed even when the limit, the query or a row throws. If closing also
		// throws, that exception replaces the earlier one.
		try {
			setMaxRows(maxRows);
			executeQuery();
			processResultSet();
		} finally {
			closeResources();
		}
		
		// This is the number of rows handed to processRow, which is at most maxRows when maxRows >
		// 0.
		return getRowNumber();
	}

	/**
	 * Appends the query text and row number when they are known. For example, the result is
	 * "base\n   stmt = SELECT ...\n   row = 3". Row 0 means no row was reached, so it is left out.
	 */
	protected String generateMsg(String base) {
		StringBuilder sb = new StringBuilder(32 + base.length());
		sb.append(base);
		if (query != null) {
			sb.append(STMT);
			sb.append(query);
		}
		if (getRowNumber() > 0) {
			sb.append(ROW_NUMBER);
			sb.append(getRowNumber());
		}
		return sb.toString();
	}
	
	/**
	 * Called to handle navigating through the rows of the result set, returning the values of columns in a meaningful result for that row.
	 * To do this, getString(), getBlob, etc. can be used, wrapping any SQLExceptions that occur.
	 * @throws InternalRepositoryException 
	 */
	protected abstract void processRow() throws InternalRepositoryException, SQLException;
	
	/**
	 * Returns the type of the column identified by the given column number as specified in <code>java.sql.Types</code>
	 * @param columnIndex the column number (1 = first column, 2 = second, etc.)
	 * @return the type of the column identified by the given index. Check the column type definitions in <code>java.sql.Types</code>
	 * if this is a predefined SQL type
	 * @exception SQLException is thrown if there is a database error
	 */
	protected final int getColumnType(int columnIndex) throws SQLException {
		// Column types are read from the metadata once and cached for the life of this object.
		// This assumes the result set does not change after the first call.
		if(columnTypes == null) {
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			columnTypes = new int[count];
			
			for(int i = 0; i < count; i++)
				columnTypes[i] = md.getColumnType(i + 1);					
		}
				
		// columnIndex is 1-based. An index outside 1 to the column count throws
		// ArrayIndexOutOfBoundsException.
		return columnTypes[columnIndex - 1];
	}
	
	/**
	 * Indicates if the column type of the column identified by the given index corresponds to a CLOB
	 * @param columnIndex the column number (1 = first column, 2 = second, etc.)
	 * @return true if the type of the column identified by the given index is a CLOB, or false otherwise
	 * @exception SQLException is thrown if there is a database error
	 */
	protected final boolean isClob(int columnIndex) throws SQLException {
		
		int type = getColumnType(columnIndex);	
		if(type == java.sql.Types.CLOB)
			return true;
		else
			return false;
	}
	
	/**
	 * Indicates if the column type of the column identified by the given index corresponds to a Timestamp
	 * @param columnIndex the column number (1 = first column, 2 = second, etc.)
	 * @return true if the type of the column identified by the given index is a Timestamp, or false otherwise
	 * @exception SQLException is thrown if there is a database error
	 */
	protected boolean isTimestamp(int columnIndex) throws SQLException {
		
		int type = getColumnType(columnIndex);	
		if(type == java.sql.Types.TIMESTAMP)
			return true;
		else
			return false;
	}	
	
	/**
	 * Indicates if the column type of the column identified by the given index corresponds to a String
	 * or a VARCHAR/CHAR
	 * @param columnIndex the column number (1 = first column, 2 = second, etc.)
	 * @return true if the type of the column identified by the given index is a string or VARCHAR/CHAR,
	 *             or false otherwise
	 * @exception SQLException is thrown if there is a database error 
	 */
	protected final boolean isString(int columnIndex) throws SQLException {

		int type = getColumnType(columnIndex);
		if(type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR)
			return true;
		else
			return false;
	}
	
	/*****************************************
	 * ALL ResultSet methods below
	 *****************************************/
	protected final Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	protected final InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}

	protected final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	protected final InputStream getBinaryStream(int columnIndex) throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}

	protected final Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	protected final boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	protected final byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	protected final byte[] getBytes(int columnIndex) throws SQLException {
		return rs.getBytes(columnIndex);
	}

	protected final Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	protected final Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}

	protected final Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	/**
	 * Dates and timestamps without a Calendar are read through the database provider. The Calendar
	 * overloads go straight to the ResultSet.
	 */
	protected final Date getDate(int columnIndex) throws SQLException {
		IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
		return dbProvider.getDate(rs, columnIndex);
	}

	protected final double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	protected final float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	protected final int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	protected final long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	protected final Object getObject(int columnIndex, Map map) throws SQLException {
		return rs.getObject(columnIndex, map);
	}

	protected final Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	protected final Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	protected final short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	protected final String getString(int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	protected final int getRowNumber() {
		return rowNumber;
	}

	protected final Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	protected final Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	protected final Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	protected final Timestamp getTimestamp(int columnIndex) throws SQLException {
		IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
		return dbProvider.getTimestamp(rs, columnIndex);

	}

	protected final URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	protected final SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	protected final boolean isFirst() throws SQLException {
		return rs.isFirst();
	}

	protected final boolean isLast() throws SQLException {
		return rs.isLast();
	}

	protected final boolean wasNull() throws SQLException {
		return rs.wasNull();
	}

	/**
	 * Populate a {@link PreparedStatement} with a type specific parameter.
	 * @param ps The prepared statement to be populated.
	 * @param type The ParameterType of the parameter.
	 * @param position 1-base position of the parameter to be set.
	 * @param value The value of the parameter to populate the prepared statement with; may be null.
	 * @throws SQLException
	 */
	private void populateArg(PreparedStatement ps, int type, int position, Object value) throws SQLException {
		// Each non-null value must be of the boxed type that matches its code, or a
		// ClassCastException follows. A null value is bound with setNull using the matching SQL
		// type. Timestamps are the exception: null is passed on to the provider. An unknown code
		// binds nothing, leaving that parameter unset.
		switch (type) {
			case 0: // int
				if (value != null)
					ps.setInt(position, ((Integer) value).intValue());
				else
					ps.setNull(position, Types.INTEGER);
				break;
			case 1: // boolean
				if (value != null)
					ps.setBoolean(position, ((Boolean) value).booleanValue());
				else
					ps.setNull(position, Types.BIT);
				break;
			case 2: // string
				if (value != null) {
					String arg = ((String) value);
					arg = RepositoryDatabase.getCurrentDatabase().getDbProvider().convertInputStringData(arg);
					ps.setString(position, arg);
				} else
					ps.setNull(position, Types.VARCHAR);
				break;
			case 3: // timestamp
				IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
				Timestamp arg = null;
				if (value != null)
					arg = new Timestamp(((java.util.Date) value).getTime());
				dbProvider.setTimestampArg(ps, position, arg);
				break;
			case 4: // UUID
				if (value != null)
					ps.setString(position, ((UUID) value).getUuidValue());
				else
					ps.setNull(position, Types.VARCHAR);
				break;
			case 5: // decimal
				if (value != null)
					ps.setBigDecimal(position, (BigDecimal) value);
				else
					ps.setNull(position, Types.DECIMAL);
				break;
			case 6: // long
				if (value != null)
					ps.setLong(position, ((Long) value).longValue());
				else
					ps.setNull(position, Types.BIGINT);
				break;
			case 7: // item type mapped to its database id
				if (value != null) {
					try {
						Integer val = ItemTypesToDBIDs.INSTANCE.getDBID((IItemType) value);
						ps.setObject(position, val);
					}
					catch (InternalRepositoryException ire) {
						// The lookup failure is turned into an SQLException, so that setParms
						// closes the statement as it does for other bind errors.
						throw new SQLException(NLS.bind(DBID_COULD_NOT_BE_FOUND_MSG,value), ire.getLocalizedMessage());
					}
				} else
					ps.setNull(position, Types.INTEGER);
				break;
			case 8: // float
				if (value != null)
					ps.setFloat(position, ((Float) value).floatValue());
				else
					ps.setNull(position, Types.FLOAT);
				break;
			case 9: // double
				if (value != null)
					ps.setDouble(position, ((Double) value).doubleValue());
				else
					ps.setNull(position, Types.DOUBLE);
				break;
		}
	}
	/*****************************************
	 * end of ResultSet methods
	 *****************************************/

	protected String sqlQuery() {
		return query;
	}
	
	protected void sqlQuery(String aQuery) {
		query = aQuery;
	}
	
	protected PreparedStatement stmt() {
		return stmt;
	}
	
	protected void stmt(PreparedStatement aStmt) {
		stmt = aStmt;
	}
	
	protected ResultSet resultSet() {
		return rs;
	}
	
	protected void resultSet(ResultSet aResultSet) {
		rs = aResultSet;
	}
	
	protected void incrRowNumber() {
		++rowNumber;
	}

	
	private void prepareStmt(Connection connection, int[] parmTypes, Object[] parameters)
			throws SQLException {
		// close() assumes that this will return without an exception or exit with no stmt().
		stmt(connection.prepareStatement(sqlQuery()));
		
		setParms(parmTypes, parameters);
	}

}
