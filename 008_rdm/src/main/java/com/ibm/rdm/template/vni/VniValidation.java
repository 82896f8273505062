package com.ibm.rdm.template.vni;

import com.ibm.rdm.InvalidIpException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.lni.LniDiskPartitionAccess;
import com.ibm.rdm.template.lni.LniPasswordAuthenticationPanel;
import com.ibm.rdm.template.lni.LniStatic;
import com.ibm.rdm.template.lni.LniTCPIPSetupPanelGUI;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.AbstractValidator;
import com.ibm.rdm.template.validation.ComputerNameValidator;
import com.ibm.rdm.template.validation.UniquenessValidator;
import com.tivoli.twg.log.TWGRas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This class performs parameter validation
 * on a per machine basis.
 * It determines  wether or not the template is ready for a task
 * execution by looking at the value of the parameters.
 * 
 */
public class VniValidation extends AbstractValidator implements VniTemplateConstants
{

    RDMResourceBundle vniResourceBundle;
    
    /**
     * Validate the parameters of this task on a per ClientMachine basis.
     * If the parameters are invalid, error message will be appended to the errorList
     * attribute of the ClientMachine.
     * @param toidTask
     * @param arrlClientMachines
     * @return true if all clients passed validation, else false
     */
    public boolean validateAllClients(long toidTask,ArrayList arrlClientMachines)
    {
    	if(TWGRas.isTraceRDM)
    		RdmDebug.entry(new StringBuffer("VniValidation.validateAllClients(long, ArrayList), toid = '").append(toidTask).append("', arrlClientMachines = '").append(arrlClientMachines).append('\'').toString());
        // Every check below loops over all clients and none stops early. Each client therefore
        // collects every error that applies to it, in the order of the checks, and the result is
        // false if any client fails any check.
        boolean bReturnVal = true;
        String sParmValue = null;
        
        // Set the task information on the parent class

        setTaskId(toidTask);
        // The template id 18 set here must match the one given to each helper validator and the
        // one used by getParmIdByParmName().
        setTemplateId(18);
        
        //	Validate that the host names are ok.
    
        ComputerNameValidator validator = new ComputerNameValidator(true);
        // The computer name check and the uniqueness check below both read parameter 1023, so they
        // must be given the same parm id.
        validator.setParmId(1023);
        validator.setTaskId(toidTask);
        validator.setTemplateId(18);
        boolean rc = validator.validateAllClients(toidTask,arrlClientMachines);        
        if(!rc)
           bReturnVal = false;
        
        //  Validate that the IP or hostname is unique for each client
        
        UniquenessValidator uniqueCheckNm = new UniquenessValidator();
        uniqueCheckNm.setParmId(1023);
        uniqueCheckNm.setTemplateManager(getTemplateManager());
        uniqueCheckNm.setIsRunningOnServer(isRunningOnServer());
        uniqueCheckNm.setTaskId(toidTask);
        uniqueCheckNm.setTemplateId(18);
        rc = uniqueCheckNm.validateAllClients(toidTask,arrlClientMachines);        
        if(!rc)
           bReturnVal = false;

        // Validate that each ClientMachine password is valid

        for(Iterator itrClientMachinePwd = arrlClientMachines.iterator(); itrClientMachinePwd.hasNext();)
        {
           ClientMachine cm = (ClientMachine)itrClientMachinePwd.next();        
        
           sParmValue = cm.getParameter(1018); 
           if (!LniPasswordAuthenticationPanel.validate_Root_Password(sParmValue))
           {
              bReturnVal = false;

              cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                 vniResourceBundle.getMessage("VNI_Password_Authentication_Validation_6_To_64_Characters_Only_STC_VERSION")));
           }
        }

        // Validate the partition information of each client
        
        for(Iterator itrClientMachineAzix = arrlClientMachines.iterator(); itrClientMachineAzix.hasNext();)
        {
           ClientMachine cm = (ClientMachine)itrClientMachineAzix.next();        
           // The partition rows belong to the task, not the client, so the query in
           // getTaskDiskPartitionInfo() runs again for every client.
           if (!validateParitionInformationForThisMachine(cm,toidTask)) bReturnVal = false;
        }
        
        // 	Validate that each ClientMachine serial number 
        for(Iterator itrClientMachineAzi2 = arrlClientMachines.iterator(); itrClientMachineAzi2.hasNext();)
        {
           ClientMachine cm = (ClientMachine)itrClientMachineAzi2.next();        
           sParmValue = cm.getParameter(1020);
            // An empty serial number passes. Only a non-empty value must match the 5-5-5-5 pattern
            // checked in validateSerialNumber().
            if (!validateSerialNumber(sParmValue)) 
            {
                bReturnVal = false;
                cm.addErrorObject(new ErrorMessage(getTaskName(),vniResourceBundle.getMessage("VNI_Serial_Number_Must_Be_4_Groups_Of_5_AlphaNumbers_Seperated_By_Dashes_STC_VERSION")));
			}
        }

        // 	Validate that each ClientMachine SMP serial number 
        for(Iterator itrClientMachineSMP = arrlClientMachines.iterator(); itrClientMachineSMP.hasNext();)
        {
           ClientMachine cm = (ClientMachine)itrClientMachineSMP.next();        
           sParmValue = cm.getParameter(1021);
            // The SMP serial number follows the same rule as the serial number above but reports
            // its own message.
            if (!validateSerialNumber(sParmValue)) 
            {
                bReturnVal = false;
                cm.addErrorObject(new ErrorMessage(getTaskName(),vniResourceBundle.getMessage("VNI_SMP_Serial_Number_Must_Be_4_Groups_Of_5_AlphaNumbers_Seperated_By_Dashes_STC_VERSION")));
			}
        }

        //  Now validate that each ClientMachine has a valid server name
       for(Iterator itrClientMachineSN = arrlClientMachines.iterator(); itrClientMachineSN.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineSN.next();        
           sParmValue = cm.getParameter(1003);
           if (!VniInstallationConfigurationPanel.validate_Server_Name(sParmValue)) 
           {
             bReturnVal = false;          

             cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                vniResourceBundle.getMessage("VNI_Installation_Configuration_Server_Name_Invalid_STC_VERSION")));
           }
       }

       //  Validate that each ClientMachine has a valid VMWare directory
       for(Iterator itrClientMachineVD = arrlClientMachines.iterator(); itrClientMachineVD.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineVD.next();        
           sParmValue = cm.getParameter(1004);
           if (!VniInstallationConfigurationPanel.validate_VMware_Directory(sParmValue)) 
           {
             bReturnVal = false;          

             cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                vniResourceBundle.getMessage("VNI_Installation_Configuration_VMware_Directory_Invalid_STC_VERSION")));

           }
       }

       //  Validate that each ClientMachine has a valid server port option
       for(Iterator itrClientMachineP = arrlClientMachines.iterator(); itrClientMachineP.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineP.next();        
           sParmValue = cm.getParameter(1005);
           if (!VniInstallationConfigurationPanel.validate_Server_Port(sParmValue)) 
           {
             bReturnVal = false;          

             cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                vniResourceBundle.getMessage("VNI_Installation_Configuration_Server_Port_Invalid_STC_VERSION")));
           }
       }

       //  Validate that each ClientMachine has a valid URL Protocol, User Name, and User Password
       for(Iterator itrClientMachineUN = arrlClientMachines.iterator(); itrClientMachineUN.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineUN.next();        
          
           String sProtocol = cm.getParameter(1002);
           String sUserName = cm.getParameter(1006);
           String sUserPwd = cm.getParameter(1007);
           
           //  Is any of the user name, user password parameters not set?
           
           boolean bMissingUserName = ((sUserName == null) || (sUserName.length() == 0));
           boolean bMissingUserPwd = ((sUserPwd == null) || (sUserPwd.length() == 0));
           
           //  Validate that if the protocol is ftp, that the user name and user password is given:
          
           if (sProtocol.compareTo("ftp") == 0)
           {
              if ((bMissingUserName) || (bMissingUserPwd))
              {
                 bReturnVal = false;

                 cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                    vniResourceBundle.getMessage("VNI_Installation_Configuration_FTP_User_Name_Password_Invalid_STC_VERSION")));

              }
              
           }

           //  If they have not already gotten an error message with what they are doing
           
           if ((bReturnVal) &&
               ((bMissingUserName && !bMissingUserPwd) ||
                (!bMissingUserName && bMissingUserPwd)))
           {
              bReturnVal = false;

              cm.addErrorObject(new ErrorMessage(getTaskName(),
                                                 vniResourceBundle.getMessage("VNI_Installation_Configuration_User_Name_Password_Invalid_STC_VERSION")));

           }
       }

       //  Validate subnet mask.  It only gets validated if the value is set.
       for(Iterator itrClientMachineSnm = arrlClientMachines.iterator(); itrClientMachineSnm.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineSnm.next();        
           // A null value is skipped. An empty string is not skipped and goes through
           // verifyFormatSubnetMaskString() like any other value.
           sParmValue = cm.getParameterAllowNull(1011);
           if (sParmValue == null) continue;

           //  Validate the subnet mask
           boolean bValid = false;
           try 
           {
               // The mask counts as valid only when the call returns a non-null result and throws
               // no InvalidIpException. Both kinds of failure give the same message.
               if (RdmUtil.verifyFormatSubnetMaskString(sParmValue) != null)
                  bValid = true;
           }
           catch (InvalidIpException ipExc) {}

           if (!bValid) {
              bReturnVal = false;
              String sMessage = vniResourceBundle.getMessage("VNI_TCPIP_Setup_Information_Validation_Bad_IP_STC_VERSION");
              // The %1 placeholder in the shared bad-IP message names the field that failed.
              sMessage = RdmUtil.substituteSubstring(sMessage, "%1", "SubnetMask");
              cm.addErrorObject(new ErrorMessage(getTaskName(),sMessage));
           }
       }

       //  Validate the Gateway IP.  The gateway IP is valid if it is empty.
       for(Iterator itrClientMachineGw = arrlClientMachines.iterator(); itrClientMachineGw.hasNext();)
       {
           ClientMachine cm = (ClientMachine)itrClientMachineGw.next();        

           sParmValue = cm.getParameterAllowNull(1012);
           //  Didn't set the value yet.
           if (sParmValue == null) continue;
           
           //  Only a non-empty value is validated.
           
           if (sParmValue.length() > 0)
           {
              //  The gateway is set.  Validate it.
              boolean bValid = false;
              try 
              {
                  if (RdmUtil.verifyFormatIpString(sParmValue) != null)
                     bValid = true;
              }
              catch (InvalidIpException ipExc) {}

              if (!bValid) {
                 bReturnVal = false;
                 String sMessage = vniResourceBundle.getMessage("VNI_TCPIP_Setup_Information_Validation_Bad_IP_STC_VERSION");
                 sMessage = RdmUtil.substituteSubstring(sMessage, "%1", "GatewayIP");
                 cm.addErrorObject(new ErrorMessage(getTaskName(),sMessage));
              }
           } 
       }

      //  Validate the DNS parameters for the client.  This is only validated if 
      //  they have set a value.
      for(Iterator itrClientMachineDP = arrlClientMachines.iterator(); itrClientMachineDP.hasNext();)
      {
          ClientMachine cm = (ClientMachine)itrClientMachineDP.next();

          String sParmDp = cm.getParameterAllowNull(1015);
          // The DNS check runs only when parameter 1015 is non-null. When it is null, parameters
          // 1014 and 1016 are not checked for that client.
          if (sParmDp == null) continue;
          
          // The VNI message keys are passed in so the shared LNI routine reports with VNI text. A
          // null result means the settings passed; otherwise each entry is one message to add.
          String[] sValidation = LniTCPIPSetupPanelGUI.validate_DNS_Setup_Parameters(cm.getParameterAllowNull(1014),
                                                                      sParmDp,
                                                                      cm.getParameter(1016),
                                                                      vniResourceBundle,
                                                                      "VNI_TCPIP_Setup_Information_Validation_DNS_Domain_Name_Invalid_STC_VERSION",
                                                                      "VNI_TCPIP_Setup_Information_Validation_Primary_DNS_IP_Required_If_DNS_Domain_Name_Specified_STC_VERSION",
                                                                      "VNI_TCPIP_Setup_Information_Validation_Bad_IP_STC_VERSION",
                                                                      "VNI_TCPIP_Setup_Information_Validation_Secondary_DNS_IP_Without_Primary_STC_VERSION",
                                                                      "PrimaryDNSIP",
                                                                      "SecondaryDNSIP"); // Make sure the DNS settings are valid.

          if (sValidation != null)
          {              
             bReturnVal = false;

             for (int nErrorMsg = 0; nErrorMsg < sValidation.length; nErrorMsg++)
                 cm.addErrorObject(new ErrorMessage(getTaskName(),sValidation[nErrorMsg]));
          }
      }
        
        if(TWGRas.isTraceRDM)
        	RdmDebug.exit(new StringBuffer("VniValidation.validateAllClients(long, ArrayList), value returned = '").append(bReturnVal).append('\'').toString());
        return (bReturnVal);
    }

   /**
    * Validate a passed in parameter value.  It must be empty or four  
    * groups of 5 alphanumerics seperated by dashes, ex:  12345-abcd6-67ef8-9ab01
    * @param sSerialNumber is in the format of 4 groups of 5 alphanumerics
    *        seperated by dashes, ex:  12345-abcd6-67ef8-9ab01
    * @return true if sSerialNumber is of the correct format
    */
   private final boolean validateSerialNumber(String sSerialNumber)
   {
    	if(TWGRas.isTraceRDM)
    		RdmDebug.entry(new StringBuffer("VniValidation.validateSerialNumber(String), serialNumber = '").append(sSerialNumber).append('\'').toString());
      // An empty value passes, and any length other than 0 or 23 fails.
      boolean bValue = true;

      //	We make it lower case.

      if (sSerialNumber.length() == 23)
      {
         // Lower casing lets A-Z pass the a-z test below, so the check ignores case.
         String[] sCompValue ={ sSerialNumber.substring(0,5).toLowerCase(),
                                sSerialNumber.substring(6,11).toLowerCase(),
                                sSerialNumber.substring(12,17).toLowerCase(),
                                sSerialNumber.substring(18,23).toLowerCase()};
         String sDash1 = sSerialNumber.substring(5,6);
         String sDash2 = sSerialNumber.substring(11,12);
         String sDash3 = sSerialNumber.substring(17,18);
         
         if ((sDash1.compareTo("-") == 0) &&
             (sDash2.compareTo("-") == 0) &&
             (sDash3.compareTo("-") == 0))
         {
            // The outer loop stops at the first group containing a character that is not a letter
            // or a digit.
            for (int nString = 0; (bValue) && (nString < 4); nString++)
            {
                for (int nAlphaNum = 0; nAlphaNum < sCompValue[nString].length(); 
                     nAlphaNum++)
                {
                   char cNumber = sCompValue[nString].charAt(nAlphaNum);

                   if (('a' <= cNumber) && (cNumber <= 'z') ||
                       ('0' <= cNumber) && (cNumber <= '9'))
                      continue;

                   bValue = false;
                   break;
                }
            }
         }
         else bValue = false;
      }
      else if (sSerialNumber.length() != 0) bValue = false;   //	Wrong length
      
   	if(TWGRas.isTraceRDM)
   		RdmDebug.exit(new StringBuffer("VniValidation.validateSerialNumber(String), value returned = '").append(bValue).append('\'').toString());      

      return (bValue);
   }
   /**
    * Tests to see that there is valid partition information for this client.
    * 
    * @param cm
    * @param taskNum
    * @return true if all partitions for this ClientMachine contain correct size info, else false.
    */
   private final boolean validateParitionInformationForThisMachine(ClientMachine cm, long taskNum)
   {
	   if (TWGRas.isTraceRDM)
   		RdmDebug.entry(new StringBuffer("VniValidation.validateParitionInformationForThisMachine(ClientMachine, long), cm = '").append(cm).append("', toid = '").append(taskNum).append('\'').toString());      

      boolean bNoError = true;

      ArrayList arlTaskDiskPartInfo = null;

//      Get all the task partition information.
      try
      {
         arlTaskDiskPartInfo = getTaskDiskPartitionInfo(taskNum);

         //   Determine if the Size column of each partition for this client is valid.
         
         for (int nParmRow = 0; nParmRow < arlTaskDiskPartInfo.size(); nParmRow++)
         {
            TaskDiskPartitionInfo diskPartInfo = (TaskDiskPartitionInfo)arlTaskDiskPartInfo.get(nParmRow);

            // For each partition row, the size parameter's name is resolved to a parm id for
            // template 18 before the client's value is read.
            String sPartitionSize = cm.getParameter(this.getParmIdByParmName(LniStatic.getPartitionSizeParmName(diskPartInfo)));
            //   If any one of them is invalid, then the template cannot execute for this client.
            if (sPartitionSize.length() == 0)
            {
                String sValue = vniResourceBundle.getMessage("VNI_Partition_Configuration_Validation_Size_Column_Has_Invalid_Value_STC_VERSION");
                //   Substitute in the value for the partition.

                sValue = RdmUtil.sqlSubstituteSubstring(sValue, "%1", String.valueOf(diskPartInfo.getBusType()));
                sValue = RdmUtil.sqlSubstituteSubstring(sValue, "%2", diskPartInfo.getDiskNum());
                sValue = RdmUtil.sqlSubstituteSubstring(sValue, "%3", diskPartInfo.getPartitionNum());

                cm.addErrorObject(new ErrorMessage(getTaskName(),sValue));

                //   This ClientMachine has an error.

                bNoError = false;
            } 
         }
      }
      catch (SqlExecutorException sqlExecExc) 
      {
         RdmDebug.error(sqlExecExc);
      }
      catch (StcFatalException stcFatalExc)
      {
         RdmDebug.error(stcFatalExc);
      }

   	if(TWGRas.isTraceRDM)
   		RdmDebug.exit(new StringBuffer("VniValidation.validateParitionInformationForThisMachine(ClientMachine, long), value returned = '").append(bNoError).append('\'').toString());      

      return (bNoError);
   }

   /** 
    * Get partition information (from the taskDiskPartition table entries)
    * for the give task. 
    * 
    * @param  taskNum   The toid for the given task.
    * @return A list of TaskDiskPartitionInfo, one for each partition. 
    * @throws SqlExecutorException
    * @throws StcFatalException
    */
   private final ArrayList getTaskDiskPartitionInfo (long taskNum) 
   throws SqlExecutorException, StcFatalException
   {
      Class cComp = TaskDiskPartitionInfo.class;
      // The class name is passed to queryDb as the type of object to build for each returned row.
      String sObjectName = cComp.getName();
      
      //   Query the task partition information for the given task.

      String sQuery = "SELECT  " + 
                      "taskDiskPartition.diskNum, " +
                      "taskDiskPartition.partitionNum, " +
                      "taskDiskPartition.partitionFS, " +
                      "taskDiskPartition.partitionSize, " +
                      "taskDiskPartition.partitionSizeUnit, " +
                      "taskDiskPartition.partitionPWQBackupTo, " +
                      "taskDiskPartition.busType, " +
                      "taskDiskPartition.mountPoint " +
                      "FROM taskDiskPartition " +
                      "WHERE (taskDiskPartition.toid = %1) " +
                      "ORDER BY taskDiskPartition.diskNum, taskDiskPartition.partitionNum";
      // The toid is a long rendered as plain digits, so it can be substituted into the WHERE
      // clause without quoting. Rows come ordered by disk and then partition number, which fixes
      // the order of the partition messages.
      sQuery = RdmUtil.sqlSubstituteSubstring (sQuery, "%1", String.valueOf(taskNum));

      //  See if we are running on a server.

      //  Run on the server.

      RunDbAction dbService = null;
      ArrayList arlTaskDiskPartInfo = null;
      
          TemplateManager mgrTemplate;
          // On the server the query goes through a database action object. On the client it goes
          // through the template manager, which must not be null.
          if (isRunningOnServer())
          {
             dbService = getDbActionObj();
             arlTaskDiskPartInfo = dbService.queryDb (sQuery, sObjectName);

             int nRetCode = dbService.getErrorCode();
             // Any error code other than 16385 is thrown as an SqlExecutorException carrying that
             // code.
             if (nRetCode != 16385)   //   Successful.
             {
                throw new SqlExecutorException(nRetCode);
             }
             dbService.closeConnection();
             dbService = null;
          }
          
      else {  // Run on the client.

         mgrTemplate = getTemplateManager();
         // A null template manager is fatal, and the method name is appended to the message to
         // show where it happened.
         if (mgrTemplate == null)
         {
            String sMessage = vniResourceBundle.getMessage("RDM_BaseQualStcFatalExc_NoTemplateMgr");
            sMessage += "getTaskDiskPartitionInfo()";

            //  Throw an exception as template manager reference is null.

            throw new StcFatalException(sMessage);
         }

         arlTaskDiskPartInfo = mgrTemplate.queryDb (sQuery, sObjectName);
      }
      
      return (arlTaskDiskPartInfo);
   }

   /**
     * Get the parmId (parm_ID) of a parameter with the given parmName. 
     *  
     * @param  sParmName The parm name of the parameter
     * @return The parm id.
     */
    private final int getParmIdByParmName(String sParmName)
    {
    	if(TWGRas.isTraceRDM)
    		RdmDebug.entry(new StringBuffer("VniValidation.getParmIdByParmName(String), sParmName = '").append(sParmName).append('\'').toString());
        int nServerParmId = 0;
        if (isRunningOnServer())
        {
           //  Validator is running on the server.
           LniDiskPartitionAccess diskPArtAccessorServer =
              LniDiskPartitionAccess.getObject();
              // The server lookup returns a long that is narrowed to int. Both paths key the
              // lookup on template 18.
              nServerParmId = (int)diskPArtAccessorServer.parmNbrIfExistsTemplate(18L, sParmName);
        } // endif validator running on server
        else // client validator
           nServerParmId = getTemplateManager().getParmIdByParmName(sParmName, 18);
      
    	if(TWGRas.isTraceRDM)
    		RdmDebug.exit(new StringBuffer("VniValidation.getParmIdByParmName(String), value returned = '").append(nServerParmId).append('\'').toString());     	
        return (nServerParmId);
    }

	/**
	 * Initialize the instance variables
	 * for this class
	 */
	private final void initializeFields()
	{
		// getBundle throws MissingResourceException if the VniNLS bundle cannot be found. The cast
		// requires the bundle to be an RDMResourceBundle, or it throws ClassCastException. Either
		// way construction fails, and every message in validateAllClients() reads this bundle.
		vniResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.vni.nls.VniNLS");   // Get resource bundle
	}
	/**
	 * Constructor.
	 */
	public VniValidation()
	{
		initializeFields();
	}

}
