/*
 * Builds the configuration panel for a script task, with a tree of the subtasks its command list
 * names, a list of the client systems from its job configuration, and Save, Cancel and Help
 * buttons. The constructor must run first: it loads the message bundles, the list of all tasks and
 * the command list access, and then builds the tree recursively. setupGUI can only run after that,
 * because it reads the tree root and the bundle. Double-clicking a leaf opens that subtask's
 * configuration panel in its own JFrame. Each such frame is named by its toid and is tracked in
 * subtaskSTCFrames until StcWindowListener removes it. Save is refused while any of these frames
 * is still open.
 */
package com.ibm.rdm.template.script;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.CommandListAccess;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcEnvironment;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.stc.StcHolderPanel;
import com.ibm.rdm.template.stc.StcHolderPanelListener;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.engine.TWGConManagedObject;
import com.tivoli.twg.engine.TWGConObject;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public 	class ScriptSTCPanel extends StcHolderPanel
				  implements StcConstants, 
				  		     TaskCommonConstants, 
							 ScriptTemplateConstants,
							 StcHolderPanelListener
			
{
   	/**
   	 * Pairs a task name with its object id; it is the user object of every tree node, and toString
   	 * supplies the text the tree shows.
   	 */
   	private class TaskToid
	{
		TaskToid (				//--- Full constructor
			String taskName,
			long   taskToid
		) {
			this.taskName = taskName;
			this.taskToid = taskToid;
		}

		/**
		 * The name is made up from the id, so id 42 gives "Task 42".
		 */
		TaskToid (
			long taskToid
		) {
			taskName = new String ( "Task " + taskToid );
			this.taskToid = taskToid;
		}

		/**
		 * Resolves the id from rdmTasks, so this throws BadTaskNameException when no task has
		 * exactly this name.
		 */
		TaskToid (
			String taskName
		) {
			this.taskName = taskName;
			taskToid = getTaskToid ();
		}

		/**
		 * -1 marks a task with no known id.
		 */
		TaskToid () {
			taskName = null;
			taskToid = -1;
		}

		public String taskName;
		public long taskToid;

		/**
		 * Scans rdmTasks in order and takes the first task whose name matches exactly (compareTo
		 * is case-sensitive); a null taskName throws NullPointerException on the first comparison.
		 */
		public long getTaskToid () {
			long taskToid = -1;
			boolean done = false;

			for (int ii = 0; ii < rdmTasks.size () && !done; ii++) {
				TWGConTask curTask = (TWGConTask)rdmTasks.get( ii );
				if ( taskName.compareTo (curTask.getName()) == 0 ) {
					taskToid = curTask.ObjectID ();
					done = true;
				}
			}
			if ( !done ) {
				// The parent name is passed as null here; ExtractSubtaskToidTree catches the
				// exception and rethrows it with the referencing task's name.
				throw new BadTaskNameException( taskName, null );
			}
			return taskToid;
		}

		public String toString () {
			return taskName;
		}
	}

	/**
	 * Pairs a system name with its managed object id; these are the elements of clientListData,
	 * and toString gives the text the list shows.
	 */
	private class SysMoid
	{
		SysMoid (				//--- Full constructor
			String sysName,
			long   sysMoid
		) {
			this.sysName = sysName;
			this.sysMoid = sysMoid;
		}

		/**
		 * The name is looked up at construction, so an id that does not resolve to a managed
		 * object gets the empty name that populateSystemList filters out.
		 */
		SysMoid (
			long sysMoid
		) {
			this.sysMoid = sysMoid;
			sysName = getSysName();
		}

		/**
		 * -1 marks a system with no known id.
		 */
		SysMoid (
			String sysName
		) {
			this.sysName = sysName;
			sysMoid = -1;
		}

		SysMoid () {
			sysName = null;
			sysMoid = -1;
		}

		public String sysName;
		public long sysMoid;

		/**
		 * instanceof is false for null, so a missing object and an object that is not managed both
		 * give "".
		 */
		public String getSysName () {
			TWGConObject sysObj = TWGConObject.FindObject( (long)sysMoid );
			if ( sysObj instanceof TWGConManagedObject ) {
				return ((TWGConManagedObject)sysObj).getName();
			} else {
			 	return "";
			}
		}

		public String toString () {
			return sysName;
		}
	}

	public 	class TaskTreeListener implements TreeSelectionListener 
	{
		public TaskTreeListener () {
			super ();
		}

		/**
		 * Selection changes have no effect; only double clicks, handled by TaskTreeMouseListener,
		 * act on the tree.
		 */
		public void valueChanged (TreeSelectionEvent tse) 
		{
		}
	}

	public 	class TaskTreeMouseListener implements MouseListener 
	{
		public void mouseClicked (MouseEvent e) 
		{
			// Single clicks only move the selection; opening a configuration takes a double click.
			if (e.getClickCount() == 2) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)taskTree.getLastSelectedPathComponent();

				if (node == null) {
					return;
				} else if (!node.isLeaf()) {
					return;
				}
			
				// The user object is always the TaskToid that ExtractSubtaskToidTree stored in the
				// node.
				TaskToid ttoid = (TaskToid)node.getUserObject ();
				callTaskSTC ( ttoid.taskName, ttoid.taskToid );
			}
		}

		public void mousePressed (MouseEvent e) {}
		public void mouseReleased (MouseEvent e) {}
		public void mouseEntered (MouseEvent e) {}
		public void mouseExited (MouseEvent e) {}
	}

	/**
	 * Static, so it holds the panel explicitly. windowClosing and windowClosed run the same
	 * removal, so the frame leaves the list on whichever event arrives; the second event then
	 * finds -1 and changes nothing.
	 */
	public static class StcWindowListener extends WindowAdapter 
	{
		final ScriptSTCPanel scriptPanel;

		public StcWindowListener (ScriptSTCPanel scriptPanel)
		{
			this.scriptPanel = scriptPanel;
		}

		public void windowClosing (WindowEvent e) 
		{
			try {
				RdmDebug.debug ("Detecting STC closing...");						
				String frameName = e.getWindow().getName();
				RdmDebug.debug ("Window name = " + frameName);						

				// The frame name is the toid set in callTaskSTC. A name that does not parse as a
				// Long throws, which is logged and leaves the frame in the list.
				long longFrameName = Long.parseLong (frameName);
				int idx = scriptPanel.getSubtaskSTCFrame (longFrameName);
				if (idx != -1) {
					// Removing the entry lets callTaskSTC create a new frame on the next double
					// click, and lets Save go ahead once the list is empty.
					scriptPanel.subtaskSTCFrames.remove (idx);
				}
			} catch (Exception exc) {
				RdmDebug.error (exc);
			}

		}

		public void windowClosed (WindowEvent e) 
		{
			RdmDebug.debug ("Detected STC closed...");						
			try {
				String frameName = e.getWindow().getName();
				RdmDebug.debug ("Window name = " + frameName);						

				// A name that is not a number throws here; the exception is logged and the list is
				// left unchanged.
				long longFrameName = Long.parseLong (frameName);
				int idx = scriptPanel.getSubtaskSTCFrame (longFrameName);
				if (idx != -1) {
					scriptPanel.subtaskSTCFrames.remove (idx);
				}
			} catch (Exception exc) {
				RdmDebug.error (exc);
			}
		}

	}

	public class SaveButtonListener implements ActionListener
	{
		/**
		 * Refuses to save while subtask frames are open. Otherwise it validates, saves, optionally
		 * launches the scheduler and closes the window; if validation fails it writes the client
		 * parameters back to their earlier values.
		 */
		public void actionPerformed(ActionEvent e) 
		{
			RdmDebug.debug ("Save button pressed!");						

			// Any open subtask frame blocks the save, so the user must close each of them first.
			if (subtaskSTCFrames.size() > 0) {
				JOptionPane.showMessageDialog (
					ScriptSTCPanel.this.thisSTCPanel, 
					nlsBundle.getMessage("SCRIPT_STC_Error_OK"),
					"Script Task STC Saving",
					JOptionPane.ERROR_MESSAGE
				);
				return;
			}

			try {
				dismissErrorDialog ();
				boolean bValid = false;
				JobConfiguration jobConfig = stcManager.getJobConfiguration();
				// Snapshot taken before validation: clientAttrs maps each moid to its client, and
				// params holds a copy of every client parameter, so that a failed validation can
				// restore the values.
				Hashtable clientAttrs = new Hashtable();
				ArrayList params = new ArrayList();
				ArrayList clients = jobConfig.getClientMachines();
				Iterator clientIter = clients.iterator();
				ClientMachineAttribute clientAttrSrc[];
				while (clientIter.hasNext()) {
					ClientMachine client = (ClientMachine)clientIter.next();
					clientAttrs.put(new Long(client.getMoid()), client);
					clientAttrSrc = client.getClientParameters();
					
					for (int jj = 0; jj < clientAttrSrc.length; jj++) {
						params.add(clientAttrSrc[jj].makeCopy());
					}
				}
				RdmDebug.debug ("Calling doValidation");						

				//====================================================
				// Validate the data
				//
				bValid = handleValidation();
				// On success the data is saved, the scheduler is launched only when the run
				// checkbox is ticked, and then the top-level window is disposed.
				if (bValid) {
					stcManager.saveData();
					TaskTemplateManager templateMamamger =
					(TaskTemplateManager)StcEnvironment.instance().getTemplateManager();

					if (runCheckbox.isSelected()) {
					  templateMamamger.launchScheduler();
					}
					((JFrame)getTopLevelAncestor()).dispose();
				} else {
					//====================================================
					// Validation failed recover the clientMachineAttributes
					//
					Iterator paramIter = params.iterator();
					// Each copied parameter is written back to the client with the same moid;
					// copies whose moid has no client in clientAttrs are skipped.
					while (paramIter.hasNext()) {
						ClientMachineAttribute s = (ClientMachineAttribute)paramIter.next();
						ClientMachine client = (ClientMachine)clientAttrs.get(new Long(s.getMoid()));
						if (client != null) {
							client.putParameter(s.getParmId(), s.getValue());
						}
					}
				}

			} catch (Exception exc) {
				// Any exception is only logged, and the window stays open.
				RdmDebug.error (exc);
			}
		}

	}

	public class CancelButtonListener implements ActionListener
	{
		/**
		 * With subtask frames open, the user must confirm first. Yes disposes every subtask frame
		 * and then this window; No returns and leaves everything open.
		 */
		public void actionPerformed(ActionEvent e) 
		{
			int size = subtaskSTCFrames.size();
			if (size > 0) {
				int userConfirm = JOptionPane.showConfirmDialog (
					thisSTCPanel, 
					nlsBundle.getMessage("SCRIPT_STC_Confim_Cancel"),
					"Script Task STC Closing",
					JOptionPane.YES_NO_OPTION
				);
				if (userConfirm == JOptionPane.YES_OPTION) {
					for (int ii = 0; ii < size; ii++) {
						((JFrame)subtaskSTCFrames.get(ii)).dispose();
					}
				} else {
					return;
				}
			}

			//otherwise go ahead and cancel
			((JFrame)getTopLevelAncestor()).dispose();
		}

	}

	/**
	 * Holds the single "General" tab, which wraps mainPanel.
	 */
	public JTabbedPane tpStc;

	public JPanel mainPanel;

	public JPanel buttonPanel;
	public JButton saveButton;
	public JButton cancelButton;
	public JButton helpButton;

    public JPanel clientPanel;
	public JPanel contentPanel;
	public JPanel blankPanel;
	public JPanel leadPanel;
	public JLabel lDescription;
	public JCheckBox runCheckbox;
	public JPanel checkboxPanel;

	/**
	 * Root of the subtask tree; populateTaskTree sets it from the task being configured.
	 */
	public DefaultMutableTreeNode taskTreeData;
    public JTree taskTree;

	/**
	 * Replaced by a new model on every populateSystemList call, so code must not keep a reference
	 * to an old one.
	 */
	public DefaultListModel clientListData;
    public JList clientList;

	private TemplateManager templateManager;
	public StcHolderPanel thisSTCPanel;

	/**
	 * Every task known to ScriptDataManager; TaskToid(String) resolves subtask names against this
	 * list.
	 */
	public ArrayList rdmTasks;
	private CommandListAccess cmdListAccess;

	private RDMResourceBundle nlsBundle;

	/**
	 * Open subtask JFrames, each named by the decimal string of its toid; getSubtaskSTCFrame
	 * searches by that name.
	 */
	private ArrayList subtaskSTCFrames;

	private JobConfiguration jobConfig;
	
	
	/**
	 * Needs the constructor's results: the tree root for the title and nlsBundle for the texts.
	 * clientListData must exist before initComponents, because createSystemList wraps it in the
	 * JList.
	 */
	public void setupGUI()
	{
		clientListData = new DefaultListModel ();

		initComponents ();
		createSystemPopup ();

		// The root's task name is the configured task, and it is appended to the dialog title.
		String title = ((TaskToid)taskTreeData.getUserObject()).taskName;
		templateManager.setTitle (nlsBundle.getMessage("SCRIPT_STC_Dialog_Title") + title);
		
	}
	
	public void setUILookAndFeel()
	{
		nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
		// Replaces the bundle from the previous line, so all panel messages come from the script
		// bundle.
		nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.script.nls.ScriptNLS");
		RDMResourceBundle stcBundleTemp = null;
		// The literal never equals null, so the STC bundle is always loaded and passed to
		// StcEnvironment.
		if (!"com.ibm.rdm.template.stc.nls.StcNLS".equals(null)) {
			stcBundleTemp = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.stc.nls.StcNLS");
		}
		StcEnvironment.instance().setStcResourceBundle(stcBundleTemp);
	}
	
	/**
	 * Builds the panels, the task tree, the system list and the buttons.
	 */
	private final void initComponents () {
		// createMasterPanel must run first, because the description, tree and system list are all
		// added to mainPanel; setColors must run last, because it colors the components the others
		// create.
		setLayout(new java.awt.GridBagLayout());
		
		setBorder( new LineBorder (new Color(0, 0, 0)) );
		setMaximumSize(new java.awt.Dimension(400, 300));

		createMasterPanel ();
		createDescriptionArea ();
		createTaskTree ();
		createButtonPanel ();
		createSystemList ();

		setColors ();
		setIcon ();

		// Registers the general help topic for this panel with the containing frame.
		containingFrame.setHelpContext ( this, "Script.StcPanelGeneral");

	}

	/**
	 * Puts the tab pane in row 0 across both columns; its 0.9 vertical weight gives it most of the
	 * extra height, and the buttons take row 1.
	 */
	private final void createMasterPanel ()
	{
		java.awt.GridBagConstraints gridBagConstraints;
		tpStc = new JTabbedPane ();
		mainPanel = new javax.swing.JPanel ();
		mainPanel.setLayout (new java.awt.GridBagLayout ());
		mainPanel.setBorder( new LineBorder( new Color(0,0,0) ));

		tpStc.addTab( "General", mainPanel );

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets( 5, 5, 5, 5 );
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.9;

		add(tpStc, gridBagConstraints);
	}

	/**
	 * Row 0 of mainPanel: an empty cell with weight 0.25 over the system list column, and the
	 * description with weight 0.75 over the tree column, so the header lines up with the columns
	 * below it.
	 */
	private final void createDescriptionArea ()
	{
		java.awt.GridBagConstraints gridBagConstraints;
		blankPanel = new JPanel ();
		blankPanel.setLayout (new java.awt.GridLayout (1,1));

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets (0,0,0,0);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.25;
		gridBagConstraints.weighty = 0.05;

		mainPanel.add (blankPanel,gridBagConstraints);

		leadPanel = new JPanel ();
		lDescription = new JLabel ();
		leadPanel.setLayout (new java.awt.GridLayout (1, 1));

		// Style 1 is Font.BOLD.
		Font font = new Font ("Dialog", 1, 12);
		lDescription.setFont (font);
		lDescription.setBackground (java.awt.SystemColor.control);
		lDescription.setText (nlsBundle.getMessage("SCRIPT_STC_Dialog_Desc"));

		leadPanel.add (lDescription);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets (0,5,0,5);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.75;
		gridBagConstraints.weighty = 0.05;

		mainPanel.add (leadPanel,gridBagConstraints);

	}

	private final void createTaskTree ()
	{

		java.awt.GridBagConstraints gridBagConstraints;
		contentPanel = new JPanel ();

		//The tree
        taskTree = new JTree( taskTreeData );

		//Set the default icons for the tree
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer ();
		// Leaves use the task instance icon; parent nodes use the template icon whether open or
		// closed.
		ImageIcon icon = new ImageIcon( getClass().getResource("/com/ibm/rdm/template/base/TaskInstance.gif"));
		renderer.setLeafIcon (icon);
		icon = new ImageIcon( getClass().getResource("/com/ibm/rdm/template/base/TaskTemplate.gif"));
		renderer.setOpenIcon( icon );
		renderer.setClosedIcon( icon );
		taskTree.setCellRenderer (renderer);

		JScrollPane treeScrollPane = new JScrollPane(taskTree);

		contentPanel.setLayout (new java.awt.GridLayout (1,1));

		treeScrollPane.setBorder( new LineBorder( new Color(0,0,0) ) );

		taskTree.addMouseListener (new TaskTreeMouseListener ());
		// Hiding the root shows the configured task's subtasks as top-level rows.
		taskTree.setRootVisible (false);

		// getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
		// expansions and opens the whole tree.
		for (int ii = 0; ii < taskTree.getRowCount(); ii++) {
			taskTree.expandRow(ii);
		}

		contentPanel.add (treeScrollPane);

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets (5,2,5,1);
		gridBagConstraints.weightx = 0.75;
		gridBagConstraints.weighty = 1.2;

		mainPanel.add (contentPanel,gridBagConstraints);
	}

	/**
	 * Places the system list in row 1, column 0, beside the tree; both share a 1.2 vertical
	 * weight.
	 */
	private final void createSystemList ()
	{

		java.awt.GridBagConstraints gridBagConstraints;
		clientPanel = new javax.swing.JPanel ();

		clientList = new JList (clientListData);
		JScrollPane listPane = new JScrollPane(clientList);

		clientPanel.setLayout (new java.awt.GridLayout (1, 1));
		clientPanel.setBorder( new LineBorder( new Color(0,0,0) ) );
		clientPanel.setPreferredSize (new Dimension (100,100));


		clientPanel.add (listPane);

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets( 5, 1, 5, 2 );
		gridBagConstraints.weightx = 0.25;
		gridBagConstraints.weighty = 1.2;
		mainPanel.add(clientPanel, gridBagConstraints);
	}

	private final void createButtonPanel()
	{

		java.awt.GridBagConstraints gridBagConstraints;
		buttonPanel = new javax.swing.JPanel ();
		saveButton = new javax.swing.JButton ();
		cancelButton = new javax.swing.JButton ();
		helpButton = new javax.swing.JButton ();

		java.awt.GridLayout gridLayout = new java.awt.GridLayout ();
		gridLayout.setHgap (10);

		buttonPanel.setLayout (gridLayout);
			//OK Button
		saveButton.setPreferredSize (new java.awt.Dimension (73, 25));
		saveButton.setText (nlsBundle.getMessage("SCRIPT_STC_Dialog_OKButton"));
		// The mnemonic is the first character of the message, so an empty message would throw
		// ArrayIndexOutOfBoundsException.
		saveButton.setMnemonic(nlsBundle.getMessage("SCRIPT_STC_Dialog_OKButton_Mnemonic").toCharArray()[0]);
		saveButton.setMaximumSize (new java.awt.Dimension (73, 25));
		saveButton.setMinimumSize (new java.awt.Dimension (73, 25));
		saveButton.addActionListener (new SaveButtonListener ());

		buttonPanel.add (saveButton);

			//Cancel button
		cancelButton.setText (nlsBundle.getMessage("SCRIPT_STC_Dialog_CancelButton"));
		cancelButton.setMnemonic(nlsBundle.getMessage("SCRIPT_STC_Dialog_CancelButton_Mnemonic").toCharArray()[0]);
		cancelButton.addActionListener (new CancelButtonListener ());

		buttonPanel.add (cancelButton);

			//Help button
		helpButton.setText (nlsBundle.getMessage("SCRIPT_STC_Dialog_HelpButton"));
		helpButton.setMnemonic(nlsBundle.getMessage("SCRIPT_STC_Dialog_HelpButton_Mnemonic").toCharArray()[0]);

		containingFrame.getHelpContext ().addHelp ( helpButton, "Script.StcPanelGeneral");
		buttonPanel.add (helpButton);

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.1;
		gridBagConstraints.insets = new java.awt.Insets (0,0,0,5);

		add (buttonPanel,gridBagConstraints);

			//Checkbox stuff
		checkboxPanel = new JPanel ();
		runCheckbox = new JCheckBox ();

		runCheckbox.setText(nlsBundle.getMessage("SCRIPT_STC_Dialog_RunCheckbox"));
		runCheckbox.setMnemonic(nlsBundle.getMessage("SCRIPT_STC_Dialog_RunCheckbox_Mnemonic").toCharArray()[0]);

		checkboxPanel.add (runCheckbox);

		gridBagConstraints = new java.awt.GridBagConstraints ();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.1;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 5);
		add(checkboxPanel, gridBagConstraints);
	}
	/**
	 * Returns early with no window attributes, which leaves default colors. The button background
	 * and control foreground values read from wa are replaced by the console colors.
	 */
	private final void setColors()
	{
		//-------------------- apply colors to components
		WindowAttributes wa = GetWindowAttributes();
		if ( wa == null ) return;

		Color HeaderTextCol = wa.getAppearanceColor(3);
		Color ColorPrimaryPropBoxBackGND = wa.getAppearanceColor(2);
		Color ColorBKGND = wa.getAppearanceColor(6);
		Color ColorFGROUND  = wa.getAppearanceColor(5);

		ColorBKGND = TWGConsoleColor.getButtonColor();

		TWGConsoleColor.getControlColor();
		ColorFGROUND = TWGConsoleColor.getControlTextColor();
		
		Color ColorFrameBackground = wa.getAppearanceColor (7);

		templateManager.setBackgroundFrameColor();

		setBackground (ColorFrameBackground);

		tpStc.setBackground (ColorPrimaryPropBoxBackGND);
		mainPanel.setBackground(ColorPrimaryPropBoxBackGND);

		buttonPanel.setBackground (ColorFrameBackground); 
		checkboxPanel.setBackground (ColorFrameBackground);
		contentPanel.setBackground (ColorPrimaryPropBoxBackGND);

		blankPanel.setBackground (ColorPrimaryPropBoxBackGND);
		leadPanel.setBackground (ColorPrimaryPropBoxBackGND);

		lDescription.setForeground (HeaderTextCol);
		lDescription.setBackground (ColorPrimaryPropBoxBackGND); 
		
		runCheckbox.setBackground (ColorFrameBackground); 
		runCheckbox.setForeground (ColorFGROUND);
		saveButton.setBackground (ColorBKGND); 
		saveButton.setForeground (ColorFGROUND);
		cancelButton.setBackground (ColorBKGND); 
		cancelButton.setForeground (ColorFGROUND);
		helpButton.setBackground (ColorBKGND); 
		helpButton.setForeground (ColorFGROUND);
	}

	/**
	 * Builds the two-item popup for the system list: Remove only takes systems out of the panel,
	 * while Unconfigure also deletes their stored data.
	 */
	private final void createSystemPopup ()
	{
		JMenuItem popupItem = new JMenuItem (nlsBundle.getMessage ("SCRIPT_STC_Popup_RemoveSystem"));
		popupItem.addActionListener ( 
			new ActionListener() {
				public final void actionPerformed (ActionEvent evt)
				{
					deleteSelectedSystems ();
				}
			}
		);
		final JPopupMenu menu = new JPopupMenu ();
		menu.add (popupItem);
			
		//Now for the unconfig item
		popupItem = new JMenuItem (nlsBundle.getMessage ("SCRIPT_STC_Popup_UnconfigureSystem"));
		popupItem.addActionListener ( 
			new ActionListener() {
				public final void actionPerformed (ActionEvent evt)
				{
					unconfigureSystemSelected();
				}
			}
		);
		menu.add (popupItem);

		clientList.addMouseListener (
			new MouseAdapter () {
				public final void mouseClicked(MouseEvent event) {
					// The menu opens only on a right click, and only when ensureSelectionUnderMenu
					// finds a row.
					if (SwingUtilities.isRightMouseButton(event)) {
						if (ensureSelectionUnderMenu (event.getPoint())) {
							menu.show(clientList, event.getX(), event.getY());
						}
					}
				}
			}
		);

	}

	/**
	 * Removes the selected systems from the list, from clientListData's model and from
	 * listClientMachines, and returns their moids as Longs.
	 */
	private final ArrayList deleteSelectedSystems ()
	{
		ArrayList delMoids = new ArrayList ();
		int[] indices = clientList.getSelectedIndices ();
		if (indices.length == 0) {
			return delMoids;
		}

		SysMoid sysMoid;
		// Removes from the highest index down, so each removal leaves the lower indices still
		// valid; with [1, 3] selected, index 3 goes first, then 1.
		for (int ii = indices.length - 1; ii >= 0; ii--) {
			sysMoid = (SysMoid)clientListData.remove (indices [ii]);
			updateJobConfiguration(sysMoid);
			Long tempo = new Long ((long)sysMoid.sysMoid);
			delMoids.add (tempo);
		}

		//Reset the selection
		if (clientListData.getSize () > indices[0]) {      //We deleted something in the middle, so set it to the same thing
			clientList.setSelectionInterval (indices[0], indices[0]);
		} else {                                                //We deleted from the end
			clientList.setSelectionInterval (indices [0] - 1, indices [0] - 1);
		}

		//Fill up arrMoids, for update to the repository
		updateMoidArray ();

		//Return our list of deleted moids
		return delMoids;
	}

	/**
	 * Removes the selected systems and deletes their stored client data for this task's toid. If
	 * no client machines remain, the run checkbox is cleared and disabled.
	 */
	public void unconfigureSystemSelected()
	{
		RdmDebug.entry
		  (
		   "ScriptSTCPanel.unconfigureSystemSelected()"
		  );
		ArrayList delMoids = deleteSelectedSystems ();
		long[] deletedMoids = new long [delMoids.size()];

		for (int ii = 0; ii < delMoids.size (); ii++) {
			deletedMoids[ii] = ((Long)delMoids.get (ii)).longValue ();
		}
		
		// Clear the attribute, value pairs for the deleted clients.

		try {
			outputRepository.deleteClientMachineData(lToid, deletedMoids);

			ArrayList clientMachines =  stcManager.getJobConfiguration().getClientMachines();
			
			if (clientMachines.size() == 0) {
				runCheckbox.setEnabled(false);
				runCheckbox.setSelected(false);
			}
		} catch (SqlExecutorException see) {
			RdmDebug.error(see.getMessage());
		}
		RdmDebug.exit
		  (
		   "ScriptSTCPanel.unConfigureSystemSelected()"
		  );
		
	}

	/**
	 * Removes at most one entry: the first ClientMachine in listClientMachines whose moid matches.
	 */
	private final void updateJobConfiguration(SysMoid sysMoid)
	{
		long moid = sysMoid.sysMoid;
		boolean bDone = false;
		for (int ii = 0; ii < listClientMachines.size() && !bDone; ii++) {
			ClientMachine client = (ClientMachine)listClientMachines.get(ii);
			if (client.getMoid() == moid) {
				bDone = true;
				listClientMachines.remove(ii);
			}
		}
	}

	private final void updateMoidArray ()
	{
		long[] newArr = new long [clientListData.getSize()];
		for (int ii = 0; ii < newArr.length; ii++) {
			newArr [ii] = ((SysMoid)clientListData.get (ii)).sysMoid;
		}
		arrMoids = newArr;
	}

    /**
     * JList returns -1 only for an empty list; a click below the last row maps to the nearest row.
     */
    final boolean ensureSelectionUnderMenu(Point source) 
	{
		int row = clientList.locationToIndex(source);
		if (row == -1) {
			return false;
		}
	
		//Make sure that the right clicked item 
		//appears as the selected item in the list.
		if (!(clientList.isSelectedIndex(row))) {
			clientList.setSelectedIndex(row);
		}
		return true;
	}


	/**
	 * Starts the recursion at the configured task, taken from the template manager, with an empty
	 * visited list; the empty node made first is replaced.
	 */
	private final void populateTaskTree ()
	{
		taskTreeData = new DefaultMutableTreeNode ();
		ArrayList visitedNodes = new ArrayList ();

		taskTreeData = ExtractSubtaskToidTree (new TaskToid (((TaskTemplateManager)templateManager).getTaskName(),((TaskTemplateManager)templateManager).getTaskToid()) , visitedNodes);
	}

	/**
	 * Rebuilds arrMoids from the given clients in their order, then refills the list from them.
	 */
	public void updateSystems (ArrayList listObjLevelClient)
	{
		RdmDebug.entry("ScriptSTCPanel.updateSystems()");
		arrMoids = new long [listObjLevelClient.size()];

		for (int ii = 0; ii < listObjLevelClient.size (); ii++) {
			arrMoids [ii] = ((ClientMachine)listObjLevelClient.get (ii)).getMoid();
		}

		populateSystemList ();
		RdmDebug.exit("ScriptSTCPanel.updateSystems()");
	}

	/**
	 * Skips negative moids and moids whose name resolves to "", so the list can hold fewer entries
	 * than arrMoids.
	 */
	private final void populateSystemList ()
	{
		RdmDebug.entry("ScriptSTCPanel.populateSystemList()");
		clientListData = new DefaultListModel();
			
		for (int ii = 0; ii < arrMoids.length; ii++) {
			if (arrMoids[ii] < 0) {
				continue;
			}
			SysMoid sysMoid;
			sysMoid = new SysMoid (arrMoids [ii]);
			if (!sysMoid.sysName.equals ("")) {
				RdmDebug.debug ("psl: Client name = " + sysMoid);
				clientListData.addElement (sysMoid);
			}
		}

		clientList.setModel (clientListData);
		RdmDebug.exit("ScriptSTCPanel.populateSystemList()");
	}

	/**
	 * Builds the subtree depth first. Each call copies the visited list, so the list holds only
	 * the path from the root, not all nodes. A task may therefore appear under several parents,
	 * but a task found among its own ancestors throws CircularReferenceException. Example: with A
	 * -> B -> A, the second A sees [A, B] and throws naming B and A.
	 */
	private final DefaultMutableTreeNode ExtractSubtaskToidTree (
		TaskToid parentTaskToid,
		ArrayList visitedNodes
	){
		RdmDebug.entry("ScriptSTCPanel.ExtractSubtaskToidTree()");

		ArrayList preVisitNodes = new ArrayList (visitedNodes);
		RdmDebug.debug ("ESTT Processing: " + parentTaskToid.taskName + ", " + parentTaskToid.taskToid);						

		DefaultMutableTreeNode curNode = new DefaultMutableTreeNode (parentTaskToid);

		//First, check for a circular reference
		TaskToid badNodeToid = detectCircularReference (parentTaskToid, visitedNodes);
		if (badNodeToid != null) {
			throw new CircularReferenceException (badNodeToid.taskName, parentTaskToid.taskName);
		}

		//Second, save the node in the list of visited nodes
		preVisitNodes.add (parentTaskToid);

		if (isScriptTask (parentTaskToid)) {
			//Third, get subtask data and process
			ArrayList subtaskNames = ScriptDataManager.getSubTasks (getCommandList (parentTaskToid));
			RdmDebug.debug ("ESTT found " + subtaskNames.size () + " subtasks");						
			ArrayList subtaskToidArray;
			try {
				subtaskToidArray = convertNameToToid (subtaskNames);
			} catch (BadTaskNameException exc) {
				throw new BadTaskNameException (exc.badTaskName, parentTaskToid.taskName);
			}

			for (int ii = 0; ii < subtaskToidArray.size (); ii++) {
				//Fourth, create a new tree node for each subtask
				TaskToid childTaskToid = (TaskToid)subtaskToidArray.get (ii);
				DefaultMutableTreeNode newChild = ExtractSubtaskToidTree (childTaskToid, preVisitNodes);
				curNode.add (newChild);
			}
		}

		RdmDebug.exit("ScriptSTCPanel.ExtractSubtaskToidTree()");
		return curNode;
	}

	/**
	 * Always true, so every node's command list is read for subtasks.
	 */
	private final boolean isScriptTask (
		TaskToid script
	) {
		// Every task is treated as a script task.
		return true;
	}
	
	/**
	 * Resolves each name in order through TaskToid(String); the first unknown name throws and
	 * stops the conversion.
	 */
	private final ArrayList convertNameToToid (
		ArrayList subtaskNames
	)
	{
		ArrayList array = new ArrayList ();
		for (int ii = 0; ii < subtaskNames.size(); ii++) {
			array.add (new TaskToid ( (String)subtaskNames.get(ii) ) );
		}

		return array;
	}

	/**
	 * Returns null when the retrieval reports failure.
	 */
	private final String getCommandList (
		TaskToid task
	) {
		String cmdList = null;

		if ( cmdListAccess.retrieveCommandList (task.taskToid, "CommandList")) {
			cmdList = cmdListAccess.getRetrievedList();
		}

		return cmdList;
	}

	/**
	 * Matches by toid, not by name. On a match it returns the last node on the path, the task that
	 * made the repeated reference, not the matched node; with path [A, B, C] and C referring to B,
	 * it returns C.
	 */
	private final TaskToid detectCircularReference (
		TaskToid parentTaskToid,
		ArrayList visitedNodes
	) {
		TaskToid badNodeToid = null;
		int size = visitedNodes.size();

		for (int ii = 0; ii < visitedNodes.size (); ii++) {
			TaskToid curNode = (TaskToid)visitedNodes .get(ii);
			if (curNode.taskToid == parentTaskToid.taskToid) {
				badNodeToid = (TaskToid)visitedNodes.get(size-1);
				break;
			}
		}

		return badNodeToid;
	}
	
	/**
	 * Opens at most one frame per toid: an existing frame is brought to the front; otherwise a new
	 * StcHolderPanel is built from the toid's own job configuration.
	 */
	private final void callTaskSTC (
		String taskName, 
		long toid
	) {

		RdmDebug.entry("ScriptSTCPanel.callTaskSTC()");
		// The template manager is set in the shared environment before the subtask panel is built.
		StcEnvironment.instance().setTemplateManager (templateManager);
		try {
			Object idx = null;
			int frameIdx = getSubtaskSTCFrame (toid);
			if (frameIdx != -1) {
				RdmDebug.debug ("Bring existing frame to front...");						
				RdmDebug.debug ("Toid = " + toid + ", idx = " + idx);						
				((JFrame)subtaskSTCFrames.get(frameIdx)).toFront ();
			} else {
				RdmDebug.debug ("Create new frame: Toid = " + toid);						
				JobConfiguration newJobConfig =jobConfig.getJobConfigForToid(toid);
				StcHolderPanel stcPanel = new StcHolderPanel(toid, newJobConfig, true);
				// Registers this panel to receive savingValidSTCData from the subtask panel.
				stcPanel.addListener(this);
				stcPanel.launchGrid();
				// Disabled so that a subtask panel cannot request execution on its own.
				stcPanel.getExecuteCheckBox().setEnabled(false);		  
				JFrame newFrame = new JFrame();
				newFrame.getContentPane().add(stcPanel);
				newFrame.setSize(new Dimension(550, 400));
				newFrame.setTitle(nlsBundle.getMessage("SCRIPT_STC_Dialog_Title") + taskName);
				// The toid string is the key that getSubtaskSTCFrame and StcWindowListener use to
				// find this frame.
				newFrame.setName (new Long (toid).toString ());
				newFrame.addWindowListener (new StcWindowListener (this));
				newFrame.setIconImage (
					new ImageIcon( getClass().getResource("/com/ibm/rdm/template/base/TaskInstance.gif") 
							   ).getImage());
				// The frame is added before it is shown; when creation fails it is never added, so
				// nothing is left in the list.
				subtaskSTCFrames.add (newFrame);
				newFrame.setVisible (true);
			}
		} catch (StcFatalException exc) {
			JOptionPane.showMessageDialog (
				this, 
				new String("The System/Task Configuration panel for " + taskName + " could not be created."),
				"StcFatalException",
				JOptionPane.ERROR_MESSAGE
			);
		}

		RdmDebug.exit("ScriptSTCPanel.callTaskSTC()");
		return;
	}

	/**
	 * Linear search by frame name; returns the index of the first match, or -1 when none matches.
	 */
	public int getSubtaskSTCFrame (
		long toid
	) {
		int returnIdx = -1;
		JFrame frame = null;
		int vectorSize = subtaskSTCFrames.size();

		String stcName = new Long (toid).toString ();

		boolean stopNow = false;
		for (int ii = 0; ii < vectorSize && !stopNow; ii++) {
			frame = (JFrame)subtaskSTCFrames.get(ii);
			if (frame.getName ().equals (stcName)) {
				returnIdx = ii;
				stopNow = true;
			}
		}

		return returnIdx;
	}
	
	/**
	 * Collects the toid of every tree node, root included, into an ascending array without
	 * duplicates. A subtask under several parents appears once; a root 30 with children 10, 20, 10
	 * gives [10, 20, 30].
	 */
	public long[] getSubTasks ()
	{
		long[] subArray = null;
		ArrayList sortedArray = new ArrayList ();

		Enumeration nodes = taskTreeData.depthFirstEnumeration ();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode curNode = (DefaultMutableTreeNode)nodes.nextElement();
			TaskToid tToid = (TaskToid)curNode.getUserObject();
			long taskToid = tToid.taskToid;
			insertIntoSortedList (sortedArray, taskToid);
		}

		subArray = new long[sortedArray.size()];

		for (int ii = 0; ii < sortedArray.size(); ii++) {
			Long idLong = (Long)sortedArray.get(ii);
			subArray[ii] = idLong.longValue();
		}

		return subArray;
	}

	/**
	 * Inserts into an ascending list by repeatedly halving the range, and skips values already
	 * present. Trace: inserting 15 into [10, 20, 30] tests 20, moves to index 0, finds 10 smaller
	 * with a gap of one, steps to index 1, which equals endIdx, and inserts before 20, giving [10,
	 * 15, 20, 30].
	 */
	private final void insertIntoSortedList (
		ArrayList sortedList,
		long newToid
	) {
		if (sortedList.size() == 0) {
			Long longToid = new Long (newToid);
			sortedList.add (longToid);
			return;
		}

		int startIdx = sortedList.size() / 2;
		int endIdx = sortedList.size();
		boolean idxSet = false;
		while (!idxSet) {
			int idx = startIdx;
			Long testListItem = (Long)sortedList.get (idx);
			long listValue = testListItem.longValue();

			if (idx == endIdx) {
				if (newToid == listValue) {//A duplicate !
					idxSet = true;
				} else if (newToid < listValue) {
					Long newToidObj = new Long (newToid);
					sortedList.add (idx, newToidObj);
					idxSet = true;
				} else {//newToid > listValue - add after it
					Long newToidObj = new Long (newToid);
					sortedList.add (idx + 1, newToidObj);
					idxSet = true;
				}
			} else {
				if (newToid == listValue) {//A duplicate !
					idxSet = true;
				} else if (newToid < listValue) {
					endIdx = startIdx;
					startIdx = startIdx / 2;
				} else {//newToid > listValue
					// Once the range has narrowed to adjacent indices, the value belongs at
					// endIdx; past the end of the list it is appended.
					if (endIdx - startIdx == 1) {//new item belongs at endIdx
						startIdx = endIdx;
						if (startIdx < sortedList.size()) {
							continue;
						} else {
							Long newToidObj = new Long (newToid);
							sortedList.add (newToidObj);
							idxSet = true;
						}
					} else {
						startIdx = (endIdx - startIdx) / 2 + startIdx;
					}
				}
			}
		}
	}

    /**
     * Callback from subtask panels when they save valid data; it only logs the moid.
     */
    public  void savingValidSTCData (long moid)
	{
		RdmDebug.entry("ScriptSTCPanel.savingValidSTCData("+moid+")");
		RdmDebug.exit("ScriptSTCPanel.savingValidSTCData("+moid+")");
		return;
	}

	private final void clearJobConfig()
	{
			this.jobConfig = null;
	}

	/**
	 * The order matters: arrMoids comes from the job configuration's clients, and the bundles,
	 * rdmTasks and cmdListAccess must all be ready before populateTaskTree.
	 * CircularReferenceException and BadTaskNameException are not declared, so they must be
	 * unchecked, and they propagate out of the constructor.
	 */
	public ScriptSTCPanel (long ltoid, JobConfiguration jobConfig, boolean bShowUI) throws StcFatalException
	{
		clearJobConfig();
		RdmDebug.entry("ScriptSTCPanel() "+ltoid);
		containingFrame = null;
		
		templateManager = StcEnvironment.instance().getTemplateManager();

		if (templateManager != null) {
			// containingFrame stays null when the environment has no template manager.
			setContainingFrame(templateManager);
		}
		
		lToid = ltoid;
		this.bShowUI = bShowUI;
		thisSTCPanel = this;
		this.jobConfig = jobConfig;
		ArrayList clients = jobConfig.getClientMachines();
		
		arrMoids = new long[clients.size()];
		for (int ii = 0; ii < clients.size(); ii ++) {
			ClientMachine client = (ClientMachine)clients.get(ii);
			arrMoids[ii] = client.getMoid();
		}

		subtaskSTCFrames = new ArrayList ();

		setUILookAndFeel();
		
		rdmTasks = ScriptDataManager.getAllRDMTasks ();
		cmdListAccess = new CommandListAccess();
		cmdListAccess.setTemplateManager(templateManager);

		populateTaskTree ();
		initializeStcManager(jobConfig);
		RdmDebug.exit("ScriptSTCPanel() "+ltoid);
	}

}
