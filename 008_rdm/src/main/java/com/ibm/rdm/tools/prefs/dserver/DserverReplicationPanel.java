/*
 * Builds a Swing page for editing the replication settings of one DserverTableRow. It offers an
 * enable checkbox, a large-file threshold, and two start/end time windows, plus a button that
 * opens a DserverTransactionDialog for the row. The constructor derives colours from the console
 * window attributes, then calls setupPanel to build the detail panel and the button panel.
 * displaySettings copies a row into the controls and remembers it, updateSettings writes the
 * controls back into a caller-supplied row, and setupPageData shows a blank row with the details
 * disabled.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.uicontrols.IntegerTextField;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.RdmColor;
import com.ibm.rdm.uicontrols.TimeField;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Registers itself as the ActionListener of its own button, so actionPerformed receives only the
 * commands it set up.
 */
public class DserverReplicationPanel
	extends PageImplementorBase
	implements DserverConstants, ActionListener
{
	/**
	 * Starts disabled and is enabled by displaySettings, because its handler needs dserverCurrent
	 * to be set.
	 */
	protected JButton pbTransactionList;
	protected JCheckBox ckReplicationEnabled;
	protected IntegerTextField itfThreshold;
	/**
	 * The time fields are read and written as minutes past midnight on both the display and the
	 * update path.
	 */
	protected TimeField tfLargeStart, tfLargeEnd;
	protected TimeField tfSmallStart, tfSmallEnd;
	/**
	 * Holds every edit control, so LayoutTools.setEnabled on this one panel enables or disables
	 * them all at once.
	 */
	protected JPanel jpDetails;
	
	/**
	 * Stays null until displaySettings runs, and actionTransactionList dereferences it.
	 */
	protected DserverTableRow dserverCurrent;
	protected DserverDataManager dataManager;
	
	/**
	 * Must be assigned before setupPanel runs, since every builder method reads its colours.
	 */
	protected RdmColor rdmColor;
	
	private final void setupPanel()
	{
		// Two rows: the details sit at the top left and the button panel at the bottom right,
		// reusing one constraints object with only gridy and anchor changed.
		setLayout(new GridBagLayout());
		setBackground(rdmColor.getColorPanelBackground());
		
		GridBagConstraints constraintGrid;
		constraintGrid = new GridBagConstraints();
		constraintGrid.insets = new Insets(4,4,4,4);
		constraintGrid.fill = GridBagConstraints.HORIZONTAL;
		constraintGrid.weightx = 1.0;
		constraintGrid.weighty = 1.0;

		constraintGrid.gridx = 0;
		constraintGrid.gridy = 0;
		constraintGrid.anchor = GridBagConstraints.NORTHWEST;
		jpDetails = createMainPanel();
		jpDetails.setBackground(rdmColor.getColorPanelBackground());
		this.add(jpDetails, constraintGrid);
		
		constraintGrid.gridx = 0;
		constraintGrid.gridy = 1;
		constraintGrid.anchor = GridBagConstraints.SOUTHEAST;
		this.add(createButtonPanel(), constraintGrid);
	}

		
	private final JPanel createMainPanel()
	{
		GridBagConstraints constraintGrid;
		// This one GridBagLayout instance is passed to jpPanel and to every nested panel created
		// below.
		GridBagLayout gridBag = new GridBagLayout();
		constraintGrid = new GridBagConstraints();

		JPanel jpPanel = new JPanel(gridBag);
		constraintGrid.insets = new Insets(4,4,4,4);
		constraintGrid.weightx = 1.0;
		constraintGrid.weighty = 1.0;
		constraintGrid.fill = GridBagConstraints.BOTH;
		
		jpPanel.setBackground(rdmColor.getColorPanelBackground());
		
		// Starts unselected until displaySettings supplies a row.
		ckReplicationEnabled = new JCheckBox(
				nlsBundle.getMessage("Replication_ckReplicationEnabled"), //$NON-NLS-1$
				false);

		ckReplicationEnabled.setBackground(rdmColor.getColorPanelBackground());
		ckReplicationEnabled.setForeground(rdmColor.getColorPanelText());
		// The mnemonic is the first character of a localized message, so an empty message would
		// make charAt(0) throw StringIndexOutOfBoundsException.
		ckReplicationEnabled.setMnemonic(
				nlsBundle.getMessage("Replication_ckReplicationEnabled_Mnemonic") //$NON-NLS-1$
				.charAt(0));

		itfThreshold = new IntegerTextField();
		
		tfLargeStart = new TimeField(GetWindowAttributes());
		tfLargeEnd = new TimeField(GetWindowAttributes());
		tfSmallStart = new TimeField(GetWindowAttributes());
		tfSmallEnd = new TimeField(GetWindowAttributes());
		
		// Rows of jpPanel are: 0 the checkbox, 1 the threshold panel spanning two columns, 2 the
		// large-file hours box, 3 the small-file hours box.
		constraintGrid.fill = GridBagConstraints.HORIZONTAL; 
		constraintGrid.gridx = 0;
		constraintGrid.gridy = 0;
		constraintGrid.gridwidth = 1;
		jpPanel.add(ckReplicationEnabled, constraintGrid);
		
		constraintGrid.gridx = 0;
		constraintGrid.gridy = 1;
		constraintGrid.gridwidth = 2;
		
		{
			JPanel tsPanel = new JPanel(gridBag);
			tsPanel.setBackground(rdmColor.getColorPanelBackground());
			jpPanel.add(tsPanel, constraintGrid);

			// GridBagLayout stores a clone of the constraints on each add, so changing this shared
			// object afterwards does not move components already added.
			constraintGrid.gridx = 0;
			constraintGrid.gridy = 2;
			constraintGrid.gridwidth = GridBagConstraints.REMAINDER;
			JPanel tslPanel = new JPanel(gridBag);
			tslPanel.setBorder(
					BorderFactory.createTitledBorder(
							nlsBundle.getMessage("Replication_tbLargeHours")
							));
			tslPanel.setBackground(rdmColor.getColorPanelBackground());
			jpPanel.add(tslPanel, constraintGrid);
	
			// Coordinates are now relative to tslPanel: the start cell goes in column 0 and the
			// end cell in column 1.
			constraintGrid.gridx = 0;
			constraintGrid.gridy = 0;
			constraintGrid.gridwidth = 1;
			JPanel tls_startPanel = new JPanel(gridBag);
			tls_startPanel.setBackground(rdmColor.getColorPanelBackground());
			tslPanel.add(tls_startPanel, constraintGrid);
	
			constraintGrid.gridx = 1;
			JPanel tls_endPanel = new JPanel(gridBag);
			tls_endPanel.setBackground(rdmColor.getColorPanelBackground());
			tslPanel.add(tls_endPanel, constraintGrid);
	
			constraintGrid.gridx = 0;
			constraintGrid.gridy = 3;
			constraintGrid.gridwidth = GridBagConstraints.REMAINDER;
			JPanel tssPanel = new JPanel(gridBag);
			tssPanel.setBorder(
					BorderFactory.createTitledBorder(
					nlsBundle.getMessage("Replication_tbSmallHours")
						));
			tssPanel.setBackground(rdmColor.getColorPanelBackground());
			jpPanel.add(tssPanel, constraintGrid);

			constraintGrid.gridx = 0;
			constraintGrid.gridy = 0;
			constraintGrid.gridwidth = 1;
			JPanel tss_startPanel = new JPanel(gridBag);
			tss_startPanel.setBackground(rdmColor.getColorPanelBackground());
			tssPanel.add(tss_startPanel, constraintGrid);

			constraintGrid.gridx = 1;
			JPanel tss_endPanel = new JPanel(gridBag);
			tss_endPanel.setBackground(rdmColor.getColorPanelBackground());
			tssPanel.add(tss_endPanel, constraintGrid);

			JLabel L1 = new JLabel( 
					nlsBundle.getMessage("Replication_lbLargeThreshold") 	//$NON-NLS-1$
			);
			JLabel L2 = new JLabel( 
					nlsBundle.getMessage("Replication_lbLargeStart") 		//$NON-NLS-1$
			);
			JLabel L3 = new JLabel( 
					nlsBundle.getMessage("Replication_lbSmallStart") 		//$NON-NLS-1$
			);
			JLabel L4 = new JLabel( 
					nlsBundle.getMessage("Replication_lbLargeEnd") 			//$NON-NLS-1$
			);
			JLabel L5 = new JLabel( 
					nlsBundle.getMessage("Replication_lbSmallEnd") 			//$NON-NLS-1$
			);
	
			// Linking each label to its field lets the label's mnemonic move focus into that
			// field.
			L1.setLabelFor(itfThreshold);
			L2.setLabelFor(tfLargeStart);
			L3.setLabelFor(tfSmallStart);
			L4.setLabelFor(tfLargeEnd);
			L5.setLabelFor(tfSmallEnd);
			
			L1.setDisplayedMnemonic(
					nlsBundle.getMessage("Replication_lbLargeThreshold_Mnemonic") 	//$NON-NLS-1$
					.charAt(0));
			L2.setDisplayedMnemonic(
					nlsBundle.getMessage("Replication_lbLargeStart_Mnemonic") 		//$NON-NLS-1$
					.charAt(0));
			L3.setDisplayedMnemonic(
					nlsBundle.getMessage("Replication_lbSmallStart_Mnemonic") 		//$NON-NLS-1$
					.charAt(0));
			L4.setDisplayedMnemonic(
					nlsBundle.getMessage("Replication_lbLargeEnd_Mnemonic") 		//$NON-NLS-1$
					.charAt(0));
			L5.setDisplayedMnemonic(
					nlsBundle.getMessage("Replication_lbSmallEnd_Mnemonic") 		//$NON-NLS-1$
					.charAt(0));

			// Every small panel uses the same two-cell pattern; labels take column 0 with weightx
			// 0 so they keep their natural width.
			constraintGrid.gridx = 0;
			constraintGrid.gridy = 0;
			constraintGrid.gridwidth = GridBagConstraints.RELATIVE;
			constraintGrid.weightx = 0.0;
			constraintGrid.fill = GridBagConstraints.BOTH;

			tsPanel.add(L1, constraintGrid);
			tls_startPanel.add(L2, constraintGrid);
			tss_startPanel.add(L3, constraintGrid);
			tls_endPanel.add(L4, constraintGrid);
			tss_endPanel.add(L5, constraintGrid);
			
			// Fields take column 1 with weightx 1, so they absorb any extra width in their panel.
			constraintGrid.gridx = 1;
			constraintGrid.gridy = 0;
			constraintGrid.gridwidth = GridBagConstraints.REMAINDER;			
			constraintGrid.weightx = 1.0;
			constraintGrid.fill = GridBagConstraints.BOTH;

			tsPanel.add(itfThreshold,constraintGrid);
			tls_startPanel.add(tfLargeStart, constraintGrid);
			tss_startPanel.add(tfSmallStart, constraintGrid);
			tls_endPanel.add(tfLargeEnd, constraintGrid);
			tss_endPanel.add(tfSmallEnd, constraintGrid);
		}
		return jpPanel;
	}
	
	private final JPanel createButtonPanel()
	{
		// A right-aligned FlowLayout keeps the button at the trailing edge.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(
			new FlowLayout(
				FlowLayout.RIGHT));

		pbTransactionList =
			new JButton(
				nlsBundle.getMessage("Replication_pbTransactionList")
			);
		
		pbTransactionList.setMnemonic(
				nlsBundle.getMessage("Replication_pbTransactionList_Mnemonic")
				.charAt(0));
		
		// This string must match the literal compared in actionPerformed, or clicks are only
		// logged.
		pbTransactionList.setActionCommand("pbTransactionList");
		pbTransactionList.addActionListener(this);
	
		pbTransactionList.setEnabled(false);
		buttonPanel.add(pbTransactionList);
		buttonPanel.setBackground(rdmColor.getColorPanelBackground());
		return buttonPanel;
	}

	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		// Any other command is written to RdmDebug and otherwise ignored.
		if(actionCommand.equals("pbTransactionList"))
		{
			actionTransactionList();
		}
		else
		{
			RdmDebug.debug("Unhandled Action in DserverReplicationPanel" + ':' + actionCommand);
		}
	}

	/**
	 * Mirrors displaySettings field for field, but writes into the row passed in rather than
	 * dserverCurrent; the threshold is read as a long.
	 */
	protected void updateSettings(DserverTableRow data)
	{
		data.setRepositoryEnabled(ckReplicationEnabled.isSelected());
		data.setLargeFileThresholdMegs(itfThreshold.getLongValue());
		data.setLargeFileMinPastMidnightStart(tfLargeStart.getMinPastMidnight());
		data.setLargeFileMinPastMidnightEnd(tfLargeEnd.getMinPastMidnight());
		data.setSmallFileMinPastMidnightStart(tfSmallStart.getMinPastMidnight());
		data.setSmallFileMinPastMidnightEnd(tfSmallEnd.getMinPastMidnight());
	}

	/**
	 * Keeps a reference to the row itself, so the transaction dialog later uses this row's name
	 * and id.
	 */
	public void displaySettings(DserverTableRow data)
	{
		dserverCurrent = data;
			
		// Re-enables the details, which setupPageData may have disabled.
		LayoutTools.setEnabled(jpDetails, true);
		pbTransactionList.setEnabled(true);
		
		ckReplicationEnabled.setSelected(data.getRepositoryEnabled());
		itfThreshold.setLong(data.getLargeFileThresholdMegs());
		tfLargeStart.setMinPastMidnight(data.getLargeFileMinPastMidnightStart());
		tfLargeEnd.setMinPastMidnight(data.getLargeFileMinPastMidnightEnd());
		tfSmallStart.setMinPastMidnight(data.getSmallFileMinPastMidnightStart());
		tfSmallEnd.setMinPastMidnight(data.getSmallFileMinPastMidnightEnd());
	}
	
	protected void actionTransactionList()
	{
		// Uses the template manager of the data manager given to the constructor, together with
		// the current row's name and id.
		DserverTransactionDialog trDialog =  new DserverTransactionDialog(dataManager.templateManager, dserverCurrent.getName(), dserverCurrent.getId());
		// Centres the dialog over this panel before showing it.
		trDialog.setLocationRelativeTo(this);
		trDialog.show();
	}

	public void setupPageData() 
	{
		// A default-constructed row provides the initial values shown in the controls.
		DserverTableRow data = new DserverTableRow();
		displaySettings(data);
		// This must come after displaySettings, which enables the details; reversing the order
		// would leave them editable.
		LayoutTools.setEnabled(jpDetails, false);
	}

	public boolean isRestartableChange(DserverTableRow data) 
	{
		// Returns false for any row, whatever it contains.
		return false;
	}

	public DserverReplicationPanel(DserverDataManager dm) {
		// containingFrame is read on the next lines, so the superclass constructor has to run
		// first.
		super(dm.templateManager);
		dataManager = dm;
		rdmColor = new RdmColor(
				containingFrame
				.getTaskActivator()
				.getMainConsole()
				.getWindowAttributes()
			);
		// Runs last because building the panels needs rdmColor and dataManager already assigned.
		setupPanel();
	}	
}
