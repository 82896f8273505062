/*
 * Uses the pooled connection from AbstractServerDataAccess to create and close two forward-only,
 * read-only statements, the second also requesting that cursors be held over commit.
 */
package com.ibm.team.repository.service.tests;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class ConnectionWrapperTest extends AbstractServerDataAccess {
    
    public ConnectionWrapperTest(String name) {
        super(name);
    }
    
    public void testCreateStatement() throws Exception {
        Connection c = connection();
        Statement createStatement = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        createStatement.close();
        
        // This uses the three-argument createStatement overload, which adds result set holdability
        // to the type and concurrency arguments of the first call.
        Statement createStatement2 = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        createStatement2.close();
    }
}
