/*
 * Collects six settings for an index DB2 database (instance, port, database alias, drive, admin
 * user and password) and checks them both field by field and against a live DB2 instance. Every
 * per-parameter table, static or per page, is indexed by the ordinal of DB2IdxParams.
 * createControl builds one row per parameter, seeding each control from the preference store or
 * from defaultValues. Each text field reports edits to configurationListener, which routes to
 * handleInvalidConfigurationControl or handleValidConfigurationControl; these recolor the control,
 * show or hide its row's tip label and refresh the wizard buttons. performValidation first clears
 * all marks with hideAllErrors, then on the display thread checks instance attachment, database
 * connection and port activity.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.controls.CfgLabel;
import com.ibm.rdm.app.config.ui.controls.DriveCombo;
import com.ibm.rdm.app.config.ui.controls.IConfigurationControl;
import com.ibm.rdm.app.config.ui.controls.IConfigurationListener;
import com.ibm.rdm.app.config.ui.controls.TextField;
import com.ibm.rdm.app.config.ui.util.CfgRuleFactory;
import com.ibm.rdm.app.config.ui.util.Cursors;
import com.ibm.rdm.app.config.ui.util.DBUtils;
import com.ibm.rdm.app.config.ui.util.ICfgRule;
import com.ibm.rdm.app.config.ui.util.ICfgRule.RuleType;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.SysUtils;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * The Wizard Page with all the needed information for back-end index DB2
 */
public class DB2IndexSettingsWizardPage extends ConfigWizardPage implements
		IWizardPage {

	/**
	 * The JRS Index DB2 parameters.
	 */
	public enum DB2IdxParams {
		/**
		 * The declaration order of these constants is the index used by defaultValues,
		 * parametersRules, labelsValues, labelsTips, configControls and tipLabels, so adding or
		 * reordering constants must be matched in the static initializer.
		 */
		DB2_IDX_INSTANCE,
		DB2_IDX_PORT,
		DB2_IDX_DB_ALIAS,
		DB2_IDX_DRIVE,
		DB2_IDX_ADMIN_USER,
		DB2_IDX_ADMIN_PSWD
	}
	
	/**
	 * Used for a parameter when the preference store holds an empty string for its key; the drive
	 * and password defaults are themselves empty.
	 */
	private static String [] defaultValues;
	/**
	 * One rule set per parameter, passed to each control at creation; the drive entry is an empty
	 * set, so any drive value passes the field rules.
	 */
	private static ArrayList<Set<ICfgRule>> parametersRules;
	private static String[] labelsValues;
	private static String[] labelsTips;
	
	/**
	 * Filled by createControl, so its entries are null until the page control has been built.
	 */
	private IConfigurationControl<DB2IdxParams> [] configControls = new IConfigurationControl[DB2IdxParams.values().length];
	/**
	 * One tip label per row, hidden at creation; signalError and signalWarning show it with an
	 * explanatory tooltip, while handleValidConfigurationControl and hideAllErrors hide it again.
	 */
	private Label [] tipLabels = new Label[DB2IdxParams.values().length];
	/**
	 * Reset to false at the start of each performValidation run, then set true only when a
	 * connection to the configured alias succeeds.
	 */
	private boolean indexDbExists;
	
	/**
	 * @return <code>true</code> if the database exists,<br>
	 * 		   <code>false</code> if the database does not exist, or the control values are uninitialized
	 */
	public boolean indexDbExists() {
		return indexDbExists;
	}
	
	/**
	 * @param indexDbExists - initialization method that must be called after performing a table existence check
	 */
	public void setIndexDbExists(boolean indexDbExists) {
		this.indexDbExists = indexDbExists;
	}
	
	public String [] getLabelsValues() {
		return labelsValues;
	}
	
	/**
	 * Returns the trimmed text of each control in ordinal order, which is why it can only be used
	 * after createControl. With maskPasswords the password slot becomes a fixed run of asterisks
	 * whatever the real length, so the result is suitable for display.
	 */
	public String [] getControlsValues(boolean maskPasswords) {
		String [] values = new String[configControls.length];
		for(int i = 0; i < configControls.length; i++) {
			if (maskPasswords && DB2IdxParams.values()[i] == DB2IdxParams.DB2_IDX_ADMIN_PSWD) {
				values[i] = "********";
			} else {
				values[i] = configControls[i].getText().trim();
			}
		}
		return values;
	}
	
	/**
	 * Creates an empty W-page
	 * 
	 * @param pageName
	 */
	protected DB2IndexSettingsWizardPage(String pageName) {
		super(pageName);
	}

	public void createControl(Composite parent) {
		// Preference keys are the enum constant names, e.g. DB2_IDX_PORT, since the enum does not
		// override toString.
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		
		Composite db2Composite = new Composite(parent, SWT.NULL);
        // Three-column grid: top spans the first row, the next row holds left filler, the settings
        // group and right filler, and bottom starts a third row.
        GridLayout gridLayout = new GridLayout(3, false);
        db2Composite.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        db2Composite.setLayoutData(gridData);
        
        Composite top = new Composite(db2Composite, SWT.SINGLE);
        gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 3;
        top.setLayoutData(gridData);
        Composite left = new Composite(db2Composite, SWT.SINGLE);
        gridData = new GridData(GridData.FILL_BOTH);
        left.setLayoutData(gridData);
        Group db2Group = new Group(db2Composite, SWT.NONE);
        GridLayout gl = new GridLayout();
        db2Group.setLayout(gl);
        gridData = new GridData(GridData.FILL_BOTH);
        db2Group.setLayoutData(gridData);
        db2Group.setText(Messages.DB2Index_Group);
        Composite right = new Composite(db2Composite, SWT.SINGLE);
        gridData = new GridData(GridData.FILL_BOTH);
        right.setLayoutData(gridData);
        Composite bottom = new Composite(db2Composite, SWT.SINGLE);
        gridData = new GridData(GridData.FILL_BOTH);
        bottom.setLayoutData(gridData);
        
        Composite mainComposite = new Composite(db2Group, SWT.NONE);
        // Three equal columns, with the label cell spanning one and the value cell spanning two,
        // so each parameter takes exactly one row.
        gridLayout = new GridLayout(3, true);
        mainComposite.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mainComposite.setLayoutData(gridData);
        
        for(int i = 0; i < DB2IdxParams.values().length; i++) {
        	Composite labelsComp = new Composite(mainComposite, SWT.NONE);
            gl = new GridLayout();
            gl.marginHeight = 2;
            labelsComp.setLayout(gl);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 1;
            labelsComp.setLayoutData(gridData);
            CfgLabel<DB2IdxParams> label = new CfgLabel<DB2IdxParams>(labelsComp, 256, labelsValues[i], labelsTips[i]);
    		label.setCursor(Cursors.CURSOR_HELP);
    		label.addMouseListener(mouseListener);

            Composite valuesComp = new Composite(mainComposite, SWT.NONE);
            gl = new GridLayout(2, true);
            gl.marginHeight = 2;
            valuesComp.setLayout(gl);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 2;
            valuesComp.setLayoutData(gridData);
            
            // On Windows the drive parameter is offered as a combo of writable drives, and
            // anywhere else as a text field. Only text fields are registered with
            // configurationListener below, so drive combo changes do not trigger per-field checks.
            if (SysUtils.isLocalOSWindows() && DB2IdxParams.DB2_IDX_DRIVE.ordinal() == i) {
            	configControls[i] = new DriveCombo<DB2IdxParams>(DB2IdxParams.values()[i],
        															   valuesComp, 
        															   SysUtils.getWritableDrives(), 
        															   parametersRules.get(i));
            	
            	// A non-empty stored value wins; otherwise the static default is used, e.g. an
            	// empty stored port becomes 50000.
            	configControls[i].setText("".equals(store.getString(DB2IdxParams.values()[i].toString()))
										  ? defaultValues[i]
										  : store.getString(DB2IdxParams.values()[i].toString()));
            }
            else {
	            configControls[i] = new TextField<DB2IdxParams>(DB2IdxParams.values()[i], 
														valuesComp, 
														"".equals(store.getString(DB2IdxParams.values()[i].toString()))
														  ? defaultValues[i]
														  : store.getString(DB2IdxParams.values()[i].toString()),
														parametersRules.get(i),
														DB2IdxParams.DB2_IDX_ADMIN_PSWD == DB2IdxParams.values()[i]);
	            configControls[i].addListener(configurationListener);
            }
            
            // Save the default foreground color, avoiding to over write any already set by the base class specializations
            if (COLOR_DEFAULT_FOREGROUND == null) {
            	COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
            }
            
            // Shares mouseListener with the row label and starts hidden until an error or warning
            // is signalled for this row.
            tipLabels[i] = new Label(valuesComp, 257);
            tipLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);
            tipLabels[i].setText(Messages.Tip_Label);
            tipLabels[i].setCursor(Cursors.CURSOR_HELP);
            tipLabels[i].setVisible(false);
            tipLabels[i].addMouseListener(mouseListener);
        }
        
        setControl(db2Composite);
	}

	/**
	 * Iterates thru all controls and checks if all valid. 
	 * 
	 * @return true if the data in all the controls is valid, false if not 
	 */
	@Override
	public boolean areAllValid(boolean refreshFields) {
		// Stops at the first invalid control in ordinal order, so if both port and alias are
		// invalid, only the port is flagged. With refreshFields that control is marked through
		// handleInvalidConfigurationControl; otherwise only the page flag is cleared. Null entries
		// fail the instanceof test, so before createControl this returns true.
		for (int i =0; i < DB2IdxParams.values().length; i++) {
			if (configControls[i] instanceof IConfigurationControl<?>) {
				if (!configControls[i].isTextValid()) {
					if (refreshFields) {
						handleInvalidConfigurationControl(configControls[i]);
					}
					else {
						setPageValid(false);
					}
					return false;
				}
			}
		}
		return true;
	}

	protected void handleInvalidConfigurationControl(IConfigurationControl<DB2IdxParams> control) {
		// Both texts come from the rule the control reports as broken, with null turned into an
		// empty string before signalError.
		String errorText = control.getBrokenRule().getErrorText() == null ? "" : control.getBrokenRule().getErrorText();
		String tip = control.getBrokenRule().getErrorExtraInfo() == null ? "" : control.getBrokenRule().getErrorExtraInfo();
		
		signalError(control, errorText, tip);
	}
	
	protected void handleValidConfigurationControl(IConfigurationControl<DB2IdxParams> configControl) {
		// Resets only this control's appearance, then recomputes validity across all rows with
		// refresh on, so an error still present in another row is re-raised and the page stays
		// invalid.
		configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
		configControl.setToolTipText("");
		configControl.setCursor(null);
		
		// The field type's ordinal selects the tip label in the same row as the control.
		tipLabels[configControl.getFieldType().ordinal()].setVisible(false);
		
		setErrorMessage(null);
		setMessage(getDescription(), IMessageProvider.NONE);
		setPageValid(areAllValid(true));
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	protected void signalError(IConfigurationControl<DB2IdxParams> configControl, String errorText, String tip) {
		configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
		configControl.setToolTipText(errorText == null ? "" : errorText);
		configControl.setCursor(Cursors.CURSOR_HELP);
		// Keeps the control enabled so the user can correct the flagged value.
		configControl.setEnabled(true);
		
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip == null ? "" : tip);
		errorLabel.setVisible(true);
		
		setErrorMessage(errorText);
		
		// Errors, unlike warnings, clear page validity, which disables Next and completion through
		// canFlipToNextPage and isPageComplete.
		setPageValid(false);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	/**
	 * Both depend only on the validity flag, so warnings signalled by signalWarning never block
	 * navigation.
	 */
	public boolean canFlipToNextPage() {
		return isPageValid();
	}

	public boolean isPageComplete() {
		return isPageValid();
	}

	/**
	 * Called by each text field with its own control; the control's current rule check decides
	 * which handler runs.
	 */
	protected IConfigurationListener configurationListener = new IConfigurationListener() {
		public void handleEvent(IConfigurationControl control) {
			if (!control.isTextValid()) {
				handleInvalidConfigurationControl(control);
			}
			else {
				handleValidConfigurationControl(control);
			}
		}
	};
	
	static {
		defaultValues = new String[DB2IdxParams.values().length];
		defaultValues[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()] = "DB2"; //$NON-NLS-1$
		defaultValues[DB2IdxParams.DB2_IDX_PORT.ordinal()] = "50000"; //$NON-NLS-1$
		defaultValues[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()] = "JRSXML"; //$NON-NLS-1$
		defaultValues[DB2IdxParams.DB2_IDX_DRIVE.ordinal()] = ""; //$NON-NLS-1$
		defaultValues[DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal()] = "db2admin"; //$NON-NLS-1$
		defaultValues[DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal()] = ""; //$NON-NLS-1$

		
		// ArrayList.add(index, element) needs an index no larger than the current size, so the
		// sets below must be added in ascending ordinal order; each call then appends.
		parametersRules = new ArrayList<Set<ICfgRule>>(DB2IdxParams.values().length);

		HashSet<ICfgRule> ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		parametersRules.add(DB2IdxParams.DB2_IDX_INSTANCE.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.VALID_PORT_NO));
		parametersRules.add(DB2IdxParams.DB2_IDX_PORT.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.FIRST_CHAR_LETTER));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.DB_NAME_LIMITS));
		parametersRules.add(DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		parametersRules.add(DB2IdxParams.DB2_IDX_DRIVE.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.FIRST_CHAR_LETTER));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.DB_NAME_LIMITS));
		parametersRules.add(DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		parametersRules.add(DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal(), ruleSet);
		

		// Label and tip texts are localized messages looked up by ordinal when each row's CfgLabel
		// is built.
		labelsValues = new String[DB2IdxParams.values().length];

		labelsValues[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()] = Messages.DB2IndexInstance_Label;
		labelsValues[DB2IdxParams.DB2_IDX_PORT.ordinal()] = Messages.DB2IndexPort_Label;
		labelsValues[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()] = Messages.DB2IndexAlias_Label;
		labelsValues[DB2IdxParams.DB2_IDX_DRIVE.ordinal()] = Messages.DB2IndexDrive_Label;
		labelsValues[DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal()] = Messages.DB2IndexAdminUser_Label;
		labelsValues[DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal()] = Messages.DB2IndexAdminPassword_Label;
		
		labelsTips = new String[DB2IdxParams.values().length];

		labelsTips[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()] = Messages.DB2IndexInstance_Label_Tip;
		labelsTips[DB2IdxParams.DB2_IDX_PORT.ordinal()] = Messages.DB2IndexPort_Label_Tip;
		labelsTips[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()] = Messages.DB2IndexAlias_Label_Tip;
		labelsTips[DB2IdxParams.DB2_IDX_DRIVE.ordinal()] = Messages.DB2IndexDrive_Label_Tip;
		labelsTips[DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal()] = Messages.DB2IndexAdminUser_Label_Tip;
		labelsTips[DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal()] = Messages.DB2IndexAdminPassword_Label_Tip;
	}

	/**
	 * Marks the page as having warnings but leaves page validity unchanged, so Next stays enabled.
	 * The text is still shown through setErrorMessage, in the warning color on the control.
	 */
	protected void signalWarning(IConfigurationControl<DB2IdxParams> configControl, String errorText, String tip) {
		setPageHasNoWarnings(false);
		
		configControl.setForeground(WorkbenchUtils.COLOR_WARNING);
		configControl.setToolTipText(errorText == null ? "" : errorText);
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip == null ? "" : tip);
		errorLabel.setVisible(true);
		
		setErrorMessage(errorText);
		
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	protected void hideAllErrors() {
		// Restores only the foreground of every control and hides every tip label, then declares
		// the page valid before any check runs.
		setPageHasNoWarnings(true);
		
		for (int i = 0; i < DB2IdxParams.values().length; i++) {
			configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
			tipLabels[i].setToolTipText("");
			tipLabels[i].setVisible(false);
		}
		setErrorMessage(null);
		setPageValid(true);
	}
	
	/**
	 * Checks the database connection, the rest connection parameters that are available, and whether the DB exists,
	 * considering the current values displayed in the controls.
	 */
	public void performValidation() {
		// Clears marks from an earlier run so only problems found now remain visible.
		hideAllErrors();
		
		Runnable runnable = new Runnable() {
			public void run() {
				// Field rules are applied first and flag the first invalid row, but the connection
				// checks below run regardless of their outcome.
				setPageValid(areAllValid(true));
				setIndexDbExists(false);	// reset the flag to be adjusted after the connection checks.
				// One-element array used as an out parameter so DBUtils can return a message,
				// which is bound into the error text.
				String [] msg = {""};
		    	try {
					// If attaching to the instance fails, the alias connection check is skipped. A
					// successful connection means the database already exists and gives a warning,
					// while a failed connection signals nothing.
					if (!DBUtils.canAttachToNode(configControls[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()].getText().trim(),
							                                configControls[DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal()].getText().trim(),
													        configControls[DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal()].getText().trim(), 
													        msg)) {
						signalError(configControls[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()], 
										   NLS.bind(Messages.RRCCouldNotAttachToDB2Instance_Error, msg[0]),
										   Messages.CouldNotAttachToDB2Instance_Tip);
					}
					else if (DBUtils.canConnectToDb(configControls[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()].getText().trim(), 
							             configControls[DB2IdxParams.DB2_IDX_ADMIN_USER.ordinal()].getText().trim(),
							             configControls[DB2IdxParams.DB2_IDX_ADMIN_PSWD.ordinal()].getText().trim(),
							             msg)) {
			           	setIndexDbExists(true);
			           	signalWarning(configControls[DB2IdxParams.DB2_IDX_DB_ALIAS.ordinal()], Messages.RRCIndexTablesExist_Warning, Messages.IndexTablesExist_Tip);
					}
					
					// The DB might exist or not; we must still check if the configured port is active
					String port = configControls[DB2IdxParams.DB2_IDX_PORT.ordinal()].getText().trim();
					// A non-numeric port such as "abc" makes new Integer throw
					// NumberFormatException, which the catch below reports against the instance
					// field rather than the port.
					if (!SysUtils.isThePortActive(new Integer(port))) {
						signalError(configControls[DB2IdxParams.DB2_IDX_PORT.ordinal()], 
								Messages.RRCInactiveIndexPort_Error,
								Messages.InactivePort_Tip);
				   	}
				} catch (Exception e) {
					// Any failure during the checks is logged and shown on the instance row,
					// including whatever message DBUtils had stored in msg[0] so far.
					RRCLogger.error(e.getMessage(), e);
					signalError(configControls[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()],
							           NLS.bind(Messages.RRCExceptionDuringIndexInstanceCheck_Error, msg[0]),
							           Messages.ExceptionDuringInstanceCheck_Tip);
	        	}
			}			
		};
		
		// syncExec runs the checks on the display thread and blocks the caller until they finish,
		// since they update widgets; the database calls therefore also run on that thread.
		WorkbenchUtils.getShell().getDisplay().syncExec(runnable);
	}

	/**
	 * Validates the db2 administrative user.
	 * 
	 * @return <code>true</code> if the supplied db2 administrative user is valid credentials to access
	 * 		   the db2 server. This is true if the supplied user is not an existing Windows user
	 * 
	 * @param jrsDBUser user to validate
	 * @param jrsDBPassword the user's password
	 * @param msg cached error message 
	 */
	public boolean isJRSDBUserValid(String jrsDBUser, String jrsDBPassword, String [] msg) {
		// JRS administrative DB user is valid if its name does not coincide with that of an existing Windows user ID.
		if (SysUtils.isLocalOSWindows() && !SysUtils.doesUserExist(jrsDBUser)) {
			// On Windows a name that is not an existing local user is accepted without contacting
			// DB2; otherwise the credentials must attach to the instance named in the page.
			return true;
		}
		
		try {
			// The instance name comes from the page's current field, while the user and password
			// are the arguments, which may differ from what the page shows.
			return DBUtils.canAttachToNode(configControls[DB2IdxParams.DB2_IDX_INSTANCE.ordinal()].getText().trim(),
	                jrsDBUser,
	                jrsDBPassword,
	                msg);
		} catch (Exception e) {
			// An exception is only logged, and the method falls through to return false.
			RRCLogger.error(e.getMessage(), e);
		}
		
		return false;
	}
}
