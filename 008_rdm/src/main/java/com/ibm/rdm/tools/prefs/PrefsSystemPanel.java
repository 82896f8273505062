/*
 * Builds a preferences page with two titled sections, a numeric server wait field and a Yes/No
 * choice for forced shutdown, and moves their values to and from the containing frame's system
 * parameters. The constructor loads console colors first and then builds both sections, which read
 * those color fields, stacking them in one column. setupPageData copies the stored
 * SystemWaitServer and AllowForcedShutdown parameters into the controls, and isValidationOK writes
 * the controls back, storing the shutdown choice as the string 1 or 0. The controls are created
 * only inside the panel builders, so both data methods depend on the constructor having run first.
 */
package com.ibm.rdm.tools.prefs;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The System panel.  Contains the timeout setting and the forced shutdown setting.
 */
public class PrefsSystemPanel extends PageImplementorBase implements PrefsConstants {

	// Controls
	private NumericTextField	ntSysServerWait;
	private JLabel				lblSysServerWait;
	private JRadioButton		rbAllowYes;
	private JRadioButton		rbAllowNo;

	// Colors
	private Color				colorButtonBackground;
	/**
	 * These fields are filled by setColors and stay null when no window attributes are available;
	 * in this class only the panel background and panel text colors are applied to components.
	 */
	private Color				colorControlBackground;
	private Color				colorControlText;
	private Color				colorMarqueeBackground;
	private Color				colorPanelBackground;
	private Color				colorPanelText;
	private Color				colorStatusBackground;
	private Color				colorStatusText;

	/**
	 * Create the panel containing the timeout settings.
	 */
	private final JPanel createTimeoutPanel() {
		// The upper left panel
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("System_tbTimeouts")));

		// The text box
		ntSysServerWait = new NumericTextField();

		lblSysServerWait = new JLabel(nlsBundle.getMessage("System_lblSysWaitServer"));
		// The mnemonic is the first character of a localized message, so an empty message would
		// make charAt throw StringIndexOutOfBoundsException.
		lblSysServerWait.setDisplayedMnemonic(nlsBundle.getMessage("System_lblSysWaitServer_Mnemonic").charAt(0));

		JComponent[] components = { ntSysServerWait };
		JLabel[] labels = { lblSysServerWait };
		// The label and component arrays are kept in the same order so each label is laid out with
		// its field.
		LayoutTools.addLabelComponentRows(labels, components, panel);

		panel.setBackground(colorPanelBackground);
		lblSysServerWait.setBackground(colorPanelBackground);
		lblSysServerWait.setForeground(colorPanelText);

		return panel;
	}

	/**
	 * Create the panel containing the shutdown setting.
	 */
	private final JPanel createShutdownPanel() {
		// The lower left panel
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("System_tbAllowForced")));

		// The radio button group
		rbAllowYes = new JRadioButton(nlsBundle.getMessage("Yes"));
		rbAllowYes.setMnemonic(nlsBundle.getMessage("Yes_Mnemonic").charAt(0));
		rbAllowNo = new JRadioButton(nlsBundle.getMessage("No"));
		rbAllowNo.setMnemonic(nlsBundle.getMessage("No_Mnemonic").charAt(0));

		// Putting both buttons in one group makes them mutually exclusive, and setupPageData
		// always selects one, so exactly one is selected after loading.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(rbAllowYes);
		buttonGroup.add(rbAllowNo);

		JPanel itemPaneShutdown = new JPanel();
		// One row with zero columns lets GridLayout add a column for each button, so the two
		// buttons sit side by side at equal width.
		itemPaneShutdown.setLayout(new GridLayout(1, 0));
		itemPaneShutdown.add(rbAllowYes);
		itemPaneShutdown.add(rbAllowNo);

		panel.add(itemPaneShutdown);

		panel.setBackground(colorPanelBackground);
		itemPaneShutdown.setBackground(colorPanelBackground);
		lblSysServerWait.setBackground(colorPanelBackground);
		lblSysServerWait.setForeground(colorPanelText);
		rbAllowYes.setBackground(colorPanelBackground);
		rbAllowYes.setForeground(colorPanelText);
		rbAllowNo.setBackground(colorPanelBackground);
		rbAllowNo.setForeground(colorPanelText);

		return panel;
	}

	/**
	 * Set the initial values for the data fields.
	 */
	public void setupPageData() {
		ntSysServerWait.setText(containingFrame.getSystemParm("SystemWaitServer"));
		// Parses the stored flag as an int: 1 selects Yes, and any other number, for example 0 or
		// 2, selects No. A non-numeric value throws NumberFormatException before either button is
		// set.
		if (Integer.parseInt(containingFrame.getSystemParm("AllowForcedShutdown")) == 1)
			rbAllowYes.setSelected(true);
		else
			rbAllowNo.setSelected(true);
	}

	/**
	 * Store the entered values in the containing frame's system parameters.
	 * Always returns null.
	 */
	public Object isValidationOK() {
		//Timeout values
		containingFrame.updateSystemParm("SystemWaitServer", ntSysServerWait.getText());

		// The choice is stored as 1 for Yes and 0 for No, which is the form setupPageData reads
		// back.
		if (rbAllowYes.isSelected())
			containingFrame.updateSystemParm("AllowForcedShutdown", String.valueOf(1));
		else
			containingFrame.updateSystemParm("AllowForcedShutdown", String.valueOf(0));

		return null;
	}

	/**
	 * Get the console colors for use with this panel.
	 */
	private final void setColors() {
		WindowAttributes winAtts = GetWindowAttributes();
		// Without window attributes the method returns early, and every color field stays null.
		if (winAtts == null)
			return;

		colorMarqueeBackground = winAtts.getAppearanceColor(7);
		colorPanelText = winAtts.getAppearanceColor(3);
		colorPanelBackground = winAtts.getAppearanceColor(2);
		colorStatusText = winAtts.getAppearanceColor(6);
		colorStatusBackground = winAtts.getAppearanceColor(5);
		colorButtonBackground = TWGConsoleColor.getButtonColor();
		colorControlBackground = TWGConsoleColor.getControlColor();
		colorControlText = TWGConsoleColor.getControlTextColor();
	}

	/**
	 * System panel constructor.
	 *
	 * @param	mgr	Template manager
	 */
	public PrefsSystemPanel(TemplateManager mgr) {
		super(mgr);

		// Colors must be loaded before the sections are built, because both builders copy
		// colorPanelBackground and colorPanelText into their components at creation time.
		setColors();

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.BOTH;

		// Both rows get weight 1 and fill BOTH, so the two sections split extra height equally and
		// stretch to the full width.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;

		c.gridy = 0;
		add(createTimeoutPanel(), c);

		c.gridy = 1;
		c.anchor = GridBagConstraints.SOUTHWEST;
		add(createShutdownPanel(), c);

		setBackground(colorPanelBackground);
	}
}
