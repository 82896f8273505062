/*
 * Builds a settings panel for video output after installation: a check box that defers the choice,
 * a monitor section, and a defaults section. The monitor section chooses between a listed monitor
 * and typed vertical and horizontal refresh-rate ranges, and the defaults section picks a
 * resolution and a colour depth. The display constructor reads the starting values from
 * tm.lniDataManager into the init fields, and the build methods then create the widgets from them.
 * pageFinishedBeingBuilt keeps the enable methods from touching widgets before they exist.
 * Selection changes drive the enable methods, and every getter except the check box's returns null
 * for a disabled widget, so the enabled state decides what updateDataObject stores. isValidationOK
 * checks the on-screen ranges, the data-manager constructor with isCliValidationOK checks the same
 * ranges straight from stored parameters, and a static helper maps a PCI number to a string from a
 * lazily loaded properties file.
 */
package com.ibm.rdm.template.lni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.lni.resources.LniXWindowValues;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.ibm.rdm.uicontrols.TitledBorder2;
import com.tivoli.twg.log.TWGRas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Registers itself with addItemListener on its own check box and both radio buttons, so every
 * selection change on the page arrives in itemStateChanged.
 */
public class LniXWindowSetupPanel extends LniBasePanel implements ItemListener 
{
    /**
     * Static, so one lookup table is shared by every instance and every call; it stays null until
     * the first getKickstartFileStringForVideoAdapter call creates it.
     */
    private static Properties      pciVideoAdapterList = null;
    
    /**
     * When selected, the monitor and defaults sections are disabled and their getters report null.
     */
    private JCheckBox              selectSettingsAfterNOSJCheckBox;
    /**
     * Shares a ButtonGroup with provideMonitorInfoJRadioButton; its selected state alone decides
     * whether the monitor drop-down or the four refresh-rate fields are enabled.
     */
    private JRadioButton           selectMonitorJRadioButton;
    private JRadioButton           provideMonitorInfoJRadioButton;
    /**
     * Lower bound of the vertical range; validation requires it not to exceed
     * verticalRefreshRateNumField2.
     */
    private NumericTextField       verticalRefreshRateNumField1;
    private NumericTextField       verticalRefreshRateNumField2;
    /**
     * Lower bound of the horizontal range; validation requires it not to exceed
     * horizontalRefreshRateNumField2.
     */
    private NumericTextField       horizontalRefreshRateNumField1;
    private NumericTextField       horizontalRefreshRateNumField2;
    private JLabel                 verticalRefreshRateLabel;
    private JLabel                 horizontalRefreshRateLabel;
    /**
     * Bold "-" shown between the two fields of a range, enabled and disabled together with those
     * fields.
     */
    private JLabel                 dashLabel1;
    private JLabel                 dashLabel2;
    private JLabel                 resolutionLabel;
    private JLabel                 colorDepthLabel;
    /**
     * Filled from LniXWindowValues.resolutionList; its selected item is stored as
     * DefaultResolution while enabled.
     */
    private JComboBox              resolutionDropDown;
    private JComboBox              colorDepthDropDown;
    /**
     * Kept in a field so the border's enabled look can be switched along with the widgets it
     * surrounds.
     */
    private TitledBorder2          monitorJPanelTB;
    private TitledBorder2          defaultsJPanelTB;
    // data fields
    private boolean                initSelectSettingsAfterNOS;
    /**
     * Seeds both radio buttons: true selects selectMonitorJRadioButton, false selects
     * provideMonitorInfoJRadioButton.
     */
    private boolean                initSelectMonitor;
    /**
     * Item to preselect in the shared monitor drop-down; null leaves that drop-down's current
     * selection alone.
     */
    private String                 initSelectMonitorValue;
    private String                 initVerticalRefreshRate1;
    private String                 initVerticalRefreshRate2;
    private String                 initHorizontalRefreshRate1;
    private String                 initHorizontalRefreshRate2;
    private String                 initDefaultResolution;
    private String                 initDefaultColorDepth;
    /**
     * False until buildMainPartOfThePanel has created every widget; each enable method checks it
     * and does nothing while it is false.
     */
    private boolean                pageFinishedBeingBuilt;
    // Only used for validation and CLI processing
    private LniDataManager         dataManager;
    /**
     * Resource bundle taken from dataManager, used for messages only on the command-line
     * validation path.
     */
    private RDMResourceBundle      thisRB;

    
    /******************************************************************************************************************
     *                                       beg: Build Page Section
     *****************************************************************************************************************/
    /**
     * This method builds the panel.
     */
    protected JPanel buildMainPartOfThePanel()
    {
        // Reads the init fields as they stand, so they must already hold the data-object values
        // when this runs.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.buildMainPartOfThePanel()");
    
        JPanel        mainJPanel = new JPanel();
        mainJPanel.setLayout(new GridBagLayout());
        mainJPanel.setBackground(tm.panelBackgroundColor);
        
        selectSettingsAfterNOSJCheckBox = new JCheckBox(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Select_After_NOS"));
        selectSettingsAfterNOSJCheckBox.setFont(tm.generalTextFont);
        selectSettingsAfterNOSJCheckBox.setBackground(tm.panelBackgroundColor);
        selectSettingsAfterNOSJCheckBox.setForeground(tm.textColor);
        selectSettingsAfterNOSJCheckBox.setSelected(initSelectSettingsAfterNOS);
        // Only the first character of the localized mnemonic text is used.
        selectSettingsAfterNOSJCheckBox.setMnemonic(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Select_After_NOS_Mnemonic").toCharArray()[0]);
        // Toggling the box reaches itemStateChanged, which enables the monitor and defaults
        // sections only when the box is cleared.
        selectSettingsAfterNOSJCheckBox.addItemListener(this);

        // buildMonitorPanel also builds the nested refresh-rate panel, so every monitor widget
        // exists once this returns.
        JPanel monitorPanel = buildMonitorPanel();
        monitorJPanelTB = new TitledBorder2(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Monitor"), tm.generalTextFont, tm.textColor,
                tm.textDisabledColor, tm.enabledBorder, tm.disabledBorder, monitorPanel);
        monitorPanel.setBorder(monitorJPanelTB);

        JPanel defaultsPanel = buildDefaultsPanel();
        defaultsJPanelTB = new TitledBorder2(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Defaults"), tm.generalTextFont, tm.textColor,
                tm.textDisabledColor, tm.enabledBorder, tm.disabledBorder, defaultsPanel);
        defaultsPanel.setBorder(defaultsJPanelTB);

        // Setup the constraints for the check box and the monitor and defaults panels.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.gridheight = 1;
        gbc.gridwidth  = 1;
        // Starting at -1 lets the first increment below give cell (0, 0); after that only gridy
        // advances, so the check box and the two sections stack in rows 0, 1 and 2 of one column.
        gbc.gridx = -1;
        gbc.gridy = -1;

        // Put all the components in their place.
        gbc.gridx++;        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 0, 0);
        mainJPanel.add(selectSettingsAfterNOSJCheckBox, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(5, 10, 0, 0);
        mainJPanel.add(monitorPanel, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(5, 10, 0, 0);
        // Only the last row takes extra height, so with the NORTHWEST anchor the three parts stay
        // packed at the top of the page.
        gbc.weighty = 1;
        mainJPanel.add(defaultsPanel, gbc);
        
        // Must be set before the call below; otherwise enableSetNowPanels would skip everything
        // and leave all widgets in their default enabled state.
        pageFinishedBeingBuilt = true;
        
        // Matches the widgets to the stored flag: with initSelectSettingsAfterNOS true the call
        // passes false, every monitor and defaults widget starts disabled, and their getters
        // return null until the box is cleared.
        enableSetNowPanels(!initSelectSettingsAfterNOS);
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.buildMainPartOfThePanel(), value returned = '" + mainJPanel + '\'');
        return mainJPanel;
    }
    
    
    /**
     *  This method builds the panel for the monitor information.
     */
    private final JPanel buildMonitorPanel()
    {
        // Builds two mutually exclusive radio buttons, the shared monitor drop-down, and below
        // them the refresh-rate panel, in rows 0 to 3 of one column.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.buildMonitorPanel()");
        
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new GridBagLayout());
        jPanel.setBackground(tm.panelBackgroundColor);
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        // The group lets only one of the two radio buttons be selected, so choosing one deselects
        // the other.
        ButtonGroup exclusiveDisplayRadioButtonButtonGroup = new ButtonGroup();

        selectMonitorJRadioButton = new JRadioButton(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Select_Monitor"));
        selectMonitorJRadioButton.setFont(tm.generalTextFont);
        selectMonitorJRadioButton.setBackground(tm.panelBackgroundColor);
        selectMonitorJRadioButton.setForeground(tm.textColor);
        selectMonitorJRadioButton.setSelected(initSelectMonitor);
        selectMonitorJRadioButton.setMnemonic(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Select_Monitor_Mnemonic").toCharArray()[0]);
        selectMonitorJRadioButton.addItemListener(this);
        
        provideMonitorInfoJRadioButton = new JRadioButton(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Provide_Monitor_Information"));
        provideMonitorInfoJRadioButton.setFont(tm.generalTextFont);
        provideMonitorInfoJRadioButton.setBackground(tm.panelBackgroundColor);
        provideMonitorInfoJRadioButton.setForeground(tm.textColor);
        // Seeded with the complement of the other button, so exactly one starts selected.
        provideMonitorInfoJRadioButton.setSelected(!initSelectMonitor);
        provideMonitorInfoJRadioButton.setMnemonic(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Provide_Monitor_Information_Mnemonic").toCharArray()[0]);
        provideMonitorInfoJRadioButton.addItemListener(this);

        exclusiveDisplayRadioButtonButtonGroup.add(selectMonitorJRadioButton);
        exclusiveDisplayRadioButtonButtonGroup.add(provideMonitorInfoJRadioButton);
        
        // setup selectMonitorDropDown component
        // selectMonitorDropDown is created in LniXWindowValues.java
        LniXWindowValues.selectMonitorDropDown.setFont(tm.generalTextFont);
        // The drop-down is a static component shared by every instance; Swing gives a component
        // one parent, so adding it below moves it out of any panel built earlier, and its
        // selection and enabled state carry over.
        LniXWindowValues.selectMonitorDropDown.setBackground(tm.textInputAreaBackgroundColor);
        LniXWindowValues.selectMonitorDropDown.setForeground(tm.textColor);
        // setSelectedItem on a non-editable combo box ignores a value that is not in its list, so
        // an unknown stored monitor keeps the existing selection.
        if (initSelectMonitorValue != null)
            LniXWindowValues.selectMonitorDropDown.setSelectedItem(initSelectMonitorValue);
    
        // Setup the gbc for the different components
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridx = -1;
        gbc.gridy = -1;
        
        // add selectMonitorJRadioButton to jPanel
        gbc.gridx++; gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 5, 0, 0);
        jPanel.add(selectMonitorJRadioButton, gbc);
        
        // add selectMonitorDropDown to jPanel
        gbc.gridy++;
        gbc.weightx = 1;
        // The left inset of 23 matches the one used for the nested rate panel, so the drop-down
        // and the rate fields line up to the right of their radio buttons.
        gbc.insets = new Insets(0, 23, 0, 5);
        jPanel.add(LniXWindowValues.selectMonitorDropDown, gbc);
        
        // add provideMonitorInfoJRadioButton to jPanel
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets = new Insets(7, 5, 0, 0);
        jPanel.add(provideMonitorInfoJRadioButton, gbc);

        // add nested panel to jPanel
        gbc.gridy++;
        gbc.weightx = 0;
        // The last row takes the spare height, keeping the rows above packed to the top.
        gbc.weighty = 1;
        gbc.gridwidth = 5;
        gbc.insets = new Insets(0, 23, 0, 0);
        // The rate fields are created inside this call, so they exist by the time
        // enableSetNowPanels first touches them.
        jPanel.add(buildMonitorPanel2(), gbc);

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.buildMonitorPanel(), value returned = '" + jPanel + '\'');
        return jPanel;
    }
    
    
    /**
     * This method builds the panel where the vertical and horizontal refresh rate ranges are entered.
     */
    private final JPanel buildMonitorPanel2()
    {
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.buildMonitorPanel2()");
        
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new GridBagLayout());
        jPanel.setBackground(tm.panelBackgroundColor);
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Bold copy of the page's general font, used only for the two dash labels.
        Font labelFont = new Font(tm.generalTextFont.getFontName(),
                                  Font.BOLD,
                                  tm.generalTextFont.getSize());
        dashLabel1 = new JLabel("-");
        dashLabel1.setFont(labelFont);
        dashLabel1.setBackground(tm.panelBackgroundColor);
        dashLabel1.setForeground(tm.textColor);
        
        dashLabel2 = new JLabel("-");
        dashLabel2.setFont(labelFont);
        dashLabel2.setBackground(tm.panelBackgroundColor);
        dashLabel2.setForeground(tm.textColor);
        
        verticalRefreshRateLabel = new JLabel(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Vertical_Refresh_Rate"));
        verticalRefreshRateLabel.setFont(tm.generalTextFont);
        verticalRefreshRateLabel.setBackground(tm.panelBackgroundColor);
        verticalRefreshRateLabel.setForeground(tm.textColor);
        verticalRefreshRateLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Vertical_Refresh_Rate_Mnemonic").toCharArray()[0]);

        // Each range field accepts at most 5 characters and a decimal point, which is why
        // validation also rejects a field holding only ".".
        verticalRefreshRateNumField1 = new NumericTextField(4);
        verticalRefreshRateNumField1.setText(initVerticalRefreshRate1);
        verticalRefreshRateNumField1.setBackground(tm.textInputAreaBackgroundColor);
        verticalRefreshRateNumField1.setForeground(tm.textColor);
        verticalRefreshRateNumField1.setFont(tm.generalTextFont);
        verticalRefreshRateNumField1.setMaxLength(5);
        // Only the first field of each range gets the focus accelerator, using the same character
        // as its label's displayed mnemonic.
        verticalRefreshRateNumField1.setFocusAccelerator(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Vertical_Refresh_Rate_Mnemonic").toCharArray()[0]);
        verticalRefreshRateNumField1.setAcceptDecimalPoint(true);
        
        verticalRefreshRateNumField2 = new NumericTextField(4);
        verticalRefreshRateNumField2.setText(initVerticalRefreshRate2);
        verticalRefreshRateNumField2.setBackground(tm.textInputAreaBackgroundColor);
        verticalRefreshRateNumField2.setForeground(tm.textColor);
        verticalRefreshRateNumField2.setFont(tm.generalTextFont);
        verticalRefreshRateNumField2.setMaxLength(5);
        verticalRefreshRateNumField2.setAcceptDecimalPoint(true);
        
        horizontalRefreshRateLabel = new JLabel(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Refrsh_Rate"));
        horizontalRefreshRateLabel.setFont(tm.generalTextFont);
        horizontalRefreshRateLabel.setBackground(tm.panelBackgroundColor);
        horizontalRefreshRateLabel.setForeground(tm.textColor);
        horizontalRefreshRateLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Refrsh_Rate_Mnemonic").toCharArray()[0]);

        horizontalRefreshRateNumField1 = new NumericTextField(4);
        horizontalRefreshRateNumField1.setText(initHorizontalRefreshRate1);
        horizontalRefreshRateNumField1.setBackground(tm.textInputAreaBackgroundColor);
        horizontalRefreshRateNumField1.setForeground(tm.textColor);
        horizontalRefreshRateNumField1.setFont(tm.generalTextFont);
        horizontalRefreshRateNumField1.setMaxLength(5);
        horizontalRefreshRateNumField1.setFocusAccelerator(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Refrsh_Rate_Mnemonic").toCharArray()[0]);
        horizontalRefreshRateNumField1.setAcceptDecimalPoint(true);
        
        horizontalRefreshRateNumField2 = new NumericTextField(4);
        horizontalRefreshRateNumField2.setText(initHorizontalRefreshRate2);
        horizontalRefreshRateNumField2.setBackground(tm.textInputAreaBackgroundColor);
        horizontalRefreshRateNumField2.setForeground(tm.textColor);
        horizontalRefreshRateNumField2.setFont(tm.generalTextFont);
        horizontalRefreshRateNumField2.setMaxLength(5);
        horizontalRefreshRateNumField2.setAcceptDecimalPoint(true);
    
        // Setup the gbc for the different components
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridx = -1;
        // Starting at -1 lets the increments below put the first row in cells (0,0) to (3,0):
        // label, lower field, dash, upper field.
        gbc.gridy = -1;
    
        // add verticalRefreshRateLabel to jPanel
        gbc.gridx++; gbc.gridy++;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        jPanel.add(verticalRefreshRateLabel, gbc);
        
        // add verticalRefreshRateNumField1 to jPanel
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        // Fill stays NONE for every later cell in this panel, so the fields keep their preferred
        // width instead of stretching.
        gbc.fill = GridBagConstraints.NONE;
        jPanel.add(verticalRefreshRateNumField1, gbc);
        
        // add dashLabel1 to jPanel
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 2, 0, 2);
        jPanel.add(dashLabel1, gbc);
        
        // add verticalRefreshRateNumField2 to jPanel
        gbc.gridx++;
        // The last column absorbs spare width, keeping label, fields and dash packed to the left.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        jPanel.add(verticalRefreshRateNumField2, gbc);

        // add horizontalRefreshRateLabel to jPanel
        gbc.gridx = 0; gbc.gridy++;
        // The horizontal row reuses columns 0 to 3, so its fields sit directly under the vertical
        // ones.
        gbc.weightx = 0;
        // The second row takes the spare height, pushing both rows to the top.
        gbc.weighty = 1;
        gbc.insets = new Insets(3, 0, 0, 0);
        jPanel.add(horizontalRefreshRateLabel, gbc);
        
        // add horizontalRefreshRateNumField1 to jPanel
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 5, 0, 0);
        jPanel.add(horizontalRefreshRateNumField1, gbc);
        
        // add dashLabel2 to jPanel
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 2, 0, 2);
        jPanel.add(dashLabel2, gbc);
        
        // add horizontalRefreshRateNumField2 to jPanel
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.insets = new Insets(3, 0, 0, 0);
        jPanel.add(horizontalRefreshRateNumField2, gbc);

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.buildMonitorPanel2(), value returned = '" + jPanel + '\'');
        return jPanel;
    }
    
    
    /**
     * This method builds the panel where the default resolution and color depth are chosen.
     */
    private final JPanel buildDefaultsPanel()
    {
        // Lays out two label and drop-down pairs in a 2 by 2 grid, the resolution in row 0 and the
        // colour depth in row 1.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.buildDefaultsPanel()");
        
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new GridBagLayout());
        jPanel.setBackground(tm.panelBackgroundColor);
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        resolutionLabel = new JLabel(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Resolution"));
        resolutionLabel.setFont(tm.generalTextFont);
        resolutionLabel.setBackground(tm.panelBackgroundColor);
        resolutionLabel.setForeground(tm.textColor);
        
        // The stored default is preselected only if it appears in LniXWindowValues.resolutionList.
        resolutionDropDown = buildDropDown(LniXWindowValues.resolutionList, initDefaultResolution);
        resolutionDropDown.setFont(tm.generalTextFont);
        resolutionDropDown.setBackground(tm.textInputAreaBackgroundColor);
        resolutionDropDown.setForeground(tm.textColor);
        
        colorDepthLabel = new JLabel(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Color_Depth"));
        colorDepthLabel.setFont(tm.generalTextFont);
        colorDepthLabel.setBackground(tm.panelBackgroundColor);
        colorDepthLabel.setForeground(tm.textColor);
        
        colorDepthDropDown = buildDropDown(LniXWindowValues.colorDepthList, initDefaultColorDepth);
        colorDepthDropDown.setFont(tm.generalTextFont);
        colorDepthDropDown.setBackground(tm.textInputAreaBackgroundColor);
        colorDepthDropDown.setForeground(tm.textColor);
        
        // Setup the gbc for the different components
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // NONE keeps the drop-downs at their preferred width rather than stretching to the column.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridx = -1;
        gbc.gridy = -1;
        
        // add resolutionLabel to jPanel
        gbc.gridx++; gbc.gridy++;
        gbc.insets = new Insets(0, 5, 0, 0);
        jPanel.add(resolutionLabel, gbc);
        
        // add resolutionDropDown to jPanel
        gbc.gridx++;
        gbc.weightx = 1;
        // A weightx of 1 in column 1 gives that column the spare width, so the labels in column 0
        // stay narrow.
        gbc.insets = new Insets(0, 23, 0, 5);
        jPanel.add(resolutionDropDown, gbc);
        
        // add colorDepthLabel to jPanel
        gbc.gridx = 0; gbc.gridy++;
        gbc.weightx = 0;
        // Returns to column 0 for the second row, with a top inset of 10 separating it from the
        // resolution row.
        gbc.insets = new Insets(10, 5, 0, 0);
        jPanel.add(colorDepthLabel, gbc);
        
        // add colorDepthDropDown to jPanel
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.insets = new Insets(10, 23, 0, 5);
        jPanel.add(colorDepthDropDown, gbc);

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.buildDefaultsPanel(), value returned = '" + jPanel + '\'');
        return jPanel;
    }
    
    
    /**
     * This private method builds a drop down with default text set.
     * @param values
     * @param defaultValue
     * @return the drop down holding the values, with defaultValue selected
     */
    private final JComboBox buildDropDown(String[] values, String defaultValue)
    {
        // The trace shows the array's identity rather than its contents.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.buildDropDown(String[], String), values = '" + values + "', defaultValue = '" + defaultValue + '\'');
        
        // Add values to the JComboBox
        JComboBox jComboBox = new JComboBox();
        int       i;
        // Items are added in array order; an empty array gives an empty drop-down.
        for (i = 0; i < values.length; i++)
            jComboBox.addItem(values[i]);
        // A non-editable JComboBox rejects a value not in its list, so an unknown default leaves
        // the first added item selected, as DefaultComboBoxModel selects its first element when it
        // is added.
        jComboBox.setSelectedItem(defaultValue);

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.buildDropDown(String[], String), value returned = '" + jComboBox + '\'');
        return jComboBox;
    }
    
    
    /**
     * This method enables/disables the Set Now panels.
     * @param enable
     */
    private final void enableSetNowPanels(boolean enable)
    {
        // The enabled state set here is what the getters read, so it decides which values
        // updateDataObject stores and which it stores as null.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.enableSetNowPanels(boolean), enable = '" + enable + '\'');
        
    	// The widgets do not exist until the page has been built, so skip until then.
    	if (pageFinishedBeingBuilt)
    	{
    		// Enabling goes through enableMonitorPanel, which enables only the half matching the
    		// selected radio button; disabling below turns off every monitor widget regardless of
    		// the buttons.
    		if (enable)
                enableMonitorPanel();
            else
            {
                monitorJPanelTB.setEnabled(false);
                selectMonitorJRadioButton.setEnabled(false);
                LniXWindowValues.selectMonitorDropDown.setEnabled(false);
                provideMonitorInfoJRadioButton.setEnabled(false);
                verticalRefreshRateLabel.setEnabled(false);
                verticalRefreshRateNumField1.setEnabled(false);
                verticalRefreshRateNumField2.setEnabled(false);
                horizontalRefreshRateLabel.setEnabled(false);
                horizontalRefreshRateNumField1.setEnabled(false);
                horizontalRefreshRateNumField2.setEnabled(false);
                dashLabel1.setEnabled(false);
                dashLabel2.setEnabled(false);
            }
            // The defaults section simply follows the same flag.
            enableDefaultsPanel(enable);
        }
 
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.enableSetNowPanels(boolean)");
        return;
    }
    
    
    /**
     * This method enables the widgets under the Monitor panel.
     */
    private final void enableMonitorPanel()
    {
        // Also called directly on radio-button changes. Switching buttons fires one event for each
        // button, so this runs twice, and the state after the second run matches the final
        // selection.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.enableMonitorPanel()");

    	if (pageFinishedBeingBuilt)
    	{
            monitorJPanelTB.setEnabled(true);
            selectMonitorJRadioButton.setEnabled(true);
            provideMonitorInfoJRadioButton.setEnabled(true);
            // With select-monitor chosen, the drop-down is enabled and the eight range widgets are
            // disabled; choosing provide-information flips all of them.
            LniXWindowValues.selectMonitorDropDown.setEnabled(selectMonitorJRadioButton.isSelected());
            verticalRefreshRateLabel.setEnabled(!selectMonitorJRadioButton.isSelected());
            verticalRefreshRateNumField1.setEnabled(!selectMonitorJRadioButton.isSelected());
            verticalRefreshRateNumField2.setEnabled(!selectMonitorJRadioButton.isSelected());
            horizontalRefreshRateLabel.setEnabled(!selectMonitorJRadioButton.isSelected());
            horizontalRefreshRateNumField1.setEnabled(!selectMonitorJRadioButton.isSelected());
            horizontalRefreshRateNumField2.setEnabled(!selectMonitorJRadioButton.isSelected());
            dashLabel1.setEnabled(!selectMonitorJRadioButton.isSelected());
            dashLabel2.setEnabled(!selectMonitorJRadioButton.isSelected());
    	}
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.enableMonitorPanel()");
        return;
    }
    
    
    /**
     * This method sets whether the widgets in the defaults panel are enabled or disabled.
     * @param enabled if true enables the widgets, if false disables the widgets.
     */
    private final void enableDefaultsPanel(boolean enabled)
    {
        // Switches the border, both labels and both drop-downs together, so getDefaultResolution
        // and getDefaultColorDepth return null exactly when this was last passed false.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.enableDefaultsPanel(boolean), enabled = '" + enabled + '\'');

    	if (pageFinishedBeingBuilt)
    	{
            defaultsJPanelTB.setEnabled(enabled);
            resolutionLabel.setEnabled(enabled);
            colorDepthLabel.setEnabled(enabled);
            resolutionDropDown.setEnabled(enabled);
            colorDepthDropDown.setEnabled(enabled);
    	}
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.enableDefaultsPanel(boolean)");
        return;
    }
    
    
    /******************************************************************************************************************
     *                                       end: Build Page Section
     *****************************************************************************************************************/

    
    public void itemStateChanged(ItemEvent e)
    {
        // For these buttons the event item is the button itself, so the identity comparisons below
        // select the handler.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.itemStateChanged(ItemEvent), e = '" + e + '\'');

        // The box's new state is negated: selecting it disables the sections, clearing it
        // re-enables them with the monitor half chosen by the radio buttons.
        if (e.getItem() == selectSettingsAfterNOSJCheckBox)
            enableSetNowPanels(!selectSettingsAfterNOSJCheckBox.isSelected());
        else if (e.getItem() == selectMonitorJRadioButton)
            enableMonitorPanel();
        else if (e.getItem() == provideMonitorInfoJRadioButton)
            enableMonitorPanel();

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.itemStateChanged(ItemEvent)");
        return;
    }


    /******************************************************************************************************************
     *                                       beg: Get Data Values Section
     *****************************************************************************************************************/
    public Boolean getSelectVideoSettingsAfterNOSInstallation()
    {
        // Not gated on the enabled state, so it never returns null.
        return new Boolean(selectSettingsAfterNOSJCheckBox.isSelected());
    }


    /**
     * Returns null while the set-now sections are disabled, and otherwise whether the
     * select-monitor button is chosen.
     */
    public Boolean isSelectMonitor()
    {
        // Note that we're checking the enabled status of the first JRadioButton on this page.  That is so
        // that it will behave like all of the other panels on this page where it returns null if not enabled.
        return (selectMonitorJRadioButton.isEnabled() ? new Boolean(selectMonitorJRadioButton.isSelected()) : null);
    }


    public String getMonitor()
    {
        // Non-null only while the drop-down is enabled, that is, set-now sections on and
        // select-monitor chosen; the cast assumes the shared drop-down holds Strings.
        return (LniXWindowValues.selectMonitorDropDown.isEnabled() ? (String) LniXWindowValues.selectMonitorDropDown.getSelectedItem() : null);
    }


    /**
     * This and the next three getters return the raw field text, which may be empty, only while
     * the field is enabled: set-now sections on and provide-information chosen; otherwise null.
     */
    public String getVerticalRefreshRate1()
    {
        return (verticalRefreshRateNumField1.isEnabled() ? verticalRefreshRateNumField1.getText() : null);
    }


    public String getVerticalRefreshRate2()
    {
        return (verticalRefreshRateNumField2.isEnabled() ? verticalRefreshRateNumField2.getText() : null);
    }


    public String getHorizontalRefreshRate1()
    {
        return (horizontalRefreshRateNumField1.isEnabled() ? horizontalRefreshRateNumField1.getText() : null);
    }


    public String getHorizontalRefreshRate2()
    {
        return (horizontalRefreshRateNumField2.isEnabled() ? horizontalRefreshRateNumField2.getText() : null);
    }


    /**
     * Both default getters return null exactly when the defaults section is disabled by the check
     * box.
     */
    public String getDefaultResolution()
    {
        return (resolutionDropDown.isEnabled() ? (String) resolutionDropDown.getSelectedItem() : null);
    }


    public String getDefaultColorDepth()
    {
        return (colorDepthDropDown.isEnabled() ? (String) colorDepthDropDown.getSelectedItem() : null);
    }


    /******************************************************************************************************************
     *                                       end: Get Data Values Section
     *****************************************************************************************************************/


    /******************************************************************************************************************
     *                                       beg: Validate Section
     *****************************************************************************************************************/
    /**
     * Validates data on form.
     * @return an error message if validation failed and null if validation passed.
     */
    public Object isValidationOK()
    {
        // Checks the four range fields only when they are enabled, and returns the first failure
        // found.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.isValidationOK()");

        String  error_message = null;

        // The first field stands for all four, because every enable method switches the eight
        // range widgets together.
        if (verticalRefreshRateNumField1.isEnabled())
        {
            // Verify the refresh rates
            String    verticalRefresh1String  = verticalRefreshRateNumField1.getText();
            String    verticalRefresh2String  = verticalRefreshRateNumField2.getText();
            String    horizontalRefresh1String  = horizontalRefreshRateNumField1.getText();
            String    horizontalRefresh2String  = horizontalRefreshRateNumField2.getText();
            
            // Rejects a null or empty field, or one holding only "."; each later check runs only
            // while no message has been set, so just the first failing field is named.
            if(verticalRefresh1String == null ||
               verticalRefresh1String.length() == 0 ||
               verticalRefresh1String.compareTo(".") == 0)
                
               error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", verticalRefreshRateLabel.getText());
    
            if(error_message == null && (verticalRefresh2String == null ||
                    verticalRefresh2String.length() == 0 ||
                    verticalRefresh2String.compareTo(".") == 0))
                
               error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", verticalRefreshRateLabel.getText());
            
            if(error_message == null && (horizontalRefresh1String == null ||
                    horizontalRefresh1String.length() == 0 ||
                    horizontalRefresh1String.compareTo(".") == 0))
                
               error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", horizontalRefreshRateLabel.getText());
            
            if(error_message == null && (horizontalRefresh2String == null ||
                    horizontalRefresh2String.length() == 0 ||
                    horizontalRefresh2String.compareTo(".") == 0))

                error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", horizontalRefreshRateLabel.getText());


            // Compare the lower and upper refresh rate values
            if (error_message == null)
            {
                // The checks above have excluded empty text and a lone ".", so strings such as
                // "60", "60." or ".5" reach parseFloat here.
                float   verticalRefreshRate1  = Float.parseFloat(verticalRefreshRateNumField1.getText());
                float   verticalRefreshRate2  = Float.parseFloat(verticalRefreshRateNumField2.getText());
                float   horizontalRefreshRate1  = Float.parseFloat(horizontalRefreshRateNumField1.getText());
                float   horizontalRefreshRate2  = Float.parseFloat(horizontalRefreshRateNumField2.getText());
                
                // The comparison is strict, so equal bounds such as 60 to 60 pass, while 90 to 50
                // fails and names the vertical label.
                if (verticalRefreshRate1 > verticalRefreshRate2)
                {
                    error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", verticalRefreshRateLabel.getText());
                }
                if (error_message == null && horizontalRefreshRate1 > horizontalRefreshRate2)
                    error_message = RdmUtil.substituteSubstring(tm.nlsBundle.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", horizontalRefreshRateLabel.getText());
            }
        }
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.isValidationOK(), value returned = '" + error_message + '\'');
        // Returns the message String or null; the Object return type carries no other kind of
        // value here.
        return error_message;
    }


    /******************************************************************************************************************
     *                                       end: Validate Section
     *****************************************************************************************************************/


    /******************************************************************************************************************
     *                                       beg: Update Data Object Section
     *****************************************************************************************************************/
    /**
     * This updates the data object (tm.lniDataManager) from the values in the panel.
     * 
     * @return always true.
     */
    public boolean updateDataObject()
    {
        // Writes all nine parameters on every call, passing null for any value whose widget is
        // disabled, so turning a section off also replaces its stored values.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.updateDataObject()");
        
        // Update the data object
        tm.lniDataManager.setParameterValue("SelectVideoSettingsAfterNOSInstallationFlag", getSelectVideoSettingsAfterNOSInstallation());
        tm.lniDataManager.setParameterValue("SelectMonitorFlag", isSelectMonitor());
        tm.lniDataManager.setParameterValue("Monitor", getMonitor());
        tm.lniDataManager.setParameterValue("VerticalRefreshRate1", getVerticalRefreshRate1());
        tm.lniDataManager.setParameterValue("VerticalRefreshRate2", getVerticalRefreshRate2());
        tm.lniDataManager.setParameterValue("HorizontalRefreshRate1", getHorizontalRefreshRate1());
        tm.lniDataManager.setParameterValue("HorizontalRefreshRate2", getHorizontalRefreshRate2());
        tm.lniDataManager.setParameterValue("DefaultResolution", getDefaultResolution());
        tm.lniDataManager.setParameterValue("DefaultColorDepth", getDefaultColorDepth());
       
        // Clear the video adapter when the video settings are not chosen after the NOS installation
        if (!getSelectVideoSettingsAfterNOSInstallation())
        {
        	tm.lniDataManager.setParameterValue("SelectVideoAdapter", "");
        }
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.updateDataObject(), value returned = 'true'");
        return true;
    }
    /******************************************************************************************************************
     *                                       end: Update Data Object Section
     *****************************************************************************************************************/


    /**
     * This method returns the kickstart file string for the video adapter with the input PCI number.
     * @param pciNumber represent the pci number of the Video adapter for which we want the kickstart file string.
     * @return the kickstart file string for the video adapter with the input PCI number.
     */
    public static String getKickstartFileStringForVideoAdapter(int pciNumber)
    {
        // Returns a stored string for a PCI number, falling back to "Generic VGA compatible" when
        // the table cannot be loaded or has no entry for the number.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.getKickstartFileStringForVideoAdapter(int), pciNumber = '" + pciNumber + '\'');

        String kickstartFileStringForVideoAdapter = "Generic VGA compatible";
        
        boolean   ok = true;
        
        // Loads the table once for the whole class; later calls reuse it.
        if (pciVideoAdapterList == null)
        {
            // The object is created before the load, so after a failed load an empty table stays
            // cached, later calls do not retry, and they return the fallback.
            pciVideoAdapterList = new Properties();
            try
            {
                // The file path is the system base directory plus the platform separator plus the
                // location constant.
                String  filename = RdmSystemValues.getBase() + File.separator + LniTemplateConstants.LNI_VIDEO_ADAPTER_PCI_NUMBERS_FILE_LOCATION;
                pciVideoAdapterList.load(new FileInputStream(filename));
            }
            catch (Exception e )
            {
                RdmDebug.error("LniXWindowSetupPanel.getKickstartFileStringForVideoAdapter(int) had an exception.  '" + kickstartFileStringForVideoAdapter + "' will be returned." , e);
                // Set only on the call whose load failed, so that call skips the lookup and
                // returns the fallback.
                ok = false;
            }
        }
        
        if (ok)
        {
            // Convert the pci number to a String
            String  pciNumberString = Integer.toHexString(pciNumber);
            // The key is the number in hex, lower case, with no prefix or leading zeros; 255 looks
            // up "ff", so the properties file needs keys in that form.
            pciNumberString = pciNumberString.toLowerCase();
          
            // Find and return the corresponding pci
            String  s = pciVideoAdapterList.getProperty(pciNumberString);
            // A missing key leaves the fallback string in place.
            if (s != null)
                kickstartFileStringForVideoAdapter = s;
        }
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.getKickstartFileStringForVideoAdapter(int), value returned = '" + kickstartFileStringForVideoAdapter + '\'');
        return kickstartFileStringForVideoAdapter;
    }


    /******************************************************************************************************************
     *                                       beg: CLI Processing Section
     *****************************************************************************************************************/
    /**
     * Validates the CLI data.  The method also does the sub string replacement for the messages.
     * 
     * @return an error message if validation failed and null if validation passed.
     */
    public Object isCliValidationOK()
    {
        // Reads from dataManager and uses thisRB, both set by the data-manager constructor, and
        // touches no widgets.
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.isCliValidationOK()");

        String  error_message = null;

        // The presence of VerticalRefreshRate1 decides whether any range is checked; its value is
        // held in error_message only for this test.
        if ((error_message = dataManager.getParameterValue("VerticalRefreshRate1")) != null)
        {
            // Verify the refresh rates
            String    verticalRefresh1String  = dataManager.getParameterValue("VerticalRefreshRate1");
            String    verticalRefresh2String  = dataManager.getParameterValue("VerticalRefreshRate2");
            String    horizontalRefresh1String  = dataManager.getParameterValue("HorizontalRefreshRate1");
            String    horizontalRefresh2String  = dataManager.getParameterValue("HorizontalRefreshRate2");
            
            // Clears the value stored by the test above, so the checks below begin with no error.
            error_message = null;
            // Messages name fixed parameter identifiers rather than on-screen labels, since no
            // widgets exist on this path.
            if(verticalRefresh1String == null ||
               verticalRefresh1String.length() == 0 ||
               verticalRefresh1String.compareTo(".") == 0)
                
               error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "verticalRefreshRate1");
    
            if(error_message == null && (verticalRefresh2String == null ||
                    verticalRefresh2String.length() == 0 ||
                    verticalRefresh2String.compareTo(".") == 0))
                
               error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "verticalRefreshRate2");
            
            if(error_message == null && (horizontalRefresh1String == null ||
                    horizontalRefresh1String.length() == 0 ||
                    horizontalRefresh1String.compareTo(".") == 0))
                
               error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "horizontalRefreshRate1");
            
            if(error_message == null && (horizontalRefresh2String == null ||
                    horizontalRefresh2String.length() == 0 ||
                    horizontalRefresh2String.compareTo(".") == 0))

                error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "horizontalRefreshRate2");


            // Compare the lower and upper refresh rate values
            if (error_message == null)
            {
                // Each string has already been checked to be non-null, non-empty and not a lone
                // ".", which are the inputs the checks above reject before parsing. Any other text
                // that Float.parseFloat cannot read is reported against the field being parsed.
                String  parsedFieldName = "verticalRefreshRate1";
                try
                {
                    float   verticalRefreshRate1  = Float.parseFloat(verticalRefresh1String);
                    // The name is moved forward before each parse, so if horizontalRefresh1String
                    // were "1.2.3" the exception would leave it at "horizontalRefreshRate1" and
                    // the message would name that field.
                    parsedFieldName = "verticalRefreshRate2";
                    float   verticalRefreshRate2  = Float.parseFloat(verticalRefresh2String);
                    parsedFieldName = "horizontalRefreshRate1";
                    float   horizontalRefreshRate1  = Float.parseFloat(horizontalRefresh1String);
                    parsedFieldName = "horizontalRefreshRate2";
                    float   horizontalRefreshRate2  = Float.parseFloat(horizontalRefresh2String);
                    
                    // Unlike the on-screen check, an inverted range names the upper field; lower
                    // 90 and upper 50 report verticalRefreshRate2.
                    if (verticalRefreshRate1 > verticalRefreshRate2)
                        error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "verticalRefreshRate2");
                    if (error_message == null && horizontalRefreshRate1 > horizontalRefreshRate2)
                        error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", "horizontalRefreshRate2");
                }
                catch (NumberFormatException e)
                {
                    error_message = RdmUtil.substituteSubstring(thisRB.getMessage("LNI_X_Window_Setup_Horizontal_Validation_Invalid_Number"), "%1", parsedFieldName);
                }
            }
        }
        
        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.isCliValidationOK(), value returned = '" + error_message + '\'');
        return error_message;
    }
    /******************************************************************************************************************
     *                                         end: CLI Processing Section
     *****************************************************************************************************************/


    private final void clearFields()
    {
        // data objects
        selectSettingsAfterNOSJCheckBox = null;
        // Drops every widget reference and resets the init values; initSelectMonitor starts true,
        // so the select-monitor button is chosen unless the data object says otherwise.
        selectMonitorJRadioButton = null;
        provideMonitorInfoJRadioButton = null;
        verticalRefreshRateNumField1 = null;
        verticalRefreshRateNumField2 = null;
        horizontalRefreshRateNumField1 = null;
        horizontalRefreshRateNumField2 = null;
        verticalRefreshRateLabel = null;
        horizontalRefreshRateLabel = null;
        dashLabel1 = null;
        dashLabel2 = null;
        resolutionLabel = null;
        colorDepthLabel = null;
        resolutionDropDown = null;
        colorDepthDropDown = null;
        monitorJPanelTB = null;
        defaultsJPanelTB = null;
        initSelectSettingsAfterNOS = false;
        initSelectMonitor = true;
        initSelectMonitorValue = null;
        initVerticalRefreshRate1 = null;
        initVerticalRefreshRate2 = null;
        initHorizontalRefreshRate1 = null;
        initHorizontalRefreshRate2 = null;
        initDefaultResolution = null;
        initDefaultColorDepth = null;
        // Back to false, so the enable methods do nothing until the page is built again.
        pageFinishedBeingBuilt = false;
    }


    
    /**
     * Used to display the panel
     * @param forWizard_
     * @param imageFileLocation_
     * @param tm_
     */
    LniXWindowSetupPanel(boolean forWizard_, String imageFileLocation_, LniTemplateManager tm_)
    {
        // The title key, description key and the last identifier go to the base class, which is
        // given no other data from this panel.
        super(forWizard_, imageFileLocation_, tm_, "LNI_X_Window_Setup_Title", "LNI_X_Window_Setup_Description", "Lni.XWindowSetupPanel");
        // Reset the fields to their defaults before reading the data object.
        clearFields();
    
        if (TWGRas.isTraceRDM)  RdmDebug.entry("LniXWindowSetupPanel.LniXWindowSetupPanel(boolean, String, LniTemplateManager), forWizard_ = '" + forWizard_ + "', imageFileLocation_ = '" + imageFileLocation_ + "', tm_ = '" + tm_ + '\'');

        // Each init field is loaded from the data object here, overriding the defaults clearFields
        // just set.
        initSelectSettingsAfterNOS = tm.lniDataManager.getbooleanParameterValue("SelectVideoSettingsAfterNOSInstallationFlag");
        initSelectMonitor = tm.lniDataManager.getbooleanParameterValue("SelectMonitorFlag");
        // A null monitor leaves the shared drop-down's current selection unchanged when the page
        // is built.
        initSelectMonitorValue = tm.lniDataManager.getStringParameterValue("Monitor");
        initVerticalRefreshRate1 = tm.lniDataManager.getStringParameterValue("VerticalRefreshRate1");
        initVerticalRefreshRate2 = tm.lniDataManager.getStringParameterValue("VerticalRefreshRate2");
        initHorizontalRefreshRate1 = tm.lniDataManager.getStringParameterValue("HorizontalRefreshRate1");
        initHorizontalRefreshRate2 = tm.lniDataManager.getStringParameterValue("HorizontalRefreshRate2");
        initDefaultResolution = tm.lniDataManager.getStringParameterValue("DefaultResolution");
        // All init fields must be set before buildPanel below, because the build reads them to
        // seed the widgets.
        initDefaultColorDepth = tm.lniDataManager.getStringParameterValue("DefaultColorDepth");

        // Do the work to build off the panel
        buildPanel();

        if (TWGRas.isTraceRDM)  RdmDebug.exit("LniXWindowSetupPanel.LniXWindowSetupPanel(boolean, String, LniTemplateManager)");
    }


    /**
     * Builds no widgets, so of the validation and update methods only isCliValidationOK can be
     * used on an instance made this way; it reads the data manager and bundle saved here.
     */
    LniXWindowSetupPanel(LniDataManager lniDataManager)
    {
        // Reset the fields to their defaults.
        clearFields();
        
        // Save the data object
        this.dataManager = lniDataManager;
        
        // Save the resource bundle
        thisRB = this.dataManager.getThisRB();
    }
}
