/*
 * Wizard page that collects the JRS server URL, a functional user name and that user's password
 * entered twice, validates each field and keeps the page's completion state in step with the
 * results. Static tables indexed by RRCServerParams ordinal hold each field's default, rule set,
 * label and tip. createControl builds one row per parameter and seeds each text field from the
 * workbench preference store or from the defaults. Events from the text fields reach
 * configurationListener, which checks the field's own rules and, for the two password fields,
 * whether they match, then routes to signalError or handleValidConfigurationControl. Both of these
 * update the per-field tip label, the page message and the wizard buttons, and performValidation
 * re-checks every field at once.
 */
package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.controls.CfgLabel;
import com.ibm.rdm.app.config.ui.controls.IConfigurationControl;
import com.ibm.rdm.app.config.ui.controls.IConfigurationListener;
import com.ibm.rdm.app.config.ui.controls.TextField;
import com.ibm.rdm.app.config.ui.util.CfgRuleFactory;
import com.ibm.rdm.app.config.ui.util.Cursors;
import com.ibm.rdm.app.config.ui.util.ICfgRule;
import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class RRCServerSettingsWizardPage extends ConfigWizardPage implements IWizardPage {

	/**
	 * The ordinals of these constants index every per-field array and list in the page, so the
	 * constant order fixes the row order on screen and must stay in step with the static tables
	 * below.
	 */
	public static enum RRCServerParams {
		RRC_JRS_URL,
		RRC_JRS_FUNCTIONAL_USER,
		RRC_JRS_FUNCTIONAL_PSWD,
		RRC_JRS_FUNCTIONAL_PSWD2,
		;
	}

	/**
	 * Default text for each parameter, used for every field when the stored functional user name
	 * is empty.
	 */
	private static String defaultValues[] = new String[RRCServerParams.values().length];
	private static ArrayList<Set<ICfgRule>> parametersRules;
	private static String labelsValues[];
	private static String labelsTips[];

	static {
		defaultValues[RRCServerParams.RRC_JRS_URL.ordinal()] = "https://localhost:9443/jazz/";
		defaultValues[RRCServerParams.RRC_JRS_FUNCTIONAL_USER.ordinal()] = "";
		defaultValues[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()] = "";
		defaultValues[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()] = "";

		// Sets are inserted with add(index, set), which throws IndexOutOfBoundsException when the
		// index exceeds the current size, so entries must be added in ordinal order 0, 1, 2, 3 as
		// below; both password entries share the same empty set instance.
		parametersRules = new ArrayList<Set<ICfgRule>>(RRCServerParams.values().length);
		Set<ICfgRule> t_rules;

		// JRS URL
		t_rules = new HashSet<ICfgRule>();
		t_rules.add(CfgRuleFactory.createRule(ICfgRule.RuleType.VALID_URL_START));
		parametersRules.add(RRCServerParams.RRC_JRS_URL.ordinal(), t_rules);
		// JRS User
		t_rules = new HashSet<ICfgRule>();
		t_rules.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NON_EMPTY));
		t_rules.add(CfgRuleFactory.createRule(ICfgRule.RuleType.NO_INNER_SPACE));
		parametersRules.add(RRCServerParams.RRC_JRS_FUNCTIONAL_USER.ordinal(), t_rules);
		// JRS Password
		t_rules = new HashSet<ICfgRule>();
		// no rules for password
		parametersRules.add(RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal(), t_rules);
		// repeated JRS Password
		parametersRules.add(RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal(), t_rules);

		// Labels and tips are read by the loop index in createControl, which equals the
		// parameter's ordinal.
		labelsValues = new String[RRCServerParams.values().length];
		labelsValues[RRCServerParams.RRC_JRS_URL.ordinal()] = Messages.RRCServerJRSURL_Label;
		labelsValues[RRCServerParams.RRC_JRS_FUNCTIONAL_USER.ordinal()] = Messages.RRCServerJRSUser_Label;
		labelsValues[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()] = Messages.RRCServerJRSPassword_Label;
		labelsValues[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()] = Messages.RRCServerJRSConfirmPassword_Label;

		labelsTips = new String[RRCServerParams.values().length];
		labelsTips[RRCServerParams.RRC_JRS_URL.ordinal()] = Messages.RRCServerJRSURL_Label_Tip;
		labelsTips[RRCServerParams.RRC_JRS_FUNCTIONAL_USER.ordinal()] = Messages.RRCServerJRSUser_Label_Tip;
		labelsTips[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()] = Messages.RRCServerJRSPassword_Label_Tip;
		labelsTips[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()] = Messages.RRCServerJRSConfirmPassword_Label_Tip;
	}

	/**
	 * Returns the shared static array directly; its index order matches getControlsValues, so the
	 * two arrays pair up entry by entry.
	 */
	public String[] getLabelsValues() {
		return labelsValues;
	}

	/**
	 * Builds one entry per control in ordinal order from the trimmed field text, or a fixed mask
	 * for both password fields when passwordAreMasked is true; masked, it yields {url, user,
	 * "********", "********"}. Requires createControl to have filled configControls first.
	 */
	public String[] getControlsValues(boolean passwordAreMasked) {
		String[] values = new String[configControls.length];
		for (int i = 0; i < configControls.length; i++) {
			if (passwordAreMasked
					&& (RRCServerParams.values()[i] == RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD || RRCServerParams
							.values()[i] == RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2)) {
				values[i] = "********";
			} else {
				values[i] = configControls[i].getText().trim();
			}
		}
		return values;
	}

	/**
	 * Filled by createControl with one control per parameter at its ordinal; the array is created
	 * raw and cast because Java cannot create arrays of a parameterized type.
	 */
	@SuppressWarnings("unchecked")
	private IConfigurationControl<RRCServerParams>[] configControls = (IConfigurationControl<RRCServerParams>[]) new IConfigurationControl[RRCServerParams
			.values().length];
	/**
	 * Tip label placed beside each field, indexed the same way, and shown only while that field
	 * carries an error or warning.
	 */
	private Label tipLabels[] = new Label[RRCServerParams.values().length];

	/**
	 * Creates a new wizard page.
	 * 
	 * @param pageName
	 *            the name of this page
	 */
	protected RRCServerSettingsWizardPage(final String pageName) {
		super(pageName);
	}

	public void createControl(final Composite parent) {

		// Saved values are read from this store, keyed by each parameter's enum name.
		final IPreferenceStore store = PlatformUI.getPreferenceStore();

		Composite rrcComposite = new Composite(parent, SWT.NONE);
		// Three-column grid: top spans the whole first row, left, the group and right share the
		// second row, and bottom takes the first cell of the third, so the group sits between two
		// filler composites.
		rrcComposite.setLayout(new GridLayout(3, false));
		rrcComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite top = new Composite(rrcComposite, 4);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		top.setLayoutData(gd);

		Composite left = new Composite(rrcComposite, 4);
		left.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group rrcGroup = new Group(rrcComposite, SWT.NONE);
		final GridLayout gl = new GridLayout();
		rrcGroup.setLayout(gl);
		rrcGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		rrcGroup.setText(Messages.RRCServer_Group);

		Composite right = new Composite(rrcComposite, 4);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite bottom = new Composite(rrcComposite, 4);
		bottom.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite mainComposite = new Composite(rrcGroup, SWT.NONE);
		// Each parameter takes one row: its label composite spans one column and its values
		// composite the other two.
		GridLayout gridLayout = new GridLayout(3, false);
		mainComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		mainComposite.setLayoutData(gridData);

		for (int i = 0; i < RRCServerParams.values().length; i++) {

			Composite labelsComp = new Composite(mainComposite, SWT.NONE);
			labelsComp.setLayout(new GridLayout());
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 1;
			labelsComp.setLayoutData(gridData);

			CfgLabel<RRCServerParams> label = new CfgLabel<RRCServerParams>(labelsComp, 256, labelsValues[i],
					labelsTips[i]);
			label.setCursor(Cursors.CURSOR_HELP);
			label.addMouseListener(mouseListener);

			Composite valuesComp = new Composite(mainComposite, SWT.NONE);
			// Two equal columns: the text field first, then its tip label.
			valuesComp.setLayout(new GridLayout(2, true));
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			valuesComp.setLayoutData(gridData);

			// Evaluated the same way on every row: if no functional user name is stored, every
			// field starts from defaultValues; otherwise every field, passwords included, starts
			// from its stored value.
			boolean isUserPrefJRSUserNameempty = "".equals(store.getString(RRCServerParams.RRC_JRS_FUNCTIONAL_USER
					.toString()));

			// The final flag is true only for the two password parameters.
			configControls[i] = new TextField<RRCServerParams>(RRCServerParams.values()[i], valuesComp,
					isUserPrefJRSUserNameempty ? RRCServerSettingsWizardPage.defaultValues[i] : store
							.getString(RRCServerParams.values()[i].toString()), RRCServerSettingsWizardPage.parametersRules
							.get(i), (RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD == RRCServerParams.values()[i])
							|| (RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2 == RRCServerParams.values()[i]));
			configControls[i].addListener(configurationListener);
			// save the only time when this is known
			if (COLOR_DEFAULT_FOREGROUND == null) {
				// Kept so handleValidConfigurationControl and hideAllErrors can restore the normal
				// color after an error or warning color was applied.
				COLOR_DEFAULT_FOREGROUND = configControls[i].getForeground();
			}
			tipLabels[i] = new Label(valuesComp, 257);
			tipLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			tipLabels[i].setForeground(WorkbenchUtils.COLOR_INFO);
			tipLabels[i].setText(Messages.Tip_Label);
			tipLabels[i].setCursor(Cursors.CURSOR_HELP);
			// Stays hidden until signalError or signalWarning shows it.
			tipLabels[i].setVisible(false);
			tipLabels[i].addMouseListener(mouseListener);
		}
		setControl(rrcComposite);

	}

	/**
	 * Checks controls in ordinal order and stops at the first one whose own rules fail, then
	 * checks that the trimmed passwords match, so "abc " and "abc" count as equal. With set true,
	 * each failure is painted through handleInvalidConfigurationControl or signalError, which also
	 * mark the page invalid; with set false, the page is only marked invalid. A true result does
	 * not itself mark the page valid.
	 */
	@Override
	public boolean areAllValid(final boolean set) {
		for (int i = 0; i < RRCServerParams.values().length; i++) {
			if (configControls[i] instanceof IConfigurationControl) {
				if (!configControls[i].isTextValid()) {
					if (set) {
						handleInvalidConfigurationControl(configControls[i]);
					} else {
						setPageValid(false);
					}
					return false;
				}
			}
		}
		IConfigurationControl<RRCServerParams> pswd = configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()];
		IConfigurationControl<RRCServerParams> pswd2 = configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()];
		// Before any control exists, the instanceof test above skips every null entry and these
		// null checks skip the comparison, so the method returns true; on a mismatch, both
		// password fields get the same message.
		if (pswd != null && pswd2 != null && !pswd.getText().trim().equals(pswd2.getText().trim())) {
			if (set) {
				signalError(pswd, Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
						Messages.RepeatedPasswordNotEqual_Tip);
				signalError(pswd2, Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
						Messages.RepeatedPasswordNotEqual_Tip);
			} else {
				setPageValid(false);
			}
			return false;
		}
		return true;
	}

	/**
	 * Takes the message and extra info from the rule the control reports as broken, turning null
	 * into empty text, and shows them through signalError.
	 */
	@SuppressWarnings("unchecked")
	protected void handleInvalidConfigurationControl(final IConfigurationControl<RRCServerParams> configControl) {
		String errorText = (configControl.getBrokenRule().getErrorText() == null) ? ""
				: configControl.getBrokenRule().getErrorText();
		String tip = (configControl.getBrokenRule().getErrorExtraInfo() == null) ? ""
				: configControl.getBrokenRule().getErrorExtraInfo();
		signalError(configControl, errorText, tip);
	}

	/**
	 * Clears one control's error state and the page message, then re-runs areAllValid(true). If
	 * another field is still invalid, its error is painted again and the page stays invalid;
	 * otherwise the page becomes valid. The wizard buttons and message area are refreshed last so
	 * they reflect that result.
	 */
	@SuppressWarnings("unchecked")
	protected void handleValidConfigurationControl(final IConfigurationControl<RRCServerParams> configControl) {
		configControl.setForeground(COLOR_DEFAULT_FOREGROUND);
		configControl.setToolTipText("");
		configControl.setCursor(null);
		tipLabels[configControl.getFieldType().ordinal()].setVisible(false);

		setErrorMessage(null);
		setMessage(getDescription(), IMessageProvider.NONE);
		setPageValid(areAllValid(true));
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	/**
	 * Paints the control in the error color with the error as its tool tip, shows its tip label
	 * with the extra info as tool tip, sets the page error message and marks the page invalid.
	 * Null texts become empty text on the control and the label.
	 */
	@SuppressWarnings("unchecked")
	protected void signalError(final IConfigurationControl<RRCServerParams> configControl, final String errorText,
			final String tip) {
		configControl.setForeground(WorkbenchUtils.COLOR_ERROR);
		configControl.setToolTipText(errorText == null ? "" : errorText);
		configControl.setCursor(Cursors.CURSOR_HELP);
		configControl.setEnabled(true);
		Label errorLabel = tipLabels[configControl.getFieldType().ordinal()];
		errorLabel.setToolTipText(tip == null ? "" : tip);
		errorLabel.setVisible(true);
		setErrorMessage(errorText);
		setPageValid(false);
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
	}

	/**
	 * Both navigation checks depend only on the stored validity flag, which the handlers in this
	 * class keep current.
	 */
	public boolean canFlipToNextPage() {
		return isPageValid();
	}

	public boolean isPageComplete() {
		return isPageValid();
	}

	/**
	 * Receives each text field's validation event. A field that breaks its own rules is flagged at
	 * once. A password field that passes is compared, trimmed, with the other password field, and
	 * the two are flagged together or cleared together, so a fix typed into either one also clears
	 * the error on its partner. Any other passing field is simply cleared.
	 */
	@SuppressWarnings("unchecked")
	protected IConfigurationListener configurationListener = new IConfigurationListener() {

		public void handleEvent(final IConfigurationControl control) {
			if (!control.isTextValid()) {
				// in case of a single control validation error
				// we can handle the error right now, with no need of further information
				handleInvalidConfigurationControl(control);
			} else {
				// in case of a string that is valid per the individual rules we need to
				// put the control that uses it into relation with other controls that
				// use the same string
				if (control.equals(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()])) {
					if (!control.getText().trim()
							.equals(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()].getText().trim())) {
						signalError(control, Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
								Messages.RepeatedPasswordNotEqual_Tip);
						// this time I signal error on the second control too
						signalError(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()],
								Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
								Messages.RepeatedPasswordNotEqual_Tip);
					} else {
						handleValidConfigurationControl(control);
						handleValidConfigurationControl(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2
								.ordinal()]);
					}
				} else if (control.equals(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD2.ordinal()])) {
					if (!control.getText().trim()
							.equals(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()].getText().trim())) {
						signalError(control, Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
								Messages.RepeatedPasswordNotEqual_Tip);
						// this time I signal error on the second control too
						signalError(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()],
								Messages.RRCRRCServerRepeatedPasswordNotEqual_Error,
								Messages.RepeatedPasswordNotEqual_Tip);
					} else {
						handleValidConfigurationControl(control);
						handleValidConfigurationControl(configControls[RRCServerParams.RRC_JRS_FUNCTIONAL_PSWD.ordinal()]);
					}
				} else {
					// if it's valid per se, and it has no relations with other controls
					// then it's always valid
					handleValidConfigurationControl(control);
				}
			}
		}
	};

	/**
	 * Resets every field's color and tip label, clears the page error and marks the page valid and
	 * free of warnings, so a full re-check starts from a clean state.
	 */
	protected void hideAllErrors() {
		// there are no warnings to hide aside from errors here
		setPageHasNoWarnings(true);
		for (int i = 0; i < RRCServerParams.values().length; i++) {
			configControls[i].setForeground(COLOR_DEFAULT_FOREGROUND);
			tipLabels[i].setToolTipText("");
			tipLabels[i].setVisible(false);
		}
		setErrorMessage(null);
		setPageValid(true);
	}

	/**
	 * Clears all error marks, then runs areAllValid(true) through syncExec on the workbench
	 * shell's display, so the widget calls happen on the UI thread and the caller waits until the
	 * check has finished.
	 */
	public void performValidation() {
		hideAllErrors();
		Runnable runnable = new Runnable() {
			public void run() {
				setPageValid(areAllValid(true));
			}
		};
		WorkbenchUtils.getShell().getDisplay().syncExec(runnable);
	}

	/**
	 * Shows the same marks as signalError but in the warning color. It records that the page has
	 * warnings without marking the page invalid, so canFlipToNextPage and isPageComplete are not
	 * changed by it.
	 */
	@SuppressWarnings("unchecked")
	protected void signalWarning(IConfigurationControl<RRCServerParams> configControl, String errorText, String tip) {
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
}
