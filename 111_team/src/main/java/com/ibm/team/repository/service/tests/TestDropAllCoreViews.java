/*
 * Drops every view in five named schemas over a direct JDBC connection supplied by the base class.
 * For each schema it lists the views through the connection's metadata and tries to drop each one,
 * ignoring failures. It then lists again and drops whatever is left, this time letting any
 * SQLException fail the test. Finally it asserts the schema has no views left. Tracing is switched
 * on when the trace.on system property is true.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestDropAllCoreViews extends AbstractServerDataAccess {

    public TestDropAllCoreViews(String name) {
        super(name);
    }

    private final static String LIST_VIEWS  = 
        "select TABLENAME from sys.systables where TABLETYPE = 'V'" + //$NON-NLS-1$
        " and SCHEMAID = (select schemaid from sys.sysschemas where schemaname = ?)"; //$NON-NLS-1$
    
    /**
     * Built once in setUp from the base class's connection and used to run every DROP statement.
     */
    private JdbcDB coreDB = null;
    
    protected void setUp() throws Exception
    {
        super.setUp();
        // Creates the wrapper only if this test instance has none yet.
        if (coreDB == null)
            this.coreDB = new JdbcDB(connection());
    }
    public void testDropViews() throws Exception {
        // With auto-commit on, each DROP takes effect on its own without a separate commit.
        connection().setAutoCommit(true);
        if (Boolean.getBoolean("trace.on"))
            Trace.traceOn();
        // Schemas are handled one after another in this order; an exception in one leaves the
        // later schemas untouched.
        dropViews("MAGNOLIA_VERTICAL");
        dropViews("BUILDDATA");
        dropViews("REPOSITORY");
        dropViews("CONFIGURATION");
        dropViews("FILESYSTEM");
   }
    
    private void dropViews(String schemaName) throws SQLException
    {
        List viewNames = listViews(schemaName);
        for (Iterator iter = viewNames.iterator(); iter.hasNext();) {
            String element = (String) iter.next();
            try{
                // The view name is qualified with its schema: schema REPOSITORY and view X give
                // DROP VIEW REPOSITORY.X.
                dropView(schemaName+'.'+element);
            }
            catch(SQLException e){
            	// ignored: remaining views are dropped in the second pass
            }
        }
         // Lists the views that survived the first pass; here a failed drop propagates and fails
         // the test.
         List afterViewNames = listViews(schemaName);
         for (Iterator iter = afterViewNames.iterator(); iter.hasNext();) {
            String element = (String) iter.next();
            dropView(schemaName+'.'+element);
        }       
        afterViewNames = listViews(schemaName);
        // The schema must hold no views after both passes.
        assertTrue("Views should have been dropped.",afterViewNames.isEmpty()); //$NON-NLS-1$
    }
    
    private void dropView(String viewName) throws SQLException
    {
        if (Trace.isOn())
            Trace.show("dropping "+viewName);
        StringBuffer b = new StringBuffer();
        b.append("DROP VIEW ")
         .append(viewName);
    
        coreDB.executeQueryOn(b.toString());
       
    }
     
    public List listViews(String schemaName) throws SQLException {
        List result = new ArrayList();
        Connection aConn = connection();
        Trace.show("Query ===>  ", LIST_VIEWS ); //$NON-NLS-1$
        Trace.show("Schema ===>  ", schemaName); //$NON-NLS-1$
        ResultSet rs = null;
		try{
        // Views are found with DatabaseMetaData.getTables, filtered to the given schema and the
        // VIEW table type.
        rs = aConn.getMetaData().getTables(null, schemaName, null, new String[] { "VIEW" }); //$NON-NLS-1$

		while (rs.next()) {
			String viewName = rs.getString("TABLE_NAME");//$NON-NLS-1$
			result.add(viewName);
		}
		rs.close();
		return result;
		} finally {
			// Closes the result set when the query or the loop throws before the close above is
			// reached.
			if ( rs != null ) rs.close();
		}
    }

}
