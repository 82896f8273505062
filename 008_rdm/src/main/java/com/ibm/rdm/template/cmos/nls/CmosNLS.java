package com.ibm.rdm.template.cmos.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Resource bundle of CMOS Update template strings; keys not listed here are looked up in the
 * bundle named by getParentBundleName.
 */
public class CmosNLS extends RDMResourceBundle
{
   /**
    * Returns the shared static table itself rather than a copy, so callers must not modify its
    * rows.
    */
   public Object[][] getContents()
   {
      return arrContents;
   }

   /**
    * The name must match a loadable bundle class exactly, or lookups of inherited keys such as
    * common buttons will have no fallback.
    */
   public String getParentBundleName()
   {
      return "com.ibm.rdm.template.base.nls.BaseNLS";
   }

   private static final Object[][] arrContents = {
       { "TemplateTitle", "CMOS Update" },
       { "Template_NotebookTitle", "CMOS Update Template"},
       { "TaskInstanceEdit", "Edit task..." },
       { "TaskInstanceDelete", "Delete task" },
       { "TaskInstanceCopy", "Copy task..." },
       { "TaskInstanceConfigureSystems", "Configure systems..." },
       { "TaskInstanceRunSystems", "Run systems..." },
       { "Task_NotebookTitle", "CMOS Update" },
       { "CMOS_TemplateProperty_taTaskDesc", " " },
       { "CMOS_NLSKey_ImageType_Setup", "CMOS Update Image"},
		
	   //General Settings   
       { "Template_General_NEW_taPageDesc", "You are creating a new task that uses the default properties that you set on the pages in this property sheet." },
       { "Template_General_EDIT_taPageDesc", "You can change the default properties for this task on the pages in this property sheet." },
       { "Template_General_COPY_taPageDesc", "You are creating a new task by copying an existing task.  The new task uses the default properties that you set on the pages in this property sheet." },
       { "Template_General_PROPERTIES_taPageDesc", "All new CMOS Update tasks will use the default properties that you set on the pages in this property sheet." },
       
       //Password page
       { "CMOS_Password_taPageDesc", "Enter the default password that will be used when flashing the selected image" },
       { "CMOS_Password_rbPassword", "Password is required. You may enter blank password." },
       { "CMOS_Password_rbPassword_HK", "r" },
       { "CMOS_Password_rbNoPassword", "Password is not required"},
       { "CMOS_Password_rbNoPassword_HK", "n" },
       { "CMOS_Password_lbPassword", "Enter password:" },
       { "CMOS_Password_lbPassword_HK", "p" },
       { "CMOS_Password_lbConfirm", "Confirm password:" },
       { "CMOS_Password_lbConfirm_HK", "f" },
       
       //***** CMOS Update_ImagePage **********************************************************************
       { "CMOS_JopImage_Conflict_Title", "Image selection denied" },
       { "CMOS_JopImage_Conflict_SelectionDenied",
       					 "Image %1 supports the same system as image %2.\n" +
       					 "You can select only one image per system type." },
       
       //Setup options
       { "CMOS_Setup_liPassword", "Password" },
       
       //Saving CMOS Update messages
       /*RDCMOS000I CMOS update successful */
       {"RDCMOS000I", "CMOS update successful" },
       /*RDCMOS001E Error:mtftp bios image failed!*/
       {"RDCMOS001E", "Error:mtftp bios image failed!" },
       /*RDCMOS002E Error:mtftp CMOS image failed!*/
       {"RDCMOS002E", "Error:mtftp CMOS image failed!" },
       /*RDCMOS003E Error update:SRCMOS failed!*/ 
       {"RDCMOS003E", "Error update:SRCMOS failed!" },
       /*RDCMOS004E Error: Could not find bios level of the task!*/
       {"RDCMOS004E", "Error: Could not find bios level of the task!" },
       /*RDCMOS005E Error: Could not find bios level of the machine!*/
       {"RDCMOS005E", "Error: Could not find bios level of the machine!" },
       /*RDCMOS006E Error: Bios level does not match!*/
       {"RDCMOS006E", "Error: Bios level does not match!" },
       /*RDCMOS007E Error: Invalid or Corrupted ZIP file*/
       {"RDCMOS007E", "Error: Invalid or Corrupted ZIP file" },
       /*RDCMOS008E Error: One or more parameter is missing*/
       {"RDCMOS008E", "Error: One or more parameter is missing." },
       
       
       /*Messages to specify that an image can't be deleted*/
       //Message that says this image can't be deleted because it is being used by at least one task
       { "CMOS_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task", "This image can't be deleted because it is being used by at least one task." },
       //Message that says this image can't be deleted because it is being used by at least one client configuration
       { "CMOS_Cant_Delete_Image_Because_Its_Being_Used_By_Client", "This image can't be deleted because it is being used by at least one client configuration." },
              
       // Password validation problems
       { "CMOS_validateError_passwordLength", "The maximum length of password is 64 characters." },
       { "CMOS_validateError_invalidCharacters", "The valid characters for password is 0-9,a-z,A-Z,semicolon and space." }
       
    };
}
