package com.ibm.rdm.tools.ssptconfig;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.tools.ToolsPanelBase;
import com.ibm.rdm.uicontrols.RdmColor;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 * The SSPTMainPanel is the main container of the SSPT configuration. It is
 * handling the button behaviour at the bottom of the frame and contains two
 * tabs. Each one for one of the two configuration categories.
 *
 */
public class SSPTConfigurationMainPanel extends ToolsPanelBase implements SSPTConfigurationConstants, ListSelectionListener {
  /*
   * Storage panel contains all SAN storage configuration stuff
   */
  protected SSPTConfigurationStoragePanel storagePanel;
  protected SSPTConfigurationSwitchesPanel switchesPanel;
  /**
   * SSPTDataManager provides data management for the SSPT setup
   */
  protected SSPTConfigurationDataManager dataManager;
  protected RdmColor rdmColor;

  /**
   * initialize the data input panel
   * @throws SSPTConfigurationException
   */
  public Container createFrameContents()
      throws SSPTConfigurationException {

    // Assert that the containingFrame is instantiated
    Assert.assertNotNull("containingFrame", containingFrame);
    containingFrame.setTitle(SSPTConfigurationConstants.nlsBundle.getMessage("Main_Title"));

    // Build data manager
    dataManager = new SSPTConfigurationDataManager(this, containingFrame);

    setLayout();
    try
    {
      setupPageData();
    }
    catch (SSPTConfigurationException e)
    {
      throw e;
    }

    setVisible(true);

    // set the correct help context
    containingFrame.getHelpContext().removeHelp(getHelpButtonComponent());
    containingFrame.getHelpContext().addHelp(getHelpButtonComponent(), "SSPTConfiguration.PanelStorage"); //$NON-NLS-1$

    return this;
  }

  public boolean setLayout() {
    boolean status = true; // Assume no errors

    JPanel panel; // Main panel to create

    if (!super.setLayout())
      return false;

    rdmColor = new RdmColor(GetWindowAttributes());

    // Assert that the containingFrame is instantiated
    Assert.assertNotNull("containingFrame", containingFrame);

    panel = new JPanel();

    // Fill in the panel with details about the servers and their settings
    if (status)
      status = setupDetailsPanel(panel);

    // Set the background color
    panel.setBackground(rdmColor.getColorPanelBackground());

    // Now add the details panel to the gui
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);

    // Don't show the cancel button
    pbCancel.setVisible(false);

    // Now create the main jpanel area
    jpanelMain.setLayout(new GridBagLayout());
    jpanelMain.add(panel, gridBagConstraints );

    return status;
  }

  /*
   * private boolean setupServerPanel(JPanel panel) Create and add everything
   * related to the servers name and type of configuration
   */
  private final boolean setupServerPanel(JPanel panel) {
    return true;
  }

  /**
   * builds the tabbed pane with the storage and switches panels
   */
  private final boolean setupDetailsPanel(JPanel panel) {
    boolean status = true;

    // Handler for the storage panel
    storagePanel = new SSPTConfigurationStoragePanel(dataManager);
    // Handler for the switches panel
    switchesPanel = new SSPTConfigurationSwitchesPanel(dataManager);

    // add the two tabs
    jtabbedPane.addTab( SSPTConfigurationConstants.nlsBundle.getMessage("Storage"), null, storagePanel, SSPTConfigurationConstants.nlsBundle.getMessage("tbStorageOptions") );
    jtabbedPane.addTab( SSPTConfigurationConstants.nlsBundle.getMessage("Switches"), null, switchesPanel, SSPTConfigurationConstants.nlsBundle.getMessage("tbSwitchesOptions") );

    // initially select the first tab
    jtabbedPane.setSelectedIndex(0);

    // set the colors of the tabs correctly
    this.setColorsOfTabs();

    // add the tabbed pane to the panel
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(4,4,4,4);
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    panel.setLayout(new GridBagLayout());
    panel.add(jtabbedPane, gridBagConstraints);

    // Set the background color
    panel.setBackground(rdmColor.getColorPanelBackground());

    return status;
  }

  /**
   * class valueChanged, the event tracker for changing selections
   */
  public void valueChanged(ListSelectionEvent event) {
    // Nothing to do for this panel
  }

  /**
   * shows the current storage and switches settings in their panels
   */
  protected void displaySettings(int site) throws SSPTConfigurationException{

      try{
          ArrayList temp;
          // retrieve settings
          temp = (ArrayList) dataManager.getAllStorage().clone();
          // diplay the data in the panel itself
          storagePanel.displaySettings(temp);

          // retrieve settings
          temp = (ArrayList) dataManager.getAllSwitches().clone();
          // Display the switches data in the panel itself
          switchesPanel.displaySettings(temp);


      } catch(SSPTConfigurationException e){
          throw e;
      }
  }

  /**
   * Validates settings of all tabs
   */
  protected boolean storeSettings(){
    return storeSettings(true);
  }

  /**
   * Validates settings of all tabs
   */
  protected boolean storeSettings(int site){
    // The site number is ignored; validation always shows messages.
    return storeSettings(true);
  }

  /**
   * Validates settings of all tabs
   */
  protected boolean storeSettings(boolean displayMessage){
    String errorMessage = null;

    boolean status = true;

    // check all tabs for errors
    for (int i=0; i < this.jtabbedPane.getTabCount(); i++) {

      // an error message means the validation failed; jump to the tab in error
      if ( this.jtabbedPane.getComponentAt(i) instanceof PageImplementorBase) {
        // A null result means the tab is valid; any text is the message to show.
        errorMessage = (String) ((PageImplementorBase) this.jtabbedPane.getComponentAt(i)).isValidationOK();
        if (null != errorMessage) {
          status = false;
          if (displayMessage) {
            JOptionPane.showMessageDialog( this, errorMessage, nlsBundle.getMessage("ValidationTitle"), JOptionPane.WARNING_MESSAGE );
          }

          // set the tab that is having validation errors to the forefront
          this.jtabbedPane.setSelectedIndex(i);
          break;    // no more validation
        }
      }
    }

    return status;
  }

  protected void doOKButton() {
    // Changes are saved and the window closed only after every tab validates.
    if (storeSettings(0))
    {
      // store all settings now
      dataManager.saveChanges();

      // close the option window
      closeOptions();
    }
  }

  protected void doCancelButton(){
    // close without asking unless there is a reason to ask
    int iResult = JOptionPane.YES_OPTION;

    // logic : check if any changes are pending OR
    // storeSettings fails then ask for OK to CANCEL
    // otherwise cancel options without asking the
    // user

    // validate silently and check for changes
    boolean valid = storeSettings(false);
    boolean changed = dataManager.changesMade();

    // Closing goes ahead without asking only when nothing changed and every tab is valid;
    // otherwise the user must answer yes.
    if (changed || !valid) {
      iResult = JOptionPane.showConfirmDialog( this, nlsBundle.getMessage("Main_msgCancel"), nlsBundle.getMessage("Main_Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
      if (iResult == JOptionPane.YES_OPTION) {
        iResult = JOptionPane.YES_OPTION;
      } else {
        iResult = JOptionPane.NO_OPTION;
      }
    }

    if (iResult == JOptionPane.YES_OPTION) {
      closeOptions();
    }
  }

  protected void setupPageData()
      throws SSPTConfigurationException
  {
    // call all tabs
    for (int i=0; i < this.jtabbedPane.getTabCount(); i++) {
      if ( this.jtabbedPane.getComponentAt(i) instanceof PageImplementorBase) {
        ((PageImplementorBase) this.jtabbedPane.getComponentAt(i)).setupPageData();
      }
    }

    // display the current settings
    try{
        displaySettings(0);
    }
    catch(SSPTConfigurationException e)
    {
        throw e;
    }
  }

  /**
   * Reloads the page data of all tabs
   */
  public void refreshServerList() {
    try
    {
      setupPageData();
    }
    catch (SSPTConfigurationException e) {
      RdmDebug.debug("SSPTConfigurationMainPanel error refreshing panel list" + e);
    }
  }

  /**
   * class closeOptions, closes the options dialog window
   */
  protected void closeOptions(){
    // remove all help links
    containingFrame.getHelpContext().removeHelp( getHelpButtonComponent() );
    // Help registered on the panel itself is removed too, so nothing is left in the help context
    // after closing.
    containingFrame.getHelpContext().removeHelp( this );

    // tell the main controller
    containingFrame.consoleCancel();
  }

  public void jtabbedPaneStateChanged( ChangeEvent event )
  {
    // set the colors of all tabs correctly
    setColorsOfTabs();

    // update the help link for the tab
    int selectedTab = (int) this.jtabbedPane.getSelectedIndex();
    String selectedTabText = (String) this.jtabbedPane.getTitleAt(selectedTab);

    if ( selectedTabText.equals( SSPTConfigurationConstants.nlsBundle.getMessage("Storage") ) ) {
      handleHelpForTab("SSPTConfiguration.PanelStorage"); //$NON-NLS-1$
    } else if ( selectedTabText.equals( SSPTConfigurationConstants.nlsBundle.getMessage("Switches") ) ) {
      handleHelpForTab("SSPTConfiguration.PanelSwitches"); //$NON-NLS-1$
    }
  }

  private final void handleHelpForTab( String link )
  {
    // The old help link is removed before adding the new one so the help button carries only one
    // link.
    containingFrame.getHelpContext().removeHelp( getHelpButtonComponent() );
    containingFrame.getHelpContext().addHelp( getHelpButtonComponent(), link );
  }
}
