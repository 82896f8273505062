/*
 * A Swing page where the user chooses whether a machine joins a Windows workgroup or a domain, and
 * enters the workgroup name or the domain name, administrator user and password. Each constructor
 * resets the fields, sets its own context, then calls setupPanel. setupPanel builds the controls,
 * loads stored values through dataManager and enables the group that matches the selected radio
 * button. isValidationOK copies the control values into the cached string fields and checks only
 * the chosen group. updateDataObject writes the chosen group back from those cached strings and
 * clears the other group's parameters.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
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

public class PanelNetworkEnvironment extends PageImplementorBase implements WniTemplateConstants
{
    /**
     * Set only by the notebook constructor; null otherwise.
     */
    protected WniNotebook notebookParent;
    /**
     * True when the domain option is in effect. initPageData sets it from whether a DomainName
     * task value exists, and getDataFromPanelControls later refreshes it from rbDomain.
     */
    private boolean bSetDomain;

    /**
     * Set by the constructors: false for the notebook constructor and true for the default and
     * wizard constructors. The boolean constructor sets it to its argument.
     */
    private boolean bUseWizard;
    private RDMResourceBundle nlsBundle;
    /**
     * Cached copies of the text fields, filled by initPageData and refreshed by
     * getDataFromPanelControls; updateDataObject writes these rather than reading the controls.
     */
    private String sDomainName;
    private String sDomainAdminUser;
    private String sWorkgroupName;
    private TaskWizardBase wizardParent;

    /**
     * Source and target of the task parameters. Only the wizard and notebook constructors assign
     * it, and initPageData dereferences it during setupPanel.
     */
    private WniDataManager dataManager;
    private ButtonGroup buttonGroup1;
    private JLabel lbAdminPassword;
    private JLabel lbConfirmAdminPassword;
    private JLabel lbDomainAdminName;
    private JLabel lbDomainName;
    private JRadioButton rbDomain;
    private JRadioButton rbWorkgroup;
    private JTextArea taDescription;
    private MSAccountPasswordField tfAdminPassword;
    private MSAccountPasswordField tfConfirmAdminPassword;
    private LimitedInputBoundedTextField tfDomainAdminName;
    private LimitedInputBoundedTextField tfDomainName;
    private LimitedInputBoundedTextField tfWorkgroup;
    
	/**
	 * initComponents must run first because every later step uses the controls it creates.
	 * setupControls runs after initPage so it sees the radio selection that initPageData loaded.
	 */
	public void setupPanel(){
        initComponents();
        
        tfWorkgroup.setUppercase(true);
        // Workgroup and domain names are forced to upper case and limited to 15 and 155
        // characters. The admin name below gets a 20-character limit but no upper-casing.
        tfWorkgroup.setMaxLength( 15 );
        tfWorkgroup.setInvalid( ParamValidator.INVALID_CHARS_MS_WORKGROUPNAME );        
        tfWorkgroup.setValid( null );
        
        tfDomainName.setUppercase(true);
        tfDomainName.setMaxLength( 155 );
        tfDomainName.setInvalid( ParamValidator.INVALID_CHARS_MS_DOMAINNAME );
        tfDomainName.setValid( null );
        
        tfDomainAdminName.setMaxLength( 20 );
        tfDomainAdminName.setInvalid( ParamValidator.INVALID_CHARS_MS_ACCOUNTUSERNAME );
        
        initPage();
        setupControls(rbWorkgroup.isSelected());
        setupText();
        setMnemonicsAndAccelerators();
        setFonts();
        setColors();	
	}
	
    /**
     * When enable is true, only the workgroup field is usable and every domain label and field is
     * disabled and read-only; false reverses this. The two radio buttons stay enabled either way,
     * so the user can always switch.
     */
    public void setupControls(boolean enable){
        tfWorkgroup.setEnabled(enable);
        tfWorkgroup.setEditable(enable);

        lbDomainName.setEnabled(!enable);
        tfDomainName.setEnabled(!enable);        
        tfDomainName.setEditable(!enable);
        lbDomainAdminName.setEnabled(!enable);
        tfDomainAdminName.setEnabled(!enable);
        tfDomainAdminName.setEditable(!enable);
        lbAdminPassword.setEnabled(!enable);
        tfAdminPassword.setEnabled(!enable);
        tfAdminPassword.setEditable(!enable);
        lbConfirmAdminPassword.setEnabled(!enable);
        tfConfirmAdminPassword.setEnabled(!enable);
        tfConfirmAdminPassword.setEditable(!enable);
    }
    
	private final void initPage(){
        // Takes the bundle from containingFrame, replacing any bundle given to the constructor.
        // Later text, mnemonic and validation messages all come from this one.
        nlsBundle = containingFrame.getRdmResourceBundle();
        initPageData();
    }
    
	public void setupPageData()
    {
        super.setupPageData();
    }
    
    /**
     * Choosing domain depends only on whether a DomainName task value exists, not on its content.
     * Both groups' fields are filled whichever is selected, so switching radios shows the stored
     * values.
     */
    public void initPageData(){        
        
        bSetDomain = dataManager.isTaskValueExist( "DomainName" );

        sDomainName = dataManager.getParameterValue( "DomainName" );
        sWorkgroupName = dataManager.getParameterValue( "WorkgroupName" );
        sDomainAdminUser = dataManager.getParameterValue( "DomainAdminUser" );        
    
        String sDomainAdminPassword = dataManager.getParameterValue( "DomainAdminPassword" );                
        // The same stored password goes into both fields, so an unchanged password passes the
        // confirmation check.
        tfAdminPassword.setText(sDomainAdminPassword);                                
        tfConfirmAdminPassword.setText(sDomainAdminPassword);                
        
        tfDomainAdminName.setText( sDomainAdminUser );
    
        // Setting the radios fires their change listeners, which already call setupControls.
        // setupPanel still calls it again afterwards.
        rbWorkgroup.setSelected( !bSetDomain );
        rbDomain.setSelected( bSetDomain );  
        
        tfWorkgroup.setText( sWorkgroupName );
        tfDomainName.setText(sDomainName);                          
    }

    /**
     * Returns null when the page is acceptable, otherwise a localized message, after moving focus
     * to the offending field. getDataFromPanelControls always runs first, so the cached strings
     * are current even when no check applies.
     */
    public Object isValidationOK()
    {                        
            getDataFromPanelControls();

            // When the data manager does not report a task instance, nothing is checked and the
            // method falls through to null.
            if ( dataManager.isTaskInstance() )
            {
                // Domain checks run in order (name, user, password rules, confirmation), and the
                // first failure wins. For example, a bad domain name hides a bad password until
                // the name is fixed.
                if ( bSetDomain ) 
                {
                    if ( !ParamValidator.verifyMSDomainName( sDomainName ) )
                    {
                        tfDomainName.requestFocus();
                        return nlsBundle.getMessage("RDM_validateError_msDomain");
                    }

                    if ( !ParamValidator.verifyMSAccountUserName( sDomainAdminUser ))
                    {
                        tfDomainAdminName.requestFocus();
                        return nlsBundle.getMessage("RDM_validateError_msAccountName");
                    }

                    if ( !tfAdminPassword.isValueValid() )
                    {
                        // A password that breaks the rules clears both fields, so the user
                        // re-enters it from scratch.
                        tfAdminPassword.setText("");
                        tfConfirmAdminPassword.setText("");
                        tfAdminPassword.requestFocus();
                        return nlsBundle.getMessage("RDM_validateError_msAccountPassword");
                    }

                    if ( !tfAdminPassword.equal( tfConfirmAdminPassword ) )
                    {
                        // On a mismatch only the confirmation field is cleared; the first password
                        // is kept.
                        tfConfirmAdminPassword.setText("");
                        tfConfirmAdminPassword.requestFocus();
                        return nlsBundle.getMessage("RDM_validateError_passwordConfirmation");
                    }
                }
                else    // bSetDomain == false
                {                    
                    if ( !ParamValidator.verifyMSWorkgroupName( sWorkgroupName ) )
                    {
                        tfWorkgroup.requestFocus();
                        return nlsBundle.getMessage("RDM_validateError_msWorkgroup");
                    }                    
                }
            }    

        return null;
    }

    /**
     * Uses the strings cached by the last getDataFromPanelControls call, so isValidationOK (or
     * that method) must run first to pick up edits. The password is the exception, read live from
     * its field. Always returns true.
     */
    public boolean updateDataObject()
    {        
        if ( bSetDomain )
        {
            // The unused group is written as null, so after saving only one of workgroup or domain
            // settings holds values.
            dataManager.setParameterValue( "WorkgroupName", null );
           
            dataManager.setParameterValue( "DomainName", sDomainName );
            dataManager.setParameterValue( "DomainAdminUser", sDomainAdminUser );
            
            // getPassword returns a char array; it is turned into a String because
            // setParameterValue takes strings.
            String sAdminPassword = new String( tfAdminPassword.getPassword() );

            dataManager.setParameterValue( "DomainAdminPassword", sAdminPassword );
        }
        else
        {
            dataManager.setParameterValue( "WorkgroupName", sWorkgroupName );
            
            dataManager.setParameterValue( "DomainName", null );
            dataManager.setParameterValue( "DomainAdminUser", null );
            dataManager.setParameterValue( "DomainAdminPassword", null );
        }

        return true;
    }
    
    public void getDataFromPanelControls()
    {
        // bSetDomain follows rbDomain. The ButtonGroup keeps the two radios exclusive, so this is
        // the inverse of rbWorkgroup.
        bSetDomain = rbDomain.isSelected();
        sWorkgroupName = tfWorkgroup.getText();
        sDomainName = tfDomainName.getText();
        sDomainAdminUser = tfDomainAdminName.getText();
    }
    
    protected void setupText()
    {
        // Replaces the placeholder texts set in initComponents with localized ones.
        taDescription.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_taDescription" ) );
        
        rbWorkgroup.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_rbWorkgroup" ) );
        
        rbDomain.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_rbDomain" ) );
        lbDomainName.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainName" ) );
        lbDomainAdminName.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainAdministratorName" ) );
        lbAdminPassword.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbAdministratorPassword" ) );
        lbConfirmAdminPassword.setText( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbConfirmAdministratorPassword" ) );
    }

    /**
     * Each hotkey is the first character of its _HK message. A label and the field under it share
     * one key, so the label shows the mnemonic and the field takes focus. An empty message string
     * would make charAt(0) throw.
     */
    private final void setMnemonicsAndAccelerators(){
        rbWorkgroup.setMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_rbWorkgroup_HK" ).charAt(0) );  
        rbDomain.setMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_rbDomain_HK" ).charAt(0) );              
        lbDomainName.setDisplayedMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainName_HK" ).charAt(0) );
        tfDomainName.setFocusAccelerator( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainName_HK" ).charAt(0) );
        lbDomainAdminName.setDisplayedMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainAdministratorName_HK" ).charAt(0) );
        tfDomainAdminName.setFocusAccelerator( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbDomainAdministratorName_HK" ).charAt(0) );
        lbAdminPassword.setDisplayedMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbAdministratorPassword_HK").charAt(0) );
        tfAdminPassword.setFocusAccelerator( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbAdministratorPassword_HK").charAt(0) );
        lbConfirmAdminPassword.setDisplayedMnemonic( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbConfirmAdministratorPassword_HK").charAt(0) );
        tfConfirmAdminPassword.setFocusAccelerator( nlsBundle.getMessage( "WNI_PanelNetworkEnvironment_lbConfirmAdministratorPassword_HK").charAt(0) );
    }

    private final void setFonts(){
        // The description is bold here, overriding the plain font initComponents gave it.
        Font bold = new Font("Dialog", Font.BOLD, 12);
        Font plain = new Font("Dialog", Font.PLAIN, 12);
    
        taDescription.setFont(bold);
        rbWorkgroup.setFont(plain);
        tfWorkgroup.setFont(plain);
        rbDomain.setFont(plain);
        lbDomainName.setFont(plain);
        tfDomainName.setFont( plain );
        lbDomainAdminName.setFont(plain);
        tfDomainAdminName.setFont( plain );
        lbAdminPassword.setFont(plain);
        tfAdminPassword.setFont( plain );
        lbConfirmAdminPassword.setFont(plain);
        tfConfirmAdminPassword.setFont( plain );
    }
    
    private final void setColors()
    {
    	// With no window attributes the method returns before any change, and the look-and-feel
    	// defaults stay.
    	WindowAttributes wa = GetWindowAttributes();
    	if (wa == null) {
    	    return;
    	}
    	Color textColor = wa.getAppearanceColor(3);   	
    	Color bgColor = wa.getAppearanceColor(2);
      
        setBackground( bgColor );        
        setForeground( textColor );    
            
        // Text fields get only the foreground color; their backgrounds are left unchanged.
        taDescription.setBackground(bgColor);
        taDescription.setForeground(textColor);            
        
        rbWorkgroup.setBackground(bgColor);
        rbWorkgroup.setForeground(textColor);
        tfWorkgroup.setForeground(textColor);

        rbDomain.setBackground(bgColor);
        rbDomain.setForeground(textColor);
        
        lbDomainName.setBackground(bgColor);
        lbDomainName.setForeground(textColor);
        tfDomainName.setForeground(textColor);
        
        lbDomainAdminName.setBackground(bgColor);
        lbDomainAdminName.setForeground(textColor);
        tfDomainAdminName.setForeground(textColor);
        
        lbAdminPassword.setBackground(bgColor);
        lbAdminPassword.setForeground(textColor);
        tfAdminPassword.setForeground(textColor);
        
        lbConfirmAdminPassword.setBackground(bgColor);
        lbConfirmAdminPassword.setForeground(textColor);
        tfConfirmAdminPassword.setForeground(textColor);

    }
    
    /**
     * Creates all controls and places them in one GridBagLayout column. By gridy, top to bottom:
     * description (0), workgroup radio (1) and field (2), domain radio (3), then label and field
     * pairs for domain name (4,5), admin name (6,7), password (8,9) and confirmation (10,11). Add
     * order differs from row order; gridy alone sets position.
     */
    private final void initComponents()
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

        GridBagConstraints gridBagConstraints15;

        setLayout(new GridBagLayout());

        // Fixed 200 by 340 preferred and minimum size for the page.
        setPreferredSize(new Dimension(200, 340));
        setMinimumSize(new Dimension(200, 340));
        // Workgroup is the default choice until initPageData applies the stored state.
        rbWorkgroup.setSelected(true);
        rbWorkgroup.setText("rbWorkgroup");
        buttonGroup1.add(rbWorkgroup);
        // Changes to either radio go through setupControls, so the enabled groups track the
        // selection from the user or from code.
        rbWorkgroup.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent evt) {
                rbWorkgroupStateChanged(evt);
            }
        });

        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        // Radios are indented 10 pixels. The fields and labels beneath them use a left inset of
        // 20, so they appear nested under their option.
        gridBagConstraints15.insets = new Insets(0, 10, 0, 10);
        add(rbWorkgroup, gridBagConstraints15);

        rbDomain.setText("rbDomain");
        buttonGroup1.add(rbDomain);
        rbDomain.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent evt) {
                rbDomainStateChanged(evt);
            }
        });

        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(10, 10, 0, 10);
        add(rbDomain, gridBagConstraints15);

        lbDomainName.setText("lbDomainName");
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 4;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 10);
        add(lbDomainName, gridBagConstraints15);

        lbDomainAdminName.setText("lbDomainAdminName");
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 6;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(10, 20, 0, 10);
        add(lbDomainAdminName, gridBagConstraints15);

        tfDomainAdminName.setPreferredSize(new Dimension(200, 21));
        tfDomainAdminName.setMinimumSize(new Dimension(200, 21));
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 7;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 10);
        add(tfDomainAdminName, gridBagConstraints15);

        lbAdminPassword.setText("lbAdminPassword");
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 8;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(10, 20, 0, 10);
        add(lbAdminPassword, gridBagConstraints15);

        lbConfirmAdminPassword.setText("lbConfirmAdminPassword");
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 10;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(10, 20, 0, 10);
        add(lbConfirmAdminPassword, gridBagConstraints15);

        tfAdminPassword.setPreferredSize(new Dimension(200, 21));
        tfAdminPassword.setMinimumSize(new Dimension(200, 21));
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 9;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 10);
        add(tfAdminPassword, gridBagConstraints15);

        tfConfirmAdminPassword.setPreferredSize(new Dimension(200, 21));
        tfConfirmAdminPassword.setMinimumSize(new Dimension(200, 21));
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 11;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        // Only the last row has weights. It absorbs all extra space, so the other rows stay packed
        // against the top-left corner.
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.weighty = 1.0;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 10);
        add(tfConfirmAdminPassword, gridBagConstraints15);

        // Placeholder texts are overwritten by initPageData and setupText during setupPanel.
        tfWorkgroup.setText("limitedInputBoundedTextField1");
        tfWorkgroup.setPreferredSize(new Dimension(200, 21));
        tfWorkgroup.setMinimumSize(new Dimension(200, 21));
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 2;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 0);
        add(tfWorkgroup, gridBagConstraints15);

        tfDomainName.setText("limitedInputBoundedTextField2");
        tfDomainName.setPreferredSize(new Dimension(200, 21));
        tfDomainName.setMinimumSize(new Dimension(200, 21));
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 5;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(5, 20, 0, 0);
        add(tfDomainName, gridBagConstraints15);

        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setEditable(false);
        taDescription.setFont(new Font("Dialog", Font.PLAIN, 12));
        taDescription.setText("taDescription");
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 0;
        // Horizontal fill gives the wrapping description the column width, so its word wrap
        // follows the page width.
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(10, 10, 10, 10);
        add(taDescription, gridBagConstraints15);
    }

    /**
     * Both handlers decide from rbWorkgroup alone. Either radio's event therefore gives the same
     * result, and a switch that changes both radios just reapplies the same state.
     */
    private final void rbDomainStateChanged(ChangeEvent evt) {
        if ( rbWorkgroup.isSelected() )
            setupControls( true );
        else
            setupControls( false );
    }

    private final void rbWorkgroupStateChanged(ChangeEvent evt) {
        if( rbWorkgroup.isSelected() )
            setupControls( true );
        else
            setupControls( false );
    }

	/**
	 * Clears every field before a constructor sets its own context. bSetDomain starts as true, but
	 * initPageData overwrites it.
	 */
	private final void resetFields(){
    	notebookParent = null;
    	bSetDomain = true;
    	bUseWizard = true;
    	 nlsBundle = null;
    	 sDomainName = null;
    	 sDomainAdminUser = null;
    	 sWorkgroupName = null;
    	 wizardParent = null;
    	 dataManager = null;
    }

    /**
	 * Default constructor
	 */
	public PanelNetworkEnvironment()
    {
    	super();
    	// No dataManager is assigned before setupPanel here, yet initPageData reads it.
    	resetFields();
		setupPanel();
    }
    
    public PanelNetworkEnvironment(boolean bUseWizardIn, RDMResourceBundle nlsBundleIn)
    {
    	super();
    	resetFields();
    	bUseWizard = bUseWizardIn;
        // This bundle is replaced in initPage by the one from containingFrame.
        nlsBundle = nlsBundleIn;
        setupPanel();
    }
    
    /**
	 * Create new instance if wizard is used 
	 */
    public PanelNetworkEnvironment(WniWizard wizardIn)
    {
        super(wizardIn.getTaskTemplateManager());
        resetFields();
        // The data manager must be set before setupPanel, because initPageData loads the stored
        // values from it.
        dataManager = (WniDataManager)wizardIn.getTaskDataManager();
        this.pbHelpReference = wizardIn.getHelpButtonComponent();
        // Help reference and keyword are inherited fields, shared by the wizard and notebook forms
        // of the page.
        sHelpKeyword = "Wni.PanelNetworkEnvironment";
        bUseWizard = true;
        wizardParent = wizardIn;
        setupPanel();
    }
    
    /**
	 * Create new instance if notebook is used 
	 */
    public PanelNetworkEnvironment(WniNotebook notebookIn)
    {
        super( notebookIn.getTaskTemplateManager() );
        resetFields();
        // As in the wizard constructor, the data manager is assigned before setupPanel reads the
        // stored values.
        dataManager = (WniDataManager)notebookIn.getTaskDataManager();
        this.pbHelpReference = notebookIn.getHelpButtonComponent();
        sHelpKeyword = "Wni.PanelNetworkEnvironment";
        notebookParent = notebookIn;
        // Marks the page as being in a notebook rather than the wizard.
        bUseWizard = false;
        setupPanel();
    }

}
