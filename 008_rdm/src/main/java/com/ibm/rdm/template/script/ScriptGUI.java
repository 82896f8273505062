package com.ibm.rdm.template.script;

import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/*******************************************************************************
 * Common code between Script tasks and templates, used by ScriptTaskSelectionPanel.
 *******************************************************************************/
public class ScriptGUI extends JPanel implements ScriptTemplateConstants, RDMConstants
{
	public DNDJTree available_tasks;			// list of available tasks
	public DNDJList command_list;				// list of tasks
	
	public JButton insertButton;				// ADD > button
	public JButton deleteButton;				// REMOVE button
	public JButton upButton;					// UP button
	public JButton downButton;					// DOWN button

	private DefaultMutableTreeNode			treeTop;	
    
	private RDMResourceBundle   nlsBundle;		// NLSInfo
	private ScriptTaskSelectionPanel parent;


	//----
	
	private final void addAvailableTasksToPanel(JPanel sub)
	{
		JPanel taskSelectionPanel = new JPanel();
		GridBagLayout taskPanelGridBagLayout		= new GridBagLayout();
		GridBagConstraints taskPanelGBC			= new GridBagConstraints();
		
		taskSelectionPanel.setLayout(taskPanelGridBagLayout);
		
		treeTop = new DefaultMutableTreeNode();
		available_tasks = new DNDJTree(treeTop);
		JScrollPane scrollPane = new JScrollPane(available_tasks);
		
		// change the task instance icons to look like the databobjects
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon( new ImageIcon(getClass().getResource("/com/ibm/rdm/template/base/TaskInstance.gif")) );
		ImageIcon icon = new ImageIcon( getClass().getResource("/com/ibm/rdm/template/base/TaskTemplate.gif"));
		renderer.setOpenIcon(icon);
		renderer.setClosedIcon(icon);
		
		available_tasks.setCellRenderer(renderer);
		// store keystrokes in TemplatePanels
		// adds listener to panel we are adding so that
		// we process keystrokes when the frame has the focus
        available_tasks.addKeyListener(new ScriptPanelSetupKeyListener());
        
		available_tasks.setShowsRootHandles(true);
		available_tasks.addTreeSelectionListener(new AvailableTasksListener());
		available_tasks.addMouseListener(new AvailableTasksMouseListener());
		// The root is an unnamed holder, so it is hidden and handles are shown so that the
		// top-level groups can still be expanded.
		available_tasks.setRootVisible(false);
		available_tasks.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		scrollPane.setBorder(new TitledBorder(nlsBundle.getMessage("SCRIPT_TaskSelection_TreeLabel")));
		
		taskPanelGBC.anchor = GridBagConstraints.CENTER;
		taskPanelGBC.fill = GridBagConstraints.BOTH;
		taskPanelGBC.gridx = 0;
		taskPanelGBC.gridy = 0;
		taskPanelGBC.gridwidth = 1;
		taskPanelGBC.gridheight = 1;
		taskPanelGBC.weightx = 1.0;
		taskPanelGBC.weighty = 1.0;

		taskSelectionPanel.add(scrollPane, taskPanelGBC);
		
		scrollPane.setBackground(parent.getColorPanelBackground());
		taskSelectionPanel.setBackground(parent.getColorPanelBackground());
		
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		sub.add(taskSelectionPanel, gridBagConstraints);
	}

	//-------------	ScriptGUI::addButtonsToPanel()   -----------
	private final void addButtonsToPanel(JPanel sub)
	{
		JPanel subPanel = new JPanel();
		GridLayout subGridLayout = new GridLayout(2,1);
		subGridLayout.setVgap(15);
		subPanel.setLayout(subGridLayout);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		insertButton = new JButton(nlsBundle.getMessage("SCRIPT_TaskSelection_Add"));
		// The mnemonic is the first character of the localised string, so each mnemonic resource
		// must not be empty.
		insertButton.setMnemonic(nlsBundle.getMessage("SCRIPT_TaskSelection_Add_Mnemonic").toCharArray()[0]);
		insertButton.addActionListener(new AddButtonListener());
		insertButton.setEnabled(false);
		deleteButton = new JButton(nlsBundle.getMessage("SCRIPT_TaskSelection_Delete"));
		deleteButton.setMnemonic(nlsBundle.getMessage("SCRIPT_TaskSelection_Delete_Mnemonic").toCharArray()[0]);
		deleteButton.addActionListener(new DeleteButtonListener());
		deleteButton.setEnabled(false);
		
		subPanel.add(insertButton);
		subPanel.add(deleteButton);
		
		subPanel.setBackground(parent.getColorPanelBackground());
		
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.weightx = .1;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		sub.add(subPanel, gridBagConstraints);
	}

	//-------------	ScriptGUI::addCommandListToPanel()   -----------
	private final void addCommandListToPanel(JPanel sub)
	{
		DefaultListModel model = new DefaultListModel();
		
		command_list = new DNDJList(model,this);
		JScrollPane scrollPane = new JScrollPane(command_list);
		
		// store keystrokes in responses
		// adds listener to panel we are adding so that
		// we process keystrokes when the frame has the focus
        command_list.addKeyListener(new ScriptPanelSetupKeyListener());
		
		// A single contiguous run is allowed, which is what the Up/Down moves expect, since they
		// only look at its first and last indices.
		command_list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		command_list.addListSelectionListener(new CommandListListener());

		upButton = new JButton(nlsBundle.getMessage("SCRIPT_TaskSelection_Up"));
		upButton.setMnemonic(nlsBundle.getMessage("SCRIPT_TaskSelection_Up_Mnemonic").toCharArray()[0]);
		upButton.addActionListener(new UpButtonListener());
		// the upButton is not default capable
		upButton.setDefaultCapable(false);
		downButton = new JButton(nlsBundle.getMessage("SCRIPT_TaskSelection_Down"));
		downButton.setMnemonic(nlsBundle.getMessage("SCRIPT_TaskSelection_Down_Mnemonic").toCharArray()[0]);
		downButton.addActionListener(new DownButtonListener());
		// the downButton is not default capable
		downButton.setDefaultCapable(false);
		
		// make sure the up down button state is set correctly
		handleButtonStates();
		
		JPanel subPanel = new JPanel();
		GridLayout subGridLayout = new GridLayout(1,2);
		subGridLayout.setHgap(15);
		subPanel.setLayout(subGridLayout);
		subPanel.add(upButton);
		subPanel.add(downButton);
		
		subPanel.setBackground(parent.getColorPanelBackground());
		
		JPanel listPanel = new JPanel();
		GridBagLayout listPanelGridBagLayout = new GridBagLayout();
		GridBagConstraints listPanelGBC = new GridBagConstraints();
		
		listPanel.setLayout(listPanelGridBagLayout);
		listPanel.setBorder(new TitledBorder(nlsBundle.getMessage("SCRIPT_TaskSelection_ListLabel")));

		listPanelGBC.anchor = GridBagConstraints.CENTER;
		listPanelGBC.fill = GridBagConstraints.BOTH;
		listPanelGBC.gridx = 0;
		listPanelGBC.gridy = 0;
		listPanelGBC.gridwidth = 1;
		listPanelGBC.gridheight = 1;
		listPanelGBC.weightx = 1.0;
		listPanelGBC.weighty = 1.0;
		listPanelGridBagLayout.setConstraints(scrollPane, listPanelGBC);
		listPanel.add(scrollPane);
		
		listPanelGBC.anchor = GridBagConstraints.CENTER;
		listPanelGBC.fill = GridBagConstraints.NONE;
		listPanelGBC.gridx = 0;
		listPanelGBC.gridy = 1;
		listPanelGBC.gridwidth = 1;
		listPanelGBC.gridheight = 1;
		listPanelGBC.weightx = 0.0;
		listPanelGBC.weighty = 0.0;
		listPanelGBC.insets = new Insets(5, 0, 5, 0);
		listPanelGridBagLayout.setConstraints(subPanel, listPanelGBC);
		listPanel.add(subPanel);
		listPanel.setBackground(parent.getColorPanelBackground());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.weighty = 1.0;
		sub.add(listPanel, gridBagConstraints);
	}

	/*
	 * processes a line of task data from the list of tasks
	 * and places it in the proper data structure
	 */
	public void processTaskData(String term1, String term2)
	{
		boolean kitsInSunderland 	= true;
		boolean inserted 			= false;
		Object sorc 				= null;
		Object targ 				= null;
		int i 						= 0;
		int j 						= 0;
		
		if (term1 == null)
		{
			return;
		}
		
		// term1 becomes a sorted group under the hidden root and term2 a sorted leaf under it; a
		// null term1 adds nothing.
		DefaultMutableTreeNode subTree = insertNodeIntoTree(treeTop, term1);
		if ((term2 != null) && (subTree!=null))
		{
			// insert the task instance as a leaf
			DefaultMutableTreeNode taskLeaf = insertNodeIntoTree(subTree, term2);
		}
		
		DefaultTreeModel treeModel = (DefaultTreeModel) available_tasks.getModel();
		// reload makes the tree display the inserted nodes, which otherwise would not show; it
		// also collapses any expanded paths.
		treeModel.reload();
	}

	// insert data into the model
	// non-sorted yet
	public void processCommandListData(String term1)
	{
		((DefaultListModel)command_list.getModel()).addElement(term1);
	}
	
	// return the tasks in the command list
	public ArrayList getTaskList()
	{
		ArrayList foo = new ArrayList();
		
		//Get data model.
		DefaultListModel model = (DefaultListModel)command_list.getModel();
		int n = model.getSize();

		//Copy the data from the data model.
		for (int i = 0; i < n; i++)
		{
			foo.add(model.get(i));
		}

		return foo;
	}	
	
	
	// return number of tasks in the command list
	public int getTaskCount()
	{
		//Get data model.
		DefaultListModel model = (DefaultListModel)command_list.getModel();
		return model.getSize();
	}

	// insert subTerm in sorted order into subtree
	// returns the existing node if the term is already present
	DefaultMutableTreeNode insertNodeIntoTree(DefaultMutableTreeNode subTree, String subTerm)
	{
		DefaultMutableTreeNode currentNode		= null;
		DefaultMutableTreeNode targNode			= null;
		boolean				movingForward 	= true;
		boolean				stillMoving		= false;
		int					count			= 0;
		
		// Children are kept sorted by String.compareTo, and count tracks how many children are
		// smaller, which is the insert position. Example: children [b,d], term c gives count 1, so
		// the order becomes [b,c,d].
		if (subTree.getChildCount() > 0)
		{
			currentNode = (DefaultMutableTreeNode)subTree.getFirstChild();
			while ( (currentNode != null) && movingForward && (!stillMoving) )
			{
				// use the compareTo method, should really substring to fit size
				int comp1 = ((((String)currentNode.getUserObject()).compareTo(subTerm)));
				// terms are the same, use the existing node
				if (comp1 == 0)
				{
					movingForward = false;
					targNode = currentNode;
				}
				// subTerm is larger than current record
				// move on to the next sibling
				else if (comp1 < 0)
				{
					currentNode = (DefaultMutableTreeNode)currentNode.getNextSibling();
					// count the insert position
					count++;
				}
				// subTerm is smaller than the current record
				// insert into current position
				else
				{
				 	stillMoving = true;
				}
			}
		}
		else
		{
			movingForward = true;
		}
		
		// Also true when the loop ran off the end, so a term larger than every child is appended
		// at index childCount.
		if (movingForward)
		{
			targNode = new DefaultMutableTreeNode(subTerm);
			subTree.insert(targNode,count);
		}
		
		return targNode;
	}

	/*
	 * 
	 * Action Listeners
	 *
	 */

	// moves selected tasks from available tasks list to the used tasks list
	public void AddTaskToList()
	{
		try
		{
			DefaultMutableTreeNode targNode = (DefaultMutableTreeNode)available_tasks.getLastSelectedPathComponent();
			
			if (targNode == null)
			{
				return;
			}
			// Only leaves, the task instances, can be added; group nodes are ignored, which
			// matches when the Add button is enabled.
			if (!targNode.isLeaf())
			{
				return;
			}

			String targValue = (String)targNode.getUserObject();
			
			// get the selected index in the command list
			int selectedIndex = command_list.getMaxSelectionIndex();
			
			// insert the task into the list data model
			((DefaultListModel)command_list.getModel()).add((selectedIndex+1),targValue);
			// set the selected index to the element just inserted
			command_list.setSelectionInterval((selectedIndex+1),(selectedIndex+1));
			// make sure the selected index is visible in the list
			command_list.ensureIndexIsVisible((selectedIndex+1));
			
			// make sure up and down buttons are enabled correctly
			handleButtonStates();
		}
		catch (Exception e)
		{
			return;
		}

	}
	
	public void addTask(String term1)
	{
		// get the selected index in the command list
		int selectedIndex = command_list.getMaxSelectionIndex();
		
		// insert the task into the list data model
		((DefaultListModel)command_list.getModel()).add(Math.max(selectedIndex, 0),term1);
	}
	
	public void setSelectionValue(Object upValue)
	{
		command_list.setSelectedValue(upValue,false);
	}
	
	// removes selected tasks from the used tasks list
	public void DeleteTaskFromList()
	{
		int[] selectedIndices = command_list.getSelectedIndices();

		if (selectedIndices.length == 0)
		{
			return;
		}

		//Iterate backwards so that the indices remain valid
		DefaultListModel model = (DefaultListModel)command_list.getModel();
		// Removing from the highest index down keeps the lower indices valid; with selection 1..3,
		// removing 3, then 2, then 1 leaves all three gone.
		for (int i = selectedIndices.length - 1; i >= 0; i--)
		{
			model.removeElementAt(selectedIndices[i]);
		}

		handleButtonStates();

		// After the backward removal, selectedIndices[0] is where the first removed item used to
		// be; reselect the item that slid into that slot, or the one before it when the removed
		// run reached the end. Example: size 5, remove 3..4, size is now 3, so index 2 is
		// selected; removing everything selects -1, which clears the selection.
		if (model.getSize() > selectedIndices[0])
		{
			command_list.setSelectionInterval(selectedIndices[0],selectedIndices[0]);
		}
		else
		{
			command_list.setSelectionInterval((selectedIndices[0]-1),(selectedIndices[0]-1));
		}
	}

	
	public class AddButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			AddTaskToList();
		}
	}
	
	public class DeleteButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			DeleteTaskFromList();
		}
	}
	
	public class UpButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// use just the indices
			int[] selectedIndices = command_list.getSelectedIndices();													
			
			if (selectedIndices.length == 0)
			{
				return;
			}
			
			if (selectedIndices[0] == 0)
			{
				return;
			}
			
			
			// The move is made by taking the element just above the selected run and reinserting
			// it after the run, so the run itself never moves in the model. Example: run 2..3 in
			// [a,b,c,d,e], remove b at 1, then insert it at 3, giving [a,c,d,b,e].
			int upIndex = selectedIndices[0] - 1;
			
			DefaultListModel model = (DefaultListModel)command_list.getModel();
			String upValue = (String)model.remove(upIndex);

			// Insert element to the right of last selected
			model.insertElementAt(upValue, selectedIndices[selectedIndices.length -1]);   //Drop element to right of last selected
			// The selection is not reset here, so it keeps its old indices and ends up one row
			// below the items that moved.
			command_list.ensureIndexIsVisible(selectedIndices[0] - 1);
		}
	}

	
	
	public class DownButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// use just the indices
			int[] selectedIndices = command_list.getSelectedIndices();													
			
			if (selectedIndices.length == 0)
			{
				return;
			}
			
			DefaultListModel model = (DefaultListModel)command_list.getModel();
			
			// A run that already ends at the last row cannot move down, so nothing is done.
			if (selectedIndices[selectedIndices.length -1] != model.getSize() - 1)
			{
				//If last selected is not the last element, slide things down.
				String downValue = (String)model.remove(selectedIndices[selectedIndices.length -1] + 1);
				model.insertElementAt(downValue, selectedIndices[0]);   //Drop element to left of 1st selected
				command_list.setSelectionInterval(selectedIndices[0]+1, selectedIndices[selectedIndices.length -1] + 1);
				command_list.ensureIndexIsVisible(selectedIndices[selectedIndices.length -1] + 1);
			}
			else
			{
				return;
			}
		}
	}

	
	
	public class AvailableTasksListener implements TreeSelectionListener
	{
		public void valueChanged(TreeSelectionEvent e)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)
            available_tasks.getLastSelectedPathComponent();

			if (node == null)
			{
				insertButton.setEnabled(false);
				return;
			}
			
			else if (!node.isLeaf())
			{
				insertButton.setEnabled(false);
				return;
			}
			else
			{
				insertButton.setEnabled(true);
			}
		}
	}
	
	public class CommandListListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
		}
	}

	public class AvailableTasksMouseListener implements MouseListener
	{
		public void mouseClicked(MouseEvent e)
		{
		}
		public void mousePressed(MouseEvent e)
		{
		}
		public void mouseReleased(MouseEvent e)
		{
		}
		public void mouseEntered(MouseEvent e)
		{
		}
		public void mouseExited(MouseEvent e)
		{
		}
	}


	
	public void handleButtonStates()
	{
		// some semantics on the buttons
		// UP, DOWN buttons must not be active if there are no elements to change
		// if there are no elements on the right
		int taskCount = getTaskCount();
		// Moving needs at least two rows. When nothing is selected, row 0 is selected so that
		// Up/Down have a target.
		if (taskCount <= 1)
		{
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
		else
		{
			upButton.setEnabled(true);
			downButton.setEnabled(true);
			if (command_list.getSelectedIndex() == -1)
			{
				command_list.setSelectedIndex(0);
			}
		}

		// DELETE button cannot be active if there are no elements to delete
		if (taskCount == 0)
		{
			deleteButton.setEnabled(false);
			// no OK button in TASK instance if nothing in list
			if (parent.isTaskInstance())
			{
				parent.setOKEnabled(false);
			}
			
			
		}
		else
		{
			deleteButton.setEnabled(true);
			parent.setOKEnabled(true);
		}	
	}
	
	/*
	 * init all class data
	 */

	private final void clearFields()

	{

		nlsBundle				= null;
		parent				= null;
		

	}

	/*
	 * Constructor
	 */
	public ScriptGUI(ScriptTaskSelectionPanel parent, RDMResourceBundle nls)
	{
		// clear all class data fields
		clearFields();

		GridBagLayout gridBagLayout = new GridBagLayout();
		
		nlsBundle				= nls;
		this.parent				= parent;
		
		// do the 'full' init now
		this.setLayout(gridBagLayout);
		
		// The order matters: addCommandListToPanel calls handleButtonStates, which uses
		// deleteButton, made in addButtonsToPanel. The panels take grid columns 0, 1 and 2 from
		// left to right.
		addAvailableTasksToPanel(this);
		addButtonsToPanel(this);
		addCommandListToPanel(this);
		this.setBackground(this.parent.getColorPanelBackground());
	}
	


	// this adds the keystroke functionality
	public class ScriptPanelSetupKeyListener implements KeyListener
	{
		public void keyTyped(KeyEvent e)
		{
			return;
		}
		public void keyPressed(KeyEvent e)
		{
			
			return;
		}
		public void keyReleased(KeyEvent e)
		{
			Component targ = e.getComponent();
			int code = e.getKeyCode();
			char 	ch		= e.getKeyChar();
			
			// Delete and Backspace remove the selected rows whether the key was released in the
			// tree or in the list.
			if ((code == KeyEvent.VK_DELETE) || (code == KeyEvent.VK_BACK_SPACE))
			{
				// do the delete
				DeleteTaskFromList();
			}
			return;
		}
	}
}
