package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.tests.utils.AbstractJDBCTestCase;

import java.sql.SQLException;

/**
 * Test driver for vertical DB tests
 */
public abstract class TestVerticalDBCreation extends AbstractJDBCTestCase {

  boolean useTableData = true;

  public TestVerticalDBCreation ( String name, boolean useTableData) {
    super(name);
    this.useTableData = useTableData;
  }

  abstract public String schema ();

  /**
   * drop the schema and rebuild it from the create statements
   * @throws SQLException
   * @throws TeamRepositoryException
   */
  public void buildDb ( JdbcDB aConnection ) throws SQLException, TeamRepositoryException {
    IDbProvider provider = getProvider();
    // The schema is dropped before building so every setUp starts from only what the create
    // statements make; the true flag is passed straight to the provider.
    provider.dropSchema(schema(), aConnection.connection(), true);
    JdbcDBBuilder db = newBuilder(aConnection);
    db.buildArtifactsFromCreateStatements();      
  }

  /**
   * @param aSchema the db connection
   * @return the builder for the connection
   */
  abstract public JdbcDBBuilder newBuilder ( JdbcDB aSchema );

  /**
   * make sure we have a db connection
   */
  public void setUp () throws Exception {
    super.setUp();
    // Each test gets a freshly rebuilt schema on the connection returned by db().
    buildDb(db());
  }

  public void tearDown () {
    // Only the connection is closed here; super.tearDown is not called.
    db().closeConnection();
  }

  /**
   * Prints product, URL, schemas, tables and views of schema() for inspection; nothing is
   * asserted, so it fails only if one of these calls throws.
   */
  public void testCreateDB () throws Exception {
    db().showDbProductInfo();
    db().showURL();
    Trace.show(db().dbSchemas().toArray());
    Trace.show(db().dbTables(schema()).toArray());
    Trace.show(db().dbViews(schema()).toArray());
    db().showDbStateFor(schema());
  }

}
