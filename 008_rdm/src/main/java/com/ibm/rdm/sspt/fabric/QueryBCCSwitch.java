/*
 * Queries the TWG database for chassis member rows and turns matching ones into Switch objects.
 * createQuery installs a local service node factory and opens a ServiceNode. It sends a find-table
 * command for the BCChassisVPDTable class to TWGDbUpdate, then sends a query over four member
 * columns, sorted by MANAGED_OBJ_ID, to TWGDbQuery through a QueryBCCSwitchCmd, whose completion
 * callback stores the result set. getFCSwitch and main walk that result set row by row, reading
 * columns 1 to 4 and logging rows whose type is "Fiber Channel Switch Module"; getFCSwitch also
 * builds a Switch holding each such row's IP address.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.tivoli.twg.engine.TWGDbCreateQueryCmd;
import com.tivoli.twg.engine.TWGDbException;
import com.tivoli.twg.engine.TWGDbFindTableByClassnameCmd;
import com.tivoli.twg.engine.TWGDbFindTableReply;
import com.tivoli.twg.engine.TWGDbNoMoreRowException;
import com.tivoli.twg.engine.TWGDbQueryField;
import com.tivoli.twg.engine.TWGDbQueryParms;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.ServiceNodeLocalImplFactory;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.logging.Log;

//------------------------------------------------------------------------
// This class is our TWG entry point for querying the SPT-specific BCC
// Switch from TWGDbQuery.
//------------------------------------------------------------------------
public class QueryBCCSwitch
{
	/**
	 * Logger for query failures and per-row debug output.
	 */
	private static Log log = SSPTLogFactory.getLog(QueryBCCSwitch.class
			.getName());

  public QueryBCCSwitch() 
  {
  }

  //------------------------------------------------------------------------
  // Create and run a query for BCC Switch boxes Vendor. This method returns a
  // TWGDbResultSet
  //------------------------------------------------------------------------
  public TWGDbResultSet createQuery()
  {
      // Stays null unless the query command completes with a result set, and is returned as is
      // after any caught exception.
      TWGDbResultSet dbrs = null;

      // The local implementation factory is set before the ServiceNode below is constructed.
      ServiceNode.SetServiceNodeFactory(new ServiceNodeLocalImplFactory());

      try
      {
          String ttName = null;
          ServiceNode serviceNode = new ServiceNode("FabricCreateRunQuery", true);

          // If the service node cannot be created, the method returns null without sending any
          // command.
          if (!serviceNode.Create())
          {
              log.warn("Create() failed");
              return dbrs;
          }     

          /**
          To find the table named com.ibm.sysmgt.chassis.bcchassis.BCChassisVPDTable
          */
          String tableClassname = "com.ibm.sysmgt.chassis.bcchassis.BCChassisVPDTable";
          
		  // The find-table request is carried as an input parameter of a generic Command.
		  TWGDbFindTableByClassnameCmd ftCmd = new TWGDbFindTableByClassnameCmd(tableClassname);
                        
          // Create command for the Update Subsystem.
          Command cmd = new Command(65540L);
		  
		  cmd.SetDestinationAddress("TWGDbUpdate");
		  
		  cmd.AddObjectAsInputParm (ftCmd);
		  
		  serviceNode.SendCommand(cmd);
		  
		  // A return code of 0 is taken as success, and output parameter 0 is read as the
		  // find-table reply.
		  if (cmd.ReturnCode() == 0) {
			  TWGDbFindTableReply ftReply = (TWGDbFindTableReply)
			  cmd.GetObjectFromOutputParm(0);

			  if (ftReply == null) {
				  log.debug("Find Table reply is null for table : " + tableClassname);
				  return null;
			  }
			  
			  // The table token name qualifies every query and sort field built below.
			  ttName = ftReply.getTableTokenName();
	 
			  // We need to get the field tokens used in our call to Query
			  Vector queryFieldList = null;
			  // The order of the four fields fixes the result columns: 1 is MEMBER_TYPE, 2
			  // MEMBER_MFG_ID, 3 MEMBER_MAC_ADDRESS and 4 MEMBER_IP_ADDRESS, which getFCSwitch and
			  // main read by those numbers.
			  queryFieldList = new Vector(6);

			  {  
				  // create a TWGDbQueryField using the table token name and the col info
				  queryFieldList.addElement(new TWGDbQueryField(ttName, "MEMBER_TYPE"));  
				  queryFieldList.addElement(new TWGDbQueryField(ttName, "MEMBER_MFG_ID"));  
				  queryFieldList.addElement(new TWGDbQueryField(ttName, "MEMBER_MAC_ADDRESS")); 
				  queryFieldList.addElement(new TWGDbQueryField(ttName, "MEMBER_IP_ADDRESS"));
			  }
			  
           
		  /**
	To prepare the query parameters: includes the fields you want to query, which data you want to retrieve,
	how you want your returned data to be sorted, and so on. In here we only use the basic query
	parameters.
          */
          TWGDbQueryParms queryParms = null;
		  
          // Translated values are requested, duplicate rows are kept, and the query is not saved.
          queryParms = new TWGDbQueryParms(queryFieldList);
          queryParms.setSavedQuery(false);
          queryParms.setTranslateValues(true);
          queryParms.setRowDistinct(false);
          queryParms.setDefault(false);
          queryParms.setFormat(1);
           
          //To sort the returned data by MANAGED_OBJ_ID
          Vector sortList = new Vector();
		  sortList.addElement(new TWGDbQueryField(ttName, "MANAGED_OBJ_ID"));
          queryParms.setSortField(sortList);
          
          TWGDbCreateQueryCmd query = new TWGDbCreateQueryCmd(queryParms); 
          query.setLocale(Locale.getDefault());
          
 
          // The result is read from what the command's CommandComplete stored; it is null if that
          // callback saw a non-zero return code or no result set.
          cmd = new QueryBCCSwitchCmd(131077);
          cmd.SetDestinationAddress("TWGDbQuery");
          cmd.AddObjectAsInputParm(query);
          serviceNode.SendCommand(cmd);
          dbrs = ((QueryBCCSwitchCmd)cmd).getResultSet();
		  }
		  else { 
			  // A failed find-table lookup returns null, so no query is sent.
			  log.warn("Return code from Find Table was " + cmd.ReturnCode() + " for : " + tableClassname);
			  return null;
		  }
       } catch(TWGDbException err)
       {
          // Every caught exception is only logged, and control falls through to return the result
          // set, which is still null.
          log.error(err.getMessage());
       } catch(NotSerializableException err) 
       {
          log.error(err.getMessage());
       } catch (BadServiceNodeImplException e) {
          log.error(e);
       } catch (ServiceNodeClosedException e) {
          log.error(e);
       } catch (ServiceNodeException e) {
          log.error(e);
       } catch (InterruptedException e) {
          log.error(e);
       } catch (ClassNotFoundException e) {
          log.error(e);
       } catch (ObjectStreamException e) {
          log.error(e);
       }
       
       return dbrs;
   }
	 
	 /**
	  * Runs its own new QueryBCCSwitch query and returns one Switch per row whose type matches
	  * exactly.
	  */
	 public Vector getFCSwitch()
	 {
		TWGDbResultSet dbrs = null;
		dbrs = new QueryBCCSwitch().createQuery();
		Vector fcSwitches = new Vector();
		Switch aSwitch = null;
		// Columns are numbered from 1 and offset from here: column+3 is the IP address, the fourth
		// field added in createQuery.
		int column = 1;
		int nRows = 0;
		String typeString = "";
		if (dbrs != null) {
		  while (dbrs.next()) {
			  try {
				  if ( dbrs.getObject(column).equals("\uffff")) {
					  log.debug("No MEMBER_TYPE Column");}
				  else { 
					  typeString = dbrs.getString(column).toString();
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug("type:" + dbrs.getString(column).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+1).equals("\uffff")) {
					  log.debug("No MEMBER_MFG_ID Column");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+1).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+2).equals("\uffff")) {
					  log.debug("No MEMBER_MAC_ADDRESS Column");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+2).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+3).equals("\uffff")) {
					  log.debug("No MEMBER_IP_ADDRESS");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+3).toString() + '\n');
					  }
				  } 
				  // Only an exact match on the type string creates a Switch, and its IP comes from
				  // column 4; setIpAddress ignores a null value.
				  if (typeString.equals("Fiber Channel Switch Module")) {
					  aSwitch = new Switch();
					  aSwitch.setIpAddress(dbrs.getString(column+3).toString());
					  fcSwitches.add(aSwitch);
					  nRows++;
				  }

			  }catch(TWGDbNoMoreRowException noMoreRowException) {
				  // Logged at trace level only; the loop then calls next() again.
				  log.trace("TWGDbNoMoreRowException");
			  }
		  }
		} else
		  nRows = 0;
		// Empty when the query returned null or no row matched.
		return fcSwitches;
		
	}
	//------------------------------------------------------------------------
	// Start the program.
	//------------------------------------------------------------------------
	public static void main(String[] args)
	{
		 TWGDbResultSet dbrs = null;
		 // Performs the same row walk as getFCSwitch but only logs values, without building Switch
		 // objects.
		 dbrs = new QueryBCCSwitch().createQuery();
		 log.debug("main get results");
		 int column = 1;
		 String typeString = "";
		
		 if (dbrs != null) {
		   while (dbrs.next()) {
			  try {
				  if ( dbrs.getObject(column).equals("\uffff")) {
					  log.debug("No MEMBER_TYPE Column");}
				  else { 
					  typeString = dbrs.getString(column).toString();
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug("type:" + dbrs.getString(column).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+1).equals("\uffff")) {
					  log.debug("No MEMBER_MFG_ID Column");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+1).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+2).equals("\uffff")) {
					  log.debug("No \tMEMBER_MAC_ADDRESS");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+2).toString() + '\n');
					  }
				  }
	
				  if ( dbrs.getObject(column+3).equals("\uffff")) {
					  log.debug("No MEMBER_IP_ADDRESS");}
				  else {
					  if (typeString.equals("Fiber Channel Switch Module")) {
						  log.debug(":" + dbrs.getString(column+3).toString() + '\n');
					  }
				  }
			  }catch(TWGDbNoMoreRowException noMoreRowException) {
				  // main logs this exception at error level, whereas getFCSwitch uses trace.
				  log.error("TWGDbNoMoreRowException");
			  }
		   }
		 }
		 log.debug("main end");
	}

}
