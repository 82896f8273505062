/*
 * Wizard page that collects WebSphere settings (install folder, server name, admin user and
 * password) and keeps the page's validity flag and error display in step with what is entered.
 * Static blocks fill arrays of defaults, rule sets, labels and tips, each indexed by the ordinal
 * of the WASParams constant. createControl builds two check boxes and, for each parameter, a row
 * holding a label, a text field and a hidden tip label, seeding values from the preference store.
 * Each field edit goes through configurationListener to the valid or invalid handlers, which
 * recolour the field, show or hide its tip and refresh the wizard buttons. performValidation
 * clears all marks, then on the display thread reruns the rules and checks the install folder
 * through ConfigRuntimeUtils.
 */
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WASSettingsWizardPage extends ConfigWizardPage implements IWizardPage {

	/**
	 * The ordinal of each constant is the index into every per-parameter array and into
	 * parametersRules, so a new constant needs an entry in each static block, added in ordinal
	 * order.
	 */
	public static enum WASParams {
		WAS_PATH, /* The WebSphere home directory */
		WAS_SERVER, /* The name of the RDM Server Application Server*/
		WAS_ADMIN_USER, /* The User name of the RDM Server Application Server's User Name */
		WAS_ADMIN_PSWD /* The Password of the RDM Server Application Server's User Name */
	};
	
	/**
	 * A default applies only when the preference store returns an empty string for the parameter's
	 * key.
	 */
	private static String defaultValues[] = new String[WASParams.values().length];
	private static ArrayList<Set<ICfgRule>> parametersRules;
	
	static {
		// Default values
		defaultValues[WASParams.WAS_PATH.ordinal()] = SysUtils.isLocalOSWindows()?"c:\\Program Files\\IBM\\WebSphere\\AppServer":"/opt/IBM/WebSphere/AppServer"; 
		defaultValues[WASParams.WAS_SERVER.ordinal()] = "server1";
		// User and password start empty, so their NON_EMPTY rules fail until text is typed, but
		// only while those fields are enabled, because disabled controls are skipped by
		// areAllValid.
		defaultValues[WASParams.WAS_ADMIN_USER.ordinal()] = "";
		defaultValues[WASParams.WAS_ADMIN_PSWD.ordinal()] = "";

		// Validation rules
		parametersRules = new ArrayList<Set<ICfgRule>>(WASParams.values().length);
		// Each parameter gets its own rule set, and a control passes only if every rule in its set
		// holds.
		Set<ICfgRule> ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.VALID_PATH));
		// On Windows the default path contains spaces, so the inner-space rule is added for the
		// path only on other systems.
		if (!SysUtils.isLocalOSWindows()) {
			// for unix systems the WAS_PATH property must not have any inner spaces.
			ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
		}
		// add(index, element) inserts at that position and throws if the index exceeds the current
		// size, so this works only because the sets are added for ordinals 0, 1, 2, 3 in turn.
		parametersRules.add(WASParams.WAS_PATH.ordinal(), ruleSet);

		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
		parametersRules.add(WASParams.WAS_SERVER.ordinal(), ruleSet);
		
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
		parametersRules.add(WASParams.WAS_ADMIN_USER.ordinal(), ruleSet);
		
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
		parametersRules.add(WASParams.WAS_ADMIN_PSWD.ordinal(), ruleSet);
	};
	
	private static String labelsValues[], labelsTips[];
	static {
		// Label text and tooltip text come from Messages, one entry per parameter, in ordinal
		// order.
		labelsValues = new String[WASParams.values().length];
		labelsValues[WASParams.WAS_PATH.ordinal()] = Messages.WASPath_Label; 
		labelsValues[WASParams.WAS_SERVER.ordinal()] = Messages.WASServer_Label;
		labelsValues[WASParams.WAS_ADMIN_USER.ordinal()] = Messages.WASServerAdminUser_Label;
		labelsValues[WASParams.WAS_ADMIN_PSWD.ordinal()] = Messages.WASServerAdminPassword_Label;

		labelsTips = new String[WASParams.values().length];
		labelsTips[WASParams.WAS_PATH.ordinal()] = Messages.WASPath_Label_Tip;
		labelsTips[WASParams.WAS_SERVER.ordinal()] = Messages.WASServer_Label_Tip;
		labelsTips[WASParams.WAS_ADMIN_USER.ordinal()] = Messages.WASServerAdminUser_Label_Tip;
		labelsTips[WASParams.WAS_ADMIN_PSWD.ordinal()] = Messages.WASServerAdminPassword_Label_Tip;
	};

	private Button browseWASPathBtn ;
	
	private Button extendedSecurityCheckBtn;
	
	private Button automaticWASConfigCheckBtn;

	/**
	 * Both check boxes share this listener, and a default selection is treated like a normal one.
	 */
	private SelectionListener selectionListener = new SelectionListener() {
		
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}
		
		public void widgetSelected(SelectionEvent e) {
			// Toggling either box first resets which fields are enabled, then clears every error
			// mark, then rechecks with highlighting; because disabled fields are skipped,
			// unchecking a box removes errors shown on the fields it disables.
			if (extendedSecurityCheckBtn != null &&
					extendedSecurityCheckBtn.equals(e.getSource())) {
				updateSecurityCheckStatus();
				hideAllErrors();
				setPageValid(areAllValid(true));
			} else if (automaticWASConfigCheckBtn != null &&
					automaticWASConfigCheckBtn.equals(e.getSource())) {
				updateAutoCheckStatus();
				hideAllErrors();
				setPageValid(areAllValid(true));
			}
		}
	};

	/**
	 * Enable or disable the fields of the user name and password
	 * according to the extended security check box
	 */
	private void updateSecurityCheckStatus() {
		// Touches only the user and password row. updateAutoCheckStatus also calls it, after its
		// own pass, so that the security box has the last word on these two fields.
		configControls[WASParams.WAS_ADMIN_USER.ordinal()].
						setEnabled(extendedSecurityCheckBtn.getSelection());
		configLabels[WASParams.WAS_ADMIN_USER.ordinal()].
						setEnabled(extendedSecurityCheckBtn.getSelection());
		configControls[WASParams.WAS_ADMIN_PSWD.ordinal()].
						setEnabled(extendedSecurityCheckBtn.getSelection());
		configLabels[WASParams.WAS_ADMIN_PSWD.ordinal()].
						setEnabled(extendedSecurityCheckBtn.getSelection());
	}
	
	/**
	 * Enable or disable all the fields of the WAS Settings page
	 * according to the automatic configuration check box
	 */
	private void updateAutoCheckStatus() {
		extendedSecurityCheckBtn.
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		
		configControls[WASParams.WAS_PATH.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configLabels[WASParams.WAS_PATH.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configControls[WASParams.WAS_SERVER.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configLabels[WASParams.WAS_SERVER.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());

		configControls[WASParams.WAS_ADMIN_USER.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configLabels[WASParams.WAS_ADMIN_USER.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configControls[WASParams.WAS_ADMIN_PSWD.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		configLabels[WASParams.WAS_ADMIN_PSWD.ordinal()].
						setEnabled(automaticWASConfigCheckBtn.getSelection());
		
		// The pass above enabled user and password whenever auto config is on; this call disables
		// them again if extended security is unchecked. With auto config off, all four fields and
		// the security box stay disabled, whatever the security box shows.
		if (isWASAutoConfigEnabled()) {
			// User & password fields still follow the extended security check box
			updateSecurityCheckStatus();
		}
	}
	
	/**
	 * @return true if the extended security is enabled
	 */
	public boolean isExtendedSecurityEnabled() {
		// The null check lets callers ask before createControl has built the button, and the
		// answer is false in that case.
		if (this.extendedSecurityCheckBtn != null &&
			this.extendedSecurityCheckBtn.getSelection()) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the automatic WAS configuration check box is selected
	 */
	public boolean isWASAutoConfigEnabled() {
		// Requires createControl to have run, since the button is read without a null check.
		return this.automaticWASConfigCheckBtn.getSelection();
	}
	
	/**
	 * Filled by createControl, one entry per parameter at its ordinal; labels are kept as
	 * configuration controls so they can be enabled and disabled along with their fields.
	 */
	private IConfigurationControl<WASParams>[] configControls = new IConfigurationControl[WASParams.values().length];
	private IConfigurationControl<WASParams>[] configLabels = new IConfigurationControl[WASParams.values().length];
	/**
	 * Holds the "tip" labels that become visible next to a field while it shows an error or a
	 * warning.
	 */
	private Label[] tipLabels = new Label[WASParams.values().length];

	public String[] getLabelsValues() {
		return labelsValues;
	}
	
	/**
	 * @param maskPasswd True is should be used mask to hide the password. False otherwise
	 * @return The values from the controls
	 */
	public String[] getControlsValues(boolean maskPasswd) {
		// Values follow ordinal order. A disabled field yields "". With masking on, an enabled
		// password yields eight asterisks instead of its text. Example: auto config on and
		// security off gives path, server, "", "".
		String[] values = new String[configControls.length];
		for (int i=0; i<configControls.length; i++) {
			if (maskPasswd && WASParams.values()[i] == WASParams.WAS_ADMIN_PSWD){
				values[i] = configControls[i].isEnabled()? "********" : ""; //$NON-NLS-1$
			} else {
			values[i] = configControls[i].isEnabled()? configControls[i].getText().trim() : "";
			}
		}
		return values;
	}
	
	/**
	 * The page starts invalid and becomes valid only through a later validation pass or
	 * hideAllErrors.
	 */
	protected WASSettingsWizardPage(String pageName) {
		super(pageName);
		setPageValid(false);
	}
	
	public void createControl(Composite parent) {
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		Composite wasComposite = new Composite(parent, SWT.NONE);
		// The three-column grid puts the settings group in the middle cell between left and right
		// fillers, while the top and bottom composites each span all three columns.
		wasComposite.setLayout(new GridLayout(3, false));
		wasComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite top = new Composite(wasComposite, 4);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 3;
		top.setLayoutData(layoutData);

		Composite left = new Composite(wasComposite, 4);
		left.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group wasGroup = new Group(wasComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		wasGroup.setLayout(layout);
		wasGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		wasGroup.setText(Messages.WAS_Group);
	
		Composite right = new Composite(wasComposite, 4);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite bottom = new Composite(wasComposite, 4);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		bottom.setLayoutData(layoutData);
		
		Composite mainComposite = new Composite(wasGroup, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		mainComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayoutData(gridData);

		Composite autoConfig = new Composite(mainComposite, SWT.NONE);
		autoConfig.setLayout(new GridLayout());
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		autoConfig.setLayoutData(gridData);
		
		automaticWASConfigCheckBtn = new Button(autoConfig, SWT.CHECK); 
		automaticWASConfigCheckBtn.setText(Messages.WASAutomaticConfigEnabled_Msg);
		// An unset key reads back as an empty string, so auto config defaults to checked;
		// otherwise the stored boolean is used.
		if ("".equals(store.getString("WAS_AUTO_CONFIG"))) {
			automaticWASConfigCheckBtn.setSelection(true);
		} else {
			automaticWASConfigCheckBtn.setSelection(store.getBoolean("WAS_AUTO_CONFIG"));
		}
		automaticWASConfigCheckBtn.addSelectionListener(selectionListener);

		Composite extendedSecurity = new Composite(mainComposite, SWT.NONE);
		extendedSecurity.setLayout(new GridLayout());
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		extendedSecurity.setLayoutData(gridData);
		
		extendedSecurityCheckBtn = new Button(extendedSecurity, SWT.CHECK);
		extendedSecurityCheckBtn.setText(Messages.ExtendedSecurityEnabled_Msg);
		extendedSecurityCheckBtn.addSelectionListener(selectionListener);
		// Same rule as for auto config: extended security is checked unless the store holds a
		// value for it.
		if ("".equals(store.getString("WAS_EXTENDED_SECURITY"))) {
			extendedSecurityCheckBtn.setSelection(true);
		} else {
			extendedSecurityCheckBtn.setSelection(store.getBoolean("WAS_EXTENDED_SECURITY"));
		}

		// mainComposite has three columns: the label composite takes one and the values composite
		// spans two, so each parameter fills exactly one grid row.
		for (int i=0; i<WASParams.values().length; i++) {
			// The configuration label
			Composite labelsComp = new Composite(mainComposite, SWT.NONE);
			layout = new GridLayout();
			layout.marginHeight = 2;
			labelsComp.setLayout(layout);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 1;
			labelsComp.setLayoutData(gridData);

			CfgLabel<WASParams> label 
				= new CfgLabel<WASParams>(labelsComp, SWT.HORIZONTAL, 
											labelsValues[i], labelsTips[i]);
			label.setCursor(Cursors.CURSOR_HELP);
			label.addMouseListener(mouseListener);
			configLabels[i] = label;

			Composite valuesComp = new Composite(mainComposite, SWT.NONE);
			layout = new GridLayout(2, true);
			layout.marginHeight = 2;
			valuesComp.setLayout(layout);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			valuesComp.setLayoutData(gridData);

			// The configuration control
			configControls[i] 
					= new TextField<WASParams>( WASParams.values()[i],
									valuesComp, 
									"".equals(store.getString(WASParams.values()[i].toString()))?defaultValues[i]:store.getString(WASParams.values()[i].toString()), 
									parametersRules.get(i), 
									WASParams.WAS_ADMIN_PSWD == WASParams.values()[i]);
			// The field is built with the stored value under the constant's name (for example the
			// key WAS_SERVER), or the default when that value is empty; the last argument marks
			// the password field. Every change is sent to configurationListener.
			configControls[i].addListener(this.configurationListener);
			// The foreground of the first field created is taken as the normal colour, which
			// hideAllErrors and the valid handler restore after an error or warning colour.
			if (COLOR_DEFAULT_FOREGROUND == null) {
				COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
			}
						
			Composite browseComp = null;
			// Only the path row gets a browse button, and its tip label goes inside the same
			// composite so that it sits beside the button.
			if (i == WASParams.WAS_PATH.ordinal()) {
				browseComp = new Composite(valuesComp, SWT.NONE);
				GridLayout browseGrid = new GridLayout(2, false);
				browseGrid.marginHeight = 0;
				browseGrid.marginWidth = 0;
				browseComp.setLayout(browseGrid);

				browseWASPathBtn = new Button(browseComp, SWT.PUSH);
				browseWASPathBtn.setText(Messages.PathBrowse_Button);
				browseWASPathBtn.addSelectionListener(browseListener);
			}
			// the message label
			tipLabels[i] = new Label(browseComp == null?valuesComp:browseComp, 257);
			tipLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);
			tipLabels[i].setText(Messages.Tip_Label);
			tipLabels[i].setCursor(Cursors.CURSOR_HELP);
			// Stays hidden until signalError or signalWarning shows it for this row.
			tipLabels[i].setVisible(false);
			tipLabels[i].addMouseListener(mouseListener);
		}
	
		// Applies the restored check box states to the fields. This has to run after the loop,
		// because it reads every entry of configControls and configLabels.
		updateAutoCheckStatus();
		
		setControl(wasComposite);
	
	}

	@Override
	public boolean areAllValid(boolean highlightErrors) {
		// Stops at the first enabled field whose text breaks a rule. With highlighting, that field
		// is shown as an error, which also marks the page invalid; without it, only the page flag
		// is cleared. Fields after the first failure are not marked.
		for (int i=0; i<WASParams.values().length; i++) {
			if (configControls[i] instanceof IConfigurationControl && 
					configControls[i].isEnabled() && 
						!configControls[i].isTextValid()) {
				if (highlightErrors) {
					handleInvalidConfigurationControl(configControls[i]);
				} else {
					setPageValid(false);
				}
				return false;
			}
		}
		return true;
	}

	protected void handleInvalidConfigurationControl(
			IConfigurationControl<WASParams> control) {
		// Reads the rule that failed on this control and turns a null error text or extra info
		// into an empty string before the error is shown.
		String errorText = control.getBrokenRule().getErrorText()==null?"":control.getBrokenRule().getErrorText();  //$NON-NLS-1$
		String tip = control
				.getBrokenRule().getErrorExtraInfo() == null ? "" : control //$NON-NLS-1$
				.getBrokenRule().getErrorExtraInfo();
		signalError(control, errorText, tip);
	}
	
	protected void handleValidConfigurationControl(IConfigurationControl<WASParams> configControl) {
		// After this field is restored, the whole page is rechecked with highlighting, because
		// another field may still be invalid and must then show its error again.
		configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
		configControl.setToolTipText(""); //$NON-NLS-1$
		configControl.setCursor(null);
		tipLabels[configControl.getFieldType().ordinal()].setVisible(false);
		
		setErrorMessage(null);
		setMessage(getDescription(), IMessageProvider.NONE);
		setPageValid(areAllValid(true));
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}


	/**
	 * Marks the field in the error colour with the error text as its tooltip, shows the row's tip
	 * label with the extra info, and makes the page invalid so Next and Finish are disabled.
	 */
	protected void signalError(IConfigurationControl<WASParams> configControl, String errorText, String tip) {
		configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
		configControl.setToolTipText(errorText==null?"":errorText);  //$NON-NLS-1$
		configControl.setCursor(Cursors.CURSOR_HELP);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()]; 
		errorLabel.setToolTipText(tip==null?"":tip);  //$NON-NLS-1$
		errorLabel.setVisible(true);
		
		setErrorMessage(errorText);
		setPageValid(false);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}
	
	/**
	 * Looks the same as an error but uses the warning colour and only records that the page has
	 * warnings; page validity is left as it is, so the user can still go on.
	 */
	protected void signalWarning(IConfigurationControl<WASParams> configControl, String errorText, String tip) {
		setPageHasNoWarnings(false);
		configControl.setForeground(WorkbenchUtils.COLOR_WARNING);
		configControl.setToolTipText(errorText==null?"":errorText);  //$NON-NLS-1$
		configControl.setCursor(Cursors.CURSOR_HELP);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()]; 
		errorLabel.setToolTipText(tip==null?"":tip);  //$NON-NLS-1$
		errorLabel.setVisible(true);
		
		setErrorMessage(errorText);
		//NB: Do not set the page to be invalid
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	/**
	 * Both navigation checks rely only on the validity flag kept by the methods below.
	 */
	public boolean canFlipToNextPage() {
		return isPageValid();
	}

	public boolean isPageComplete() {
		return isPageValid();
	}
	
	protected IConfigurationListener configurationListener 
			= new IConfigurationListener () {
				// Called for each change to a field: an invalid text shows that field's broken
				// rule, and a valid one clears its mark and rechecks the page.
				public void handleEvent(IConfigurationControl control) {
                	if (!control.isTextValid()) {
                		handleInvalidConfigurationControl(control);
                	} else {
                		handleValidConfigurationControl(control);
                	}
				}
			};
			
	protected SelectionListener browseListener =  new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);			
		}

		public void widgetSelected(SelectionEvent e) {
			// The folder dialog opens at the current path text, and a null result (the dialog was
			// cancelled) leaves the field as it is.
			if (e.getSource().equals(browseWASPathBtn)) {
				String newPath = WorkbenchUtils.browseForFolder(
						configControls[WASParams.WAS_PATH.ordinal()].getText().trim());
				if (newPath != null) {
					configControls[WASParams.WAS_PATH.ordinal()].setText(newPath);
				}
			}
		}
	};

	protected void hideAllErrors() {
		// Resets every row and then marks the page valid and free of warnings. Callers that need
		// real validity must run a check afterwards.
		setPageHasNoWarnings(true);
		for (int i=0; i<WASParams.values().length; i++) {
			configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
			tipLabels[i].setToolTipText(""); //$NON-NLS-1$
			tipLabels[i].setVisible(false);
		}
		setErrorMessage(null);
		setPageValid(true);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}	
	
	public void performValidation() {
		// Clearing first means that with auto config off the page remains valid, since the
		// runnable returns before any check is made.
		hideAllErrors();
		Runnable runnable = new Runnable() {

			public void run() {
				if (!isWASAutoConfigEnabled()) {
					// Always pass the validation if the WAS Auto config is not enabled
					return;
				}
				
				// The rule check runs first, but the folder check below runs whatever its result,
				// so a folder error can replace a rule error that is already shown on the path
				// field.
				setPageValid(areAllValid(true));

				try {
					ConfigRuntimeUtils.WASPathStatus status = ConfigRuntimeUtils.getWASPathStatus(
									configControls[WASParams.WAS_PATH.ordinal()].getText().trim());
					// Each of the three failing statuses re-enables the browse button and shows
					// its own message on the path field; any other status leaves the result of the
					// rule check in place.
					if (ConfigRuntimeUtils.WASPathStatus.EMPTY == status) {
						browseWASPathBtn.setEnabled(true);
						signalError(configControls[WASParams.WAS_PATH.ordinal()], 
									Messages.RRCWASEmptyDirectory_Error, 
									Messages.EmptyDirectory_Tip);
					} else if (ConfigRuntimeUtils.WASPathStatus.MISSING_BIN_SUBDIR == status) {
						browseWASPathBtn.setEnabled(true);
						// The literal "server" fills the placeholder in both the message and its
						// tip.
						signalError(configControls[WASParams.WAS_PATH.ordinal()], 
								NLS.bind(Messages.RRCMissingWASFolder_Error, "server"), //$NON-NLS-1$
								NLS.bind(Messages.MissingWASFolder_Tip, "server")); //$NON-NLS-1$
					} else if (ConfigRuntimeUtils.WASPathStatus.MISSING_CRITICAL_FILES == status) {
						browseWASPathBtn.setEnabled(true);
						signalError(configControls[WASParams.WAS_PATH.ordinal()], 
								Messages.RRCMissingWASCriticalFiles_Error, 
								Messages.MissingWASCriticalFiles_Tip);
					} 
				}
				catch (Exception e) {
					// A failure during the folder check is logged and shown as a path error, which
					// leaves the page invalid.
					RRCLogger.error(e.getMessage(), e);
					browseWASPathBtn.setEnabled(true);
					signalError(configControls[WASParams.WAS_PATH.ordinal()], 
							Messages.RRCExceptionDuringCheckWASPath_Error, 
							Messages.ExceptionDuringCheckPath_Tip);
				}
			}
		};
		
		Shell shell = WorkbenchUtils.getShell();
		// syncExec runs the checks on the display's UI thread and blocks the caller until they
		// finish, so the validity flag is settled when this method returns.
		shell.getDisplay().syncExec(runnable);
	}

}
