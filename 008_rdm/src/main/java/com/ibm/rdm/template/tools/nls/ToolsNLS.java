package com.ibm.rdm.template.tools.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * This class defines the NLS data for the template's Tools library including error messages, window titles,
 * etc.
 */
public class ToolsNLS extends RDMResourceBundle
{
      /**
       * Filled once by the constructor and handed out by getContents as the same array, so a
       * caller that changes it changes this bundle's data.
       */
      private Object[][] oContents;

      /**
       * return the name of the parent NLS file
       * 
       * @return the fully qualified class name of the base template NLS contents
       */
      public String getParentBundleName()
      {
            // Keys not found in this bundle are meant to come from this parent class, so this name
            // must stay the fully qualified class name of the base NLS bundle.
            return "com.ibm.rdm.template.base.nls.BaseNLS";
      }

      /**
       * return the contents of this resource bundle
       * 
       * @return the contents
       */
      public Object[][] getContents()
      {
            return oContents;
      }

      /**
       * This method defines the NLS data.
       */
      private final void initContents()
      {
            // Each row pairs a lookup key with its display text. Code looks text up by key, so
            // renaming a key breaks callers; only the text should be translated.
            oContents = new Object[][] {
            		
					{"RDMOptionsTitle", "RDM Options"},
					{"ToolsTitle", "RDM Menu"},
					{"MmnuRDM", "Remote Deployment Manager Tools"},
					{"MmnuDataExchange", "Data Exchange"},
					{"MmnuRemoveTmplts", "Remove Templates"},
					{"MmnuDServer", "Change D-Server Options..."},
					{"MmnuOptions", "Options"},
					{"MmnuRdmOptions","Change Server Options..."},
					{"MmnuImportClients", "Import RDM 3.x Systems..."},
					{"MmnuImportRDM", "Import RDM 4.x Systems..."},
					{"MmnuExportRDM", "Export RDM 4.x Systems..."},
					{"MmnuImageManagement", "Image Management"},
					{"MmnuFileReplication", "Replicate Files..."},
					{"MmnuCreateModify", "Create and Modify Images..."},
					{"MmnuImportExport", "Import/Export"},
					{"MmnuExportImages", "Export RDM Images..."},
					{"MmnuExportTasks", "Export RDM Tasks..."},
					{"MmnuExportTemplateProps", "Export Template Properties..."},
					{"MmnuRDMDataImport", "Import RDM Data..."},
					{"MmnuSSPT", "Network Storage..."},
					{"WarningTitle", "Warning"},
					{"WarningMsgBeforeExportImport", "No other task should be performed during the export or import process."},
            };
      }

      /**
       * create the class instance and initialize its contents
       */
      public ToolsNLS()
      {
            // Must run before getContents is called, or getContents returns null.
            initContents();
      }
}
