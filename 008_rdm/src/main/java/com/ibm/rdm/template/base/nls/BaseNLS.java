/*
 * Holds the English user-facing text as a table of key and text pairs. The table covers menu
 * entries, dialog titles, button captions and their single-letter companions, validation errors,
 * task status messages and numbered system and agent messages. The constructor builds the table by
 * calling initContents, and getContents returns that same array, so the constructor must finish
 * before getContents returns anything but null. No code in this class searches the table by key;
 * that lookup is done by callers. Each instance builds and keeps its own array, and nothing is
 * shared through static state.
 */
package com.ibm.rdm.template.base.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Adds nothing to its parent except the table: the one field, a private builder that fills it, a
 * public accessor that returns it and a constructor that ties the two together. Changing displayed
 * wording means editing the literal in initContents. A new message needs a new two-element row
 * there. Code that reads the table looks text up by key string, so renaming a key breaks every
 * caller that still asks for the old name.
 */
public class BaseNLS extends RDMResourceBundle {
    /**
     * Starts as null and is assigned only inside initContents, which only the constructor calls.
     * It is not final, so the assignment can happen in a helper method instead of at the
     * declaration. Every row placed in it is a two-element pair: the key string first and the
     * display text second. Between the start of construction and the moment initContents returns,
     * reading this field yields null.
     */
    private Object [][] oContents;
    
    /**
     * Returns the table the constructor built, with no lookup, filtering or copying. Each call on
     * one instance returns the identical array object, so code that caches it and code that calls
     * again see the same rows. The result is null only if this is called before the constructor
     * body has run, for example from inside a parent constructor. That can happen because Java
     * runs the parent constructor before initContents is reached.
     */
    public Object[][] getContents() {
        // Returns the field itself rather than a copy, so any change a caller writes into the
        // returned rows is seen by every later reader of this instance. A new BaseNLS starts again
        // from the literal in initContents.
        return oContents;
    }

    /**
     * Builds the entire table in one assignment, replacing whatever the field held; a second call
     * would just discard the old array for an equal new one. Being private, the method cannot be
     * overridden, so the added final keyword changes nothing about dispatch. It takes no input and
     * cannot fail except by running out of memory. Only the constructor calls it, which fixes the
     * point at which the table becomes available.
     */
    private final void initContents() {

        // Each row pairs a key with its text, and rows are grouped by the screen or subsystem that
        // shows them. Two-part texts joined with + are constant expressions folded into one string
        // at compile time. For example, "This image can't be deleted because it is being " +
        // "referenced in commandList file." becomes a single value, and the space is kept because
        // the first part ends with one. Escapes are resolved by the compiler, so "\\|;:'\"" shows
        // as a backslash, bar, semicolon, colon, apostrophe and quote. The markers %1 and %2 are
        // stored literally, and nothing in this class replaces them.
        oContents = new Object[][] { 
        	{"ColumnName.RDMInfoTable.PARAMETER_NAME", "Parameter Name"},
            {"ColumnName.RDMInfoTable.PARAMETER_VALUE", "Parameter Value"},
            {"TableName.RDMInfoTable", "RDM Information"},
            {"TableName.com.ibm.rdm.template.base.RDMInfoTable", "RDM Information"},
			
            // template specific SN Messages
            {      "TemplateTitle" ,          "Remote Deployment Manager"},
            {      "TemplateDelete" ,         "Delete"},
            {      "RDM" ,                    "Remote Deployment Manager"},
            {      "DeleteStatusIcon" ,       "Clear Status Icons"},
            {      "CancelTasks" ,            "Cancel Tasks"},
            {      "TmpltCreateTask" ,        "Create new task..."},
            {      "TmpltCreateWizard" ,      "Create new task..."},
            {      "TmpltCreateNotebook" ,    "Create new task..."},
            {      "TmpltCreateTmplt" ,       "Install New Template"},
            {      "TmpltDeleteTmplt" ,       "Delete template"},
            {      "TmpltProperties" ,        "Edit template..."},
			{      "TmpltHelp" ,              "Online support..."},

            //WorkEnvironment strings
            {      "rdmversion",              "4.20.3 (10330)"},       /////RDM BUILD VERSION/////
            {      "productname",             "Remote Deployment Manager"},
            {      "vendorinfo",              "IBM"},
            {      "RDM_FrameTitle",          "Remote Deployment Manager"},    

            // for creating and invoking new task
            {      "RDM_jopTaskUpdate_Title",                            "Task update"},
            {      "RDM_jopTaskUpdate_Fail",                             "The task update failed because of this reason:\n"},
            {      "RDM_errTaskUpdate_CreateFolder",                     "Failed to create task folder.\n"},
            {      "RDM_errTaskUpdate_CopyTemplateCommandList",          "Failed to copy template commandList. \n"},
            {      "RDM_errTaskUpdate_CopyCommandList",                  "Failed to copy commandList. \n"},
            {      "RDM_errTaskUpdate_PrepareDbStatement",               "Failed in task data sql preparation\n"},
            {      "RDM_errTaskUpdate_BatchUpdate",                      "Failed in database batch update.\n"},
            {      "RDM_errTaskUpdate_UserParamAdder_Add",               "Parameter Name already exists. Choose another one."}, 
            {      "RDM_errTaskUpdate_UserParamAdder_Delete",            "Can not delete. A task is currently using it"},
            {      "RDM_errTaskUpdate_UserParamAdder_Update",            "Can not edit. A task is currently using it."},
                        
             // When a task is edited and saved by another process between a user opening it and attempting to save it
            {      "RDM_errTaskUpdate_taskData_Stale_toSave",            "This task has been edited and saved by another process "
            	                                                    + "while this edit session has been open."},
                      
            // When a task is deleted between a user opens the task and edits it then attempts to save it
            {      "RDM_errTaskUpdate_noSuchTask",                       "This task may have been deleted by another process "
                                                                        + "while this edit session has been open."},

            //When a task is opened but is running
            {       "RDM_errTaskUpdate_TaskIsRunning",                    "This task is running"},

            {       "RDM_errTaskUpdate_ServiceNodeException",            "Unknown server problem (IPC timeout?, ServiceNode Exhaustion?).\n"},
            {       "RDM_errTaskUpdate_GeneralTaskUpdateFail",            "Unknown (IPC timeout?)\n"},

            {      "RDM_jopInvalidTaskInstance_Invalid",                 "Cannot work with invalid task that has no database entry.\nPlease delete it."},
            {      "RDM_jopInvalidTaskInstance_Invalid_NoParent",        "Cannot work with Invalid task with no parent template.\nPlease delete it."},
            {      "RDM_jopInvalidTaskInstance_Title",                   "Invalid task"},

            {      "RDM_jopIpcCommand_SyncSend",                         "Server-Client communication failed because of\n"},
            {      "RDM_errIpcCommand_FailUnknown",                      "Unknown Server problem"},
            {      "RDM_errIpcCommand_Timeout",                          "Server-Client communication timeout"},

            {       "RDM_jopAuthentication_Title",                       "Console Authentication"},
            {       "RDM_jopAuthentication_Fail",                        "Failed to authenticate this console with the server.\nConsole version is %1 and server version is %2."},
            {       "RDM_jopAuthentication_Fail_UnknownServerVersion",   "unknown"},
            
            // For task deletion
            {      "RDM_jopDeleteTaskInstance_Title",                    "Delete task"},
            {      "RDM_jopDeleteTaskInstance_Confirm",                  "Are you sure you want to delete the task?"},
            {      "RDM_jopDeleteTaskInstance_Complete",                 "The task has been deleted"},
            {      "RDM_jopDeleteTaskInstance_Fail",                     "This task may not be deleted:\n"},

            // deleteTask
            {      "RDM_errDeleteTaskInstance_TaskIsRunning",            "This task is running\n"},
            {      "RDM_errDeleteTaskInstance_TaskIsScheduled",          "This task may be scheduled to run.  You must delete the Job for this\n    task from the Scheduler before it can be deleted."},  
            {      "RDM_errDeleteTaskInstance_TaskIsLocked",             "This task is used by other user\n"},
            {      "RDM_errDeleteTaskInstance_TaskIsPartOfScript",       "This task is used by another task: "},  
            {      "RDM_errDeleteTaskInstance_DeleteDbRows",             "Task deleted but failed to delete database table rows\n"},
            {      "RDM_errDeleteTaskInstance_DeleteTaskFolder",         "Task deleted but failed to delete task folder.\n"},
            {      "RDM_errDeleteTaskInstance_DeleteDirectorTask",       "Failed to delete director task.\n"},
            
            // RDM_jopCreateTaskInstance_Title
            {       "RDM_jopCreateTaskInstance_Title",                   "Create or copy task"},
            {       "RDM_jopCreateTaskInstance_PropertiesLoadFail",      "Create or copy task failed because of failure in loading instance properties file."},
            {       "RDM_jopCreateTaskInstance_FailUnknown",             "Create or copy task failed because of unknown server problem.\n"},
            {       "RDM_jopCreateTaskInstance_FailAction",              "The invalid task may appear in the console. Invalid tasks should be deleted."},
            {       "RDM_jopCreateTaskInstance_Timeout",                 "Create or copy task failed because of communication timeout.\n"},
            {       "RDM_jopCreateTaskInstance_NameExist",               "Same task name exists, please choose another."},
            
            // RDM_taskCreate_failure
            {       "RDM_jopCreateTaskInstance_TaskExist",              "Task already exists."},

            // RDM_jopChangeTaskName_Title
            {       "RDM_jopChangeTaskName_Title",                        "Change Task Name"},
            {       "Duplicate_Task_Name",                                "Same task name exists, please choose another."},
            {       "Blank_Task_Name",                                    "No task name specified"},

            // RDM buttons labels
            {      "RDM_pbReload",                                        "Reload"},
            {      "RDM_pbReload_HK",                                     "R"},   
            {      "RDM_pbInsert",                                        "Insert..."},
            {      "RDM_pbInsert_HK",                                     "I"},   
            {      "RDM_pbCreate",                                        "Create..."},
            {      "RDM_pbCreate_HK",                                     "R"},               
            {      "RDM_pbSelect",                                        "Select..."},
            {      "RDM_pbSelect_HK",                                     "S"},           
            {      "RDM_pbAdd",                                           "Add..."},
            {      "RDM_pbAdd_HK",                                        "A"},               
            {      "RDM_pbRemove",                                        "Remove"},       
            {      "RDM_pbRemove_HK",                                     "R"},           
            {      "RDM_pbHelp",                                          "Help"},       
            {      "RDM_pbHelp_HK",                                       "H"},               
            {      "RDM_pbOK",                                            "OK"},        
            {      "RDM_pbOK_HK",                                         "O"},           
            {      "RDM_pbCancel",                                        "Cancel"},       
            {      "RDM_pbCancel_HK",                                     "C"},           
            {      "RDM_pbFinish",                                        "Finish"},       
            {      "RDM_pbFinish_HK",                                     "F"},           
            {      "RDM_pbBrowse",                                        "Browse..."},       
            {      "RDM_pbNext",                                          "Next"},        
            {      "RDM_pbNext_HK",                                       "N"},           
            {      "RDM_pbBack",                                          "Back"}, 
            {      "RDM_pbBack_HK",                                       "B"},       
            {      "RDM_pbEdit",                                          "Edit..."},       
            {      "RDM_pbEdit_HK",                                       "E"},           
            {      "RDM_pbChange",                                        "Change"},             
            {      "RDM_pbChange_HK",                                     "C"},           
            {      "RDM_pbDelete",                                        "Delete"},       
            {      "RDM_pbDelete_HK",                                     "D"},           
     
            {       "RDM_ptImageDesc",                                    "Image description"},

            // Task create and edit wizard panel (task create, general tab)
            {      "RDMwz_lbTaskName",                                    "Enter task name:"},
            {      "RDMwz_lbTaskDesc",                                    "Enter task description:"},
            {      "RDMnb_lbTaskName",                                    "Task name:"},
            {      "RDMnb_lbTaskDesc",                                    "Task description:"},
            {      "RDMmn_lbTaskName",                                    "T"},
            {      "RDMmn_lbTaskDesc",                                    "d"},            
            {      "RDMmn_ckSkipSTCGrid",                                 "s"},            
            {      "RDMmn_ckTaskIgnoreQFailure",                          "q"},
            {      "RDMmn_ckRunOnConfiguredSystems",                      "c"},
                  
            // Task create and edit wizard panel (task create)
            {      "RDMmn_pbNext",                                        "N"},
            {      "RDMmn_pbBack",                                        "B"},
            {      "RDMmn_pbAdd",                                         "a"},           
            {      "RDMmn_pbRemove",                                      "r"},
            {      "RDMmn_pbSelect",                                      "S"},
            {      "RDMmn_pbHelp",                                        "H"},
            {      "RDMmn_pbOK",                                          "O"},
            {      "RDMmn_pbCancel",                                      "C"},
            {      "RDMmn_pbCreate",                                      "r"},
            {      "RDMmn_pbFinish",                                      "F"},
            {      "RDMmn_pbEdit",                                        "E"},
            {      "RDMmn_pbChange",                                      "c"},
            {      "RDMmn_pbDelete",                                      "d"},
            {      "RDMmn_ckRunOnConfiguredSystems",                      "R"}, 
            {      "RDMmn_pbReload",                                      "R"},
            {      "RDMmn_Advanced_liCommandList",                        "l"},

            // Task create and edit wizard panel (task edit)
            {      "RDM_GeneralTab",                                      "General"},
            {      "RDM_General_TabName",                                 "General"},
            {      "RDM_Setup_TabName",                                   "Setup"}, 
            {      "RDM_Advanced_TabName",                                "Advanced"},
            {      "RDM_lbGeneralTitle",                                  "General Information"},
            {      "RDM_ckTaskIgnoreQFailure",                            "Ignore failure in systems qualification"},
            {      "RDM_ckRunOnConfiguredSystems",                        "Run only on preconfigured systems"},
                  
            // Task execute/edit wizard panel (task edit)
            {      "RDM_Setup_lbCategory",                                "Category"},
            {      "RDM_Setup_liImages",                                  "Images "},
            {      "RDM_Images_taDescription",                            "Select images to deploy or download to the client."},
            {      "RDM_Images_cnType",                                   "Type"},
            {      "RDM_Images_cnName",                                   "Name"},
            {      "RDM_Images_cnDescription",                            "Description"},

            // Images validation 
            {      "RDM_MESSAGE_VALIDATION_ERROR",                        "Validation error"},
            {      "RDM_MESSAGE_UPDATEDATAOBJECT_ERROR",                  "Update data object error"},
            {      "RDM_PanelImages_validateError",                       "You must select an image to use for this task."},

            // Console panels validation 
            {      "RDM_validateError_ipFormat",                          "IP format invalid."},
            {      "RDM_validateError_ipOutOfRange",                      "IP is outside ip range."},
            {      "RDM_validateError_ipReserved",                        "IP is reserved or it is within the reserved range."},
            {      "RDM_validateError_ipIncompleteAddrRange",             "The range start or range end address is blank, please enter valid IP addresses for them or leave both of them blank."},
            {      "RDM_validateError_ipInvalidStartEndAddrRange",        "You entered an invalid address range. The range end IP address must be greater than the range start IP address."},
            {      "RDM_validateError_ipRangeStart",                      "IP start address: "},       
            {      "RDM_validateError_ipRangeEnd",                        "IP end address: "},
            {      "RDM_validateError_ipSubnetAddr",                      "Subnet mask IP address: "},
            {      "RDM_validateError_ipGatewayAddr",                     "Gateway IP address: "},
            {      "RDM_validateError_ipWINSPrimaryAddr",                 "WINS primary IP address: "},
            {      "RDM_validateError_ipWINSSecondaryAddr",               "WINS secondary IP address: "},
            {      "RDM_validateError_ipDNSPrimaryAddr",                  "DNS primary IP address: "},
            {      "RDM_validateError_ipDNSSecondaryAddr",                "DNS alternate IP address: "},
            {      "RDM_validateError_dnsDomainName",                     "Invalid DNS Domain Name.  The DNS Domain Name contains an invalid character."},

            {      "RDM_validateError_msComputername",                    "Invalid Computer name.  Computer names can be up to 63 characters in length and\n" +
                                                                          "cannot contain any of the following characters: `~!@#$%^&*()=+[]{}\\|;:'\",<>/?. "},

            {      "RDM_validateError_msWorkgroup",                       "Invalid Workgroup name.  Workgroup names can be up to 15 characters in length and\n" +
                                                                          "cannot contain any of the following characters: * = + [ ] \\ | ; : \" , < > / ? _"},
            {      "RDM_validateError_msDomain",                          "Invalid Domain name.  Domain names can be up to 155 characters in length and cannot contain any of the following characters: * = + \\ | ; : \" , < > ?"},

            {      "RDM_validateError_msProductKeyNotRecognized",         "Unrecognized product key format."},
            {      "RDM_validateError_msProductKeyFormat",                "Product keys are 25 alpha-numeric characters that may be separated by a hyphen in blocks of 5."},
            {      "RDM_validateError_msProductKeyExample",               "Example: 12345-12345-12345-12345-12345"},
            {      "RDM_validateError_msProductKeyBlank",                 "The product key cannot be blank."},

            {      "RDM_validateError_msAccountName",                     "Invalid account name.\n" + 
                                                                          "Account names can be up to 20 characters in length and\n" +
                                                                          "cannot contain any of the following characters: \" , / \\ [ ] : | < > + = ; ? * @ "},
            {      "RDM_validateError_msAccountPassword",                 "Invalid password.\n" +
                                                                          "Passwords can be up to 255 characters in length."},     
            {      "RDM_validateError_passwordConfirmation",              "The two passwords you entered were not the same."}, 
            
            {      "RDM_validateError_msDiskNumber",                      "Please provide a disk number, a disk number greater than 0 is required."},
            {      "RDM_validateError_PartitionSize",                     "Fixed partition disk sizes must be between 1 and 2,147,483,647 Megabytes."},
            {      "RDM_validateError_LimitOneAllAvailableSizePerDisk",   "Only one partition per disk can be configured to use all available disk space."},
            {      "RDM_validateError_PrimaryPartitionSize",              "The primary partition on the first disk (disk 1, partition 1) must be at least 4,000 Megabytes (4 GB) in size."},

            {      "RDM_validateError_passwordLength",                    "The maximum length of password is 64 characters."},
            {      "RDM_validateError_passwordInvalidChars",              "The password contains invalid characters."},

            // Task execute/edit wizard panel (task edit, Advanced tab)
            {      "RDM_Advanced_lbCategory",                             "Category"},
            {      "RDM_Advanced_liCommandList",                          "Command list"},
            {      "RDM_Advanced_liUserParameters",                       "User parameters"},
            {      "RDM_Advanced_liTaskFolder",                           "Task folder"},
            {      "RDM_Advanced_liOtherImages",                          "Other images"},
            {      "RDM_CommandList_taDescription",                       "Changes to the command list can be made here."},
            {      "RDM_Confirm_Reload_Command_List",                     "Are you sure you want to reload the Command List?"},
            
            // Task execute/edit wizard panel (task edit, User Parameters tab)
            {      "RDM_UserParameters_taDescription",                    "Add your own parameters here."},
            {      "RDM_UserParameters_cnName",                           "Name"},      
            {      "RDM_UserParameters_cnValue",                          "Value"},              
            {      "RDM_UserParameters_cnDescription",                    "Description"},
            {      "RDM_UserParameters_cnType",                           "Type"},
            {      "RDM_UserParameters_DataTypeNotInt",                   "You entered a value that does not match its type. Please enter a number from the range of digits 0-9."},
            {      "RDM_UserParameters_DataTypeNotAlphanum",              "You entered a value that does not match its type. Please enter alphanumeric text from the ranges 0 to 9, a to z, A to Z."},

  
             // Task execute/edit wizard panel (task edit, Task folder)
            {      "RDM_TaskFolder_taDescription",                        "This page provides the location of the task specific files."},
            {      "RDM_TaskFolder_lbTaskFolder",                         "Location: "},
            {      "RDM_TaskFolder_taLocationNotAvailableYet",            "The location of the task folder will become available after you select the OK button (which will create the new task in the RDM database)."},

            
            // Images dialog strings 
            {      "RDM_Image_Id",                                        "Image Id: "},
            {      "RDM_Image_ExternalName",                              "Image external name: "},
            {      "RDM_Image_InternalName",                              "Image internal name: "},
            {      "RDM_Image_DateCreated",                               "Image created on: "},
            {      "RDM_Image_Description",                               "Image description: "},
            {      "RDM_DialogImages_Title",                              "Remote Deployment Manager - Image Selection"},
            {      "RDM_DialogImages_taDescription",                      "Select images to deploy or download to the client."},
            {      "RDM_DialogImages_cnName",                             "Name"},       
            {      "RDM_DialogImages_cnDescription",                      "Description"},

            // User Parameters dialog strings
            {      "RDM_DialogUserParameters_Title",                      "User Parameters"},
            {      "RDM_DialogUserParameters_taDescription",              "Create and select user parameters."},
            {      "RDM_DialogUserParameters_pbCreate",                   "Create..."},
            {      "RDM_DialogUserParameters_pbCreate_HK",                "R"},
            {      "RDM_DialogUserParameters_pbEdit",                     "Edit..."},
            {      "RDM_DialogUserParameters_pbEdit_HK",                  "E"},
            {      "RDM_DialogUserParameters_pbDelete",                   "Delete"},
            {      "RDM_DialogUserParameters_pbDelete_HK",                "D"},
            
            {      "RDM_DialogUserParameters_cnName",                     "Name"},
            {      "RDM_DialogUserParameters_cnType",                     "Type"},
            {      "RDM_DialogUserParameters_cnValue",                    "Default value"},
            {      "RDM_DialogUserParameters_cnDescription",              "Description"},
            {      "RDM_DialogUserParameters_pbOK",                       "OK"},
            {      "RDM_DialogUserParameters_pbOK_HK",                    "O"},
            {      "RDM_DialogUserParameters_pbCancel",                   "Cancel"},
            {      "RDM_DialogUserParameters_pbCancel_HK",                "C"},
            {      "RDM_DialogUserParameters_pbHelp",                     "Help"},

            // User Parameters dialog strings 
            {      "RDM_DialogUserParamEnter_TitleCreate",                            "Create User Parameter"},
            {      "RDM_DialogUserParamEnter_TitleEdit",                              "Edit User Parameter"},
            {      "RDM_DialogUserParamEnter_taDescriptionCreate",                    "Create the user parameter"},
            {      "RDM_DialogUserParamEnter_taDescriptionEdit",                      "Edit the user parameter"},   
            {      "RDM_DialogUserParamEnter_lbName",                                 "Name:"},
            {      "RDM_DialogUserParamEnter_lbName_HK",                              "N"},
            {      "RDM_DialogUserParamEnter_lbDescription",                          "Description:"},
            {      "RDM_DialogUserParamEnter_lbDescription_HK",                       "D"},
            {      "RDM_DialogUserParamEnter_lbDataType",                             "Data type:"},
            {      "RDM_DialogUserParamEnter_lbDataType_HK",                          "a"},
            {      "RDM_DialogUserParamEnter_cbiInt",                                 "Non-negative Integer"},
            {      "RDM_DialogUserParamEnter_cbiIPAddress",                           "IP address"},
            {      "RDM_DialogUserParamEnter_cbiString",                              "String"},
            {      "RDM_DialogUserParamEnter_cbiAlphaNum",                            "Alphanumeric"},
            {      "RDM_DialogUserParamEnter_cbiDirectorInv",                         "Director Inventory"},
            {      "RDM_DialogUserParamEnter_cbiBoolean",                             "True / False"},
            {      "RDM_DialogUserParamEnter_cbiPassword",                            "Password"},
            {      "RDM_DialogUserParamEnter_lbValue",                                "Default Value:"},
            {      "RDM_DialogUserParamEnter_lbValue_HK",                             "F"},
            {      "RDM_DialogUserParamEnter_ckDisplayInSTC",                         "Display in STC"},
            {      "RDM_DialogUserParamEnter_ckDisplayInSTC_HK",                      "I"},
            {      "RDM_DialogUserParamEnter_ckReadOnly",                             "Read only"}, 
            {      "RDM_DialogUserParamEnter_ckReadOnly_HK",                          "R"},
            {      "RDM_DialogUserParamEnter_pbOK",                                   "OK"},
            {      "RDM_DialogUserParamEnter_pbOK_HK",                                "O"},
            {      "RDM_DialogUserParamEnter_pbCancel",                               "Cancel"},
            {      "RDM_DialogUserParamEnter_pbCancel_HK",                            "C"},
            {      "RDM_DialogUserParamEnter_pbHelp",                                 "Help"},
            {      "RDM_DialogUserParamEnter_InvalidParamName",                       "Enter a valid string for parameter name."},
            {      "RDM_DialogUserParamEnter_ParamNameTooLong",                       "The parameter name is too long."},
            {      "RDM_DialogUserParamEnter_NotIntType",                             "You entered a value that does not match the selected type. Please enter a number made from the range of digits 0-9."},
            {      "RDM_DialogUserParamEnter_ParamNameInvalidCharacters",             "You entered invalid characters for a parameter name. Please enter alphanumeric text from the ranges 0 to 9, a to z, A to Z."},
            {      "RDM_DialogUserParamEnter_ParamValueNotAlphanumType",              "You entered a value that does not match the selected type. Please enter alphanumeric text from the ranges 0 to 9, a to z, A to Z."},
            {      "RDM_DialogUserParamEnter_ParamValueTooLong",                      "The parameter value string is too long."},
            {      "RDM_DialogUserParamEnter_ParamDescriptionTooLong",                "The parameter description string is too long."},
            {      "RDM_DialogUserParamEnter_ParamDescriptionInvalidCharacters",      "The parameter description contains invalid characters."},
            {      "RDM_DialogUserParamEnter_lbInvChoice",                            "Inventory query item:"},
            {      "RDM_DialogUserParamEnter_lbInvChoice_HK",                         "F"},
                    
            // User Prompts 
            { 	   "RDM_DialogPrompts_Title",                                         "User Prompts"},
            { 	   "RDM_DialogPrompts_taDescription",                                 "Create and select user prompts."},
            { 	   "RDM_DialogPrompts_pbCreate",                                      "Create..."},
            { 	   "RDM_DialogPrompts_pbCreate_HK",                                   "R"},
            { 	   "RDM_DialogPrompts_pbEdit",                                        "Edit..."},
            { 	   "RDM_DialogPrompts_pbEdit_HK",                                     "E"},
            { 	   "RDM_DialogPrompts_pbDelete",                                      "Delete"},
            { 	   "RDM_DialogPrompts_pbDelete_HK",                                   "D"},
            { 	   "RDM_DialogPrompts_cnName",                                        "Name"},
            { 	   "RDM_DialogPrompts_pbOK",                                          "OK"},
            { 	   "RDM_DialogPrompts_pbOK_HK",                                       "O"},
            { 	   "RDM_DialogPrompts_pbCancel",                                      "Cancel"},
            { 	   "RDM_DialogPrompts_pbCancel_HK",                                   "C"},
            { 	   "RDM_DialogPrompts_pbHelp",                                        "Help"},
            
            // User Prompts Enter
            {      "RDM_DialogPromptsEnter_TitleCreate",                              "Create User Prompt"},
            {      "RDM_DialogPromptsEnter_TitleEdit",                                "Edit User Prompt"},
            {      "RDM_DialogPromptsEnter_taDescriptionCreate",                      "Enter the name and prompt text for the new prompt."},
            {      "RDM_DialogPromptsEnter_taDescriptionEdit",                        "The prompt text can be edited here."},
            {      "RDM_DialogPromptsEnter_lbName",                                   "Name:"},
            {      "RDM_DialogPromptsEnter_lbName_HK",                                "N"},
            {      "RDM_DialogPromptsEnter_lbPrompt",                                 "Prompt:"},
            {      "RDM_DialogPromptsEnter_lbPrompt_HK",                              "P"},
            {      "RDM_DialogPromptsEnter_lbDataType",                               "Data type:"},
            {      "RDM_DialogPromptsEnter_cnName",                                   "Name"},
            {      "RDM_DialogPromptsEnter_cnPrompt",                                 "Prompt:"},
            {      "RDM_DialogPromptsEnter_cbiInt",                                   "Integer"},
            {      "RDM_DialogPromptsEnter_cbiIPAddress",                             "IP address"},
            {      "RDM_DialogPromptsEnter_cbiString",                                "String"},
            {      "RDM_DialogPromptsEnter_cbiBoolean",                               "Boolean"},
            {      "RDM_DialogPromptsEnter_cbiPassword",                              "Password"},
            {      "RDM_DialogPromptsEnter_lbValue",                                  "Value:"},
            {      "RDM_DialogPromptsEnter_pbOK",                                     "OK"},
            {      "RDM_DialogPromptsEnter_pbCancel",                                 "Cancel"},
            {      "RDM_DialogPromptsEnter_pbHelp",                                   "Help"},
            {      "RDM_DialogUserPromptsEnter_InvalidPromptName",                    "Enter a valid string for prompt name."},
            {      "RDM_DialogUserPromptsEnter_PromptNameTooLong",                    "The prompt name is too long. The maximum length is 32 alphanumeric characters."},
            {      "RDM_DialogUserPromptsEnter_PromptNameInvalidCharacters",          "Non-alphanumeric characters not allowed in prompt name."},
            {      "RDM_DialogUserPromptsEnter_InvalidPromptText",                    "Enter a valid string for prompt text."},
            {      "RDM_DialogUserPromptsEnter_PromptTextTooLong",                    "The prompt text is too long. The maximum allowable length is 75 characters."},
            {      "RDM_DialogUserPromptsEnter_PromptTextInvalidCharacters",          "Non-alphanumeric characters are not allowed in prompt text"},
            
            // Task create wizard panel strings 
            {      "RDM_TemplateSelection_taDescription",                             "Select an image to be copied to the target system."},

            {      "RDM_TemplateSelection_pbCreateImage",                             "Create..."},
            {      "RDM_TemplateSelection_pbCreateImage_HK",                          "r"},

            {      "RDM_TemplateSelection_lbImageType",                               "Image type:"},
            {      "RDM_TemplateSelection_cnName",                                    "Name"},
            {      "RDM_TemplateSelection_cnType",                                    "Type"},     
            {      "RDM_TemplateSelection_cnDescription",                             "Description"},
            {      "RDM_TemplateSelection_cnInternalName",                            "Internal Name"},

            // System Messages
            {      "RDMSYS000E",                                                      "ERROR"},
            {      "RDMSYS001E",                                                      "ERROR: No label found for GOSUB."},
            {      "RDMSYS002E",                                                      "ERROR: No matching GOSUB with this RETURN."},
            {      "RDMSYS003E",                                                      "ERROR: \"IF\" not implemented."},
            {      "RDMSYS004E",                                                      "ERROR: No label found for GOTO."},
            {      "RDMSYS005E",                                                      "ERROR: Failed Qualification."},
            {      "RDMSYS006E",                                                      "ERROR: Task name not found: "},
            {      "RDMSYS007E",                                                      "ERROR: Unknown Command: "},
            {      "RDMSYS008E",                                                      "ERROR: Unable to retrieve the command list."},
            {      "RDMSYS009E",                                                      " task has timed out!"},
            {      "RDMSYS010E",                                                      "ERROR: IP is either blank or invalid"},
            {      "RDMSYS011E",                                                      "Name contains invalid character(s)"},
            {      "RDMSYS012E",                                                      "ERROR: Entry is shorter than mininum length"},
            {      "RDMSYS013E",                                                      "ERROR: %1 is duplicated"},
            {      "RDMSYS014E",                                                      "ERROR: Entry is longer than miximun length"},
            {      "RDMSYS015E",                                                      "ERROR: Client ip is out of range"},
            {      "RDMSYS016E",                                                      "ERROR: Invalid LocalAccount"},
            {      "RDMSYS017E",                                                      "ERROR: Invalid UserName "},
            {      "RDMSYS018E",                                                      "ERROR: Invalid CompanyName/Organization "},
            {      "RDMSYS019E",                                                      "ERROR: Invalid DomainName "},
            {      "RDMSYS020E",                                                      "ERROR: Invalid WorkgroupName "},
            {      "RDMSYS021E",                                                      "ERROR: This system is already running an RDM task."},
            {      "RDMSYS022E",                                                      "ERROR: Invalid subnet"},
            {      "RDMSYS023E",                                                      "ERROR: Invalid DNS "},
            {      "RDMSYS024E",                                                      "ERROR: Invalid WINS "},
            {      "RDMSYS025E",                                                      "ERROR: Invalid Gateway "},
            {      "RDMSYS026E",                                                      "ERROR: Invalid DNSName "},
            {      "RDMSYS027E",                                                      "ERROR: Unknown "},
            {      "RDMSYS028E",                                                      "System not configured, task runs on configured systems."},
            {      "RDMSYS029E",                                                      "ERROR: Failed Validation."},
            {      "RDMSYS030E",                                                      "ERROR: WOL failure, no UUID found."},
            {      "RDMSYS031E",                                                      "ERROR: WOL failure, no platform object found."},
            {      "RDMSYS032E",                                                      "ERROR: The Director Database is Off-Line!"},
            {      "RDMSYS033E",                                                      "ERROR: Check the DHCP Scope settings and DServer subnet management."},
            {      "RDMSYS034E",                                                      "ERROR: The RDM Server cannot run tasks on itself."},
            {      "RDMSYS035E",                                                      "No MAC and/or no UUID. RDM cannot work with this system! Possibly retry Director Inventory Collection before running this task again."},
            {      "RDMSYS036E",                                                      "Director query returned NULL data, unable to continue."},
            {      "RDMSYS037E",                                                      "ERROR: Error in Command List: "},
            {      "RDMSYS038E",                                                      "ERROR: RDM Can only work with Platform or Native Managed Objects."},
            {      "RDMSYS039E",                                                      "This task was cancelled because the Director Server was shut down. This System is in an unknown state."},
            {      "RDMSYS040E",                                                      "RDM Database Error"},
            {      "RDMSYS041E",                                                      "Unable to start or access the RDM Database, RDM Disabled!"}, 
            {      "RDMSYS042E",                                                      "Task not found: "},
            {      "RDMSYS043E",                                                      "Entry is duplicated. However, failed to query entry name."},
            {      "RDMSYS044E",                                                      "ERROR! Bad Status Message Formatting: "},
            {      "RDMSYS045E",                                                      "Sending !SHUTDOWN to failed system."},
            {      "RDMSYS046E",                                                      "ERROR: WOL failure, no valid DServer available to serve the client."},
            
            {      "RDMSYS001I",                                                      "Timeout set to: "},
            {      "RDMSYS002I",                                                      " Minutes."},     
            {      "RDMSYS003I",                                                      "Goto Label Found, continue..."},
            {      "RDMSYS004I",                                                      "Setting Boottype to: "},
            {      "RDMSYS005I",                                                      "Transition to subtask: "},
            {      "RDMSYS006I",                                                      "Waiting for the system to contact the RDM Server."},   
            {      "RDMSYS007I",                                                      "Qualification Successful."},
            {      "RDMSYS008I",                                                      "Starting Task Qualification..."},
            {      "RDMSYS009I",                                                      "Starting Task Validation..."},
            {      "RDMSYS010I",                                                      "Validation Successful."},
            {      "RDMSYS011I",                                                      "Received Scan Data."},
            {      "RDMSYS012I",                                                      "Task Cancelled."},
            {      "RDMSYS013I",                                                      ""}, 
            {      "RDMSYS014I",                                                      "Processing command: "},
            {      "RDMSYS015I",                                                      "RDAgent returns: "},
            {      "RDMSYS016I",                                                      "Starting Script Task"},
            {      "RDMSYS017I",                                                      " Script Task Ends."}, 

            {      "RDMSYS001W",                                                      "No Subnet or IP found, unable to send Wake on LAN."},
            {      "RDMSYS002W",                                                      "Task set to ignore the following Qualification errors:"}, 
            {      "RDMSYS003W",                                                      "Task set to ignore the following Validation errors:"},  
            {      "RDMSYS004W",                                                      "WARNING: The Director Agent was unable to shut down: "},
            
            
            // For RD Agent String
            {      "RDAGEN000I",                                                      "Preboot image started successfully."},
            {      "RDBATC000I",                                                      "Command processed successfully."},
            {      "RDAGEN001E",                                                      "User Application Failed!"}, 
            {      "RDAGEN002E",                                                      "DOS Application Failed!"},
            {      "RDAGEN028E",                                                      "RDAgent usage/syntax error encountered."},
            {      "RDAGEN029E",                                                      "Unrecoverable error encountered while running batch file."},
            {      "RDAGEN099E",                                                      "Windows processing of startup.bat encountered fatal error."},
            {      "RDAGEN000W",                                                      "Some Warning."},   
            
            // For RD Agent Zip failure 
            {      "RDBATC000E",                                                      "General failure in batch file."},
            {      "RDBATC003E",                                                      "Failed to unzip. A severe error in zipfile format."},
            {      "RDBATC004E",                                                      "Failed to unzip. Unable to allocate memory buffers."},
            {      "RDBATC005E",                                                      "Failed to unzip. Unable to allocate memory buffers or unable to obtain read password."},
            {      "RDBATC006E",                                                      "Failed to unzip. Unable to allocate memory during decompression to disk.."},
            {      "RDBATC007E",                                                      "Failed to unzip. Unable to allowcate memory during in-memory decompression."},
            {      "RDBATC009E",                                                      "Failed to unzip. The specified zipfile was not found."},
            {      "RDBATC010E",                                                      "Failed to unzip.  Invalid options were specified on the command line."},
            {      "RDBATC011E",                                                      "Failed to unzip.  No matching files were found."},
            {      "RDBATC050E",                                                      "Failed to unzip.  The disk is(or was) full during extraction."},
            {      "RDBATC051E",                                                      "Failed to unzip.  The end of the zip archive was encountered prematurely."},
            {      "RDBATC080E",                                                      "Failed to unzip.  The user aborted UnZip prematurely with Control+C."},
            {      "RDBATC081E",                                                      "Failed to unzip.  Unsupported compression method was encountered."},
            {      "RDBATC082E",                                                      "Failed to unzip.  No files were found due to bad decryption password(s)."},
                 
            // For RD Agent Zip returns warning 
            {       " RDBATC001I",                                                    "One or more warning errors were encountered, but processing completed successfully anyway."},
            {       " RDBATC002W",                                                    "A generic error in the zipfile format was detected.  Process may have completed successfully."},

            // for Status icon representation
            {"rdmStatusGroup.label"          ,            "RDM Task Status"},
            {"rdmStatusGroup.hover"          ,            "Systems Running RDM Tasks"},
            {"rdmStatus.starting.label"      ,            "RDM Task"},
            {"rdmStatus.starting.hover"      ,            "Running An RDM Task"},
            {"rdmStatus.waiting.label"       ,            "RDM Pending"},
            {"rdmStatus.waiting.hover"       ,            "Pending: Waiting For System Communication"},
            {"rdmStatus.connected.label"     ,            "RDM Processing"},
            {"rdmStatus.connected.hover"     ,            "Processing Command List Entries"},
            {"rdmStatus.error.label"         ,            "RDM Error"},
            {"rdmStatus.error.hover"         ,            "Error Running An RDM Task"},
            {"DisplayMenuItem"               ,            "Clear Status Icons"},
            {"RDM_jopValidation_Title"       ,            "Validation Failure"},            
            {"RDM_jopValidation_BaseMsg"     ,            "Failed client has moid of "},
            {"RDM_jopValidation_NonePassedVal", "There are no clients to be deployed due to errors in validation. "},
            
            // for task parameters
            {"GENERAL"                       ,            "General"},
            {"USER_PARAMETERS"               ,            "User Parameters"},
        	
            // RDM event component
            {"rdmEvent.component",              "Component"},
            {"rdmEvent.taskEvent",              "Task"},
            
            // RDM event detail selector, detail of task event
            {"rdmEvent.RdmTaskNameDetail",      "Task Name"},
            
            // RDM event type, success of task event
            {"rdmEvent.success",                "Task completed successfully"},
            
            // RDM fibre change event type and message
            {"rdmEvent.fibreAdapter",           "Fibre Adapter"},
            {"rdmEvent.configureHba",           "Configure HBA"},
            
            // RDM event selector, detail of fibre change
            {"rdmEvent.RdmFibreChangeDetail",   "Fibre Adapter changed and HBA needs to be configured"}, 
            
            // RDM fibre change events
            {"rdmEvent.configure",              "HBA will be configured"},   
            
            // RDM Qual STC fatal exception errors
            {"RDM_BaseQualStcFatalExc_NoMoids",         "No moids passed in.  "},
            {"RDM_BaseQualStcFatalExc_NoTemplateMgr",   "No template manager.  "},
            {"RDM_BaseQualStcFatalExc_EmptyList",       "Returned empty or null list.  "},
            {"RDM_BaseQualStcFatalExc_SqlError",        "SQL Error.  "},
            // base string for general errors
            {"RDM_StcFatalExcQualErrorBase",            "Error in qualification.  "}, 

            // Errorclient targets for run systems errors
            {"RDM_StcNoConfiguredClients_Title",         "Run Systems Error"},
            {"RDM_StcNoConfiguredClients_Msg",           "No configured clients exist!"},            
            {"RDM_StcNoPassedClients_Msg",               "None of the selected systems passed qualification."},            
            {"RDM_StcNoConfiguredClientsForTask",        "There are no clients configured for this task."},
            
            // Error client targets panel
            {"StcIgnoreCol",                            "Ignore Failure"},
            {"StcSystemNameCol",                        "System Name"},
            {"StcReasonCol",                            "Reason for Failure"},
            {"StcTaskNameCol",                          "Task Name"},
     
            // System Qualification Errors Dialog
            {"StcSysQualDlgTitle",                      "System Qualification Errors"},
            {"StcSysQualDescription",                   "The table displays the systems and their qualification errors"},
            
            // for Task qualification
            {"RDM_jopQualification_Title",                            "Qualification "},
            {"RDM_jopQualification_Fail",                             "Qualification failed because of this reason:\n"},
            
            {"RDM_jopAuthentication_Title",                       "Console Authentication"},
            {"RDM_jopAuthentication_Fail",                        "Failed to authenticate this console with the server.\nIt may be caused by version not matching or failed server communication.\nConsole version is %1 and server version is %2."},
            {"RDM_jopAuthentication_Fail_UnknownServerVersion",   "unknown"},
            
            {"CANCEL_NOT_ALLOWED", "You cannot cancel the process."},
            {"CANCEL_COMPLETE", "Cancellation has been completed."},
            
            {"RDM_jopCmdList_Fail",             "The command list editor wizard failed because of this reason:\n"},
            {"RDM_jopCmdList_Null_Output",      "RdmUtil multiVolImagesFromPrimary input returned a null output."},
            {"RDM_cbImageType_AllImages",       "All images"},

            // RDM Command List Editor strings 
            {"RDM_CommandListEditorWizard_Title",                       "Remote Deployment Manager - Command List Editor Wizard"},
            {"RDM_CommandType_taDescription",                           "Select the type of command to construct."},
            {"RDM_CommandType_lbCommandType",                           "Command type:"}, 
            {"RDM_CommandType_lbCommandType_HK",                        "t"},
            {"RDM_CommandType_cbCopyImage",                             "Copy Image"},
            {"RDM_Destination_taDescription",                           "Build commands to insert into the command list editor."},
            {"RDM_Destination_lbTransferMode",                          "Transfer mode:"},
            {"RDM_Destination_rbUnicast",                               "Unicast"},
            {"RDM_Destination_rbUnicast_HK",                            "U"},
            {"RDM_Destination_rbMulticast",                             "Multicast"},
            {"RDM_Destination_rbMulticast_HK",                          "M"},
            {"RDM_Destination_cbWindows",                               "Windows"},
            {"RDM_Destination_cbDOS",                                   "DOS"},
            {"RDM_Destination_cbLinux",                                 "Linux"},
            {"RDM_Destination_lbMTFTPDestinationName",                  "MTFTP destination file name:"},
            {"RDM_Destination_lbMTFTPDestinationName_HK",               "n"},
            {"RDM_Destination_lbMTFTPDestinationPath",                  "MTFTP destination file path:"},
            {"RDM_Destination_lbMTFTPDestinationPath_HK",               "p"},
            {"RDM_Destination_ckUnzipCommand",                          "Generate an unzip command"},
            {"RDM_Destination_ckUnzipCommand_HK",                       "i"},
            {"RDM_Destination_lbUnzipDestinationPath",                  "Unzip destination path:"},
            {"RDM_Destination_lbUnzipDestinationPath_HK",               "z"},

            {"RDM_Destination_lbComment",                               "Comment:"},
            {"RDM_Destination_lbComment_HK",                            "o"},
            {"RDM_Destination_lbGenerateCommands",                      "Generated commands:"},
            {"RDM_Destination_lbGenerateCommands_HK",                   "G"},
            {"RDM_Destination_lbTargetOperatingSystem",                 "Target operating system:"},
            {"RDM_Destination_lbTargetSystem_HK",                       "T"},
            {"RDM_Destination_errTitle",                                "Remote Deployment Manager - Command List Editor Wizard"},
            {"RDM_Destination_errFileName",                             "Please enter the destination file name."},
            {"RDM_Destination_errFilePath",                             "Please enter the destination file path."},
            {"RDM_Destination_errUnzipDestination",                     "Please enter the unzip destination."},
            
            {"RDM_DeployingNMO_Title",                                  "System/Task Configuration"},
            {"RDM_DeployingNMO_Message",                                "\nRDM tasks are only supported on Platform Managed Objects.\n"
            		                                                     + "The following are Native Managed Object(s):"},
             
            {"IMAGE_IN_USE_IN_COMMAND_LIST",                        	"This image can't be deleted because it is being "
								            + "referenced in commandList file."},
            
            {"IMAGE_IN_USE_IN_USERPARAM",                        	    "This image can't be deleted because it is being "
								            + "referenced in user parameter."}

			};
    }
     
    /**
     * Takes no arguments, so the table's contents do not depend on how the object is created. Java
     * first runs the parent's no-argument constructor implicitly and only then reaches the body
     * here. Any parent code that runs during that first step sees the field still null. Each new
     * instance allocates a fresh array with all of its strings' row objects, so callers that need
     * the text repeatedly can keep one instance and reuse it.
     */
    public BaseNLS() {
        // This is the only place the table gets filled. Without this call, getContents would
        // return null for the life of the object, and every lookup made through it would find no
        // entry.
        initContents();
    }
}
