package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.engine.TWGDbCreateQueryCmd;
import com.tivoli.twg.engine.TWGDbFindTableByClassnameCmd;
import com.tivoli.twg.engine.TWGDbFindTableReply;
import com.tivoli.twg.engine.TWGDbIntegerColumnFilter;
import com.tivoli.twg.engine.TWGDbQueryField;
import com.tivoli.twg.engine.TWGDbQueryParms;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;

import java.util.Locale;
import java.util.Vector;

/**
 * Creates and runs a query on the server database: the given columns of the inventory table
 * with the given class name, limited to the rows of one managed object.
 */
public class CreateRunQuery
{
	// Find-table request of the database update service
	static final long FIND_TABLE_CMD = 65540L;
	// Create-and-run request of the database query service
	static final long CREATE_QUERY_CMD = 131077L;

	/**
	 * Returns the result set, or null when the table is unknown or the query fails.
	 */
	public static TWGDbResultSet run( String tableClassName, Vector columns, TWGManagedObject mo )
	{
		DBG.DEBUG_PRINT( "CreateRunQuery.run(" + tableClassName + ")\n" );

		ServiceNode node = null;
		try
		{
			node = new ServiceNode();
			// Without a created node no command can be sent. The finally block still closes the
			// node.
			if ( !node.Create() ) {
				DBG.DEBUG_PRINT( "CreateRunQuery: service node create failed\n" );
				return null;
			}

			// Get the table token
			Command cmd = new Command( FIND_TABLE_CMD );
			cmd.SetDestinationAddress( "TWGDbUpdate" );
			cmd.AddObjectAsInputParm( new TWGDbFindTableByClassnameCmd( tableClassName ) );
			node.SendCommand( cmd );
			// Any nonzero return code ends the query with null, and the code is logged.
			if ( cmd.ReturnCode() != 0 ) {
				DBG.DEBUG_PRINT( "CreateRunQuery: find table returned " + cmd.ReturnCode() + '\n' );
				return null;
			}
			TWGDbFindTableReply reply = (TWGDbFindTableReply)cmd.GetObjectFromOutputParm(0);
			if ( reply == null ) {
				return null;
			}
			// The table token names the table both in the query fields and in the filter below.
			String token = reply.getTableTokenName();

			// The columns, for this managed object only
			Vector fields = new Vector();
			// Columns keep their order. Each element of columns must be a String.
			for ( int i = 0; i < columns.size(); i++ ) {
				fields.addElement( new TWGDbQueryField( token, (String)columns.elementAt(i) ) );
			}
			TWGDbQueryParms parms = new TWGDbQueryParms( fields );
			TWGDbIntegerColumnFilter filter = new TWGDbIntegerColumnFilter( token, "MANAGED_OBJ_ID", "=" );
			// The object id is narrowed to int to match the integer filter column.
			filter.addColumnValue( (int)mo.ObjectID() );
			parms.setColumnFilter( filter );
			TWGDbCreateQueryCmd query = new TWGDbCreateQueryCmd( parms );
			query.setLocale( Locale.getDefault() );

			cmd = new Command( CREATE_QUERY_CMD );
			cmd.SetDestinationAddress( "TWGDbQuery" );
			cmd.AddObjectAsInputParm( query );
			node.SendCommand( cmd );
			if ( cmd.ReturnCode() != 0 ) {
				DBG.DEBUG_PRINT( "CreateRunQuery: query returned " + cmd.ReturnCode() + '\n' );
				return null;
			}
			return (TWGDbResultSet)cmd.GetObjectFromOutputParm(0);
		}
		catch ( Exception e )
		{
			// Any exception, including a ClassCastException on an unexpected reply type, is logged
			// and turned into null.
			DBG.DEBUG_PRINT( "CreateRunQuery: " + e + '\n' );
			return null;
		}
		finally
		{
			// A failure to close is only logged, so it never replaces the method's result.
			try
			{
				if ( node != null ) node.Close();
			}
			catch ( Exception e )
			{
				DBG.DEBUG_PRINT( "CreateRunQuery: " + e + '\n' );
			}
		}
	}
}
