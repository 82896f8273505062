package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.controls.CfgLabel;
import com.ibm.rdm.app.config.ui.controls.IConfigurationControl;
import com.ibm.rdm.app.config.ui.controls.IConfigurationListener;
import com.ibm.rdm.app.config.ui.controls.TextField;
import com.ibm.rdm.app.config.ui.util.CfgRuleFactory;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
import com.ibm.rdm.app.config.ui.util.Cursors;
import com.ibm.rdm.app.config.ui.util.ICfgRule;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.NamesUtils;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class JRSSettingsWizardPage extends ConfigWizardPage implements IWizardPage {
	//***************** Constants and enumerations section starts *************************
	public static enum JRSParams {
		/**
		 * Declaration order is the display order and the index into every per-field array;
		 * reordering or inserting a constant moves all of them together.
		 */
		JRS_URL,
		JRS_PATH,
		JRS_ADMIN_USER,
		JRS_ADMIN_PSWD,
		JRS_DB_USER,
		JRS_DB_PSWD,
		JRS_DB_PSWD2;
	}; //JRSParams
	private static String[] defaultValues = new String[JRSParams.values().length];
	private static ArrayList<Set<ICfgRule>> parametersRules; 
	private static String[] labelsValues;
	private static String[] labelsTips;
	//***************** Constants and enumerations section ends *************************
	
	//***************** UI Controls section starts *************************
	private Button browseJRSPathButton;
	private Button tomcat;
	private Button was;
	private Button db2;
	private Button oracle;
	/**
	 * Changing the WAS radio refreshes the wizard buttons, because navigation state may depend on
	 * the selected server type.
	 */
	private SelectionListener wasSelectionListener = new SelectionListener() {
		public void widgetSelected(final SelectionEvent e) {
			if(e!=null)
				if(e.getSource().equals(was))
					getWizard().getContainer().updateButtons();
		} // widgetSelected
		public void widgetDefaultSelected(final SelectionEvent e) {
			widgetSelected(e);
		} // widgetDefaultSelected
	};
	/**
	 * Each array below is indexed by JRSParams ordinal, so the enum order fixes both the row order
	 * on the page and the slot of every field's default, rules, label and tip.
	 */
	private IConfigurationControl<JRSParams>[] configControls = new IConfigurationControl[JRSParams.values().length];
	private Label[] tipLabels = new Label[JRSParams.values().length];
	//***************** UI Controls section ends *************************
	
	public String[] getLabelsValues() {
		return labelsValues;
	}
	
	/**
	 * Password fields are replaced by a fixed mask when maskPasswords is true; all other values
	 * are trimmed.
	 */
	public String[] getControlsValues(boolean maskPasswords) {
		String[] values = new String[configControls.length];
		for (int i = 0; i < configControls.length; i++) {
			if(maskPasswords && (JRSParams.values()[i]==JRSParams.JRS_ADMIN_PSWD || JRSParams.values()[i]==JRSParams.JRS_DB_PSWD || JRSParams.values()[i]==JRSParams.JRS_DB_PSWD2))
					values[i] = "********"; //$NON-NLS-1$
			else
				values[i] = configControls[i].getText().trim();
		}
		return values;
	}
	
	/**
	 * Constructor
	 */
	protected JRSSettingsWizardPage(String pageName) {
		super(pageName);
	} // Constructor
	
	/**
	 * Initialization of the page and its UI controls, done just once when the page is first activated
	 */
	public void createControl(Composite parent) {
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		
		Group jrsGroup = new Group(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, false);
		jrsGroup.setLayout(gl);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		jrsGroup.setLayoutData(gridData);
		jrsGroup.setText(Messages.JRS_Group);
		
		// Both groups are displayed within the parent group horizontally
		
		Group dbTypeGroup = new Group(jrsGroup, SWT.NONE);
		gl = new GridLayout();
		gl.marginLeft = 20;
		gl.marginHeight = 10;
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		dbTypeGroup.setLayout(gl);
		dbTypeGroup.setLayoutData(gridData);
		dbTypeGroup.setText(Messages.DBType_Group);
		
		db2 = new Button(dbTypeGroup, SWT.RADIO);
		db2.setText("DB2"); //$NON-NLS-1$
		oracle = new Button(dbTypeGroup, SWT.RADIO);
		oracle.setText("Oracle"); //$NON-NLS-1$
		// A stored value that matches neither type leaves both radios unselected, and
		// getSelectedDatabaseType then reports ORACLE.
		if(!"".equals(store.getString("RRC_DB_TYPE"))) { //$NON-NLS-1$ //$NON-NLS-2$
			db2.setSelection(store.getString("RRC_DB_TYPE").equals(NamesUtils.DBTypes.DB2.toString())?true:false); //$NON-NLS-1$
			oracle.setSelection(store.getString("RRC_DB_TYPE").equals(NamesUtils.DBTypes.ORACLE.toString())?true:false); //$NON-NLS-1$
		} else
			db2.setSelection(true); // Default value
		
		Group serverTypeGroup = new Group(jrsGroup, SWT.NONE);
		gl = new GridLayout();
		gl.marginLeft = 20;
		gl.marginHeight = 10;
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		serverTypeGroup.setLayout(gl);
		serverTypeGroup.setLayoutData(gridData);
		serverTypeGroup.setText(Messages.ServerType_Group);
		
		tomcat = new Button(serverTypeGroup, SWT.RADIO);
		tomcat.setText("Apache Tomcat"); //$NON-NLS-1$
		was = new Button(serverTypeGroup, SWT.RADIO);
		was.setText("IBM Websphere Application Server"); //$NON-NLS-1$
		was.addSelectionListener(wasSelectionListener);
		// As with the database type, an unrecognised stored value selects neither button, and
		// getSelectedServerType then reports WAS.
		if(!"".equals(store.getString("JRS_SERVER_TYPE"))) { //$NON-NLS-1$ //$NON-NLS-2$
			tomcat.setSelection(store.getString("JRS_SERVER_TYPE").equals(NamesUtils.ServerTypes.TOMCAT.toString())?true:false); //$NON-NLS-1$
			was.setSelection(store.getString("JRS_SERVER_TYPE").equals(NamesUtils.ServerTypes.WAS.toString())?true:false); //$NON-NLS-1$
		} else
			tomcat.setSelection(true); // Default value
		
		// Set the JRS parameters' controls
		for (int i = 0; i < JRSParams.values().length; i++) {
			CfgLabel<JRSParams> label = new CfgLabel<JRSParams>(jrsGroup, 256, labelsValues[i], labelsTips[i]);
			label.setCursor(Cursors.CURSOR_HELP);
			// Avoid displaying the label for the confirmation password in non-Windows systems
			if(!SysUtils.isLocalOSWindows() && i==JRSParams.JRS_DB_PSWD2.ordinal())
				label.setVisible(false);
			else
				label.addMouseListener(mouseListener);
			// The stored admin user acts as the marker for whether values were saved before: if it
			// is empty, every field takes its default, even if other keys have values.
			boolean newStore = "".equals(store.getString(JRSParams.JRS_ADMIN_USER.toString())); // If Admin user for JRS has not yet been stored, the store is new //$NON-NLS-1$
			// Passwords are flagged as masked fields; the rule set passed is the one stored at the
			// same ordinal.
			configControls[i] = new TextField<JRSParams>(JRSParams.values()[i], jrsGroup,
					newStore?defaultValues[i]:store.getString(JRSParams.values()[i].toString()),
					parametersRules.get(i),
					(JRSParams.JRS_ADMIN_PSWD==JRSParams.values()[i] || JRSParams.JRS_DB_PSWD==JRSParams.values()[i] || JRSParams.JRS_DB_PSWD2==JRSParams.values()[i])); 
			configControls[i].addListener(configurationListener);
			if(!SysUtils.isLocalOSWindows() && i==JRSParams.JRS_DB_PSWD2.ordinal()) // Repeated password not needed for non-Windows systems
				configControls[i].setVisible(false);
			// The default foreground is taken from the first control created and is later used to
			// reset every field's colour.
			if(COLOR_DEFAULT_FOREGROUND==null)
				COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
			// The group has four columns, so each row needs four cells: label, field, browse
			// button or filler, and tip label. Leaving out the filler would shift every later row.
			if(i==JRSParams.JRS_PATH.ordinal()) { 
				browseJRSPathButton = new Button(jrsGroup, SWT.PUSH);
				browseJRSPathButton.setText(Messages.PathBrowse_Button);
				browseJRSPathButton.addSelectionListener(browseListener);
			} else
				new Label(jrsGroup, SWT.NONE); // filler
			tipLabels[i] = new Label(jrsGroup, 257);
			tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);
			tipLabels[i].setText(Messages.Tip_Label);
			tipLabels[i].setCursor(Cursors.CURSOR_HELP);
			tipLabels[i].setVisible(false);
			tipLabels[i].addMouseListener(mouseListener);
		} // for
		
		setControl(jrsGroup);
	} // createControl
	
	/**
	 * Checks all the wizard elements are valid
	 * @param refreshFields true if control fields have to be refreshed
	 * @return true if all the wizard fields are valid, false otherwise
	 */
	@Override
	public boolean areAllValid(boolean refreshFields) {
		// Stops at the first invalid control, so only that control's error is shown, even if later
		// controls are also invalid.
		for (int i=0;i<JRSParams.values().length;i++) {
			if(configControls[i] instanceof IConfigurationControl)
				if(!configControls[i].isTextValid()) {
					// With refreshFields the error is displayed through signalError, which also
					// marks the page invalid; without it only the page state changes.
					if(refreshFields)
						handleInvalidConfigurationControl(configControls[i]);
					else
						setPageValid(false);
					return false;
				} // if
		} // for
		if(SysUtils.isLocalOSWindows() && !configControls[JRSParams.JRS_DB_PSWD.ordinal()].getText().trim().equals(configControls[JRSParams.JRS_DB_PSWD2.ordinal()].getText().trim())) {
			if(refreshFields)
				signalError(configControls[JRSParams.JRS_DB_PSWD2.ordinal()], Messages.RRCJRSDBRepeatedPasswordNotEqual_Error, Messages.RepeatedPasswordNotEqual_Tip);
			else
				setPageValid(false);
			return false;
		} // if
		return true;
	} // areAllValid
	
	/**
	 * Method that handles when the control in the page generating the event is invalid
	 * @param control Invalid control
	 */
	protected void handleInvalidConfigurationControl(IConfigurationControl<JRSParams> control) {
		String errorText = (control.getBrokenRule().getErrorText()==null?"":control.getBrokenRule().getErrorText()); //$NON-NLS-1$
		String tip = (control.getBrokenRule().getErrorExtraInfo()==null?"":control.getBrokenRule().getErrorExtraInfo()); //$NON-NLS-1$
		signalError(control, errorText, tip);
	} // handleInvalidConfigurationControl
	
	/**
	 * Method that handles when the control that is passed as parameter is valid,
	 * clearing its error display and revalidating the page
	 * @param configControl Valid control
	 */
	protected void handleValidConfigurationControl(IConfigurationControl<JRSParams> configControl) {
		configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
		configControl.setToolTipText(""); //$NON-NLS-1$
		configControl.setCursor(null);
		tipLabels[configControl.getFieldType().ordinal()].setVisible(false);
		setErrorMessage(null);
		setMessage(getDescription(), IMessageProvider.NONE);
		// Revalidating the whole page can call signalError on another control that is still
		// invalid, replacing the message cleared just above.
		setPageValid(areAllValid(true));
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	} // handleValidConfigurationControl
	
	/**
	 * Signals an error in a control, setting its foreground color and tooltip and setting up the general error, displaying the wizard's error message
	 * @param configControl Control with the error
	 * @param errorText General error text
	 * @param tip Tip specific to the error encountered in the control
	 */
	protected void signalError(IConfigurationControl<JRSParams> configControl, String errorText, String tip) {
		configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
		configControl.setToolTipText(errorText==null?"":errorText); //$NON-NLS-1$
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip==null?"":tip); //$NON-NLS-1$
		errorLabel.setVisible(true);
		setErrorMessage(errorText);
		// Errors block navigation. signalWarning below shows the same marks but leaves the page
		// valid.
		setPageValid(false);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	} // signalError
	
	/**
	 * Marks a field in the warning colour and shows its tip without changing page validity, so the
	 * user can still continue.
	 */
	protected void signalWarning(IConfigurationControl<JRSParams> configControl, String errorText, String tip) {
		setPageHasNoWarnings(false);
		configControl.setForeground(WorkbenchUtils.COLOR_WARNING);
		configControl.setToolTipText(errorText==null?"":errorText); //$NON-NLS-1$
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip==null?"":tip); //$NON-NLS-1$
		errorLabel.setVisible(true);
		setErrorMessage(errorText);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	} // signalWarning
	
	/**
	 * States if the wizard can flip to the next page
	 * @return true if the wizard can flip to the next page, false otherwise
	 */
	public boolean canFlipToNextPage() {
		// Both navigation and Finish depend only on the validity flag that the checks above keep
		// up to date.
		return isPageValid(); // Return true if page is valid
	} // canFlipToNextPage
	
	/**
	 * States if the wizard page is complete (used to set the Finish button enablement)
	 * @return true if all the controls in the page have been filled with right values, false otherwise
	 */
	public boolean isPageComplete() {
		return isPageValid(); // Return true if page is valid
	} //isPageComplete
	
	/**
	 * Listener implementation to handle custom events triggered by any of the wizard controls
	 */
	protected IConfigurationListener configurationListener = new IConfigurationListener() {
		public void handleEvent(IConfigurationControl control) {
			if(!control.isTextValid()) {
				handleInvalidConfigurationControl(control);
			} else { // Control valid
				// On non-Windows systems the hidden confirmation field is never compared, so each
				// valid control is accepted by itself.
				if(!SysUtils.isLocalOSWindows())
					handleValidConfigurationControl(control);
				else
					if(control.equals(configControls[JRSParams.JRS_DB_PSWD.ordinal()]))
						if(!control.getText().trim().equals(configControls[JRSParams.JRS_DB_PSWD2.ordinal()].getText().trim())) {
							signalError(control, Messages.RRCJRSDBRepeatedPasswordNotEqual_Error, Messages.RepeatedPasswordNotEqual_Tip);
							signalError(configControls[JRSParams.JRS_DB_PSWD2.ordinal()], Messages.RRCJRSDBRepeatedPasswordNotEqual_Error, Messages.RepeatedPasswordNotEqual_Tip);
						} else {
							handleValidConfigurationControl(control);
							handleValidConfigurationControl(configControls[JRSParams.JRS_DB_PSWD2.ordinal()]);
						}
					else if(control.equals(configControls[JRSParams.JRS_DB_PSWD2.ordinal()]))
						if(!control.getText().trim().equals(configControls[JRSParams.JRS_DB_PSWD.ordinal()].getText().trim())) {
							signalError(control, Messages.RRCJRSDBRepeatedPasswordNotEqual_Error, Messages.RepeatedPasswordNotEqual_Tip);
							signalError(configControls[JRSParams.JRS_DB_PSWD.ordinal()], Messages.RRCJRSDBRepeatedPasswordNotEqual_Error, Messages.RepeatedPasswordNotEqual_Tip);
						} else {
							handleValidConfigurationControl(control);
							handleValidConfigurationControl(configControls[JRSParams.JRS_DB_PSWD.ordinal()]);
						}
					else
						handleValidConfigurationControl(control);
			} // else
		} // handleEvent
	}; // configurationListener
	
	protected SelectionListener browseListener = new SelectionListener() {
		public void widgetSelected(final SelectionEvent e) {
			if(e.getSource().equals(browseJRSPathButton)) {
				String newPath = WorkbenchUtils.browseForFolder(configControls[JRSParams.JRS_PATH.ordinal()].getText().trim());
				if(newPath!=null)
					configControls[JRSParams.JRS_PATH.ordinal()].setText(newPath);
			} // if
		} // widgetSelected
		public void widgetDefaultSelected(final SelectionEvent e) {
			widgetSelected(e);
		} // widgetDefaultSelected
	}; // browseListener
	
    /**
     * Static constructor
     */
    static { // The default path differs between Windows systems and UNIX-based systems
    	// JRS server values
    	defaultValues[JRSParams.JRS_URL.ordinal()] = "https://localhost:9443/jazz/"; //$NON-NLS-1$
    	// The default path follows the local OS because it is chosen once, when the class is
    	// loaded.
    	defaultValues[JRSParams.JRS_PATH.ordinal()] = SysUtils.isLocalOSWindows()?"c:\\Program Files\\IBM\\RRCS\\jazz":"/opt/IBM/RRCS/jazz"; //$NON-NLS-1$ //$NON-NLS-2$
    	defaultValues[JRSParams.JRS_ADMIN_USER.ordinal()] = "ADMIN"; //$NON-NLS-1$
    	defaultValues[JRSParams.JRS_ADMIN_PSWD.ordinal()] = "ADMIN"; //$NON-NLS-1$
    	// JRS database values
    	defaultValues[JRSParams.JRS_DB_USER.ordinal()] = "jrsuser"; //$NON-NLS-1$
    	defaultValues[JRSParams.JRS_DB_PSWD.ordinal()] = "CHANGE_ME"; //$NON-NLS-1$
    	defaultValues[JRSParams.JRS_DB_PSWD2.ordinal()] = "CHANGE_ME"; //$NON-NLS-1$
    	
    	Set<ICfgRule> ruleSet, emptyRuleSet = new HashSet<ICfgRule>();
    	parametersRules = new ArrayList<Set<ICfgRule>>(JRSParams.values().length);
    	// About the UI components in the page, there are no rules for the labels
    	ruleSet = new HashSet<ICfgRule>();
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.VALID_URL_START));
    	// ArrayList.add(index, value) only accepts an index up to the current size, so rule sets
    	// must be added in strict ordinal order starting at 0; adding them out of order throws
    	// IndexOutOfBoundsException.
    	parametersRules.add(JRSParams.JRS_URL.ordinal(), ruleSet);
    	ruleSet = new HashSet<ICfgRule>();
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.VALID_PATH));
    	// Spaces inside the path are rejected only on non-Windows systems; on Windows only
    	// VALID_PATH applies here.
    	if(!SysUtils.isLocalOSWindows())
    		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    	parametersRules.add(JRSParams.JRS_PATH.ordinal(), ruleSet);
    	ruleSet = new HashSet<ICfgRule>();
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    	parametersRules.add(JRSParams.JRS_ADMIN_USER.ordinal(), ruleSet);
    	// The admin password has no rules, so any text, including empty, passes validation.
    	parametersRules.add(JRSParams.JRS_ADMIN_PSWD.ordinal(), emptyRuleSet);
    	ruleSet = new HashSet<ICfgRule>();
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.DB_NAME_LIMITS));
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.FIRST_CHAR_LETTER));
    	parametersRules.add(JRSParams.JRS_DB_USER.ordinal(), ruleSet);
    	ruleSet = new HashSet<ICfgRule>();
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
    	ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
    	parametersRules.add(JRSParams.JRS_DB_PSWD.ordinal(), ruleSet);
    	// The main and repeated database passwords share the same rule set instance, so any rule
    	// added to one applies to the other.
    	parametersRules.add(JRSParams.JRS_DB_PSWD2.ordinal(), ruleSet);
    	
    	labelsValues = new String[JRSParams.values().length];
    	labelsValues[JRSParams.JRS_URL.ordinal()] = Messages.JRSServerURL_Label;
    	labelsValues[JRSParams.JRS_PATH.ordinal()] = Messages.JRSServerPath_Label;
    	labelsValues[JRSParams.JRS_ADMIN_USER.ordinal()] = Messages.JRSServerAdminUser_Label;
    	labelsValues[JRSParams.JRS_ADMIN_PSWD.ordinal()] = Messages.JRSServerAdminPassword_Label;
    	labelsValues[JRSParams.JRS_DB_USER.ordinal()] = Messages.JRSServerDBUser_Label;
    	labelsValues[JRSParams.JRS_DB_PSWD.ordinal()] = Messages.JRSServerDBPassword_Label;
    	labelsValues[JRSParams.JRS_DB_PSWD2.ordinal()] = Messages.JRSServerConfirmDBPassword_Label;
    	
    	labelsTips = new String[JRSParams.values().length];
    	labelsTips[JRSParams.JRS_URL.ordinal()] = Messages.JRSServerURL_Label_Tip;
    	labelsTips[JRSParams.JRS_PATH.ordinal()] = Messages.JRSServerPath_Label_Tip;
    	labelsTips[JRSParams.JRS_ADMIN_USER.ordinal()] = Messages.JRSServerAdminUser_Label_Tip;
    	labelsTips[JRSParams.JRS_ADMIN_PSWD.ordinal()] = Messages.JRSServerAdminPassword_Label_Tip;
    	labelsTips[JRSParams.JRS_DB_USER.ordinal()] = Messages.JRSServerDBUser_Label_Tip;
    	labelsTips[JRSParams.JRS_DB_PSWD.ordinal()] = Messages.JRSServerDBPassword_Label_Tip;
    	labelsTips[JRSParams.JRS_DB_PSWD2.ordinal()] = Messages.JRSServerConfirmDBPassword_Label_Tip;
    } // Static Constructor

	/**
	 * Any state other than Tomcat selected, including no selection at all, counts as WAS.
	 */
	public NamesUtils.ServerTypes getSelectedServerType() {
		if(tomcat.getSelection())
			return NamesUtils.ServerTypes.TOMCAT;
		return NamesUtils.ServerTypes.WAS;
	} // getSelectedServerType
	
	public NamesUtils.DBTypes getSelectedDatabaseType() {
		if(db2.getSelection())
			return NamesUtils.DBTypes.DB2;
		return NamesUtils.DBTypes.ORACLE;
	} // getSelectedDatabaseType
	
	/**
	 * Hides all the errors in the page
	 */
	protected void hideAllErrors() {
		// Resets the warning flag and every field's colour and tip. Control tooltips and cursors
		// are left unchanged.
		setPageHasNoWarnings(true);
		
		for (int i = 0; i < JRSParams.values().length; i++) {
			configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
			tipLabels[i].setToolTipText(""); //$NON-NLS-1$
			tipLabels[i].setVisible(false);
		} // for
		setErrorMessage(null);
		setPageValid(true);
	} // hideAllErrors
	
	/**
	 * Makes a number of checks over the configuration parameters for the currently selected servers and displays the results onto the page
	 */
	public void performValidation() {
		// Errors from the previous run are cleared and the page is set valid first; each check
		// below can only mark it invalid again.
		hideAllErrors();
		
		// The URL is read once here for the locality check; the later repository steps read the
		// field again.
		final String serverURL = configControls[JRSParams.JRS_URL.ordinal()].getText().trim();
		Runnable runnable = new Runnable() {
			public void run() {
				setPageValid(areAllValid(true));
				boolean localAddress = false;
				try {
					localAddress = ConfigRuntimeUtils.isUrlLocal(serverURL);
					if(!localAddress)
						signalError(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCNonLocalJRSURL_Error, Messages.NonLocalJRSURL_Tip);
				} catch (Exception e) {
					RRCLogger.error(e.getMessage(), e);
					signalError(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCCouldNotCheckURL_Error, NLS.bind(Messages.RRCMalformedURL_Error, e.getMessage()));
				} // catch
				
				if(localAddress) {
                    // The URL is local, check if the port is active
					try {
						int jrsPort = new URL(serverURL).getPort();
						boolean portIsActive = false;
						// URL.getPort returns -1 when the URL gives no explicit port. The
						// active-port probe is then skipped, but the server checks still run.
						if(-1!=jrsPort) {
							portIsActive = SysUtils.isThePortActive(jrsPort);
						} // if
						if(portIsActive || -1==jrsPort) { // A URL without a specific port is also checked
							// Port active, further check that a JRS server really exists in the given URL
						    Repository repo;
							// One repository named CONFIG is shared through RepositoryList. It is
							// created on the first run and only updated with the current URL, user
							// and password afterwards.
							if(null==(repo = RepositoryList.getInstance().getRepository("CONFIG"))) { //$NON-NLS-1$
								repo = Factory.createRepository("CONFIG", configControls[JRSParams.JRS_ADMIN_USER.ordinal()].getText().trim(),new URL(configControls[JRSParams.JRS_URL.ordinal()].getText().trim())); //$NON-NLS-1$
								repo.setPassword(configControls[JRSParams.JRS_ADMIN_PSWD.ordinal()].getText().trim());
								repo.setVersionCompatible(true);
								// If the new repository cannot be registered an error is shown,
								// but the server checks below still run against the unregistered
								// instance.
								if(!RepositoryList.getInstance().addRepository(repo))
									signalError(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCCannotRegisterJRSServer_Error, Messages.CannotRegisterJRSServer_Tip);
							} else {
								repo.setURL(new URL(configControls[JRSParams.JRS_URL.ordinal()].getText().trim())); 
								repo.setUserId(configControls[JRSParams.JRS_ADMIN_USER.ordinal()].getText().trim()); 
								repo.setPassword(configControls[JRSParams.JRS_ADMIN_PSWD.ordinal()].getText().trim());
							} // else
							repo.setVersionCompatible(true);
							// WAS is checked only for being alive, while Tomcat is probed with the
							// URL and admin credentials. Both outcomes are warnings, not errors.
							if(NamesUtils.ServerTypes.WAS==getSelectedServerType() && !ConfigRuntimeUtils.isWASAlive())
								signalWarning(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCPortActiveButWASNotRunning_Warning, Messages.PortActiveButWASNotFound_Tip);
							if(NamesUtils.ServerTypes.TOMCAT==getSelectedServerType() && !ConfigRuntimeUtils.isJRSRunning(configControls[JRSParams.JRS_URL.ordinal()].getText().trim(), configControls[JRSParams.JRS_ADMIN_USER.ordinal()].getText().trim(), configControls[JRSParams.JRS_ADMIN_PSWD.ordinal()].getText().trim()))
								signalWarning(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCPortActiveButJRSServerNotFound_Warning, Messages.PortActiveButJRSServerNotFound_Tip);
						} // if(port active or no port given)
					} catch (Exception e) {
						RRCLogger.error(e.getMessage(), e);
						signalError(configControls[JRSParams.JRS_URL.ordinal()], Messages.RRCInvalidJRSURL_Error, e.getMessage());
					} // catch
				} // if(the URL is local)
				
		        // Check that the JRS path contains mandatory directories
		        try {
		            ConfigRuntimeUtils.JRSPathStatus status = ConfigRuntimeUtils.getJRSPathStatus(configControls[JRSParams.JRS_PATH.ordinal()].getText().trim());
		            // EMPTY, MISSING_SERVER_SUBDIR and MISSING_CRITICAL_FILES exclude one another.
		            // The browse button is re-enabled so the user can pick another folder.
		            if(ConfigRuntimeUtils.JRSPathStatus.EMPTY==status) {
		                browseJRSPathButton.setEnabled(true);
		                signalError(configControls[JRSParams.JRS_PATH.ordinal()], Messages.RRCEmptyDirectory_Error, Messages.EmptyDirectory_Tip);
		            } else if(ConfigRuntimeUtils.JRSPathStatus.MISSING_SERVER_SUBDIR==status) {
		                browseJRSPathButton.setEnabled(true);
		                signalError(configControls[JRSParams.JRS_PATH.ordinal()], NLS.bind(Messages.RRCMissingJRSFolder_Error,"server"), NLS.bind(Messages.MissingJRSFolder_Tip,"server")); //$NON-NLS-1$ //$NON-NLS-2$
		            } else if(ConfigRuntimeUtils.JRSPathStatus.MISSING_CRITICAL_FILES==status) {
		                browseJRSPathButton.setEnabled(true);
		                signalError(configControls[JRSParams.JRS_PATH.ordinal()], Messages.RRCMissingJRSCriticalFiles_Error, Messages.MissingJRSCriticalFiles_Tip);
		            } // else if
		            // A path containing spaces is an error only when WAS is selected; with Tomcat
		            // that status passes silently.
		            if(NamesUtils.ServerTypes.WAS==getSelectedServerType() && ConfigRuntimeUtils.JRSPathStatus.PATH_HAS_SPACES==status) {
		                browseJRSPathButton.setEnabled(true);
		                signalError(configControls[JRSParams.JRS_PATH.ordinal()], Messages.RRCJRSforWASHasSpaces_Error, Messages.RRCJRSforWASHasSpaces_Tip);
		            } // if
		        } catch (Exception e) {
		            RRCLogger.error(e.getMessage(), e);
		            browseJRSPathButton.setEnabled(true);
		            signalError(configControls[JRSParams.JRS_PATH.ordinal()], Messages.RRCExceptionDuringCheckPath_Error, Messages.ExceptionDuringCheckPath_Tip);
		        } // catch
				
				// Any admin user other than exactly ADMIN (after trimming) produces a warning
				// only, so the page stays valid.
				if(!"ADMIN".equals(configControls[JRSParams.JRS_ADMIN_USER.ordinal()].getText().trim())) //$NON-NLS-1$
					signalWarning(configControls[JRSParams.JRS_ADMIN_USER.ordinal()], Messages.RRCNonStandardJRSUser_Warning, Messages.NonStandardJRSUser_Tip);
			} // run
		}; // runnable
		// syncExec runs the checks on the UI thread and blocks until they finish, because they
		// update SWT controls directly.
		WorkbenchUtils.getShell().getDisplay().syncExec(runnable);
	} // performValidation
	
	/**
	 * Invalidates JRS database user field, displaying the errorMsg error message in the wizard and the 'tip' message if the user mouse pauses over the JRS database user field
	 * @param errorMsg Error message to display in the wizard
	 * @param tip tip to display in the wizard if the user pauses the mouse over the JRS database user field
	 */
	public void invalidateJRSDBUser(String errorMsg, String tip) {
		// Lets the caller mark the database user field as invalid from outside, using the same
		// error display as the page's own checks.
		signalError(configControls[JRSParams.JRS_DB_USER.ordinal()], errorMsg, tip);
	} // invalidateJRSDBUser
	
} // JRSSettingsWizardPage
