/*
 * Supplies the display text for the Custom task template as a table of key and text pairs. The
 * constructor builds the table once, and getContents hands it back. Each row pairs a lookup key
 * with text for menus and buttons, notebook titles, image types, messages and property sheet
 * descriptions. getParentBundleName names the base bundle class as this bundle's parent.
 */
package com.ibm.rdm.template.custom.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Defines no lookup of its own; it only provides its table and the name of its parent bundle to
 * the RDMResourceBundle base.
 */
public class CustomNLS extends RDMResourceBundle
{
    /**
     * Returns a fixed, fully qualified class name held as a string, so moving or renaming that
     * bundle class means changing this text as well.
     */
    public String getParentBundleName()
    {
        return "com.ibm.rdm.template.base.nls.BaseNLS";
    }

    /**
     * Returns the same array held in oContents, not a copy, so a caller that writes into it
     * changes what this bundle serves to every later reader.
     */
    public Object[][] getContents()
    {
        return oContents;
    }

    // ------------------------------------------------------------------------
    // P R I V A T E
    // ------------------------------------------------------------------------

    private Object[][] oContents;

    private void initContents()
    {
        // Each row has two elements, the key first and the text second, and new rows must keep
        // that shape.
        oContents = 
        new Object[][] {        
                                // Task Instance Menus, Buttons
                                {"TemplateTitle",                "Custom"},
                                {"TaskInstanceDelete",           "Delete task"},
                                {"TaskInstanceEdit",             "Edit task..."},
                                {"TaskInstanceCopy",             "Copy task..."},
                                {"TaskInstanceConfigureSystems", "Configure systems..."},
                                {"TaskInstanceRunSystems",       "Run systems..."},
                                
                                // Task Instance Notebook
                                {"Task_NotebookTitle",           "Custom"},
                                
                                // Templates
                                {"Template_NotebookTitle",       "Custom Template"},
                                
                                // Technology
                                {"Template_General_taPageDesc", "The Custom task allows you to create an arbitrary task "},
                                {"TemplateProperty_taTaskDesc",  " "},
                                
                                // Images
                                {"Custom_NLSKey_ImageType",      "Custom Image"},
                                
                                // Messages
                                {"RDMCUSTOM000",                 "CustomTemplateMgr.consoleStart()"},
                                {"RDMCUSTOM001",                 "CustomTemplateMgr.getTaskNames()"},
                                
                                {"RDM_CUST_NO_PARMS_SELECTED",                  "No Parameters have been selected to delete"},

                                // Technology Property Sheet
                                {"Template_General_taPageDesc",     "Custom Task General Information"},                        
                                {"Template_General_NEW_taPageDesc", "You are creating a new task that uses the default properties that you set on the pages in this property sheet."},
                                {"Template_General_EDIT_taPageDesc", "You can change the default properties for this task on the pages in this property sheet."},
                                {"Template_General_COPY_taPageDesc", "You are creating a new task by copying an existing task.  The new task uses the default properties that you set on the pages in this property sheet."},
                                {"Template_General_PROPERTIES_taPageDesc", "All new Custom tasks will use the default properties that you set on the pages in this property sheet."}
                            };
    }

    // ------------------------------------------------------------------------
    // C O N S T R U C T O R
    // ------------------------------------------------------------------------

    public CustomNLS()
    {
        // Builds the table during construction, so a constructed instance returns the filled array
        // from getContents rather than null.
        initContents();
    }
}
