/*
 * Runs ad hoc SQL and database setup statements over JDBC, with log4j console output. setUp points
 * the root logger at the console at DEBUG and opens a DB2 connection wrapped in a JdbcDB that the
 * methods reach through db(), and tearDown closes it. Both connect methods register a driver class
 * reflectively before asking DriverManager for a connection. They differ on failure: the DB2 one
 * logs and returns null, while the Derby one reports the exception chain and throws.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.tests.TraceFileParser;
import com.ibm.team.repository.service.tests.utils.AbstractJDBCTestCase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class GenericSqlTest extends AbstractJDBCTestCase{

	public GenericSqlTest(String name) {
		super(name);
	}


	/**
	 * Assigns the LOGGER field to the root logger and adds a console appender that prints the
	 * level and message, one line per event.
	 */
	private void configLog4j(){
		LOGGER = Logger.getRootLogger();
		final PatternLayout layout = new PatternLayout("%p %m%n");
		final ConsoleAppender appender = new ConsoleAppender(layout);

		LOGGER.addAppender(appender);
		LOGGER.setLevel(Level.DEBUG);
	}



	@Override
	public void setUp(){
		configLog4j();
		// Runs before every test, so each test works on its own DB2 connection, which tearDown
		// closes afterwards.
		db(new JdbcDB(connectToDB2Type4("JAZZ")));
	}




	public void tttestDbUtil(){
		showList(DbUtil.compondNamesFrom("asdfa"));
		showList(DbUtil.compondNamesFrom("asdfa.asdfasdf"));
		showList(DbUtil.compondNamesFrom("asdfa.eere.asdfasdf"));
		showList(DbUtil.compondNamesFrom("\"asdfa\""));
		showList(DbUtil.compondNamesFrom("\"asdfa\".\"asdfasdf\""));
		showList(DbUtil.compondNamesFrom("'\"asdfa\".\"eere\".\"asdfasdf\""));
		showList(DbUtil.compondNamesFrom("\"as.df.sasdfas.dda\""));
		showList(DbUtil.compondNamesFrom("\"asdfa\".asdfasdf"));
		showList(DbUtil.compondNamesFrom("asdfa.\"eere\".asdfasdf"));
		showList(DbUtil.compondNamesFrom("\"asdfa\""));
		showList(DbUtil.compondNamesFrom("asdfa.\".asdf.asdf.....\""));
		showList(DbUtil.compondNamesFrom("'\"as...dfa\".\"eere\".asdfasdf"));

	}



	/**
	 * Joins the elements' string forms with commas inside brackets and sends the result to
	 * Trace.show. For example, a list of "a" and "b" gives "[a, b]", and an empty list gives "[]".
	 */
	private void showList(List aList){
		Iterator it = aList.iterator();
		StringBuffer b = new StringBuffer();
		b.append("[");
		while(it.hasNext()){
			b.append(it.next());
			if(it.hasNext()){
				b.append(", ");
			}
		}
		b.append("]");

		Trace.show(b.toString());
	}



	public void setCloudscapeProperites() throws SQLException{
		db().executeQuery("CALL PropertyInfo::setDatabaseProperty('db2j.language.statementCacheSize', '100')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.storage.pageSize', '4096')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.storage.pageCacheSize', '40')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.locks.deadlockTimeout', '1')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.locks.waitTimeout', '2')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.locks.monitor', 'true')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.locks.deadlockTrace', 'true')");
	  db().executeQueryOn("CALL PropertyInfo::setDatabaseProperty('db2j.language.maxMemoryPerTable', '2048')");
	}

	public void ttestLogData() throws SQLException{
		// The index and table are dropped before being recreated so the statements can be rerun.
		// The covering index on threadname, logtime and entryid matches the ordering used by the
		// last select.
		db().executeQuery("drop index test.trace_tx_COVNDX");


		db().executeQuery("drop table TEST.TRACE_TX ");
		db().executeQuery("CREATE TABLE TEST.TRACE_TX (entryid integer NOT NULL, logtime char(12) not null, threadname varchar(15) NOT NULL, threadid varchar(15), entry long varchar)");
	  db().executeQuery("ALTER TABLE test.trace_tx ADD CONSTRAINT trace_tx_PK PRIMARY KEY (entryid)");
	  db().executeQuery("CREATE INDEX test.trace_tx_COVNDX ON test.trace_tx (threadname, logtime, entryid)");
	  TraceFileParser.loadDb("D:\\wtp_0.7_allinone\\trace.log", db().connection());
	  db().executeQueryOn("select * from test.trace_tx");
	  db().executeQueryOn("select entryid, logtime, threadname, threadid, entry from test.trace_tx where threadname = '[Thread-11]'  order by threadname, logtime, entryid" );
	}

	public void tttestDb2Monitor() throws SQLException{
			  db().executeQuery("drop event monitor DEADLOCK_EVTS");
	      // Creates a DB2 deadlock event monitor writing to a file and activates it. The catalog's
	      // event monitors are then listed to show it.
	      db().executeQuery("CREATE EVENT MONITOR DEADLOCK_EVTS FOR DEADLOCKS WITH DETAILS WRITE TO FILE 'd:\\jazz-workspaces' MAXFILES 1 MAXFILESIZE NONE");
	      db().executeQuery("SET EVENT MONITOR DEADLOCK_EVTS STATE = 1");

	      db().executeQuery("select * from SYSCAT.EVENTMONITORS");
	}

	/**
	 * Prints the database product and URL, the current date and a parsed timestamp, then runs one
	 * query against PRIMITIVEATTRIBUTES.PRIMITIVE_ITEM.
	 */
	public void testSQL() throws SQLException{
		db().showDbProductInfo();
		db().showURL();
		List aList = new ArrayList();
		aList.add("2007-05-04 12:57:55.078");
		print(new Date());
		print((Timestamp.valueOf("2007-05-04 12:57:55.078")));
		db().executeQuery("select t1.ITEM_ID, t1.STATE_ID from PRIMITIVEATTRIBUTES.PRIMITIVE_ITEM as t1 where (mod(t1.INT_ATTR) = 0)");
	}


	/**
	 * Throws NullPointerException when given null, since toString is called directly.
	 */
	private void print(Object o){
		 System.out.println(o.toString());
	}




	@Override
	public void tearDown(){
		db().closeConnection();
	}



	@Override
	public Connection connectToDB2Type4(String db){
		   Connection connection = null;

			 // Any failure, including a missing driver class, is only logged, so the caller
			 // receives null. Autocommit is turned on so each statement commits by itself.
			 Trace.show(">>>connecting to ", db);
			 try {
				registerDriver("com.ibm.db2.jcc.DB2Driver");
				connection = DriverManager.getConnection("jdbc:db2:" + db, "testuser", "PASSWORD_PLACEHOLDER");
				connection.setAutoCommit(true);
			} catch (Exception e) {
				LOGGER.error(e);
			}
		  return connection;
	}



	/**
	 * Loads the class by name, creates an instance through its no-argument constructor and
	 * registers it with DriverManager. Failures propagate to the caller.
	 */
	private void registerDriver(String driverClassName) throws Exception, SQLException {
		Class clazz = Class.forName(driverClassName);
		Driver driver = (Driver) clazz.newInstance();
		DriverManager.registerDriver(driver);
	}




	@Override
	public Connection connectToDerby(String connectionString){
		 Connection connection = null;

		 Trace.show(">>>connection to Derby: " + connectionString);
		 try {
				registerDriver("org.apache.derby.jdbc.EmbeddedDriver");
				// On success the connection is returned from inside the try, with autocommit on.
				connection = DriverManager.getConnection(connectionString);
				connection.setAutoCommit(true);
				return connection;
		 	} catch (Exception e) {
		 		Exception e1 = e;

		 		// report every chained SQL exception, then the last one
		 		while(e1 instanceof SQLException && ((SQLException)e1).getNextException() != null){
		 			Trace.showException((Exception)e1, "connectToDerby", true);
		 			e1 = ((SQLException)e1).getNextException();
		 		}
		 		Trace.showException((Exception)e1, "connectToDerby", true);
		 		// The attached cause is the last exception of the SQLException chain, not the
		 		// first one caught.
		 		throw new RuntimeException("Failed to connect to db.  Ensure path is correct and existing connections are terminated.", e1);
		 	}

	}

}
