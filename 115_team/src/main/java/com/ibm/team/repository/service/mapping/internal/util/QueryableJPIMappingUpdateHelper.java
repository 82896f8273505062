/*
 * Rewrites stored URL mappings for one mapping event by running SQL statements that the database
 * provider builds. The constructor and execute both read isDebugEnabled: when it is off, the
 * provider's update statements run in list order; when it is on, statements starting with S are
 * run as queries whose key-to-URL results become single-row updates, and the rest run as updates.
 * Each statement or row goes to the row receiver, and its pending changes are executed on the
 * given connection before the next one starts. On a TeamRepositoryException with a provider named
 * "db2", the matching rows are logged as JSON and the exception is rethrown.
 */
package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.juno.core.dto.ResultSetList;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryableJPIMappingUpdateHelper 
{

    
    /**
     * Set only when debug mode is off at construction, and null otherwise.
     */
    private List<String> updateStmts;
    /**
     * Set only when debug mode is on at construction, and null otherwise.
     */
    private List<String> selectStmts;
    private IDbProvider dbProvider;
    private MediatorDependencies mediatorDependencies;
    private String mappingEventId;
    
    protected static final Log LOGGER = LogFactory.getLog(QueryableJPIMappingUpdateHelper.class);
    
    public QueryableJPIMappingUpdateHelper(IDbProvider dbProvider, MediatorDependencies mediatorDependencies, String urlChangeEventTable, String oldURLAttributeName, String newURLAttributeName, 
    												    	   						   String parentAttributeName,   String positionDBAttributeName, String mappingEventId) 
    {
    	this.dbProvider = dbProvider;
    	this.mediatorDependencies = mediatorDependencies;
    	this.mappingEventId = mappingEventId;
    	// In debug mode only the event id reaches the provider, so the table and attribute names
    	// are not used.
    	if(isDebugEnabled())
    	{
    		this.selectStmts = dbProvider.getSelectStatementsToUpdateQueryableMappings(mappingEventId);
    	}
    	else
    	{
    		this.updateStmts = dbProvider.getStatementsToUpdateQueryableMappings(urlChangeEventTable, oldURLAttributeName, newURLAttributeName, parentAttributeName, positionDBAttributeName, mappingEventId);
    	}
    }
    
    
    public void execute(IRowReceiver rowReceiver, Connection connection) throws TeamRepositoryException
    {
    	
    	try
    	{

	    	if(isDebugEnabled())
	    	{
	    		// Flushing after every statement means later statements see the effects of earlier
	    		// ones.
	    		for(String sql : selectStmts)
	    		{
	    			// A first character of S or s marks a query; any other statement is run as an
	    			// update.
	    			if(Character.toUpperCase(sql.charAt(0)) == 'S')
	    			{
		    			QueryableJPIMappingUpdaterForDebug select = new QueryableJPIMappingUpdaterForDebug(sql, this.mappingEventId);
		    			// Each map entry becomes its own row update and is flushed before the next
		    			// entry.
		    			Map<String, String> jpiToURLMap = select.execute(this.dbProvider, connection, this.mediatorDependencies);

		    			for (Map.Entry<String, String> e : jpiToURLMap.entrySet()) 
		    			{	
		    				IRow row = new QueryablePropertyRowUpdate(e.getKey(), e.getValue());
		    				rowReceiver.receiveUpdate(row);
		    				IRowReceiver.Locator.executePendingChanges(connection, true);
		    			}		    			
	    			}
	    			else
	    			{
	    				QueryableJPIMappingUpdater update = new QueryableJPIMappingUpdater(sql, this.mappingEventId);
	    				rowReceiver.receiveUpdate(update);
	    				IRowReceiver.Locator.executePendingChanges(connection, true);
	    			}
	    		}
	    	}
	    	else
	    	{
		    	for (Iterator<String> i = updateStmts.iterator();  i.hasNext();) 
		    	{ 
		    		String updateStmt = i.next();
		    		QueryableJPIMappingUpdater update = new QueryableJPIMappingUpdater(updateStmt, this.mappingEventId);
		    		rowReceiver.receiveUpdate(update);
		    		IRowReceiver.Locator.executePendingChanges(connection, true);
		    	}
	    	}
    	}
    	catch(TeamRepositoryException e)
    	{    		
    		// Only a provider whose name equals "db2", ignoring case, gets the diagnostic dump;
    		// other providers just rethrow.
    		if(dbProvider.getName().equalsIgnoreCase("db2")) 
    		{
    			try 
    			{
    				// Finds a mapping row whose URL equals an event's old URL or starts with it
    				// plus '/', rebuilds it with the new prefix, and keeps it only when that
    				// rebuilt URL already exists; for example, old "a/b", new "c" and URL "a/b/x"
    				// give substr("a/b/x", 4, 2) = "/x", so the result is "c/x".
    				String sql = 
    					"\tselect T1.JPI, T1.URL, trim(T2.NEW_URL || substr(T1.URL, length(T2.OLD_URL)+1,length(T1.URL)-length(T2.OLD_URL)))" +
    					"\t\tfrom REPOSITORY.QUERYABLE_JPI_MAPPING T1, REPOSITORY.MAPPING_EVENT_URL_CHANGES T2" +
    					"\t\twhere T2.JZ_PARENT_ID = ? " +
    					"\t\tand ((locate(T2.OLD_URL || '/' ,T1.URL,1) = 1) or (T1.URL = T2.OLD_URL))" +
    					"\t\tand exists (select 1 from REPOSITORY.QUERYABLE_JPI_MAPPING M2 where M2.URL=trim(T2.NEW_URL || substr(T1.URL, length(T2.OLD_URL)+1,length(T1.URL)-length(T2.OLD_URL))))" + 
    					"\t\torder by T2.JZ_POSITION fetch first 1 rows only";
					PreparedStatement ps = connection.prepareStatement(sql);
					try {
						ps.setString(1, mappingEventId);
						ResultSet rs = ps.executeQuery();
						try {
				            // Reads up to 99999 rows from offset 0 for the log.
				            ResultSetList l = new ResultSetList(rs, 0, 99999, true);
				            LOGGER.warn("QueryableJPIMappingUpdateHelper conflicting rows:  ");
				            LOGGER.warn(JsonSerializer.DEFAULT_LAX_READABLE.toString(l));
						} finally {
							rs.close();
						}
					} finally {
						ps.close();
					}
					// The second dump lists every URL change row recorded for this event.
					sql = "select * from REPOSITORY.MAPPING_EVENT_URL_CHANGES where JZ_PARENT_ID=?";
					ps = connection.prepareStatement(sql);
					try {
						ps.setString(1, mappingEventId);
						ResultSet rs = ps.executeQuery();
						try {
				            ResultSetList l = new ResultSetList(rs, 0, 99999, true);
				            LOGGER.warn("QueryableJPIMappingUpdateHelper MAPPING_EVENT_URL_CHANGES:  ");
				            LOGGER.warn(JsonSerializer.DEFAULT_LAX_READABLE.toString(l));
						} finally {
							rs.close();
						}
					} finally {
						ps.close();
					}
				} catch (SQLException e1) {
					LOGGER.warn(e1.getLocalizedMessage(), e1);
				}
    		}
    		throw e;
    	}
    }
    
    /**
     * Reads the system property on every call, and treats a missing value as "false"; only "true",
     * ignoring case, enables debug mode.
     */
    protected boolean isDebugEnabled()
    {
    	String isDebugEnabled = System.getProperty("com.ibm.team.serverrename.debug", Boolean.FALSE.toString());
    	return (isDebugEnabled.equalsIgnoreCase(Boolean.TRUE.toString()));
    }
}
