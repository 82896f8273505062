/*
 * Shows a page on which the user picks either a workgroup name or a domain with its administrator
 * account and password, and moves these settings between Swing controls and the WciDataManager.
 * Each constructor clears the fields and then runs setupPanel, which builds and limits the
 * controls, loads the stored values through initPageData and enables only the group that matches
 * the chosen mode. Listeners on the two radio buttons keep that enablement in step as the user
 * switches. Before the page is left, isValidationOK copies the control text into cached fields and
 * checks it. updateDataObject then writes those cached fields back, so it depends on that earlier
 * copy.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.TaskWizardBase;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.ibm.rdm.uicontrols.MSAccountPasswordField;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PanelNetworkEnvironment extends PageImplementorBase implements com.ibm.rdm.template.wci.WciTemplateConstants {
    protected WciNotebook notebookParent;
    /**
     * True for domain mode and false for workgroup mode. initPageData sets it from whether the
     * task already holds a DomainName, and getDataFromPanelControls resets it from rbDomain.
     * isValidationOK and updateDataObject both branch on it.
     */
    private boolean bSetDomain;
    private boolean bUseWizard;
    private com.ibm.rdm.template.base.RDMResourceBundle nlsBundle;
    /**
     * These three strings hold the domain, admin user and workgroup text as last copied by
     * getDataFromPanelControls. The passwords are not cached and are read from their fields when
     * they are needed.
     */
    private String sDomainName;
    private String sDomainAdminUser;
    private String sWorkgroupName;
    private TaskWizardBase wizardParent;
    /**
     * Source and destination of the page's parameter values. Only the wizard and notebook
     * constructors set it, and they do so after resetFields has cleared it.
     */
    private com.ibm.rdm.template.wci.WciDataManager dataManager;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel lbAdminPassword;
    private javax.swing.JLabel lbConfirmAdminPassword;
    private javax.swing.JLabel lbDomainAdminName;
    private javax.swing.JLabel lbDomainName;
    private javax.swing.JRadioButton rbDomain;
    private javax.swing.JRadioButton rbWorkgroup;
    private javax.swing.JTextArea taDescription;
    /**
     * The confirm field is only compared with tfAdminPassword during validation; only
     * tfAdminPassword's value is stored.
     */
    private com.ibm.rdm.uicontrols.MSAccountPasswordField tfAdminPassword;
    private com.ibm.rdm.uicontrols.MSAccountPasswordField tfConfirmAdminPassword;
    private com.ibm.rdm.uicontrols.LimitedInputBoundedTextField tfDomainAdminName;
    private com.ibm.rdm.uicontrols.LimitedInputBoundedTextField tfDomainName;
    private com.ibm.rdm.uicontrols.LimitedInputBoundedTextField tfWorkgroup;

    /**
     * Order matters here. initComponents must run first because every later step uses the controls
     * it creates. initPage loads nlsBundle before setupText and setMnemonicsAndAccelerators read
     * messages from it. setupControls then enables the group that matches the mode initPageData
     * has just selected.
     */
    public void setupPanel()
        {

        initComponents();

        // Workgroup input is upper-cased, limited to 15 characters and given ParamValidator's
        // workgroup invalid-character set; isValidationOK still rechecks the text with
        // verifyMSWorkgroupName.
        tfWorkgroup.setUppercase(true);
        tfWorkgroup.setMaxLength(15);
        tfWorkgroup.setInvalid(ParamValidator.INVALID_CHARS_MS_WORKGROUPNAME);
        tfWorkgroup.setValid(null);

        // Domain names get the same treatment, with a 155-character limit.
        tfDomainName.setUppercase(true);
        tfDomainName.setMaxLength(155);
        tfDomainName.setInvalid(ParamValidator.INVALID_CHARS_MS_DOMAINNAME);
        tfDomainName.setValid(null);

        // The admin account name is limited to 20 characters and, unlike the two names above, is
        // not switched to upper case here.
        tfDomainAdminName.setMaxLength(20);
        tfDomainAdminName.setInvalid(ParamValidator.INVALID_CHARS_MS_ACCOUNTUSERNAME);


        initPage();

        // bSetDomain now holds the mode read by initPageData. Passing its negation enables the
        // workgroup field in workgroup mode and the domain group otherwise.
        setupControls(!bSetDomain);

        setupText();

        setMnemonicsAndAccelerators();

        setFonts();

        setColors();
        } // end function

    /**
     * An argument of true enables and makes editable the workgroup field. False does the same for
     * the domain name, admin name and both password controls with their labels. The two groups are
     * never active together. The radio buttons are not touched, so the user can always switch
     * mode.
     */
    public void setupControls(boolean bSetWorkgroup)
        {
        tfWorkgroup.setEnabled(bSetWorkgroup);
        tfWorkgroup.setEditable(bSetWorkgroup);

        // reverse the WORKGROUP boolean value to easily enable / disable the domain controls
        bSetWorkgroup = !bSetWorkgroup;

        lbDomainName.setEnabled(bSetWorkgroup);
        tfDomainName.setEnabled(bSetWorkgroup);
        tfDomainName.setEditable(bSetWorkgroup);

        lbDomainAdminName.setEnabled(bSetWorkgroup);
        tfDomainAdminName.setEnabled(bSetWorkgroup);
        tfDomainAdminName.setEditable(bSetWorkgroup);

        lbAdminPassword.setEnabled(bSetWorkgroup);
        tfAdminPassword.setEnabled(bSetWorkgroup);
        tfAdminPassword.setEditable(bSetWorkgroup);

        lbConfirmAdminPassword.setEnabled(bSetWorkgroup);
        tfConfirmAdminPassword.setEnabled(bSetWorkgroup);
        tfConfirmAdminPassword.setEditable(bSetWorkgroup);
        } // end function

    /**
     * Takes nlsBundle from containingFrame, replacing whatever a constructor stored, and then
     * fills the controls from the task data.
     */
    private final void initPage()
        {
        // get the bundle from the containing frame
        nlsBundle = containingFrame.getRdmResourceBundle();

        // setup the data for the panel
        initPageData();
        } // end routine

    /**
    * Initializes the task data to the page data for display.
    */
    public void setupPageData()
        {
        super.setupPageData();
        } // end routine

    /**
    * Initializes the Page Data for the panel.
    */
    public void initPageData()
        {
        // Domain mode applies exactly when the task already stores a DomainName value; otherwise
        // the page opens in workgroup mode. For example, a task with only WorkgroupName set starts
        // with rbWorkgroup selected and the domain controls disabled.
        bSetDomain = dataManager.isTaskValueExist("DomainName");

        sDomainName = dataManager.getParameterValue("DomainName");
        sWorkgroupName = dataManager.getParameterValue("WorkgroupName");
        sDomainAdminUser = dataManager.getParameterValue("DomainAdminUser");

        // set the password once into the password field and once in the confirm password field
        String sPwd = dataManager.getParameterValue("DomainAdminPassword");
        // Putting the stored password into both fields lets an unchanged page pass the
        // confirmation check without the user retyping it.
        tfAdminPassword.setText(sPwd);
        tfConfirmAdminPassword.setText(sPwd);

        tfDomainAdminName.setText(sDomainAdminUser);

        // Exactly one button ends up selected, overriding the default selection made in
        // initComponents. These calls also fire the radio buttons' change listeners, so
        // setupControls already runs here before setupPanel calls it explicitly.
        rbWorkgroup.setSelected(!bSetDomain);
        rbDomain.setSelected(bSetDomain);

        // This text replaces the placeholder text set in initComponents.
        tfWorkgroup.setText(sWorkgroupName);
        tfDomainName.setText(sDomainName);
        } // end routine

    /**
    * Validates the data for the panel.
    */
    public Object isValidationOK()
        {

        // The result is null when the input is acceptable and a localized error message otherwise.
        // The controls are copied first, even for a page with no task, so updateDataObject always
        // sees the current input.
        getDataFromPanelControls();

        if (!dataManager.isTaskInstance())
            {
            // the panel is not associated with a task template - always ok
            return null;
            }

        // check the data, if the can be sent to the wizard data manager
        if (bSetDomain)
            {
            // check Domain
            if (!ParamValidator.verifyMSDomainName(sDomainName))
                {
                // Checks run in field order and stop at the first failure, which moves focus to
                // the offending field and returns that field's message.
                tfDomainName.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_msDomain");
                } // end if

            if (!ParamValidator.verifyMSAccountUserName(sDomainAdminUser))
                {
                // domain admin name
                tfDomainAdminName.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_msAccountName");
                } // end if

            // A rejected password clears both fields, so the user re-enters the pair from scratch.
            if (!tfAdminPassword.isValueValid())
                {
                tfAdminPassword.setText("");
                tfConfirmAdminPassword.setText("");

                tfAdminPassword.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_msAccountPassword");
                } // end if


            // On a mismatch only the confirmation is cleared and the first password is kept. Both
            // password checks work on the field objects, not on cached strings.
            if (!tfAdminPassword.equal(tfConfirmAdminPassword))
                {
                tfConfirmAdminPassword.setText("");

                tfConfirmAdminPassword.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_passwordConfirmation");
                } // end if
            } // end if
        else
            {
            // check Workgroup
            if (!ParamValidator.verifyMSWorkgroupName(sWorkgroupName))
                {
                // In workgroup mode the domain fields are not checked at all, so leftover domain
                // text never blocks the page.
                tfWorkgroup.requestFocus();

                return nlsBundle.getMessage("RDM_validateError_msWorkgroup");
                } // end if
            } // end if

        // all checks passed
        return null;
        } // end function

    /**
    * update the data in the Data Manager.
    */
    public boolean updateDataObject()
        {
        // Uses the values captured by getDataFromPanelControls, normally through a prior
        // isValidationOK call. The modes are exclusive: each branch sets the other mode's keys to
        // null, so this page never leaves both a WorkgroupName and a DomainName in the task.
        if (bSetDomain)
            {
            dataManager.setParameterValue("WorkgroupName", null);
            dataManager.setParameterValue("DomainName", sDomainName);
            dataManager.setParameterValue("DomainAdminUser", sDomainAdminUser);
            // The password is read directly from the field because it is not cached; new String
            // converts the char array that getPassword returns.
            dataManager.setParameterValue("DomainAdminPassword", new String(tfAdminPassword.getPassword()));
            } // end if
        else
            {
            dataManager.setParameterValue("WorkgroupName", sWorkgroupName);
            dataManager.setParameterValue("DomainName", null);
            dataManager.setParameterValue("DomainAdminUser", null);
            dataManager.setParameterValue("DomainAdminPassword", null);
            } // end if

        // No path here reports failure; the result is always true.
        return true;
        } // end routine

    /**
    * get the data from the panel's swing controls
    */
    public void getDataFromPanelControls()
        {
        // The button group lets only one of the two buttons be selected, so domain mode means
        // exactly that rbDomain is selected. The strings are copied as typed, without trimming.
        bSetDomain = rbDomain.isSelected();
        sWorkgroupName = tfWorkgroup.getText();
        sDomainName = tfDomainName.getText();
        sDomainAdminUser = tfDomainAdminName.getText();
        } // end function

    /**
    * Sets up the panels text values.
    */
    protected void setupText()
        {
        // Replaces the placeholder texts from initComponents with localized ones. The workgroup
        // field has no label of its own, so only its radio button carries text.
        taDescription.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_taDescription"));

        rbWorkgroup.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_rbWorkgroup"));
        rbDomain.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_rbDomain"));
        lbDomainName.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainName"));
        lbDomainAdminName.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainAdministratorName"));
        lbAdminPassword.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbAdministratorPassword"));
        lbConfirmAdminPassword.setText(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbConfirmAdministratorPassword"));
        } // end routine

    
    /**
    * Sets up the mnemonics and accelerators for the panel.
    */
    private final void setMnemonicsAndAccelerators()
        {
        // Each _HK message supplies one key from its first character, so none of these messages
        // may be empty. The radio buttons take that key as their mnemonic.
        rbWorkgroup.setMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_rbWorkgroup_HK").charAt(0));
        rbDomain.setMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_rbDomain_HK").charAt(0));

        // For each field the same key is shown underlined on its label and set as the field's
        // focus accelerator. Pressing it with the look and feel's modifier key, usually Alt, moves
        // focus into that field.
        lbDomainName.setDisplayedMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainName_HK").charAt(0));
        tfDomainName.setFocusAccelerator(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainName_HK").charAt(0));

        lbDomainAdminName.setDisplayedMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainAdministratorName_HK").charAt(0));
        tfDomainAdminName.setFocusAccelerator(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbDomainAdministratorName_HK").charAt(0));

        lbAdminPassword.setDisplayedMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbAdministratorPassword_HK").charAt(0));
        tfAdminPassword.setFocusAccelerator(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbAdministratorPassword_HK").charAt(0));

        lbConfirmAdminPassword.setDisplayedMnemonic(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbConfirmAdministratorPassword_HK").charAt(0));
        tfConfirmAdminPassword.setFocusAccelerator(nlsBundle.getMessage("WCI_PanelNetworkEnvironment_lbConfirmAdministratorPassword_HK").charAt(0));
        }

    /**
    * Sets the fonts for the panel.
    */
    private final void setFonts()
        {
        // Style 1 is Font.BOLD and 0 is Font.PLAIN. The description becomes bold 12-point Dialog,
        // overriding the plain font from initComponents, and every other control is plain 12-point
        // Dialog.
        Font titleFont = new Font("Dialog", 1, 12);
        Font plainFont = new Font("Dialog", 0, 12);

        taDescription.setFont(titleFont);

        rbWorkgroup.setFont(plainFont);
        tfWorkgroup.setFont(plainFont);

        rbDomain.setFont(plainFont);
        lbDomainName.setFont(plainFont);
        tfDomainName.setFont(plainFont);
        lbDomainAdminName.setFont(plainFont);
        tfDomainAdminName.setFont(plainFont);
        lbAdminPassword.setFont(plainFont);
        tfAdminPassword.setFont(plainFont);
        lbConfirmAdminPassword.setFont(plainFont);
        tfConfirmAdminPassword.setFont(plainFont);
        } // end function

    /**
    * Sets up the color scheme for the panel.
    */
    private final void setColors()
        {
        WindowAttributes winAttrib = GetWindowAttributes();

        // Without window attributes the method returns early and the look-and-feel colors stay in
        // place.
        if (winAttrib == null)
            {
            return;
            } // end if

        // The panel, labels, radio buttons and description all share the shadow color as
        // background. The text fields receive only the foreground color and keep their own
        // background.
        Color fgColor = winAttrib.getAppearanceColor(3);
        Color shadow = winAttrib.getAppearanceColor(2);

        setBackground(shadow);
        setForeground(fgColor);

        taDescription.setBackground(shadow);
        taDescription.setForeground(fgColor);

        rbWorkgroup.setBackground(shadow);
        rbWorkgroup.setForeground(fgColor);
        tfWorkgroup.setForeground(fgColor);

        rbDomain.setBackground(shadow);
        rbDomain.setForeground(fgColor);

        lbDomainName.setBackground(shadow);
        lbDomainName.setForeground(fgColor);
        tfDomainName.setForeground(fgColor);
        lbDomainAdminName.setBackground(shadow);
        lbDomainAdminName.setForeground(fgColor);
        tfDomainAdminName.setForeground(fgColor);
        lbAdminPassword.setBackground(shadow);
        lbAdminPassword.setForeground(fgColor);
        tfAdminPassword.setForeground(fgColor);
        lbConfirmAdminPassword.setBackground(shadow);
        lbConfirmAdminPassword.setForeground(fgColor);
        tfConfirmAdminPassword.setForeground(fgColor);
        } // end routine

/**
 * Creates every control and lays them out in one GridBagLayout column, rows 0 to 11 from the
 * description down to the confirm field. For example, tfWorkgroup is added late but sits in row 2,
 * right under rbWorkgroup in row 1, because gridy alone fixes the order. All text set here is
 * placeholder, later replaced by setupText and initPageData.
 */
private  final void initComponents()
    {
    buttonGroup1 = new ButtonGroup();
    rbWorkgroup = new JRadioButton();
    rbDomain = new JRadioButton();
    lbDomainName = new JLabel();
    lbDomainAdminName = new JLabel();
    tfDomainAdminName = new LimitedInputBoundedTextField();
    lbAdminPassword = new JLabel();
    lbConfirmAdminPassword = new JLabel();
    tfAdminPassword = new MSAccountPasswordField();
    tfConfirmAdminPassword = new MSAccountPasswordField();
    tfWorkgroup = new LimitedInputBoundedTextField();
    tfDomainName = new LimitedInputBoundedTextField();
    taDescription = new JTextArea();
    setLayout(new GridBagLayout());
    setPreferredSize(new Dimension(200, 340));
        setMinimumSize(new Dimension(200, 340));
        rbWorkgroup.setSelected(true);
        rbWorkgroup.setText("rbWorkgroup");
        buttonGroup1.add(rbWorkgroup);
        // A ChangeListener fires on any change to the button model, such as rollover or press, not
        // only on selection. The handler therefore works out the mode from rbWorkgroup and does
        // not read the event.
        rbWorkgroup.addChangeListener(new ChangeListener()
            {
            public final void stateChanged(ChangeEvent evt)
                {
                rbWorkgroupStateChanged(evt);
                } // end function
            });
        

        GridBagConstraints constraints_2 = new GridBagConstraints();
        constraints_2.gridx = 0;
        constraints_2.gridy = 1;
        constraints_2.anchor = GridBagConstraints.NORTHWEST;
        // Radio buttons sit 10 pixels from the left and the labels and fields beneath them 20
        // pixels, so each group appears indented under its button.
        constraints_2.insets = new Insets(0, 10, 0, 10);
        add(rbWorkgroup, constraints_2);

        rbDomain.setText("rbDomain");
        buttonGroup1.add(rbDomain);
        rbDomain.addChangeListener(new ChangeListener()
            {
            public final void stateChanged(ChangeEvent evt)
                {
                rbDomainStateChanged(evt);
                } // end function
            });
        

        GridBagConstraints constraints_3 = new GridBagConstraints();
        constraints_3.gridx = 0;
        constraints_3.gridy = 3;
        constraints_3.anchor = GridBagConstraints.NORTHWEST;
        constraints_3.insets = new Insets(10, 10, 0, 10);
        add(rbDomain, constraints_3);

        lbDomainName.setText("lbDomainName");

        GridBagConstraints constraints_4 = new GridBagConstraints();
        constraints_4.gridx = 0;
        constraints_4.gridy = 4;
        constraints_4.anchor = GridBagConstraints.NORTHWEST;
        constraints_4.insets = new Insets(5, 20, 0, 10);
        add(lbDomainName, constraints_4);

        lbDomainAdminName.setText("lbDomainAdminName");

        GridBagConstraints constraints_5 = new GridBagConstraints();
        constraints_5.gridx = 0;
        constraints_5.gridy = 6;
        constraints_5.anchor = GridBagConstraints.NORTHWEST;
        constraints_5.insets = new Insets(10, 20, 0, 10);
        add(lbDomainAdminName, constraints_5);

        tfDomainAdminName.setPreferredSize(new Dimension(200, 21));
        tfDomainAdminName.setMinimumSize(new Dimension(200, 21));

        GridBagConstraints constraints_6 = new GridBagConstraints();
        constraints_6.gridx = 0;
        constraints_6.gridy = 7;
        constraints_6.anchor = GridBagConstraints.NORTHWEST;
        constraints_6.insets = new Insets(5, 20, 0, 10);
        add(tfDomainAdminName, constraints_6);

        lbAdminPassword.setText("lbAdminPassword");

        GridBagConstraints constraints_7 = new GridBagConstraints();
        constraints_7.gridx = 0;
        constraints_7.gridy = 8;
        constraints_7.anchor = GridBagConstraints.NORTHWEST;
        constraints_7.insets = new Insets(10, 20, 0, 10);
        add(lbAdminPassword, constraints_7);

        lbConfirmAdminPassword.setText("lbConfirmAdminPassword");

        GridBagConstraints constraints_8 = new GridBagConstraints();
        constraints_8.gridx = 0;
        constraints_8.gridy = 10;
        constraints_8.anchor = GridBagConstraints.NORTHWEST;
        constraints_8.insets = new Insets(10, 20, 0, 10);
        add(lbConfirmAdminPassword, constraints_8);

        tfAdminPassword.setPreferredSize(new Dimension(200, 21));
        tfAdminPassword.setMinimumSize(new Dimension(200, 21));

        GridBagConstraints constraints_9 = new GridBagConstraints();
        constraints_9.gridx = 0;
        constraints_9.gridy = 9;
        constraints_9.anchor = GridBagConstraints.NORTHWEST;
        constraints_9.insets = new Insets(5, 20, 0, 10);
        add(tfAdminPassword, constraints_9);

        tfConfirmAdminPassword.setPreferredSize(new Dimension(200, 21));
        tfConfirmAdminPassword.setMinimumSize(new Dimension(200, 21));

        GridBagConstraints constraints_10 = new GridBagConstraints();
        constraints_10.gridx = 0;
        constraints_10.gridy = 11;
        constraints_10.anchor = GridBagConstraints.NORTHWEST;
        // As the only cell with nonzero weights, this last row takes all the extra space, which
        // keeps every control packed toward the top-left corner.
        constraints_10.weightx = 1.0;
        constraints_10.weighty = 1.0;
        constraints_10.insets = new Insets(5, 20, 0, 10);
        add(tfConfirmAdminPassword, constraints_10);

        tfWorkgroup.setText("limitedInputBoundedTextField1");
        tfWorkgroup.setPreferredSize(new Dimension(200, 21));
        tfWorkgroup.setMinimumSize(new Dimension(200, 21));

        GridBagConstraints constraints_11 = new GridBagConstraints();
        constraints_11.gridx = 0;
        constraints_11.gridy = 2;
        constraints_11.anchor = GridBagConstraints.NORTHWEST;
        constraints_11.insets = new Insets(5, 20, 0, 0);
        add(tfWorkgroup, constraints_11);

        tfDomainName.setText("limitedInputBoundedTextField2");
        tfDomainName.setPreferredSize(new Dimension(200, 21));
        tfDomainName.setMinimumSize(new Dimension(200, 21));

        GridBagConstraints constraints_12 = new GridBagConstraints();
        constraints_12.gridx = 0;
        constraints_12.gridy = 5;
        constraints_12.anchor = GridBagConstraints.NORTHWEST;
        constraints_12.insets = new Insets(5, 20, 0, 0);
        add(tfDomainName, constraints_12);

        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setEditable(false);
        taDescription.setFont(new Font("Dialog", 0, 12));
        taDescription.setText("taDescription");

        GridBagConstraints constraints_13 = new GridBagConstraints();
        constraints_13.gridx = 0;
        constraints_13.gridy = 0;
        // Only the description fills horizontally, so its wrapped text spans the panel width while
        // the fields keep their 200-pixel width.
        constraints_13.fill = GridBagConstraints.HORIZONTAL;
        constraints_13.anchor = GridBagConstraints.NORTHWEST;
        constraints_13.insets = new Insets(10, 10, 10, 10);
        add(taDescription, constraints_13);

        }

/**
 * Both handlers derive the mode from rbWorkgroup, so a change on either button leaves the controls
 * matching whichever button is selected.
 */
private final void rbDomainStateChanged(ChangeEvent evt)
    {
    if (rbWorkgroup.isSelected())
        {
        setupControls(true);
        }
    else
        {
        setupControls(false);
        }
    } // end function

/**
 * Registered on rbWorkgroup; selecting it enables only tfWorkgroup and disables the domain group.
 */
private final void rbWorkgroupStateChanged(ChangeEvent evt)
    {
    if (rbWorkgroup.isSelected())
        {
        setupControls(true);
        }
    else
        {
        setupControls(false);
        }
    } // end function


    /**
     * Sets every non-control field to its default: no parents, no data manager, no bundle, domain
     * mode and wizard use. Each constructor calls it first and only then stores its own arguments;
     * calling it later would wipe the data manager and parents they set.
     */
    private final void resetFields()
        {
        notebookParent = null;
        bSetDomain = true;
        bUseWizard = true;
        nlsBundle = null;
        sDomainName = null;
        sDomainAdminUser = null;
        sWorkgroupName = null;
        wizardParent = null;
        dataManager = null;
        } // end _resetFields

    /**
    * Class constructor.
    */
    public PanelNetworkEnvironment()
        {
        // The defaults must exist before setupPanel builds and fills the controls.
        resetFields();

        setupPanel();
        } // end class constructor

    /**
    * Constructor for the PanelNetworkEnvironment using a boolean to indicate that a Wizard ( TRUE ) or a Notebook ( FALSE )
    * parameter was passed in.
    */
    public PanelNetworkEnvironment(boolean bWizard, com.ibm.rdm.template.base.RDMResourceBundle param_bundle)
        {
        // The flag and bundle are stored after the reset and before setupPanel, so the reset
        // cannot overwrite them.
        resetFields();

        // store the use of the wizard
        bUseWizard = bWizard;
        nlsBundle = param_bundle;

        setupPanel();
        } // end routine

    /**
    * Constructor for the PanelNetworkEnvironment when a wizard was passed in.
    */
    public PanelNetworkEnvironment(WciWizard pWizard)
        {
        // The superclass receives the wizard's task template manager before any field of this
        // class is set.
        super(pWizard.getTaskTemplateManager());

        resetFields();

        // The data manager comes from the wizard and is cast to WciDataManager, which initPageData
        // and updateDataObject then use.
        dataManager = (WciDataManager) pWizard.getTaskDataManager();

        // The wizard's help button and this page's help keyword are handed to the base page; the
        // notebook constructor uses the same keyword.
        pbHelpReference = pWizard.getHelpButtonComponent();
        sHelpKeyword = "Wci.PanelNetworkEnvironment";

        bUseWizard = true;

        wizardParent = pWizard;

        setupPanel();
        } // end routine

    /**
    * Constructor for the PanelNetworkEnvironment when a noteboook was pased in.
    */
    public PanelNetworkEnvironment(com.ibm.rdm.template.wci.WciNotebook pParentNotebook)
        {
        super(pParentNotebook.getTaskTemplateManager());

        resetFields();

        // The notebook supplies the data manager here, just as the wizard does in the other
        // constructor.
        dataManager = (com.ibm.rdm.template.wci.WciDataManager) pParentNotebook.getTaskDataManager();

        pbHelpReference = pParentNotebook.getHelpButtonComponent();
        sHelpKeyword = "Wci.PanelNetworkEnvironment";

        notebookParent = pParentNotebook;
        // Notebook use is marked by false; the wizard constructor sets true.
        bUseWizard = false;

        setupPanel();
        } // end class constructor

    } // end class
