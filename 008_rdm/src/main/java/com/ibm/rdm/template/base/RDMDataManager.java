package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.InvalidIpException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.ObjectCreationException;
import com.ibm.rdm.base.TaskDbAccessBase;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.RdmImageTypeInfo;
import com.ibm.rdm.template.datacommon.TemplateUtilInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.LongResult;
import com.ibm.rdm.template.stc.SqlExecutorException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 *
 * This class will provide methods that access the RDM database. 
 *
 */

public class RDMDataManager
    extends TaskDbAccessBase
    implements TaskCommonConstants, RDMIpcConstants {
    // have a static copy of the inventory choice list, the list file is only read once.
    protected static String[] arrDirectorInventoryList = null;

    // instance member variable
    private TemplateManager templateManager;
    private RDMResourceBundle rdmResourceBundle;
    private long           lTaskToid;
    private String         sTaskID;
    private JobConfiguration jobConfig;

    /**
     * This function will get all client machines from database that belong to
     * this toid - only those that are valid machines (not the moid group and not moid 0)
     *
     * @param nToid task toid
     *
     * @return array of client machine moids for this toid
     *
     * @exception SqlExecutorException
     */
    private final long[] getClientMachinesByToid(long nToid) throws SqlExecutorException {
        RdmDebug.entry( "RDMDataManager.getClientMachinesByToid()" );
        String  sSql = new StringBuffer(
            "SELECT DISTINCT Moid FROM StcClientTaskData" )
            .append(" WHERE Toid = ").append( nToid )
            .append(" AND ParmId <> ").append( 2000003 ) // skip moid group
            .append(" AND Moid <> ").append( 0 ) // skip moid 0
            .append("  ORDER BY Moid").toString();
        List    tList =
            queryDb( sSql, LongResult.class.getName() );
        long[]  rtVal = null;

        // A null or empty query result gives a zero-length array rather than null, so callers can
        // loop without a null check.
        if (tList != null && tList.size() > 0) {
            rtVal = new long[tList.size()];

            for (int nI = 0; nI < rtVal.length; nI++) {
                rtVal[nI] = ((LongResult) tList.get(nI)).getResult();
            }
        } else {
            rtVal = new long[0];
        }
        RdmDebug.exit( "RDMDataManager.getClientMachinesByToid()" );
        return rtVal;
    }

    /**
     * To generate IN clause; like:     xxx IN (id1, id2, ...)
     *
     * @param sField field name
     * @param nValues array of client machine moids
     *
     * @return the IN clause string
     */
    private final String buildSqlInClause(String sField, long[] nValues) {
        RdmDebug.entry( "StcHolderPanel.buildSqlInClause()" );

        StringBuffer    sbTemp = new StringBuffer();

        sbTemp.append(sField + " IN (");
        // Precondition: nValues must hold at least one element, because index 0 is read
        // unconditionally and an empty array throws ArrayIndexOutOfBoundsException. For example,
        // sField "Moid" with {4, 9} gives "Moid IN (4,9)".
        sbTemp.append(nValues[0]);

        for (int nI = 1; nI < nValues.length; nI++) {
            sbTemp.append(",");
            sbTemp.append(nValues[nI]);
        }

        sbTemp.append(")");
        RdmDebug.exit( "StcHolderPanel.buildSqlInClause()" );
        return sbTemp.toString();
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Null is passed through unchanged. Concatenated into a statement, it becomes the text
        // "null", not SQL NULL.
        if (value == null) {
            return null;
        }
        // Each single quote becomes two, which is the SQL way to write a quote inside a literal.
        // For example, it's becomes it''s.
        return value.replace("'", "''");
    }

    public void updateParameterValueForAMoid(long iToid, 
                                             ClientMachine[] clientMachines, 
                                             int iMoidGroupID)
                                             throws SqlExecutorException {
       RdmDebug.entry("DatabaseRepository.updateParameterValueForAMoid()");
       List sqlStatements = new ArrayList();
       // An empty machine array still sends an empty batch to the template manager.
       for (int nI=0; nI<clientMachines.length; nI++) {
          ClientMachine tempClientHolder = clientMachines[nI];
          String p =  tempClientHolder.getParameter(iMoidGroupID);
          // For each machine, the existing value is deleted before the insert, so the pair acts as
          // an upsert and never leaves two rows for the same Toid, Moid and ParmId.
          sqlStatements.add("DELETE FROM StcClientTaskData "+
                            "WHERE Toid = " + iToid +" AND Moid = " +tempClientHolder.getMoid() +
                            " AND ParmId = " + iMoidGroupID );
          // The value is written as a quoted literal. escapeSqlLiteral doubles embedded quotes, so
          // a value like O'Neil is stored intact.
          String stmt =
            "INSERT INTO StcClientTaskData (Toid, Moid, ParmId, ParmValue) VALUES (" +
               iToid +','+tempClientHolder.getMoid()+ ','+iMoidGroupID+", '"+  escapeSqlLiteral(p) +  "')";
          sqlStatements.add(stmt);

          RdmDebug.debug("In DatabaseRepository updateParameterValueForAMoid");
          RdmDebug.debug("Inserting toid of " + iToid + "*** Moid of " + tempClientHolder.getMoid() + "***ParmId of "+iMoidGroupID + "***Value of "+ p);
       }
       String[] batchstmt = new String[sqlStatements.size()];
       sqlStatements.toArray(batchstmt);
       // All statements go in one batch, in pairs of delete then insert. Their order must be kept
       // so each insert follows its own delete.
       templateManager.batchUpdateDb(batchstmt);
       RdmDebug.exit("DatabaseRepository.updateParameterValueForAMoid()");
       return;
    }

    /**
     * This function get the WFD task folder path from the database.  
     * The subfolder consists of template id and toid.
     *
     * @parm templateId template ID
     * @parm lTaskToid   Task ID 
     *
     * @return the WFD task folder path
     *
     */
    public String getTaskFolderPathFromDatabase(int templateId, long lTaskToid) {
        RdmDebug.entry("RDMDataManager.getTaskFolderPathFromDatabase()");
        ArrayList sqlResult = null;
        sqlResult = queryDb( "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'TemplatePath'", "com.ibm.rdm.base.DbColumnReturnSingleString" );
        boolean status = false;

        if ( sqlResult.size() == 1)
        {
        	status = true ;
        }
        
        // Exactly one TemplatePath row must exist; zero or several rows fail the assertion.
        Assert.assertTrue( status );
        
        DbColumnReturnSingleString templateFolderName = (DbColumnReturnSingleString) sqlResult.get(0);
        // The path is base, then template id, then toid. For example, base "/rdm/t" with template
        // 7 and toid 42 gives "/rdm/t/7/42" on a '/' platform.
        String sTaskFolderPath = templateFolderName.getValue() + File.separator + templateId 
                                + File.separator + String.valueOf(lTaskToid);

        RdmDebug.exit("RDMDataManager.getTaskFolderPathFromDatabase()");
        return sTaskFolderPath;
    }    

    /**
     * This function get the WFD base  path from the database.  
     *
     * @return the WFD base folder path
     *
     */
    public String getRDMBasePathFromDatabase() {
        RdmDebug.entry("RDMDataManager.getRDMBasePathFromDatabase()");
        ArrayList sqlResult = null;
        sqlResult = queryDb( "SELECT ParmValue FROM RdmSystemParms WHERE Name = 'BasePath'", "com.ibm.rdm.base.DbColumnReturnSingleString" );
        boolean status = false;

        if ( sqlResult.size() == 1)
        {
        	status = true ;
        }
        
        // Exactly one BasePath row is expected in RdmSystemParms.
        Assert.assertTrue( status );
        
        DbColumnReturnSingleString templateFolderName = (DbColumnReturnSingleString) sqlResult.get(0);
        String sRDMBasePath = templateFolderName.getValue();

        RdmDebug.exit("RDMDataManager.getRDMBasePathFromDatabase()");
        return sRDMBasePath;
    }    

    /**
     * This function get the templateId from the taskGeneral with given toid.  
     *
     * @parm toid   Task ID 
     *
     * @return the templateId for the task
     *
     */
    protected int getTemplateIdFromDatabase(long toid) {
        RdmDebug.entry("RDMDataManager.getTemplateIdFromDatabase()");

        ArrayList sqlResult = queryDb("SELECT templateId from taskGeneral WHERE toid = " + toid, "com.ibm.rdm.base.DbColumnReturnSingleLong" ) ;
        boolean status = false;
        if (sqlResult.size() == 1 )
        {
          status = true ;
        }
        // A toid with no taskGeneral row, or with duplicates, fails this assertion.
        Assert.assertTrue( status );

        DbColumnReturnSingleLong tempTemplateId = (DbColumnReturnSingleLong) sqlResult.get(0);
        RdmDebug.exit("RDMDataManager.getTemplateIdFromDatabase()");
        // The id is read as a long and narrowed to int. Values outside the int range would wrap.
        return (int)tempTemplateId.getValue();
    }

    /**
     * This function get the templateId from the Template table with given template name.  
     *
     * @parm templateName   Template Name
     *
     * @return the templateId for the template
     *
     */
    protected int getTemplateIdFromDatabase(String templateName) {
        RdmDebug.entry("RDMDataManager.getTemplateIdFromDatabase()");

        // The name is escaped because it is placed inside a quoted literal.
        ArrayList sqlResult = queryDb("SELECT templateId from Template where TemplateName = '" + escapeSqlLiteral(templateName) + "'",
                                      "com.ibm.rdm.base.DbColumnReturnSingleLong" ) ;
        boolean status = false;
        if ( sqlResult.size() == 1)
        {
          status = true ;
        }
        // Template names are expected to be unique; a duplicate name fails the assertion as well
        // as a missing one.
        Assert.assertTrue( status );

        DbColumnReturnSingleLong tempTemplateId = (DbColumnReturnSingleLong) sqlResult.get(0);
        RdmDebug.exit("RDMDataManager.getTemplateIdFromDatabase()");
        return (int)tempTemplateId.getValue() ;
    }    

    /**
     * This method will use the given toid and check to see if that task
     * still exists on the database.  
     *
     * @param iToid is the selected task toid.
     *
     * @return true if the task is still there, false otherwise.
     *
     */

    public boolean verifyToidExistInTaskGeneral(long iToid)   {
        RdmDebug.entry("RDMDataManager.verifyToidExistInTaskGeneral()");

        String sTemp = "com.ibm.rdm.template.datacommon.TaskGeneralInfo";
        String sStatement = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid = %1"; 
        sStatement = sqlStatementSubstitution(sStatement,"%1", String.valueOf(iToid));
        RdmDebug.debug("TaskGeneral db statement is" + sStatement);
        ArrayList sqlResult = queryDb(sStatement,sTemp) ;

        // Exists means exactly one row. A duplicated toid is reported as not existing.
        if ( sqlResult.size() == 1)
        {
         RdmDebug.exit("RDMDataManager.verifyToidExistInTaskGeneral()");
         return true ;
        }
        RdmDebug.exit("RDMDataManager.verifyToidExistInTaskGeneral()");
             return false ;
    }
    /**
     * This function get all data from taskGeneral table. 
     *
     * @parm 
     *
     * @return all data from taskGeneral
     *
     */

  public ArrayList getAllTaskGeneralInfoFromDatabase()
  { RdmDebug.entry("RDMDataManager.getAllTaskGeneralInfoFromDatabase()");
       String sTemp = "com.ibm.rdm.template.datacommon.RdmTaskInfo";
       String sStatement = "SELECT toid, templateId FROM taskGeneral ORDER by taskGeneral.templateId"; 
       RdmDebug.debug("All TaskGeneral db statement is" +sStatement);
       ArrayList arrlTaskDescription_TemplateId = queryDb( sStatement,sTemp) ;

       // A null or empty result becomes a new empty list, so callers never receive null.
       if (arrlTaskDescription_TemplateId!= null && arrlTaskDescription_TemplateId.size() >0)
       {
        RdmDebug.exit("RDMDataManager.getAllTaskGeneralInfoFromDatabase()"); 
        return arrlTaskDescription_TemplateId;
       }
       RdmDebug.exit("RDMDataManager.getAllTaskGeneralInfoFromDatabase()"); 
       return new ArrayList() ; 
 }

    /**
     * This function will retrieve from db all system parameters that is defined
     * by this template. Only return the following columns of data:
     *         TemplateParameterInfo 
     *             ParmId
     *             ParmName 
     *             DefaultValue 
     *             ParmDescription
     *             DataType 
     *             ColumnNumber 
     *             TabId
     *             ReadOnly 
     *             SendToClient
     *             TaskOnly
     *
     * @parm nTemplateId template ID
     *
     * @return all system parameters for this template
     *
     */

    public ArrayList getTemplateParamFromDatabase(int nTemplateId) {
        RdmDebug.entry("RDMDataManager.getTemplateParamFromDatabase()");
        String sTemp = "com.ibm.rdm.template.datacommon.TemplateParamInfo";
            String sStatement=        
          "SELECT templateParameter.parmId, templateParameter.parmName, "
                  + "templateParameter.defaultValue, "
                  + "templateParameter.parmDescription, "
                  + "templateParameter.dataType, "
                  + "templateParameter.columnNumber, "
                  + "templateParameter.tabId, "
                  + "templateParameter.readOnly, "
                  + "templateParameter.sendToClient, "
                  + "templateParameter.taskOnly "
           + "FROM templateParameter WHERE "
           + "(templateParameter.templateId = %1"
           + "        and templateParameter.parmId < 1000000)";

        sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(nTemplateId) );
        RdmDebug.debug("Statement is " + sStatement);
        ArrayList arrlTemplateParamInfo = queryDb( sStatement, sTemp);

        RdmDebug.debug("arrlTemplateParamInfo Count is " + String.valueOf(arrlTemplateParamInfo.size()));
        RdmDebug.exit("RDMDataManager.getTemplateParamFromDatabase()");
        return arrlTemplateParamInfo;
    }

    /**
     * This function will retrieve from db the template parameters of the given data type
     * that are used by this task. Only return the following columns of data:
     *         TemplateParameterInfo 
     *             ParmId
     *             ParmName 
     *             DefaultValue 
     *             ParmDescription
     *             DataType 
     *             ColumnNumber 
     *             TabId
     *             ReadOnly 
     *             SendToClient
     *             TaskOnly
     *
     * @parm iTemplateId template ID
     * @parm iTaskToid   Task ID
     * @parm iMoidGroup  data type of the parameters
     *
     * @return the matching template parameters for this task
     *
     */

    public ArrayList getTemplateParamFromDatabase(int iTemplateId,long iTaskToid,int iMoidGroup) {
        RdmDebug.entry("RDMDataManager.getTemplateParamFromDatabase()");
           String sTemp = "com.ibm.rdm.template.datacommon.TemplateParamInfo";
     
            String sStatement =  
                 "SELECT templateParameter.parmId, templateParameter.parmName, "
                   + "templateParameter.defaultValue, "
                   + "templateParameter.parmDescription, "
                   + "templateParameter.dataType, "
                   + "templateParameter.columnNumber, "
                   + "templateParameter.tabId, "
                   + "templateParameter.readOnly, "
                   + "templateParameter.sendToClient, "
                   + "templateParameter.taskOnly "
                   + "FROM templateParameter WHERE"
                   + " (templateParameter.templateId = %1  and templateParameter.dataType = %3"
                   + "  and templateParameter.parmId IN"
                   + "   (SELECT parmId FROM TaskParameter WHERE toid = %2))" ;                 
            sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iTemplateId) ); 
            sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(iTaskToid) ); 
            sStatement = sqlStatementSubstitution( sStatement, "%3", String.valueOf(iMoidGroup) ); 
            RdmDebug.debug("Statement is " + sStatement);
            ArrayList arrlTemplateParamInfo = queryDb( sStatement, sTemp);
          
           RdmDebug.debug("arrlTemplateParamInfo Count is " + String.valueOf(arrlTemplateParamInfo.size()));
           RdmDebug.exit("RDMDataManager.getTemplateParamFromDatabase()");
           return arrlTemplateParamInfo;
          }   


    /**
     * This function will retrieve from db all user parameters that is defined
     * by this template. Only return the following columns of data:
     *         TemplateParameterInfo 
     *             ParmId
     *             ParmName 
     *             DefaultValue 
     *             ParmDescription
     *             DataType 
     *             ColumnNumber 
     *             TabId
     *             ReadOnly 
     *             SendToClient
     *             TaskOnly
     *
     * @parm iTemplateId template ID
     *
     * @return all user parameters for this template
     *
     */

    public ArrayList getTemplateUserParamFromDatabase(int iTemplateId) {
        RdmDebug.entry("RDMDataManager.getTemplateUserParamFromDatabase()");
        String sTemp = "com.ibm.rdm.template.datacommon.TemplateParamInfo";
            String sStatement=        
          "SELECT templateParameter.parmId, templateParameter.parmName, "
                  + "templateParameter.defaultValue, "
                  + "templateParameter.parmDescription, "
                  + "templateParameter.dataType, "
                  + "templateParameter.columnNumber, "
                  + "templateParameter.tabId, "
                  + "templateParameter.readOnly, "
                  + "templateParameter.sendToClient, "
                  + "templateParameter.taskOnly "
           + "FROM templateParameter WHERE "
           + "(templateParameter.templateId = %1"
           + "        and templateParameter.parmId >= 1000000"
           + "       and templateParameter.parmId < 2000000)";
   
        sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iTemplateId) );
        RdmDebug.debug("Statement is " + sStatement);
        ArrayList arrlTemplateUserParamInfo = queryDb( sStatement, sTemp);

        RdmDebug.debug("arrlTemplateUserParamInfo Count is " + String.valueOf(arrlTemplateUserParamInfo.size()));
        RdmDebug.exit("RDMDataManager.getTemplateUserParamFromDatabase()");
        return arrlTemplateUserParamInfo;
    }

    /**
     * This function will retrieve from db all STC-only parameters that is defined
     * by this template. Only return the following columns of data:
     *         TemplateParameterInfo 
     *             ParmId
     *             ParmName 
     *             DefaultValue 
     *             ParmDescription
     *             DataType 
     *             ColumnNumber 
     *             TabId
     *             ReadOnly 
     *             SendToClient
     *             TaskOnly
     *
     * @parm iTemplateId template ID
     *
     * @return all STC-only parameters for this template
     */
    public ArrayList getTemplateStcOnlyParamFromDatabase(int iTemplateId) {
        RdmDebug.entry("RDMDataManager.getTemplateStcOnlyParamFromDatabase()");
        String sTemp = "com.ibm.rdm.template.datacommon.TemplateParamInfo";
            String sStatement=        
          "SELECT templateParameter.parmId, templateParameter.parmName, "
                  + "templateParameter.defaultValue, "
                  + "templateParameter.parmDescription, "
                  + "templateParameter.dataType, "
                  + "templateParameter.columnNumber, "
                  + "templateParameter.tabId, "
                  + "templateParameter.readOnly, "
                  + "templateParameter.sendToClient, "
                  + "templateParameter.taskOnly "
           + "FROM templateParameter WHERE "
           + "(templateParameter.templateId = %1"
           + "        and templateParameter.parmId >= 2000000"
           + "       and templateParameter.parmId < 3000000)";
   
        sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iTemplateId) );
        RdmDebug.debug("Statement is " + sStatement);
        ArrayList arrlTemplateStcOnlyParamInfo = queryDb( sStatement, sTemp);

        RdmDebug.debug("arrlTemplateStcOnlyParamInfo Count is " + String.valueOf(arrlTemplateStcOnlyParamInfo.size()));
        RdmDebug.exit("RDMDataManager.getTemplateStcOnlyParamFromDatabase()");
        return arrlTemplateStcOnlyParamInfo;
    }

    /**
     * This function will retrieve from db all parameters that is defined
     * for this custom task. Only return the following columns of data:
     *         TaskParamInfo 
     *             ParmId
     *             ParmName 
     *             TaskValue 
     *             TaskColumnNumber 
     *
     * @parm iTemplateId template ID
     * @parm iToid   Task ID 
     *
     * @return all parameters for this task
     *
     */
    public ArrayList getTaskParamFromDatabase(int iTemplateId, long iToid) {
        RdmDebug.entry("RDMDataManager.getTaskParamFromDatabase()");
        RdmDebug.debug("Toid is = " + String.valueOf(iToid));
       String sTemp = "com.ibm.rdm.template.datacommon.TaskParamInfo";
          String sStatement;
          sStatement = "SELECT taskParameter.parmId, templateParameter.parmName, "
                          + "taskParameter.taskValue, "
                          + "taskParameter.taskColumnNumber "
        + "FROM taskParameter, templateParameter WHERE "
          + "(taskParameter.toid = %1 "
        + "and taskParameter.parmId = templateParameter.parmId "
        + "and templateParameter.templateId = %2) "
        + "ORDER BY templateParameter.parmId";
          
          sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
          sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(iTemplateId) );
          
          RdmDebug.debug("Statement is " + sStatement);
          ArrayList arrlTaskParamInfo = queryDb( sStatement, sTemp);
          RdmDebug.debug("arrlTaskParamInfo Count is " + String.valueOf(arrlTaskParamInfo.size()));
          RdmDebug.exit("RDMDataManager.getTaskParamFromDatabase()");
          return arrlTaskParamInfo;
        }

    /**
     * This function will retrieve from db all user parameters that is defined
     * for this custom task. Only return the following columns of data:
     *         TaskParamInfo 
     *             ParmId
     *             ParmName 
     *             TaskValue 
     *             TaskColumnNumber 
     *
     * @parm iToid   Task ID 
     *
     * @return all user parameters for this task
     *
     */

    public ArrayList getUserDefinedParamFromDatabase(long iToid) {
        RdmDebug.entry("RDMDataManager.getUserDefinedParamFromDatabase()");
        RdmDebug.debug("Toid is = " + String.valueOf(iToid));
        String sTemp = "com.ibm.rdm.template.datacommon.TaskParamInfo";
           String sStatement;
           sStatement = "SELECT taskParameter.parmId, templateParameter.parmName, "
                           + "taskParameter.taskValue, "
                           + "taskParameter.taskColumnNumber "
          + "FROM taskParameter, templateParameter WHERE "
            + "(taskParameter.toid = %1"
          + "        and templateParameter.parmId = taskParameter.parmId"
        + "        and templateParameter.parmId >= 1000000"
        + "       and templateParameter.parmId < 2000000)";
          
           sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
           RdmDebug.debug("Statement is " + sStatement);
           ArrayList arrlTaskParamInfo = queryDb( sStatement, sTemp);
           RdmDebug.debug("arrlTaskParamInfo Count is " + String.valueOf(arrlTaskParamInfo.size()));
           RdmDebug.exit("RDMDataManager.getUserDefinedParamFromDatabase()");
           return arrlTaskParamInfo;
       }
    /**
     * This function will retrieve from db all structured table parameters that are defined
     * for this task. Only return the following columns of data:
     *         TaskParamInfo 
     *             ParmId
     *             ParmName 
     *             TaskValue 
     *             TaskColumnNumber 
     *
     * @parm iToid   Task ID 
     * @parm iTemplateId  template ID
     * @return all stc structured table parameters for this task
     *
     */
    public ArrayList getStructuredTableParamFromDatabase(long iToid, int iTemplateId) {
      RdmDebug.entry("RDMDataManager.getStructuredTableParamFromDatabase()");
      RdmDebug.debug("Toid is = " + String.valueOf(iToid));
      String sTemp = "com.ibm.rdm.template.datacommon.TaskParamInfo";
      String sStatement;
      sStatement = "SELECT taskParameter.parmId, templateParameter.parmName, "
                    + "taskParameter.taskValue, "
                    + "taskParameter.taskColumnNumber "
    + "FROM taskParameter, templateParameter WHERE "
      + "(taskParameter.toid = %1"
    + "        and templateParameter.templateId = %2"
    + "        and templateParameter.parmId = taskParameter.parmId"
    + "        and taskParameter.parmId >= 3000000)";
      
      sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
      sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(iTemplateId) );
      RdmDebug.debug("Statement is " + sStatement);
      ArrayList arrlTaskParamInfo = queryDb( sStatement, sTemp);
      RdmDebug.debug("arrlTaskParamInfo Count is " + String.valueOf(arrlTaskParamInfo.size()));
      RdmDebug.exit("RDMDataManager.getStructuredTableParamFromDatabase()");
      return arrlTaskParamInfo;
      
    }

    /**
     * This function get all images belonging to this task
     *
     * @parm iTemplateId template ID
     * @parm iToid   Task ID 
     *
     * @return all images belonging to this task
     *
     */
    public ArrayList getAllTaskImageFromDatabase(int iTemplateId, long iToid)
    {
        RdmDebug.entry("RDMDataManager.getAllTaskImageFromDatabase()");
        String sTemp = "com.ibm.rdm.template.datacommon.TaskImageInfo";
              String sStatement="SELECT templateParameter.parmId, "
                    + "templateParameter.parmName, "
                    + "taskImage.imageId, "
                    + "taskImage.taskColumnNumber, "
                    + "rdmImage.imageTypeId, "
                    + "rdmImage.externalName "
                + "FROM templateParameter, taskImage, rdmImage WHERE "
                + "(taskImage.toid = %1 "
                + "and templateParameter.templateId = %2 "
                + "and templateParameter.parmId = taskImage.parmId "
                + "and taskImage.imageId = rdmImage.id)" 
                + " ORDER BY rdmImage.externalName";
                       sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
                sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(iTemplateId) );
                RdmDebug.debug("TaskImage statement is" + sStatement);
                ArrayList arrlTaskImage = queryDb( sStatement,sTemp );
                RdmDebug.debug("arrlTaskImage Count is " + String.valueOf(arrlTaskImage.size()));
                RdmDebug.exit("RDMDataManager.getAllTaskImageFromDatabase()");
               return arrlTaskImage;
    }

    /**
     * @parm iImageTypeId image type ID 
     * @parm iTemplateId template ID
     *
     * @return all RDM images belonging to this image type
     *
     */
   public ArrayList getRdmImagesByTypeFromDatabase(int iImageTypeId ,int iTemplateId){
     RdmDebug.entry("RDMDataManager.getRdmImagesByTypeFromDatabase()");
     String sTemp = "com.ibm.rdm.template.datacommon.RdmImageInfo";
           String sStatement="SELECT  id, externalName, internalName, description, templateId, "
                   + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
                   + "FROM rdmImage WHERE (templateId = %1 and imageTypeId = %2) ORDER BY rdmImage.externalName" ;
                    sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iTemplateId) );
                     sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(iImageTypeId) );
                       RdmDebug.debug("RdmImageInfo statement is" + sStatement);
                      
                        ArrayList arrlRdmImages = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmImages Count is " + String.valueOf(arrlRdmImages.size()));
                       RdmDebug.exit("RDMDataManager.getRdmImagesByTypeFromDatabase()");
                       return arrlRdmImages ;
       
       
   }
   /**
      * This function get the RDM image with given image id
      *
      * @parm iImageId image ID 
      *
      * @return the RDM image with given id
      *
    */
   public RdmImageInfo getRdmImageInfoFromDatabase(int iImageId)
   {
           RdmDebug.entry("RDMDataManager.getRdmImageInfoFromDatabase()");
                    
                 ArrayList arrlTaskImage = queryDb( sqlStatementSubstitution("SELECT  id, externalName, internalName, description, templateId, "
                         + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
                         + "FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName" ,"%1",String.valueOf(iImageId)), "com.ibm.rdm.template.datacommon.RdmImageInfo" );
                 boolean status = false;
                 if (arrlTaskImage.size() == 1)
                 {
                   status = true ;
                 }
                 // The image id must match exactly one row, or the assertion fails.
                 Assert.assertTrue( "in getRdmImageInfoFromDatabase", status );
                 RdmImageInfo updateTaskImage = (RdmImageInfo)arrlTaskImage.get( 0 );
                 RdmDebug.exit("RDMDataManager.getRdmImageInfoFromDatabase()");
                 return updateTaskImage;
          
           
 
   }
   public ArrayList getRsBootableLunsFromDatabase()
   {
      RdmDebug.entry("RDMDataManager.getRsBootableLunsFromDatabase()");
      String sTemp = "com.ibm.rdm.template.rs.RsTaskBootableLunDbInfo";
    
      String sStatement= "SELECT  * FROM RsBootableLun ORDER BY moid" ;

          RdmDebug.debug("RsBootableLun statement is" + sStatement);
      ArrayList bootableLuns = queryDb( sStatement, sTemp );
      RdmDebug.exit("RDMDataManager.getRsBootableLunsFromDatabase()");
      return bootableLuns;

   }

    /**
     * @parm 
     *
     * @return all RDM images 
     *
     */
   public ArrayList getAllRdmImagesFromDatabase(){
     RdmDebug.entry("RDMDataManager.getAllRdmImagesFromDatabase()");
           String sTemp = "com.ibm.rdm.template.datacommon.RdmImageInfo";
           String sStatement="SELECT  id, externalName, internalName, description, templateId, "
                   + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
                   + "FROM rdmImage ORDER BY rdmImage.externalName";
                       RdmDebug.debug("RdmImageInfo statement is" + sStatement);
                        ArrayList arrlRdmImages = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmImages Count is " + String.valueOf(arrlRdmImages.size()));
                       RdmDebug.exit("RDMDataManager.getAllRdmImagesFromDatabase()");
                       return arrlRdmImages ;
       
   }

    /**
     * @parm 
     *
     * @return all RDM images with their NLS image type name
     *
     */
   public ArrayList getAllRdmImagesFromDatabaseWithNLSImageType(){
     RdmDebug.entry("RDMDataManager.getAllRdmImagesFromDatabaseWithNLSImageType()");
     String sTemp = "com.ibm.rdm.template.datacommon.RdmImageInfo";
     String sStatement="SELECT  id, externalName, internalName, description, templateId, "
                     + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
             + "FROM rdmImage ORDER BY rdmImage.externalName";
                    RdmDebug.debug("RdmImageInfo statement is" + sStatement);
                     ArrayList arrlRdmImages = queryDb( sStatement,sTemp );
                    RdmDebug.debug("arrlRdmImages Count is " + String.valueOf(arrlRdmImages.size()));
                    ArrayList arrImageType = getAllRdmImageTypeFromDatabase();
                 
                  for (int nImage = 0; nImage < arrlRdmImages.size(); nImage++)
                  {
                   RdmImageInfo image = ((RdmImageInfo) arrlRdmImages.get(nImage));
                   int iImageTemplateId = image.getTemplateId();
                   int iImageImageTypeId = image.getImageTypeId();
                  for (int nType = 0; nType < arrImageType.size(); nType++)
                    {
                      RdmImageTypeInfo updateImageType=(RdmImageTypeInfo)(arrImageType.get(nType));
                      int nCurrentTemplateId = updateImageType.getTemplateId();
                      int nCurrentImageTypeId = updateImageType.getImageTypeId();
                      // An image is matched to its type on both templateId and imageTypeId,
                      // because image type ids are only unique within one template.
                      if (nCurrentTemplateId == iImageTemplateId && nCurrentImageTypeId == iImageImageTypeId)
                      {     
                         String sNlsImageTypeKey = updateImageType.getImageTypeNlsKey();  
                         // A TemplateUtil object is created again for each matched image, so the
                         // cost grows with the number of images, not the number of templates.
                         Object templateObj = getTemplateUtilObjFromDbByTemplateId( iImageTemplateId );
                         TemplateUtilImplementor templateInstance = (templateObj instanceof TemplateUtilImplementor)
                           ? (TemplateUtilImplementor) templateObj : null;
                     String sNlsImageTypeName = ""; 
                     // If no TemplateUtil object is returned, the NLS name is left as an empty
                     // string.
                     if (templateInstance!= null) {
                       sNlsImageTypeName = templateInstance.getResourceBundle().getMessage(sNlsImageTypeKey);
                     }
                     image.setImageTypeNLSName(sNlsImageTypeName);
                     // Only the first matching type is used. Images that match no type keep their
                     // NLS name unset.
                     break;
                   }
                 }
                }  
                    RdmDebug.exit("RDMDataManager.getAllRdmImagesFromDatabaseWithNLSImageType()");
                    return arrlRdmImages ;   
    }
    /**
     * @parm 
     *
     * @return all RDM tasks
     *
     */
   public ArrayList getAllRdmTasksFromDatabase(){
     RdmDebug.entry("RDMDataManager.getAllRdmTasksFromDatabase()");
           String sTemp = "com.ibm.rdm.template.datacommon.RdmTaskInfo";
           String sStatement="SELECT DISTINCT  taskGeneral.Toid,  taskGeneral.TemplateId, "
                    + " taskGeneral.TaskDescription "
            + " FROM taskGeneral  ORDER BY taskGeneral.TemplateId";
                       RdmDebug.debug("RdmTaskInfo statement is" + sStatement);
                        ArrayList arrlRdmTasks = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmTasks Count is " + String.valueOf(arrlRdmTasks.size()));
                       RdmDebug.exit("RDMDataManager.getAllRdmTasksFromDatabase()");
                       return arrlRdmTasks ;
       
   }

    /**
     * This function gets all the RDM tasks except the non-modifiable built-in tasks
     * @parm 
     *
     * @return all RDM tasks
     *
     */
   public ArrayList getAllRdmTasksFromDatabaseExcludingBuiltInNoEdit() {
     RdmDebug.entry("RDMDataManager.getAllRdmTasksFromDatabaseExcludingBuiltInNoEdit()");
           String sTemp = "com.ibm.rdm.template.datacommon.RdmTaskInfo";
           String sStatement="SELECT DISTINCT  taskGeneral.Toid,  taskGeneral.TemplateId, "
                    + " taskGeneral.TaskDescription "
                + " FROM taskGeneral "
                + " WHERE taskGeneral.builtIn <> 3 "
                + " ORDER BY taskGeneral.TemplateId";
                       RdmDebug.debug("RdmTaskInfo statement is" + sStatement);
                        ArrayList arrlRdmTasks = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmTasks Count is " + String.valueOf(arrlRdmTasks.size()));
                       RdmDebug.exit("RDMDataManager.getAllRdmTasksFromDatabaseExcludingBuiltInNoEdit()");
                       return arrlRdmTasks ;
   }
    /**
     * This function get all RDM images belonging to templateId with given imageTypeId, externalName
     * @parm templateId 
     * @parm imageTypeId 
     * @parm externalName
     *
     * @return all RDM image with given externalName and imageTypeId and templateId
     *
     */
   public ArrayList  getRdmImageByNameFromDatabase(int templateId, int imageTypeId, String externalName ){
     RdmDebug.entry("RDMDataManager.getRdmImageByNameFromDatabase()");
           String sTemp = "com.ibm.rdm.template.datacommon.RdmImageInfo";
          
           String sStatement="SELECT  id, externalName, internalName, description, templateId, "
                   + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
                   +"FROM rdmImage WHERE (templateId = %1 and imageTypeId = %2 and externalName = \'%3\' ) ORDER BY rdmImage.externalName" ;
                   sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(templateId) );
                  sStatement = sqlStatementSubstitution( sStatement, "%2", String.valueOf(imageTypeId) );
                  sStatement = sqlStatementSubstitution( sStatement, "%3", escapeSqlLiteral(externalName) );
                   
                       RdmDebug.debug("RdmImageInfo statement is" + sStatement);
                        ArrayList arrlRdmImages = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmImages Count is " + String.valueOf(arrlRdmImages.size()));
                       RdmDebug.exit("RDMDataManager.getRdmImageByNameFromDatabase()");
                       return arrlRdmImages ;
       
   }
    /**
     * @parm templateId 
     *
     * @return all RDM images
     *
     */

   public ArrayList getRdmImagesFromDatabase(int templateId){
     RdmDebug.entry("RDMDataManager.getRdmImagesFromDatabase()");
           String sTemp = "com.ibm.rdm.template.datacommon.RdmImageInfo";
           String sStatement="SELECT  id, externalName, internalName, description, templateId, "
                   + "imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs "
                   + "FROM rdmImage WHERE (templateId = %1) ORDER BY rdmImage.externalName" ;
                       sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(templateId) );
                       RdmDebug.debug("RdmImageInfo statement is" + sStatement);
                        ArrayList arrlRdmImages = queryDb( sStatement,sTemp );
                       RdmDebug.debug("arrlRdmImages Count is " + String.valueOf(arrlRdmImages.size()));
                       RdmDebug.exit("RDMDataManager.getRdmImagesFromDatabase()");
                       return arrlRdmImages ;
       
   }

   /**
    * This function get all image type belonging to a template - templateId
    *
    * @parm templateId 
    *
    * @return all image type for this template
    *
    *
    */
  
   public ArrayList  getRdmImageTypeFromDatabase(int templateId){
              RdmDebug.entry("RDMDataManager.getRdmImageTypeFromDatabase()");
              String sTemp = "com.ibm.rdm.template.datacommon.RdmImageTypeInfo";  
              String sStatement="SELECT rdmImageType.* FROM rdmImageType WHERE (templateId = %1) " ;                 
                         sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(templateId) );
                         RdmDebug.debug("RdmImageType statement is" + sStatement);
                         ArrayList arrlRdmImageType = queryDb( sStatement,sTemp );
                         RdmDebug.debug("arrlRdmImageType Count is " + String.valueOf(arrlRdmImageType.size()));
                         RdmDebug.exit("RDMDataManager.getRdmImageTypeFromDatabase()");
                         return arrlRdmImageType ;
      
      
  }
    /**
     * @parm  
     *
     * @return all image type for all templates
     *
     */
  
   public ArrayList  getAllRdmImageTypeFromDatabase(){
              RdmDebug.entry("RDMDataManager.getAllRdmImageTypeFromDatabase()");
              String sTemp = "com.ibm.rdm.template.datacommon.RdmImageTypeInfo";  
              String sStatement="SELECT rdmImageType.* FROM rdmImageType ORDER BY rdmImageType.templateId" ;                 
              RdmDebug.debug("RdmImageType statement is" + sStatement);
              ArrayList arrlRdmImageType = queryDb( sStatement,sTemp );
              RdmDebug.debug("arrlRdmImageType Count is " + String.valueOf(arrlRdmImageType.size()));
              RdmDebug.exit("RDMDataManager.getAllRdmImageTypeFromDatabase()");
              return arrlRdmImageType ;
    
    }

    /**
     * This function get all nic information for this task
     *
     * @parm lTaskToid   Task ID 
     *
     * @return all nic information for this task
     *
     */
   public ArrayList  getTaskNicFromDatabase(long lTaskToid){
     RdmDebug.entry("RDMDataManager.getTaskNicFromDatabase()");
     String sTemp = "com.ibm.rdm.template.datacommon.TaskNicInfo";
           String sStatement="SELECT  taskNic.nicNum, taskNic.DHCP, "
                   + "taskNic.DNS, "
                   + "taskNic.WINS, "
                   + "taskNic.ipStart, "
                   + "taskNic.ipEnd, "
                   + "taskNic.subnetMask, "
                   + "taskNic.defaultGateway, "
                   + "taskNic.DNSDomainName, "
                   + "taskNic.DNSPreferredIP, "
                   + "taskNic.DNSAlternateIP, "
                   + "taskNic.WINSPrimaryIP, "
                   + "taskNic.WINSSecondaryIP "
           + "FROM taskNic WHERE (taskNic.toid = %1) ORDER BY taskNic.nicNum";
                          
           sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(lTaskToid) );
                   RdmDebug.debug("Statement is " + sStatement);
                   ArrayList arrlTaskNic = queryDb( sStatement, sTemp);
                   RdmDebug.debug("arrlTaskNic Count is " + String.valueOf(arrlTaskNic.size()));
                   RdmDebug.exit("RDMDataManager.getTaskNicFromDatabase()");
            return arrlTaskNic;
    
      
  }

    /**
     * This function get all disk partition information for this task
     *
     * @parm lTaskToid   Task ID 
     *
     * @return all disk partition information for this task
     *
     */
   public ArrayList  getDiskPartitionFromDatabase(long lTaskToid){
     RdmDebug.entry("RDMDataManager.getDiskPartitionFromDatabase()");
     String sTemp = "com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo";
           String sStatement="SELECT  taskDiskPartition.diskNum, "
                   + "taskDiskPartition.partitionNum, "
                   + "taskDiskPartition.partitionFS, "
                   + "taskDiskPartition.partitionSize, "
                   + "taskDiskPartition.partitionSizeUnit, "
                   + "taskDiskPartition.partitionPWQBackupTo, "
                   + "taskDiskPartition.busType, "
                   + "taskDiskPartition.mountPoint "
           + "FROM taskDiskPartition WHERE (taskDiskPartition.toid = %1) "
           + "ORDER BY taskDiskPartition.diskNum, taskDiskPartition.partitionNum";
                          
       sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(lTaskToid) );
       RdmDebug.debug("Statement is " + sStatement);
       ArrayList arrlDiskInfo = queryDb( sStatement, sTemp);
       RdmDebug.debug("arrlDiskInfo Count is " + String.valueOf(arrlDiskInfo.size()));
       RdmDebug.exit("RDMDataManager.getDiskPartitionFromDatabase()");
       return arrlDiskInfo;
    
      
      
  }

  /**
   * This function gets all LUNs for this toid
   * 
   * @return all LUNs for this toid
   */
  public ArrayList getLunInfoFromDatabase( long iToid) {
    RdmDebug.entry( "RDMDataManager.getLunInfoFromDatabase()");
    String sTemp = "com.ibm.rdm.template.rs.RsTaskLunDbInfo";
       String sStatement;
       sStatement= "SELECT  * FROM RsLun WHERE (RsLun.toid = %1) " ;
       sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
       RdmDebug.debug("Statement is " + sStatement);
       ArrayList arrlResults = queryDb( sStatement, sTemp);
    
       RdmDebug.debug("arrlResults Count is " + String.valueOf(arrlResults.size()));
       RdmDebug.exit("RDMDataManager.getLunInfoFromDatabase()");
       
       return arrlResults;
  }

  /**
   * This function gets the disk partition information with partition number above 0
   * 
   * @parm iToid   Task ID 
   *
   * @return the disk partition information for this task 
   *
   */
  public ArrayList  getSTCDiskPartitionFromDatabase(long iToid){
    RdmDebug.entry("RDMDataManager.getSTCDiskPartitionFromDatabase()");
    String sTemp = "com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo";
       String sStatement="SELECT  taskDiskPartition.diskNum, "
               + "taskDiskPartition.partitionNum, "
               + "taskDiskPartition.partitionFS, "
               + "taskDiskPartition.partitionSize, "
               + "taskDiskPartition.partitionSizeUnit, "
               + "taskDiskPartition.partitionPWQBackupTo, "
               + "taskDiskPartition.busType, "
               + "taskDiskPartition.mountPoint "
       + "FROM taskDiskPartition WHERE "
       + "(taskDiskPartition.toid = %1 "
       + " AND taskDiskPartition.partitionNum > 0)"
       + "ORDER BY taskDiskPartition.diskNum, taskDiskPartition.partitionNum";
                      
   sStatement = sqlStatementSubstitution( sStatement, "%1", String.valueOf(iToid) );
   RdmDebug.debug("Statement is " + sStatement);
   ArrayList arrlDiskInfo = queryDb( sStatement, sTemp);
   RdmDebug.debug("arrlDiskInfo Count is " + String.valueOf(arrlDiskInfo.size()));
   // The exit trace names getDiskPartitionFromDatabase, so the debug log shows that name for this
   // method.
   RdmDebug.exit("RDMDataManager.getDiskPartitionFromDatabase()");
   return arrlDiskInfo;
}

/**
 * @return a List of BusType- each element is StringResult object
 */
public ArrayList getBusType(){
    
    String sSql = new StringBuffer( "SELECT DISTINCT busType FROM TaskDiskPartition" )
                  .append("  WHERE toid = ")
                  .append(lTaskToid).toString();
    
    return queryDb(sSql,"com.ibm.rdm.template.stc.StringResult");
}
/**
 * @return a List of DiskNumbers - each element is StringResult object
 */
public ArrayList getDiskNumbers(){
    
    String sSql = new StringBuffer( "SELECT DISTINCT DiskNum FROM TaskDiskPartition" )
                  .append("  WHERE toid = ")
                  .append(lTaskToid).toString();
    
    return queryDb(sSql,"com.ibm.rdm.template.stc.StringResult");
}
/**
 * @param busType bus type
 * @return a List of DiskNumbers - each element is StringResult object
 */
public ArrayList getDiskNumbers(String busType){
    
    String sSql = new StringBuffer(  "SELECT DISTINCT DiskNum FROM TaskDiskPartition" )
                  .append("  WHERE toid = ")
                  .append(lTaskToid)
                  .append(" AND busType = ").append("'").append(escapeSqlLiteral(busType)).append('\'').toString();
    
    return queryDb(sSql,"com.ibm.rdm.template.stc.StringResult");
}
/**
 * @param diskNum disk number
 * @return a List of Partitions - each element is IntResult object
 */
public ArrayList getDiskPartitions(String diskNum){
    
    String sSql = new StringBuffer( "SELECT PartitionNum FROM TaskDiskPartition" )
                  .append(" WHERE toid = ")
                  .append(lTaskToid)
                  .append(" AND DiskNum = ").append("'").append(escapeSqlLiteral(diskNum)).append('\'').toString();
    
    return queryDb(sSql,"com.ibm.rdm.template.stc.IntResult");
}
/**
 * @param busType bus type
 * @param diskNum disk number
 * @return a List of Partitions - each element is IntResult object
 */
public ArrayList getDiskPartitions(String busType, String diskNum){
    
    String sSql = new StringBuffer( "SELECT PartitionNum FROM TaskDiskPartition" )
                  .append(" WHERE toid = ")
                  .append(lTaskToid)
                  .append(" AND busType = ").append("'").append(escapeSqlLiteral(busType)).append("'")
                  .append(" AND DiskNum = ").append("'").append(escapeSqlLiteral(diskNum)).append('\'').toString();
    
    return queryDb(sSql,"com.ibm.rdm.template.stc.IntResult");
}

/**
 * This function gets parameter Id by given parameter name and template id.
 * @return a parameter id associated with given parameter name.
 */
public int getParmIdByParmName(String parmName, int templateId){
    String sSql = new StringBuffer( "select parmId from TemplateParameter" )
                  .append(" where ParmName = ")
                  .append("'").append(escapeSqlLiteral(parmName)).append("'")
                  .append(" and templateId = ")
                  .append(templateId).toString();
    ArrayList list = queryDb(sSql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
    // There must be at least one match. No match throws IndexOutOfBoundsException, and with
    // several matches only the first is used.
    DbColumnReturnSingleLong retValue = (DbColumnReturnSingleLong)(list.get(0));
    return (int)retValue.getValue();
    }
    
    /**
     * This method  will return a new String with replacing old string with a new 
     * string.
     */
    public String sqlStatementSubstitution ( String sqlString, String stringToBeReplaced, String replacingString ){
        RdmDebug.entryExit( "RDMDataManager.sqlStatementSubstitution()" );
        return ( RdmUtil.substituteSubstring( sqlString, stringToBeReplaced, replacingString ));
    }

    /**
     * This function will  return the number of occurrence of the given parameter for the given template in STC table
     * @return the number of occurrence of the given parameter for the given template
     */
    public int getStcColumn(int templateId, int parmId) {
        RdmDebug.entry( "RDMDataManager.getStcColumn()" );

        String tempStatement = 
            RdmUtil.sqlSubstituteSubstring(  
                RdmUtil.sqlSubstituteSubstring(
                        "SELECT COUNT (parmId) FROM StcColumn WHERE parmId = %1 AND TemplateId = %2",
                                               "%1",String.valueOf(parmId)),
                                               "%2",String.valueOf(templateId));
          
        
        ArrayList sqlResult = queryDb( tempStatement, "com.ibm.rdm.base.DbColumnReturnSingleLong" );

        // COUNT always returns one row, so get(0) is safe even when the count is 0.
        DbColumnReturnSingleLong tempDbResultColumn = (DbColumnReturnSingleLong) sqlResult.get( 0 );
        long lreturnValue = tempDbResultColumn.getValue();
        RdmDebug.exit( "RDMDataManager.getStcColumn()" );

        return (int)lreturnValue;
    }
    /**
     * get TemplateUtil java object by given template Id from Database.
     *
     *  @param inputTemplateId is an integer that is the id of the template for which
     *                 the TemplateUtil is to be returned
     *
     *  @return The correct TemplateUtil for the id given
     *
     * If the TemplateUtil object cannot be created then an Exception object is returned.
     */
    public Object getTemplateUtilObjFromDbByTemplateId( int inputTemplateId )  {
        RdmDebug.entry( "RDMDataManager.getTemplateUtilObjFromDbByTemplateId()" );

        String sSql = RdmUtil.sqlSubstituteSubstring( 
            " SELECT    Template.packageName " 
            +" FROM Template "
            + " WHERE (TemplateId = %1)",
        "%1", String.valueOf(inputTemplateId) );
        ArrayList sqlResult = queryDb( sSql, "com.ibm.rdm.base.DbColumnReturnSingleString" );
        // If no Template row matches the id, get(0) throws IndexOutOfBoundsException before any
        // class loading is tried.
        DbColumnReturnSingleString foundTask = (DbColumnReturnSingleString) sqlResult.get( 0 );
        String packageName = foundTask.getValue(); 
        // The class name is built from the packageName column. For example, packageName "abc"
        // gives "com.ibm.rdm.template.abc.TemplateUtil", so that class must exist on the classpath
        // and implement TemplateUtilImplementor.
        String className = "com.ibm.rdm.template." + packageName + ".TemplateUtil";
        try
        {
             TemplateUtilImplementor tempTemplateUtil = (TemplateUtilImplementor) getTemplateUtilityObj( className );
             tempTemplateUtil.setTemplateId( inputTemplateId  );
             RdmDebug.exit( "RDMDataManager.getTemplateUtilObjFromDbByTemplateId()" );
             return ( tempTemplateUtil );
         }catch(ObjectCreationException objectCreateException)        {
           objectCreateException.printStackTrace();
          }
         // Callers get an Exception instance instead of a TemplateUtilImplementor when the class
         // cannot be created, so any caller that casts the result must first check its type.
         return new Exception();
    }

    public ArrayList getTemplateUtilWithImages(){
      // Every TemplateUtil object is created up front, and one creation failure makes this list
      // empty. The matching rows then keep no NLS name.
      ArrayList utilObjectArray = getAllTemplateUtilObjFromDb();
      ArrayList arrlTemplateName_TemplateIdWithImage = new ArrayList();
      String sSql = " SELECT    Template.TemplateId, " 
                   +"   Template.packageName, "
                   +"   Template.TemplateName " 
                   +" FROM Template "
          + " WHERE TemplateId in (SELECT distinct templateId FROM RdmImageType)"; 

      String sTemp = "com.ibm.rdm.template.datacommon.TemplateUtilInfo";           
      ArrayList sqlResult = queryDb(sSql,sTemp) ;                       
      for (int nI=0; nI < sqlResult.size(); nI++){             
          TemplateUtilInfo resultDbRow = (TemplateUtilInfo) (sqlResult.get( nI ));
          for (Iterator iter =utilObjectArray.iterator(); iter.hasNext(); ) {
              TemplateUtilImplementor tempTemplateUtil = (TemplateUtilImplementor)iter.next();
              int templateId = tempTemplateUtil.getTemplateId();
              int infoId = resultDbRow.getTemplateId();
              // Matching is by template id. A row with no matching util object keeps whatever NLS
              // name it already had.
              if (infoId == templateId){
                // The title comes from each template's own resource bundle under the key
                // "TemplateTitle", so every template bundle must define it.
                String templateName = tempTemplateUtil.getResourceBundle().getMessage("TemplateTitle");
                resultDbRow.setNLSTemplateName(templateName);
                RdmDebug.debug("templateSelection item is " + templateName);
                break;
              } 
          }
      }//end for int i loop
     return sqlResult;
                       
  }  


    //retrieve all the TemplateUtil objects from the Database
    public ArrayList getAllTemplateUtilObjFromDb()  {
        RdmDebug.entry( "RDMDataManager.getAllTemplateUtilObjFromDb()" );
        String packageName;
        int templateIdParm;
        ArrayList arrayOfTemplateUtilInstance = new ArrayList();
        
        ArrayList sqlResult = queryDb( " SELECT    Template.TemplateId, " 
                                       +"   Template.packageName, "
                                       +"   Template.TemplateName " 
                                       +" FROM Template ",
                                       "com.ibm.rdm.template.datacommon.TemplateUtilInfo" );
        // An empty Template table gives an empty list rather than null, so callers can iterate
        // without a null check.
        if (sqlResult==null || (sqlResult.size()== 0))
        {
            RdmDebug.exit( "RDMDataManager.getAllTemplateUtilObjFromDb()" );
            return  new ArrayList() ;
        }
        
        for (Iterator iter = sqlResult.iterator(); iter.hasNext(); ) {
            TemplateUtilInfo taskInfo = (TemplateUtilInfo) iter.next();
            templateIdParm = taskInfo.getTemplateId();
            packageName = taskInfo.getPackageName();
            TemplateUtilImplementor tempTemplateUtil = null;
            // Rows with a null packageName are skipped silently, so the result can hold fewer
            // objects than there are Template rows.
            if ( packageName != null) {
                String className = "com.ibm.rdm.template." + packageName + ".TemplateUtil";
                try {
                	tempTemplateUtil = (TemplateUtilImplementor) getTemplateUtilityObj( className );
                	tempTemplateUtil.setTemplateId( templateIdParm );
                	arrayOfTemplateUtilInstance.add(tempTemplateUtil);
                } catch ( ObjectCreationException objectCreateException ) {	
                	objectCreateException.printStackTrace();
                    RdmDebug.exit( "RDMDataManager.getAllTemplateUtilObjFromDb()" );
                    // A single template class that cannot be created discards every object built
                    // so far and returns an empty list.
                    return new ArrayList();
                }
            }
        }
        RdmDebug.exit( "RDMDataManager.getAllTemplateUtilObjFromDb()" );
        return arrayOfTemplateUtilInstance;
    } 
    
    /**
     * Creates an instance of the class with the given name through its
     * no-argument constructor.
     * 
     * @param className is the name of the TemplateUtil class to create
     *     
     * @return the new TemplateUtil instance
     *     
     */
    private final Object getTemplateUtilityObj( String className )
        throws ObjectCreationException {
        try {
            Class templateClass = Class.forName( className );
            // The class needs an accessible no-argument constructor. The three checked failures
            // are wrapped in ObjectCreationException so callers handle only one type.
            return ( templateClass.newInstance() );

        } catch ( InstantiationException instantiationException ) {
            throw new ObjectCreationException( instantiationException );
        } catch ( IllegalAccessException illegalAccessException ) {
            throw new ObjectCreationException( illegalAccessException );
        } catch ( ClassNotFoundException classnotFoundException ) {
            throw new ObjectCreationException( classnotFoundException );
        }
    }
    /**
     * Verifies the format of the given ip string.
     *
     * @param  ipData ip string to check
     * @return the verified ip string, or an empty string if the ip is corrupted
     */
    public String makeProperFormatIpData( String ipData ) {
        String strIpData  = null;
        try{
             strIpData  = RdmUtil.verifyFormatIpString( ipData );
        }catch( InvalidIpException invalidIpException )      {
            RdmDebug.debug( "RDMDataManager.makeProperFormatIpData()- the saved ip is corrupted ");
            // A corrupted ip is reported as an empty string, never null, so the caller can show it
            // as blank.
            strIpData = "" ;      
        }
        return strIpData;
    }

	/**
	 * This function retrieves the sorted inventory choice list from the
	 * InventoryList.properties file in the local folder of the RDM base path.
	 * @return Returns the inventory choice list.
	 */
	public String[]  getDirectorInventoryChoice()
	{
	  /* check to see if we have read this info once already      */   
      if (RDMDataManager.arrDirectorInventoryList != null)
      {
        // The choice list is cached in a static field, so it is shared by all instances and read
        // from disk once per class loader. Later changes to the file are not seen until restart.
        return RDMDataManager.arrDirectorInventoryList;
      }
			
      Properties inventoryprops = null;// load the list of Director systems.

      String localPath = getRDMBasePathFromDatabase() + File.separator + "local";
	  inventoryprops = getPropList(localPath
	                               + File.separator + "InventoryList.properties");

        if (inventoryprops != null)
	  {
			  // keep only the known entries of the list file
			  inventoryprops = checkList(inventoryprops);
		  }
      
      // An unreadable file returns a fresh empty array without filling the cache, so every later
      // call tries the file again.
      if (inventoryprops == null) {
              // The empty array is only the result for a missing or unreadable file. A file with
              // no known names still gets cached below as a zero-length array.
              return new String[0]; // return empty aray
      }

              /* now generate the choice list from properties file          */
      String result;
      Enumeration keys = inventoryprops.propertyNames();
      int i = 0;
      // The array is sized from the filtered Properties, so it holds only the names kept by
      // checkList, never the raw file entries.
      String[] choice = new String[inventoryprops.size()];

      while(keys.hasMoreElements()){
          result = (String) keys.nextElement();
          choice[i++] = result;
      }
      // Property enumeration order is not defined, so the names are sorted to give a stable order.
      // They sort by natural String order, which is case-sensitive.
      java.util.Arrays.sort(choice);
      // The cached array itself is returned to every caller, so a caller that changes its elements
      // changes what all later callers see.
      RDMDataManager.arrDirectorInventoryList = choice;
      return RDMDataManager.arrDirectorInventoryList;

	}
	/**
	 * This function reads the properties from the specified properties file
	 * and returns the properties as a Properties object.
	 * @param filePathNfileName The fully qualified path and file name to read.
	 * @return The properties as a Properties object, or null if the file cannot be read.
	 */
	private final Properties getPropList(String filePathNfileName)
	{
	  Properties propertiesInUse = new Properties();

	  FileInputStream filein = null; 
	  try {
	    filein = new FileInputStream(filePathNfileName);
	    propertiesInUse.load(filein);
	  } catch (Exception e) {
	    // The stream is never closed here, so it stays open until it is garbage collected.
	    e.printStackTrace(); 
	    // Any failure, including a missing file or bad escapes, is reported as null. The caller
	    // takes null to mean that no list is available.
	    return null; // return null so that all operations will have to stop
	  }
	  return propertiesInUse;
	}
	
	/**
	 * Builds a new Properties holding only the names found in the first column of
	 * PMOMgrConst.TableConvert, each mapped to the value in its second column.
	 * @param properList Properties to be translated
	 * @return Properties with translated entries
	 */
	private final Properties checkList(Properties properList) {
		Properties newList = new Properties();
	    Enumeration enumProp = properList.propertyNames();
	    String propertyName;
	    while (enumProp.hasMoreElements()) {
	    	propertyName = (String) (enumProp.nextElement());
	    	for (int i = 0; i < PMOMgrConst.TableConvert.length; i++) {
	    		// Only exact, case-sensitive matches on the first column are kept. The value read
	    		// from the file is dropped and replaced by the table's second column.
	    		if (PMOMgrConst.TableConvert[i][0].equals(propertyName)) {
	    			// Entries are keyed by the table's own name. If one file name matches several
	    			// table rows, the last matching row's value wins.
	    			newList.put(PMOMgrConst.TableConvert[i][0], PMOMgrConst.TableConvert[i][1]);
	    		}
	    	}
	    }
		return newList;
	}
	// member initialization
    private final void initFields()
    {
        // instance members
        this.templateManager = null;
        // The cast needs the bundle found for BaseNLS to be an RDMResourceBundle, otherwise a
        // ClassCastException is thrown at construction.
        this.rdmResourceBundle =(RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS") ;
        this.lTaskToid = 0L;
        this.sTaskID = null;
        this.jobConfig = null;
        
        return;
    }

    public RDMDataManager()
    {
        // The no-argument form passes false and has no template manager, so
        // updateParameterValueForAMoid cannot be used on such an instance.
        super( false );
        initFields();
        RdmDebug.entryExit( "RDMDataManager.RDMDataManager()" );
    }

    public RDMDataManager(TemplateManager pmo)
    {
        super( true, pmo );
        initFields();
        // The template manager is set after initFields, because initFields resets it to null.
        this.templateManager = pmo;
        RdmDebug.entryExit( "RDMDataManager.RDMDataManager()" );
    }
}
