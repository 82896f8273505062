/*
 * A wizard page that collects the Oracle database connection and storage settings: host, global
 * name, net service, port, admin user and password, JDBC driver folder, and two tablespaces. The
 * ORADataParams enum orders the fields, and its ordinals index every per-field array: defaults,
 * rule sets, label texts, tips, controls and tip labels. createControl builds one labelled text
 * field per parameter, taking its value from the preference store or the default. Each edit goes
 * through configurationListener to signalError or a reset. performValidation adds live database
 * and port checks on the UI thread and sets page validity and schemaExists for callers.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.controls.CfgLabel;
import com.ibm.rdm.app.config.ui.controls.IConfigurationControl;
import com.ibm.rdm.app.config.ui.controls.IConfigurationListener;
import com.ibm.rdm.app.config.ui.controls.TextField;
import com.ibm.rdm.app.config.ui.util.CfgRuleFactory;
import com.ibm.rdm.app.config.ui.util.ConfigRuntimeUtils;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class OracleDataSettingsWizardPage extends ConfigWizardPage implements IWizardPage {
	
	// enum fields in the order they will appear in the controls array
	public enum ORADataParams {
		ORA_DATA_SERVER,
		ORA_DATA_DB_GLOBAL_NAME,
		ORA_DATA_NET_SERVICE,
		ORA_DATA_PORT,
		ORA_DATA_ADMIN_USER,
		ORA_DATA_ADMIN_PSWD,
		ORA_DATA_JDBC_PATH,
		ORA_DATA_TABLESPACE,
		ORA_DATA_TEMP_TABLESPACE
	}
	
	/**
	 * Filled by the first static block, which runs after this initializer because it comes later
	 * in the source. An entry is used only when the preference store holds an empty string for
	 * that key.
	 */
	private static String[] defaultValues = new String[ORADataParams.values().length]; // always derived from ORADataParams
	/**
	 * One rule set per parameter, indexed by ordinal and handed to each TextField for its own
	 * validation.
	 */
	private static ArrayList<Set<ICfgRule>> parametersRules;
	private static String[] labelsValues;		// The labels' texts
	private static String[] labelsTips;			// The labels' tips
	/**
	 * Filled by createControl, so methods that index it must not run before the page's controls
	 * exist.
	 */
	private IConfigurationControl<ORADataParams>[] configControls = new IConfigurationControl[ORADataParams.values().length];
	/**
	 * Per-field marker labels, hidden until signalError or signalWarning shows them with the tip
	 * as their tooltip.
	 */
	private Label[] tipLabels = new Label[ORADataParams.values().length];
	
	private Button browseJDBCPathButton;

    /**
     * Set by performValidation: reset to false on each run, and set to true only when the
     * connection works and the schema is found.
     */
    private boolean schemaExists;
    
    public boolean schemaExists() {
        return schemaExists;
    }
    
    public void setSchemaExists(boolean schemaExists) {
        this.schemaExists = schemaExists;
    }
    
    public String[] getLabelsValues() {
		return labelsValues;
	}	
	
	/**
	 * Returns the trimmed text of each field in enum order. With masking on, the password slot at
	 * index 5 becomes eight asterisks whatever was typed, so the result can be shown or logged
	 * without the secret.
	 */
	public String[] getControlsValues(boolean maskPasswords) {
		String [] values = new String[configControls.length]; 
		for (int i = 0; i < configControls.length; i++)
			if (maskPasswords && ORADataParams.values()[i] == ORADataParams.ORA_DATA_ADMIN_PSWD)
				values[i] = "********"; //$NON-NLS-1$
			else
				values[i] = configControls[i].getText().trim();
		return values;
	}

	/**
	 * Constructor for OracleDataSettingsWizardPage.
	 */
	protected OracleDataSettingsWizardPage(String pageName) {
		super(pageName);
	}
	/**
	 * Create the controls
	 */
	public void createControl(Composite parent) {
		
		// Earlier entered values are read back from the workbench preference store, keyed by the
		// enum constant's name.
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		
		Composite oraComposite = new Composite(parent, SWT.NONE);
        // Three outer columns, with empty composites on both sides of the group, place the
        // settings group in the middle of the page.
        oraComposite.setLayout(new GridLayout(3, false)); 
        oraComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Add the composite into the left cell
        Composite left = new Composite(oraComposite, SWT.SHADOW_IN);
        left.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Group oraGroup = new Group(oraComposite, SWT.NULL);
		GridLayout gl = new GridLayout();
		oraGroup.setLayout(gl);
		oraGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		oraGroup.setText(Messages.ORAData_Group);
        
        // Add the composite into the right cell
        Composite right = new Composite(oraComposite, SWT.SHADOW_IN);
        right.setLayoutData(new GridData(GridData.FILL_BOTH));
        
		Composite mainComposite = new Composite(oraGroup, SWT.NONE);
		// Each parameter takes one row: its label in the first column, and its value composite
		// spanning the other two.
		GridLayout gridLayout = new GridLayout(3, true);   // 3 columns, all with the same width
		mainComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayoutData(gridData);
		
		// Initial values come from the preference store, falling back to the defaults
		for (int i = 0; i < ORADataParams.values().length; i++) {
			
			Composite labelsComp = new Composite(mainComposite, SWT.NONE);
			gl = new GridLayout();
			gl.marginHeight = 2;	// by default it is set to 5 pixels
			labelsComp.setLayout(gl);
				
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 1;
			labelsComp.setLayoutData(gridData);
			CfgLabel<ORADataParams> label = new CfgLabel<ORADataParams>(labelsComp, 256, labelsValues[i], labelsTips[i]);
			label.setCursor(Cursors.CURSOR_HELP);
			label.addMouseListener(mouseListener);
				
			// The value composite splits into two equal columns: the text field, then either the
			// tip label or a composite holding the browse button and tip label.
			Composite valuesComp = new Composite(mainComposite, SWT.NONE);
			gl = new GridLayout(2, true);
			gl.marginHeight = 2;	// by default it is set to 5 pixels
			valuesComp.setLayout(gl);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			valuesComp.setLayoutData(gridData);
			
			// An empty stored string counts as unset. If the store holds nothing for ORA_DATA_PORT
			// the field shows 1521, and if it holds 1522 it shows 1522. The last argument is true
			// only for the admin password field.
			configControls[i] = new TextField<ORADataParams>(
					ORADataParams.values()[i],
					valuesComp, 
					"".equals(store.getString(ORADataParams.values()[i].toString())) ? defaultValues[i] : store.getString(ORADataParams.values()[i].toString()),//$NON-NLS-1$
							parametersRules.get(i),
							(ORADataParams.ORA_DATA_ADMIN_PSWD == ORADataParams.values()[i]));
			
			// Every text change goes through configurationListener, which either signals the
			// broken rule or clears the field's error state.
			configControls[i].addListener(configurationListener);
			
			// The first control's foreground is saved as the normal colour, which hideAllErrors
			// and handleValidConfigurationControl later restore.
			if (COLOR_DEFAULT_FOREGROUND == null) // initialize only once
				COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
			
			Composite browseComp = null;
			
			// Only the JDBC path row gets a browse button, and its tip label goes inside the
			// button's composite instead of straight into the value composite.
			if (i == ORADataParams.ORA_DATA_JDBC_PATH.ordinal()) {
				//JDBC drivers location - with a browse button next to the text field
				browseComp = new Composite(valuesComp, SWT.NONE);
				GridLayout browseGrid = new GridLayout(2,false);
				browseGrid.marginHeight=0;
				browseGrid.marginWidth=0;
				browseComp.setLayout(browseGrid);
				browseJDBCPathButton = new Button(browseComp, SWT.PUSH);
				browseJDBCPathButton.setText(Messages.PathBrowse_Button);
				browseJDBCPathButton.addSelectionListener(browseListener);
			}
			
			tipLabels[i] = new Label(browseComp == null ? valuesComp : browseComp, 257);
			tipLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);	
			tipLabels[i].setText(Messages.Tip_Label);
			tipLabels[i].setCursor(Cursors.CURSOR_HELP);
			tipLabels[i].setVisible(false);
			tipLabels[i].addMouseListener(mouseListener);
			
		}
		
		// set the composite as the control for this page
		setControl(oraComposite);
	}
	
	/**
	 * Both navigation checks use only isPageValid, so warnings such as an existing schema or an
	 * inactive port never block Next or Finish.
	 */
	public boolean canFlipToNextPage() {
    	return isPageValid();
    }
	
	public boolean isPageComplete(){
		return isPageValid();
    }
	
	/**
	 * the control listener
	 */
	protected IConfigurationListener configurationListener = new IConfigurationListener() {
		// Routes each change event by the control's own rule check: the first broken rule is
		// reported, and a passing field resets its error display and rechecks the whole page.
		@SuppressWarnings("unchecked")
		public void handleEvent(IConfigurationControl control) {
			if (!control.isTextValid()) {
				handleInvalidConfigurationControl(control);
 			} else {
 				handleValidConfigurationControl(control);
 			}
		}
	};
	
	/**
	 * Clears every field's colour, tip and marker, and both the error and warning state, then
	 * marks the page valid. Later checks must run after it to set validity again.
	 */
	protected void hideAllErrors(){
		setPageHasNoWarnings(true);
		for (int i = 0; i < ORADataParams.values().length; i++) {
			configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
			tipLabels[i].setToolTipText(""); //$NON-NLS-1$
			tipLabels[i].setVisible(false);
		} 
		setErrorMessage(null);
		setPageValid(true); //errors were cleared
	}
	
	/**
	 * Additional validation based on the schema name and Oracle schema checking
	 */
	public void performValidation(final String schema){
        // Runs outside the Runnable, so any old errors are cleared before the database checks
        // start.
        hideAllErrors();
        
        // The checks run in a fixed order: field rules, connection, schema, then local port. Each
        // signal overwrites the page message, so the last problem found is the one shown.
        Runnable runnable = new Runnable() {
    	public void run() {
		        // Field rule failures are recorded here, but the database checks below still run.
		        setPageValid(areAllValid(true));
		        setSchemaExists(false);
	        	 //
	        	 // Oracle DB validations
	        	 //
		        String[] msg = { "" };
		        // msg is a one-element array passed into each DBUtils call, and msg[0] is bound
		        // into the error text. The schema check runs only after a successful connection
		        // test, and a found schema counts as a warning, not an error.
		        try {
		           	if (!DBUtils.canUserConnect(
		           			configControls[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()].getText().trim(),
		           			configControls[ORADataParams.ORA_DATA_ADMIN_USER.ordinal()].getText().trim(),
		           			configControls[ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal()].getText().trim(),
		           			msg)) {
		        		signalError(
		        				configControls[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()], 
		        				NLS.bind(Messages.RRCCouldNotConnectToOracleDatabase_Error, msg[0]), 
		        				Messages.CouldNotConnectToOracleDatabase_Tip);
		        	} else {
		        		 // Once we have a valid oracle connection - check whether the given schema name
		       		    // already exists in the Oracle DB. If it does - flag a warning.
		       		    if (DBUtils.doesSchemaExist(
		       		    		configControls[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()].getText().trim(),
		       		    		configControls[ORADataParams.ORA_DATA_ADMIN_USER.ordinal()].getText().trim(),
		       		    		configControls[ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal()].getText().trim(),
		       		    		schema,msg)) {
		       		    	// the Oracle schema already exists - display a warning
		       		    	setSchemaExists(true);
		       		    	
		       		    	// A warning leaves page validity as it is, so an existing schema does
		       		    	// not stop the wizard.
		       		    	signalWarning(configControls[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()], 
		       		    			Messages.RRCOracleSchemaExists_Warning, 
		       		    			Messages.OracleSchemaExists_Tip);
		       		    }
		        	}
		         } catch (Exception e) {
		        	 	// A failing connection or schema check, such as a driver or network
		        	 	// exception, is logged and reported on the net service field like a failed
		        	 	// connection.
		        	 	RRCLogger.error(e.getMessage(), e);
		        		signalError(
		        				configControls[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()], 
		        				NLS.bind(Messages.RRCCouldNotConnectToOracleDatabaseException_Error, msg[0]), 
		        				Messages.CouldNotConnectToOracleDatabase_Tip);
		        	}
		         //
		        // Last - check if the given Oracle port is active.
		        // This is done ONLY if the Oracle DB host is local.
		        //
		        try {
		        	// The port probe runs only for a local host, because it tests a port on this
		        	// machine.
		        	boolean localDataHost = ConfigRuntimeUtils.isHostLocal(configControls[ORADataParams.ORA_DATA_SERVER.ordinal()].getText().trim());
		        	if (localDataHost) {
		        		//DB is local - check if given port is active
		        		String port = configControls[ORADataParams.ORA_DATA_PORT.ordinal()].getText().trim();
		            	// Non-numeric port text makes the Integer constructor throw
		            	// NumberFormatException, which the catch below reports on the server
		            	// field.
		            	if (!SysUtils.isThePortActive(new Integer(port))){
		            		signalWarning(configControls[ORADataParams.ORA_DATA_PORT.ordinal()], 
		            						Messages.RRCInactiveOraclePort_Error, 
		            						Messages.InactivePort_Tip);
		            	}
		        	}
		        } catch(Exception e2){
                	// A failing host or port check is logged, then shown as an error, so the page
                	// becomes invalid.
                	RRCLogger.error(e2.getMessage(), e2);
		        	signalError(configControls[ORADataParams.ORA_DATA_SERVER.ordinal()],
		        			NLS.bind(com.ibm.rdm.app.config.ui.util.Messages.RRCCannotCheckOracleHost_Warning, e2.getMessage()),
		        			Messages.OracleSchemaExists_Tip);
		        }
    	}};
    	
    	// syncExec runs the checks on the display thread and blocks the caller until they finish,
    	// so schemaExists and page validity are set when this method returns.
    	WorkbenchUtils.getShell().getDisplay().syncExec(runnable);
	}
	
	@Override
	public boolean areAllValid(boolean refreshFields) {
		// Stops at the first invalid field in enum order. If the port is abc and the password is
		// empty, only the port at index 3 is reported.
		for (int i = 0; i < ORADataParams.values().length; ++i) {
			// The instanceof check is false for an unset slot, so an unset slot is skipped, not
			// dereferenced.
			if ((configControls[i] instanceof IConfigurationControl) && 
				!configControls[i].isTextValid()) {
				// With refreshFields the broken rule is shown on screen, which also marks the page
				// invalid through signalError. Without it only the validity flag changes.
				if (refreshFields) {
					handleInvalidConfigurationControl(configControls[i]);
				}
				else
					setPageValid(false);
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Signals the rule broken by the given control as an error
	 */
	protected void handleInvalidConfigurationControl(IConfigurationControl<ORADataParams> control) {
		// A missing error text or extra info becomes an empty string, so the tooltip and tip label
		// are never handed null.
		String errorText = (control.getBrokenRule().getErrorText() == null) ? "" : control.getBrokenRule().getErrorText();
		String tip = (control.getBrokenRule().getErrorExtraInfo() == null) ? "" : control.getBrokenRule().getErrorExtraInfo();
		signalError(control, errorText, tip);
	}
	
	@SuppressWarnings("unchecked")
	protected void handleValidConfigurationControl(IConfigurationControl<ORADataParams> configControl) {
		// Resets only this control's error display. Other fields keep their markers until their
		// own events or hideAllErrors clear them.
		configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
		configControl.setToolTipText(""); //$NON-NLS-1$
		configControl.setCursor(null);
		// The field type's ordinal finds this control's tip label in the parallel array.
		tipLabels[configControl.getFieldType().ordinal()].setVisible(false);
		setErrorMessage(null);
		setMessage(getDescription(), IMessageProvider.NONE);
		// Rechecks every field: if another field still breaks a rule, its error is shown again and
		// the page stays invalid.
		setPageValid(areAllValid(true)); //this means the error is cleared
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}
	
	/**
	 * Marks one field as failing with the error colour, tooltip and visible tip marker, shows the
	 * text as the page error, and makes the page invalid. The wizard buttons and message are
	 * refreshed at once so Next and Finish follow the new state.
	 */
	protected void signalError(IConfigurationControl<ORADataParams> configControl, String errorText, String tip){
		configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
		configControl.setToolTipText(errorText == null ? "" : errorText); //$NON-NLS-1$;
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip == null ? "" : tip); //$NON-NLS-1$
		errorLabel.setVisible(true);	
		setErrorMessage(errorText);
		// The page stays invalid until hideAllErrors or a later areAllValid pass sets it valid
		// again.
		setPageValid(false); 
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}
	
	/**
	 * Same display as signalError but in the warning colour, and page validity is left unchanged.
	 */
	protected void signalWarning(IConfigurationControl<ORADataParams> configControl, String errorText, String tip){
		// Records that a warning is showing; hideAllErrors clears this flag.
		setPageHasNoWarnings(false);
		configControl.setForeground(WorkbenchUtils.COLOR_WARNING);
		configControl.setToolTipText(errorText == null ? "" : errorText); //$NON-NLS-1$;
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip == null ? "" : tip); //$NON-NLS-1$
		errorLabel.setVisible(true);	
		// The warning text goes into the page's error message slot, replacing any earlier error
		// text while the validity flag stays as it was.
		setErrorMessage(errorText);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}
	
	/**
	 * This creates the SelectionListener associated with the 
	 * browse JDBC Path button 
	 */
	protected SelectionListener browseListener = new SelectionListener() {
		// Default selection is handled the same way as a plain click.
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}
		public void widgetSelected(SelectionEvent e) {
			if (e.getSource().equals(browseJDBCPathButton)){
				// The folder dialog opens at the current path text. A null result leaves the field
				// unchanged.
				String newPath = WorkbenchUtils.browseForFolder(configControls[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()].getText().trim());
				if (newPath != null)
					configControls[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()].setText(newPath);
			}
		}
	};

	/*
	 * Static initialization
	 */
	static {
		// Defaults indexed by ordinal. The password and JDBC path defaults are empty, so those
		// fields fail their non-empty rule until the user fills them.
		defaultValues [ORADataParams.ORA_DATA_SERVER.ordinal()] = "localhost"; //$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_DB_GLOBAL_NAME.ordinal()] = "ORCL"; //$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_NET_SERVICE.ordinal()] = "ORCL"; //$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_PORT.ordinal()] = "1521"; //$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_ADMIN_USER.ordinal()] ="system";//$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal()] ="";//$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_JDBC_PATH.ordinal()] =""; //$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_TABLESPACE.ordinal()] ="USERS";//$NON-NLS-1$
		defaultValues [ORADataParams.ORA_DATA_TEMP_TABLESPACE.ordinal()] ="TEMP";//$NON-NLS-1$
	}
	
	/*
	 * 	Static initialization
	 */
	static {
		Set<ICfgRule> ruleSet;
		// ArrayList.add with an index inserts at that position, so the sets must be added in
		// ordinal order. Out of order they would shift or throw IndexOutOfBoundsException.
		parametersRules = new ArrayList<Set<ICfgRule>>(ORADataParams.values().length);
		
		// Oracle Host
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		// The host may not be empty or contain inner spaces.
		parametersRules.add(ORADataParams.ORA_DATA_SERVER.ordinal(),ruleSet);

		// Oracle DB Global Name
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		parametersRules.add(ORADataParams.ORA_DATA_DB_GLOBAL_NAME.ordinal(),ruleSet);
		
		// Oracle DB Net Service
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		parametersRules.add(ORADataParams.ORA_DATA_NET_SERVICE.ordinal(),ruleSet);
		
		// Oracle Server Port Number
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.VALID_PORT_NO));
		// The port's only check is the port-number rule.
		parametersRules.add(ORADataParams.ORA_DATA_PORT.ordinal(),ruleSet);

		// Oracle DBA
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.FIRST_CHAR_LETTER));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NO_INNER_SPACE));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		ruleSet.add(CfgRuleFactory.createRule(RuleType.DB_NAME_LIMITS));
		// The admin user must be non-empty, start with a letter, contain no inner spaces and stay
		// within the database name limits.
		parametersRules.add(ORADataParams.ORA_DATA_ADMIN_USER.ordinal(),ruleSet);

		// Oracle DBA Password
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		parametersRules.add(ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal(),ruleSet);

		// JDBC Drivers Path
		ruleSet = new HashSet<ICfgRule>();
		ruleSet.add(CfgRuleFactory.createRule(RuleType.NON_EMPTY));
		parametersRules.add(ORADataParams.ORA_DATA_JDBC_PATH.ordinal(),ruleSet);
		
		// Tablespace and Temp-Tablespace share one empty set - accepting all values
		ruleSet = new HashSet<ICfgRule>();
		// Both tablespace fields get the same set object, so a rule added to one would apply to
		// both.
		parametersRules.add(ORADataParams.ORA_DATA_TABLESPACE.ordinal(),ruleSet);
		parametersRules.add(ORADataParams.ORA_DATA_TEMP_TABLESPACE.ordinal(),ruleSet);
		
	}

	/**
	 * Static initialization
	 */
	static {
		// Label texts by ordinal, read by createControl and returned by getLabelsValues so callers
		// can pair them with getControlsValues.
		labelsValues = new String[ORADataParams.values().length]; // always derived from ORADataParams
		labelsValues[ORADataParams.ORA_DATA_SERVER.ordinal()] = Messages.ORADataServer_Label;
		labelsValues[ORADataParams.ORA_DATA_DB_GLOBAL_NAME.ordinal()]  = Messages.ORADataDBGlobalName_Label;
		labelsValues[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()] = Messages.ORADataNetService_Label;
		labelsValues[ORADataParams.ORA_DATA_PORT.ordinal()] = Messages.ORADataPort_Label;
		labelsValues[ORADataParams.ORA_DATA_ADMIN_USER.ordinal()] = Messages.ORADataAdminUser_Label;
		labelsValues[ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal()] = Messages.ORADataAdminPassword_Label;
		labelsValues[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()] = Messages.ORAJDBCDrivers_Label;
		labelsValues[ORADataParams.ORA_DATA_TABLESPACE.ordinal()] = Messages.ORADataTablespace_Label;
		labelsValues[ORADataParams.ORA_DATA_TEMP_TABLESPACE.ordinal()] = Messages.ORADataTempTablespace_Label;
		
	}
	
	/**
	 * Static initialization
	 */
	static { 
		// Tooltip texts by ordinal, passed to each row's label in createControl.
		labelsTips = new String[ORADataParams.values().length]; // always derived from ORADataParams
		labelsTips[ORADataParams.ORA_DATA_SERVER.ordinal()] = Messages.ORADataServer_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_DB_GLOBAL_NAME.ordinal()]  = Messages.ORADataDBGlobalName_Label_Tip ;
		labelsTips[ORADataParams.ORA_DATA_NET_SERVICE.ordinal()] = Messages.ORADataNetService_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_PORT.ordinal()] = Messages.ORADataPort_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_ADMIN_USER.ordinal()] = Messages.ORADataAdminUser_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_ADMIN_PSWD.ordinal()] = Messages.ORADataAdminPassword_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_JDBC_PATH.ordinal()] = Messages.ORAJDBCDrivers_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_TABLESPACE.ordinal()] = Messages.ORADataTablespace_Label_Tip;
		labelsTips[ORADataParams.ORA_DATA_TEMP_TABLESPACE.ordinal()] = Messages.ORADataTempTablespace_Label_Tip;
	}
}
