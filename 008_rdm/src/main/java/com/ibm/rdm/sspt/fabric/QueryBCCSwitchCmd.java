/*
 * Command subclass that captures the query result set when the command completes. CommandComplete
 * checks the return code, reads output parameter 0 as a TWGDbResultSet and rewinds it when it
 * holds rows, and getResultSet returns whatever was stored.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.libs.Command;

import java.io.ObjectStreamException;

import org.apache.commons.logging.Log;

//----------------------------------------------------------------------
// This class is our TWG entry point for creating a query that will retrieve 
// the SPT-specific BCC Switch
//----------------------------------------------------------------------
class QueryBCCSwitchCmd extends Command
{
    private static Log log = SSPTLogFactory.getLog(QueryBCCSwitchCmd.class.getName());
    /**
     * Null until CommandComplete reads output 0; it stays set even when the result set has zero
     * rows.
     */
    TWGDbResultSet dbrs = null;

  public QueryBCCSwitchCmd(int c)
  {
    super(c);
  }
  public TWGDbResultSet getResultSet(){
      return dbrs;
  }
  
  

   public void CommandComplete()
   {
       try 
       {
           if (ReturnCode() != 0)
           {
               log.warn("Return code from Create Run Query was " + ReturnCode() +  "\nCreate Run Query Cmd failed!");
               return;
           }

           dbrs =(TWGDbResultSet)GetObjectFromOutputParm(0);
           if (dbrs == null)
           {
               log.warn(" query result set is null!");
               return;
           }
           
           if (dbrs.getNumOfRows() == 0)
           {
               log.warn(" No information in this query result set!");
               return;
           }

           // Rewinds to position 0 so callers start their next() loop at the first row.
           dbrs.setPosition(0);    
       
       } catch(ObjectStreamException err)
       {
           // Read failures are only traced, and dbrs keeps its previous value.
           log.trace(err);
       } catch(ClassNotFoundException err)
       {
           log.trace(err);
       }
   }

}
