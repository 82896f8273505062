package com.ibm.rdm.template.tools;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.template.base.PanelMessage;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.TimMainPanel;
import com.ibm.rdm.tools.impexp.RDMExportClientsMainPanel;
import com.ibm.rdm.tools.impexp.RDMImportClientsMainPanel;
import com.ibm.rdm.tools.prefs.PrefsMainPanel;
import com.ibm.rdm.tools.prefs.dserver.DserverMainPanel;
import com.ibm.rdm.tools.replication.RepositoryReplicationSelection;
import com.ibm.rdm.tools.ssptconfig.SSPTConfigurationException;
import com.ibm.rdm.tools.ssptconfig.SSPTConfigurationMainPanel;
import com.ibm.rdm.tools.taskimex.NoUIDataException;
import com.ibm.rdm.tools.taskimex.PanelExportImages;
import com.ibm.rdm.tools.taskimex.PanelExportTasks;
import com.ibm.rdm.tools.taskimex.PanelImportData;
import com.tivoli.twg.engine.TWGTaskActivator;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/*
 *  ***********************************************************************
 *  FILENAME : ToolsTemplateMgr.java
 *
 *  DESCRIPTION:
 *  TemplateManager extension for the Tools template. This class handles the Views required
 *  to carry out the actions associated with the menu selections.
 *
 *  USE:
 *  ToolsTemplateMgr toolsTemplateMgr = new ToolsTemplateMgr();
 *  return toolsTemplateMgr.buildView();
 *
 *****************************************************************************
 */

public class ToolsTemplateMgr extends TemplateManager
{
  /**
   * bundle id
   */
  private final static String NLS_BUNDLE = "com.ibm.rdm.template.tools.nls.ToolsNLS";


  /**
   * This is set in the constructor. buildView and displayWarningMsg use it without checking for
   * null.
   */
  public RDMResourceBundle rdmResourceBundle;

  private Dimension dimension;

  // The task activator
  private TWGTaskActivator twgTaskActivator;

  /**
   * Not Interested in DB queries at the momment
   */
  protected void haveDbResults(DbAccessResultBean dbAccessResultBeanResult)
  {
    RdmDebug.debug("in haveDbResults");
  }

  /**
   * Not Interested in DB queries at the momment
   */
  protected void dbRequestFailed(int dbAccessResultReturnCode)
  {
    // The log text repeats the haveDbResults tag although this is the failure callback.
    RdmDebug.debug("in haveDbResults");
  }

  /**
   * buildView
   *
   * called build the container to be returned.
   *
   * @return Container
   */
  public Container buildView()
  {

    // Stays null for an unknown subtask ID, and null is then returned to the caller.
    Container ruturnedJpanel = null;
    // This template has been invoked from the menu.  More complex templates may be invoked
    // from buttons on JFrames or Dialogs or ...
    RDMResourceBundle resourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(rdmResourceBundle.getParentBundleName());

    RdmDebug.debug("-> ToolsTemplateMgr().buildView()");

    // Get the task activator and find out which task has been selected.
    twgTaskActivator = getTaskActivator();

    // Call something based on the task that was activated.  NB.  In this case we do
    // not need to retrieve database results because we know (from the sub/tasks in
    // install) what system conditions we have met that activated the subtask.
    String subTaskIdString = twgTaskActivator.getSubtask().getID();
    // Each ID compared here must match a subtask ID registered by RDMtools, or that menu entry
    // falls through to the unknown-option branch.
    if (subTaskIdString.equals("ToolsOptions"))
    {
      ruturnedJpanel = startToolsOptions();
    }
    else if (subTaskIdString.equals("ToolsDServer"))
    {
      ruturnedJpanel = startToolsDServer();
    }
    else if (subTaskIdString.equals("ToolsFileReplication"))
    {
      ruturnedJpanel = startToolsFileReplication();
    }
    else if (subTaskIdString.equals("ToolsCreateModify"))
    {
      // The ToolsCreateModify subtask opens the image manager panel.
      ruturnedJpanel = startToolsImageManager();
    }
    else if (subTaskIdString.equals("ToolsImportRDM"))
    {
      // Import RDM and Import Clients share one panel class; the constructor flag picks which mode
      // it runs in.
      ruturnedJpanel = startToolsImportRDM();
    }
    else if (subTaskIdString.equals("ToolsImportClients"))
    {
      ruturnedJpanel = startToolsImportClients();
    }
    else if (subTaskIdString.equals("ToolsExportRDM"))
    {
      ruturnedJpanel = startToolsExportRDM();
    }
    else if (subTaskIdString.equals("ToolsExportImages"))
    {
      try
      {
        ruturnedJpanel = startToolsExportImages();
      }
      catch(NoUIDataException noUIDataExcept)
      {
        // put up the error pane
        String noUIDataFrameTitle = noUIDataExcept.getFrameTitle();
        String noUIDataMessage = noUIDataExcept.getErrorMessage();
        // Instead of failing, the view shows a small message panel built from the title and text
        // carried by the exception.
        ruturnedJpanel = new PanelMessage(this, noUIDataFrameTitle, noUIDataMessage);
        setFrameSize(new Dimension(300, 175));
      }

    }
    else if (subTaskIdString.equals("ToolsExportTasks"))
    {
      try
      {
        ruturnedJpanel = startToolsExportTasks();
      }

      catch(NoUIDataException noUIDataExcept)
      {
        // put up the error pane
        String noUIDataFrameTitle = noUIDataExcept.getFrameTitle();
        String noUIDataMessage = noUIDataExcept.getErrorMessage();
        ruturnedJpanel = new PanelMessage(this, noUIDataFrameTitle, noUIDataMessage);
        setFrameSize(new Dimension(300, 175));
      }

    }
    else if (subTaskIdString.equals("ToolsExportTemplateProperties"))
    {
      // RDMtools never registers ToolsExportTemplateProperties, so this branch runs only if some
      // other source adds that subtask.
      ruturnedJpanel = startToolsExportTemplateProps();
    }
    else if (subTaskIdString.equals("ToolsRDMDataImport"))
    {
      ruturnedJpanel = startToolsRDMDataImport();
    }
    else if (subTaskIdString.equals("ToolsSSPT"))
    {
      try
      {
        ruturnedJpanel = startToolsSSPT();
      }

      catch(SSPTConfigurationException exceptExecute)
      {
        // put up the error pane
        String exceptionFrameTitle = exceptExecute.getFrameTitle();
        String exceptionMsg = exceptExecute.getHtmlErrorMessage();
        ruturnedJpanel = new PanelMessage(this, exceptionFrameTitle, exceptionMsg);
        // The SSPT error pane is wider than the others because it displays an HTML message.
        setFrameSize(new Dimension(600, 200));
      }

    }
    else
    {
      RdmDebug.debug("Unknown menu option selected.");
    }

    // tidy up in case of re-use
    twgTaskActivator.resetGuiStatus();
    twgTaskActivator = null;
    RdmDebug.debug("<- ToolsTemplateMgr().buildView()");
    return ruturnedJpanel;
  }

  /*
   * set up and display the Options panel
   */
  public Container startToolsOptions()
  {
    PrefsMainPanel prefsPanel = new PrefsMainPanel();
    prefsPanel.setContainingObject(this);
    prefsPanel.createFrameContents();
    return prefsPanel;
  }

  /*
   * set up and display the Distribution Server panel
   */
  public Container startToolsDServer()
  {
    DserverMainPanel dserverPanel = new DserverMainPanel();
    dserverPanel.setContainingObject(this);
    dserverPanel.createFrameContents();
    return dserverPanel;
  }

  public Container startToolsSSPT() throws SSPTConfigurationException
  {
    try
    {
      SSPTConfigurationMainPanel SSPTConfigurationPanel = new SSPTConfigurationMainPanel();
      SSPTConfigurationPanel.setContainingObject(this);
      SSPTConfigurationPanel.createFrameContents();
      return SSPTConfigurationPanel;
    }
    catch(SSPTConfigurationException sspte)
    {
      // The error is logged here and then rethrown so buildView can show it in a message pane.
      RdmDebug.error(sspte.getErrorMessage());
      throw sspte;
    }


  }



  /*
   * set up and display the Import Clients panel
   */
  public Container startToolsImportClients()
  {
    RDMImportClientsMainPanel panelImportRdmClients1 = new RDMImportClientsMainPanel(true);

    panelImportRdmClients1.setContainingObject(this);
    panelImportRdmClients1.createFrameContents();
    return panelImportRdmClients1;
  }




  /**
   * setup and display the Import RDM panel
   * @return Container
   */
  public Container startToolsImportRDM()
  {
    RDMImportClientsMainPanel panelImportRdmTasks1 = new RDMImportClientsMainPanel(false);
    panelImportRdmTasks1.setContainingObject(this);
    panelImportRdmTasks1.createFrameContents();
    return panelImportRdmTasks1;
  }

  /**
   * setup and display the Export RDM panel
   * @return Container
   *
   */
  public Container startToolsExportRDM()
  {
    RDMExportClientsMainPanel rdmExportClientsMainPanel1 = new RDMExportClientsMainPanel();
    rdmExportClientsMainPanel1.setContainingObject(this);
    rdmExportClientsMainPanel1.createFrameContents();
    return rdmExportClientsMainPanel1;
  }







  /**
   * setup and display the Import/Create Image Manager panel
   *
   * @return Container
   */
  public Container startToolsImageManager()
  {
    TimMainPanel imageManagerMainPanel = new TimMainPanel();
    imageManagerMainPanel.setContainingObject(this);
    // Panels registered this way get a verify step when their frame closes; Options, DServer and
    // Import/Export RDM are not registered.
    setSubclassVerifyOnClose(imageManagerMainPanel);
    imageManagerMainPanel.setContainingFrame(this);
    imageManagerMainPanel.createFrameContents();
    return imageManagerMainPanel;
  }

  /*
   * set up and display the File Replication panel
   */
  public Container startToolsFileReplication()
  {
    // The value of the Repository system parameter is passed to the panel as its session ID.
    String sessionID = getSystemParm("Repository");
    RepositoryReplicationSelection repositorySelection = new RepositoryReplicationSelection(sessionID);
    repositorySelection.setContainingObject(this);
    repositorySelection.setContainingFrame(this);
    repositorySelection.createFrameContents();
    return repositorySelection;
  }

  /**
   *
   * Display the Export Images panel.
   *
   * @return Container
   */
  public Container startToolsExportImages() throws NoUIDataException
  {

    try
    {

      // The warning appears before the panel is built, so the user sees it even when building the
      // panel fails with NoUIDataException.
      displayWarningMsg();

      PanelExportImages panelExportImages = new PanelExportImages(this);
      panelExportImages.setContainingObject(this);
      setSubclassVerifyOnClose(panelExportImages);
      panelExportImages.setContainingFrame(this);
      panelExportImages.createFrameContents();
      return panelExportImages;
    }
    catch(NoUIDataException noDataExcept)
    {
      RdmDebug.error(noDataExcept.getErrorMessage());
      // A new exception is thrown with the same title and message, so the original exception's
      // stack trace is lost.
      throw new NoUIDataException(noDataExcept.getFrameTitle(), noDataExcept.getErrorMessage());

    }



  }

  /**
   *
   * Display the Export Tasks panel.
   *
   * @return Container
   */
  public Container startToolsExportTasks() throws NoUIDataException
  {


    try
    {

      displayWarningMsg();

      PanelExportTasks panelExportTasks = new PanelExportTasks(this);
      panelExportTasks.setContainingObject(this);
      setSubclassVerifyOnClose(panelExportTasks);
      panelExportTasks.setContainingFrame(this);
      panelExportTasks.createFrameContents();
      return panelExportTasks;
    }
    catch(NoUIDataException noDataExcept)
    {
      RdmDebug.error(noDataExcept.getErrorMessage());
      throw new NoUIDataException(noDataExcept.getFrameTitle(), noDataExcept.getErrorMessage());
    }


  }

  /**
   * Setup and display the Export Template Properties panel.
   */
  public Container startToolsExportTemplateProps()
  {
    // Create a new Export Template Properties panel
    PanelImportData panelExportTemplateProps = new PanelImportData(this);
    // Export Template Properties uses the PanelImportData class, the same one the RDM Data Import
    // panel uses.
    panelExportTemplateProps.setContainingObject(this);
    panelExportTemplateProps.setContainingFrame(this);
    panelExportTemplateProps.createFrameContents();
    return panelExportTemplateProps;
  }

  /**
   *
   * Setup and display the RDM Data Import panel
   *
   * @return Container
   */
  public Container startToolsRDMDataImport()
  {


    // The warning here is modal and must be dismissed before the import panel is built.
    displayWarningMsg();

    // Pass in a reference to ourselves as the containing object
    PanelImportData panelImportData1 = new PanelImportData(this);
    panelImportData1.setContainingObject(this);
    setSubclassVerifyOnClose(panelImportData1);
    panelImportData1.setContainingFrame(this);
    panelImportData1.createFrameContents();
    return panelImportData1;


  }

  /**
   * Display a warning dialog.
   */
  private final void displayWarningMsg()
  {
    String warningTitle = rdmResourceBundle.getMessage("WarningTitle");
    String msg = rdmResourceBundle.getMessage("WarningMsgBeforeExportImport");
    JOptionPane.showMessageDialog(this, msg, warningTitle, JOptionPane.WARNING_MESSAGE);

  }

  /**
   * clearFields
   *
   * Initialises fields in the class when constructing
   */
  private final void clearFields()
  {
    dimension = null;
    twgTaskActivator = null;
  }

  /**
   * constructor
   */
  public ToolsTemplateMgr()
  {
    super(true, "ToolsMenu", NLS_BUNDLE);

    // Clears the dimension and activator fields before the resource bundle is loaded.
    clearFields();


    // Make sure that we can access the resources for messages etc.
    rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(NLS_BUNDLE);

    RdmDebug.debug("-> ToolsTemplateMgr().ToolsTemplateMgr()");

    RdmDebug.debug("createPane true");
    RdmDebug.debug("<- ToolsTemplateMgr().ToolsTemplateMgr()");
  }

}
/*
 *  ***********************************************************************
 *  EOF: ToolsTemplateMgr.java
 *****************************************************************************
 */
