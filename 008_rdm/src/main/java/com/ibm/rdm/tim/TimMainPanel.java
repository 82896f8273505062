/*
 * Shows a table of stored images, each joined with its template, and lets the user create, edit,
 * delete and replicate them. Create and edit open selection and editor dialogs, while the query,
 * delete and replicate steps go through the containing frame's database queries and synchronous
 * commands sent to a service node. A caller sets the frame with setContainingFrame, optionally
 * switches on template mode with invokedFromTemplate, and then calls createFrameContents, which
 * builds the layout and loads the table. After that, actionPerformed routes each button to its
 * action method. The table is a sorted wrapper over a DefaultTableModel, and arrlImageIds holds
 * the image ids in model order, so every view row is mapped through getRowIndirection before its
 * id is looked up. Open create and edit panels are kept in a list that blocks closing until each
 * one reports back through imageCreateOrCancelComplete.
 */
package com.ibm.rdm.tim;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnStringLong;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.SubclassVerifyOnClose;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.taskcommon.TableModelSorted;
import com.ibm.rdm.tim.timinput.TIMSelectionDlg;
import com.ibm.rdm.tools.ToolsPanelBase;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Container for holding components
 * Lists main TIM menu and the subpanels.
 */


public
class TimMainPanel
extends ToolsPanelBase
implements TimConstants, ImageProgressCancelReceiver, WindowListener, SubclassVerifyOnClose
{
	static final int stateImageMain=5;
	static final int stateNewImage=6;
	static final int stateEditImage=8;
	static final int stateCreatingImage=11;
	protected WindowAttributes windowsAttributes;
	private JTextArea taDescription;
	protected boolean bIMImageTypeSelected;
	protected String sIMImageTypeSelected;
	/**
	 * Host frame that supplies database queries (queryDb), command sending (syncSend), the help
	 * context and the icon. It must be set before setLayout or createFrameContents runs, because
	 * setupHelpButton and createFrameContents use it directly.
	 */
	TemplateManager containingFrame;
	String snExport;
	JTable tbImages;
	RDMResourceBundle rdmResourceBundle;
	/**
	 * Set by windowClosing or by a successful mainActionCancel. Once it is true,
	 * getImageDataFromDatabase and getSingleImageFromDatabase skip their queries.
	 */
	boolean bFormClosed;

	JPanel paTim;
	JButton pbOK;
	JButton pbCancel;
	JButton pbHelp;
	/**
	 * Image database ids, in the same order as the rows of the underlying DefaultTableModel rather
	 * than the sorted view. The list is rebuilt on each load and shrinks in step with the row
	 * removals in actionDelete.
	 */
	ArrayList arrlImageIds;
	/**
	 * Template name and id pairs loaded on first use by templateIdFromName or templateNameFromId.
	 * They are kept for the life of the panel, because only those two methods assign this field
	 * and only while it is null.
	 */
	ArrayList arrlTemplateNameIds;
	/**
	 * Create and edit panels that are still open. While this list is not empty,
	 * subclassVerfiyOnClose refuses to close the panel.
	 */
	ArrayList arrlActiveTimImageCreations;
	long lGetImageListId;
	long lTemplateId;
	boolean bRestrictToSingleTemplate;
	boolean bInvokedFromTemplate;
	TimInvokedFromTemplate timInvokedFromTemplate;
	String sTempDir;
	boolean bInputMultiVolume;
	ExportProgressReceiver exportProgressReceiver;
	TimImageCreationDescription timImageCreationDescription;

	public void setContainingFrame(TemplateManager containingFrame)
	{
		this.containingFrame = containingFrame;
		// This listener lets windowClosing set bFormClosed when the user closes the frame.
		this.containingFrame.addWindowListener(this);  //used to detect closing
	}

	public JFrame getContainingFrame()
	{
		return containingFrame;
	}

	public void selectForSpecificTemplate(long lTemplateId)
	{
		// Stores the id and sets the restriction flag. Note that imageTypeSelected later
		// overwrites lTemplateId with the id of the type the user picks.
		this.lTemplateId =lTemplateId;
		bRestrictToSingleTemplate = true;
	}

	public boolean setLayout()
	{
		// The order matters. The main panel and paTim come first because the later setup methods
		// add into paTim, and setColors comes last because it styles pbOK, pbCancel and pbHelp,
		// which are created just before it.
		setupMainAndTimPanel();
		setupDescriptiveText();
		setupCreateButton();
		setupEditButton();
		setupDeleteButton();
		setupReplicateButton();
		setupTable();
		setupOKButton();
		setupCancelButton();
		setupHelpButton();
		setColors();

		return true;
	}

	/**
	 * twgAttrib is null-checked for the outer background and for paTim's background.
	 */
	protected void setupMainAndTimPanel()
	{
		WindowAttributes twgAttrib = GetWindowAttributes();
		if (twgAttrib != null)
		{
			setWindowsAttributesObject(twgAttrib);
			setBackground(twgAttrib.getAppearanceColor(7));
		}
		setIcon();

		setLayout(new GridBagLayout());

		paTim = new JPanel();
		paTim.setBorder(new BevelBorder(BevelBorder.RAISED));
		paTim.setLayout(new GridBagLayout());
		// This reads twgAttrib with the same null check used above.
		if (twgAttrib != null)
		{
			paTim.setBackground(twgAttrib.getAppearanceColor(2));
		}
		// paTim takes row 0 of the outer grid across five columns, and weighty 1.0 gives it all
		// the extra height, which keeps the row 3 buttons at the bottom.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(10, 10, 0, 10);
		add(paTim, gbc);
	}

	protected void setupDescriptiveText()
	{
		taDescription = new JTextArea();
		taDescription.setLineWrap(true);
		taDescription.setEditable(false);
		taDescription.setWrapStyleWord(true);

		// Row 0 of paTim, above the action buttons in row 1 and the table in row 2.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 10, 0, 10);
		paTim.add(taDescription, gbc);

		Font fontDescription = new Font("Dialog", Font.BOLD, 12);
		taDescription.setFont(fontDescription);
		taDescription.setText(rdmResourceBundle.getMessage("TIM_PAGE_DESCRIPTION"));
		WindowAttributes twgAttrib = GetWindowAttributes();
		if (twgAttrib != null)
		{
			taDescription.setBackground(twgAttrib.getAppearanceColor(2));
			taDescription.setForeground(twgAttrib.getAppearanceColor(3));
		}
	}

	protected void setupCreateButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 10, 5, 0);
		JButton pb = new JButton(rdmResourceBundle.getMessage("TIM_BTN_CREATE_NEW"));
		pb.setActionCommand("CreateNew");
		// The mnemonic is the fourth character of the localized label, so the label needs at least
		// four characters or charAt throws StringIndexOutOfBoundsException.
		pb.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_CREATE_NEW").charAt(3));
		// The action buttons share one fixed 97x25 size so the row 1 buttons line up evenly.
		pb.setPreferredSize(new Dimension(97, 25));
		pb.setMinimumSize(new Dimension(97, 25));
		pb.setMaximumSize(new Dimension(97, 25));
		pb.addActionListener(this);
		paTim.add(pb, gbc);
	}

	protected void setupEditButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 5, 5, 0);
		JButton pb = new JButton(rdmResourceBundle.getMessage("TIM_BTN_EDIT"));
		pb.addActionListener(this);
		pb.setActionCommand("Edit");
		pb.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_EDIT").charAt(0));
		pb.setPreferredSize(new Dimension(97, 25));
		pb.setMinimumSize(new Dimension(97, 25));
		pb.setMaximumSize(new Dimension(97, 25));
		paTim.add(pb, gbc);
	}

	protected void setupDeleteButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 5, 5, 0);
		JButton pb = new JButton(rdmResourceBundle.getMessage("TIM_BTN_DELETE"));
		pb.addActionListener(this);
		pb.setActionCommand("Delete");
		pb.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_DELETE").charAt(0));
		pb.setPreferredSize(new Dimension(97, 25));
		pb.setMinimumSize(new Dimension(97, 25));
		pb.setMaximumSize(new Dimension(97, 25));
		paTim.add(pb, gbc);
	}

	/**
	 * bInvokedFromTemplate is read at layout time, so invokedFromTemplate must be called before
	 * setLayout for this button to be left out. When it is left out, column 3 of row 1 stays
	 * empty.
	 */
	protected void setupReplicateButton()
	{
		if (!bInvokedFromTemplate)  //no replicate button when invoked from a template
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 3;
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.insets = new Insets(10, 5, 5, 0);
			JButton pb = new JButton(rdmResourceBundle.getMessage("TIM_BTN_REPLICATE"));
			pb.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_REPLICATE").charAt(0));
			pb.addActionListener(this);
			pb.setActionCommand("Replicate");
			pb.setPreferredSize(new Dimension(97, 25));
			pb.setMinimumSize(new Dimension(97, 25));
			pb.setMaximumSize(new Dimension(97, 25));
			paTim.add(pb, gbc);
		}
	}

	protected void setupTable()
	{
		// Placeholder headings, replaced below with localized names. There are four columns, one
		// for each string stored per row in getImageDataFromDatabase.
		String[] aColNames = { "", "", "", ""};
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0, 10, 10, 10);

		DefaultTableModel dtm = new DefaultTableModel();

		aColNames[0] = rdmResourceBundle.getMessage("TIM_NAME");
		aColNames[1] = rdmResourceBundle.getMessage("TIM_TYPE");
		aColNames[2] = rdmResourceBundle.getMessage("TIM_DESCRIPTION");
		aColNames[3] = rdmResourceBundle.getMessage("TIM_INTERNAL_NAME");
		dtm.setColumnIdentifiers(aColNames);
		// The sorted wrapper can show rows in a different order from the model, which is why code
		// that needs image ids maps view rows through getRowIndirection.
		TableModelSorted tms = new TableModelSorted(dtm);
		tms.makeReadOnly();
		tbImages = new JTable(tms);
		tms.addColHeaderMouseListener(tbImages);
		Assert.assertNotNull("tbImages", tbImages);
		// Multiple selection lets Delete and Replicate act on many rows at once; actionEdit
		// separately requires exactly one selected row.
		tbImages.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tbImages.setColumnSelectionAllowed(false);
		tbImages.setRowSelectionAllowed(true);
		Assert.assertNotNull("tbImages", tbImages);
		JScrollPane tableSP = new JScrollPane(tbImages);
		paTim.add(tableSP, gbc);
	}

	protected void setupOKButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		// weightx 1.0 on OK takes the spare width of row 3, so with the SOUTHEAST anchor the OK,
		// Cancel and Help buttons gather at the right edge.
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 10, 10, 0);
		pbOK = new JButton(rdmResourceBundle.getMessage("TIM_BTN_OK"));
		pbOK.setActionCommand("OK");
		pbOK.addActionListener(this);
		pbOK.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_OK").charAt(0));
		pbOK.setPreferredSize(new Dimension(87, 25));
		pbOK.setMinimumSize(new Dimension(87, 25));
		pbOK.setMaximumSize(new Dimension(87, 25));
		add(pbOK, gbc);
	}

	protected void setupCancelButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 5, 10, 10);
		pbCancel = new JButton(rdmResourceBundle.getMessage("TIM_BTN_CANCEL"));
		pbCancel.addActionListener(this);
		pbCancel.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_CANCEL").charAt(0));
		pbCancel.setPreferredSize(new Dimension(87, 25));
		pbCancel.setMinimumSize(new Dimension(87, 25));
		pbCancel.setMaximumSize(new Dimension(87, 25));
		add(pbCancel, gbc);
		pbCancel.setVisible(false);  //shown later by updatePanelButtons
	}

	protected void setupHelpButton()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 4;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(10, 5, 10, 10);
		pbHelp = new JButton(rdmResourceBundle.getMessage("TIM_BTN_HELP"));
		pbHelp.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_HELP").charAt(0));
		pbHelp.setPreferredSize(new Dimension(87, 25));
		pbHelp.setMinimumSize(new Dimension(87, 25));
		pbHelp.setMaximumSize(new Dimension(87, 25));
		add(pbHelp, gbc);
		// Registers the help topic on the Help button. mainActionCancel removes the registration
		// again when the panel closes.
		containingFrame.getHelpContext().addHelp(pbHelp, "TimPanelMain.main" );
	}

	protected void setColors()
	{
		// Only the three bottom buttons get these console colors; the row 1 action buttons keep
		// their default look.
		TWGConsoleColor buttonColor = TWGConsoleColor.getButtonColor();
		TWGConsoleColor.getControlColor();
		TWGConsoleColor controlText = TWGConsoleColor.getControlTextColor();

		//BUTTONS
		pbOK.setBackground(buttonColor);
		pbOK.setForeground(controlText);
		pbCancel.setBackground(buttonColor);
		pbCancel.setForeground(controlText);
		pbHelp.setBackground(buttonColor);
		pbHelp.setForeground(controlText);
	}

	public void invokedFromTemplate(TimInvokedFromTemplate timInvokedFromTemplate)
	{
		bInvokedFromTemplate = true;
		this.timInvokedFromTemplate = timInvokedFromTemplate;
	}

	/**
	 * Needs a selected row. With none, getSelectedRow returns -1 and getValueAt then fails. With
	 * several rows selected, it returns the name of the first one.
	 */
	public String getSelectedImageName() //used when called from Template to read the single selected name
	{
		Assert.assertTrue(bInvokedFromTemplate);
		int slctd = tbImages.getSelectedRow();
		return (String)tbImages.getValueAt(slctd, 0);
	}

	/**
	 * Names are read from column 0 in getSelectedRows order, the same order getIdsOfSelectedRows
	 * uses, so names[i] and ids[i] describe the same image during replication.
	 */
	public String[] getSelectedImageNames() //used by replicate to list the selected image names
	{
		int[] sltd = tbImages.getSelectedRows();
		String[] names = new String[sltd.length];
		for (int i = 0; i<sltd.length; ++i)
		{
			names[i] = (String)tbImages.getValueAt(sltd[i], 0);
		}
		return names;
	}

	public Container createFrameContents()
	{
		Rectangle r = getBounds();
		RdmDebug.debug("TimMainPanel bounds " + r);
		// setLayout must run before getImageDataFromDatabase, because setupTable creates the
		// tbImages table that the load fills. The method returns this panel as the frame's
		// content.
		containingFrame.setTitle(rdmResourceBundle.getMessage("RDM_TIM_IMAGE_MANAGEMENT_TITLE"));
		setLayout();
		getImageDataFromDatabase();
		
		setVisible(true);
		r = getBounds();
		RdmDebug.debug("TimMainPanel bounds " + r);
		return this;
	}

	public void setWindowsAttributesObject(WindowAttributes twgAttributes)
	{
		this.windowsAttributes = twgAttributes;
	}

	public WindowAttributes getWindowsAttributesObject()
	{
		return windowsAttributes;

	}

	/**
	 * Dispatches on the command strings set in the setup methods. "OK" goes to mainActionCancel,
	 * so OK also runs the close check. Commands with no branch here are only logged.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		RdmDebug.debug("button " + ae.getActionCommand() );
		Rectangle r = getBounds();
		RdmDebug.debug("TimMainPanel bounds " + r);

		if (ae.getActionCommand().equals("OK") )
		{
			mainActionCancel();
		} else if (ae.getActionCommand().equals("Replicate") )
		{
			actionReplicate();
		} else if (ae.getActionCommand().equals("Delete") )
		{
			actionDelete();
		} else if (ae.getActionCommand().equals("CreateNew") )
		{
			actionCreateNew();
		} else if (ae.getActionCommand().equals("Edit"))
		{
			actionEdit();
		} else
		{
			RdmDebug.debug("unexpected button " + ae.getActionCommand() );
		}
	}

	public boolean consoleIsRemote()
	{
		return TimUtil.consoleIsRemote();
	}

	/**
	 * Compares without regard to case against column 0 of the unsorted model, so "Base" matches an
	 * existing "BASE". The scan stops at the first hit, and sName must not be null.
	 */
	protected boolean nameAlreadyInUse(String sName)
	{
		boolean nameUsed = false;
		TableModelSorted tms = (TableModelSorted)(tbImages.getModel());
		DefaultTableModel dtm = (DefaultTableModel)(tms.getTableModel());
		int col = 0;
		for (int row = 0; row <dtm.getRowCount(); ++row)
		{
			String s = (String)dtm.getValueAt(row, col);
			if (sName.compareToIgnoreCase(s) == 0)
			{
				nameUsed = true;
				break;
			}
		}
		return nameUsed;
	}

	/**
	 * Reloads the whole list, which also rebuilds arrlImageIds and clears the current selection.
	 */
	public void imageDataHasChanged()
	{
		getImageDataFromDatabase();
	}

	/**
	 * In template mode this hides the panel without checking for active creations. Otherwise the
	 * frame is disposed only when subclassVerfiyOnClose allows it.
	 */
	public void mainActionOk()
	{
		if (bInvokedFromTemplate)
		{
			timInvokedFromTemplate.setVisible(false);
			timInvokedFromTemplate.reEnableCaller();
		} else
		{
			if (subclassVerfiyOnClose())
			{
				((JFrame)getTopLevelAncestor()).dispose();
			}
		}
	}

	public void mainActionCancel()
	{
		// Unlike mainActionOk, this runs the check in both modes. On success it also drops the
		// help registration and sets bFormClosed; on refusal the check has already shown its
		// message and the panel stays open.
		if (subclassVerfiyOnClose())
		{
			if (bInvokedFromTemplate)
			{
				timInvokedFromTemplate.setVisible(false);
				timInvokedFromTemplate.reEnableCaller();
			} else
			{
				((JFrame)getTopLevelAncestor()).dispose();
			}
			containingFrame.getHelpContext().removeHelp(pbHelp);
			bFormClosed = true;
			RdmDebug.debug("TimMainPanel now closed");
		} else
		{
			//we return with the dialog open
		}
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// The only window event with an effect: marking the form closed stops any later database
		// reloads.
		bFormClosed = true;
	}
	public void actionHelp()
	{
	}

	public void actionReplicate()
	{
		int cSelectedRows;
		// Flow: collect the ids of the selected images, query the servers that are valid for
		// replication, let the user choose servers in a modal dialog, then send one command
		// carrying the ids and the chosen servers.
		cSelectedRows = tbImages.getSelectedRowCount();
		if (cSelectedRows>0)  //one row at least is selected for replication
		{
			// The ids come from the selection at the moment of the click, before the dialog opens.
			int[] iarrSelectedRows = getIdsOfSelectedRows(cSelectedRows);

			String sqlDserversQuery = DserverTableRow.SELECT_DSERVERS_VALID_FOR_REPLICATION;
			ArrayList arrl2 = containingFrame.queryDb(sqlDserversQuery, "com.ibm.rdm.base.DbColumnReturnStringLong");
			ReplicateImages replicateImages = new ReplicateImages(containingFrame,  this.getSelectedImageNames(), arrl2);
			replicateImages.setTimPanel(this);
			replicateImages.setColors();
			replicateImages.setModal(true);
			// Because the dialog is modal, setVisible blocks until it closes, so the server choice
			// is ready when getSelectedDServers is read.
			replicateImages.setVisible(true);
			Assert.assertNotNull(replicateImages);
			ArrayList arrlAllDServers = replicateImages.getSelectedDServers();
			RdmDebug.debug("after replicateImages.getSelectedDServers() "+ arrlAllDServers.size());
			// If no servers are chosen, no command is sent.
			if (arrlAllDServers.size()>0)
			{
				Command cmd = new Command(16668L);
				String serviceNodeName = "RDMSystemEngine";
				cmd.SetDestinationAddress(serviceNodeName);
				RdmDebug.debug("ServiceNodeName " + serviceNodeName);
				RdmDebug.debug("iarrIdsToReplicate " + iarrSelectedRows.length + iarrSelectedRows);
				RdmDebug.debug("arrlAllDServers " + arrlAllDServers.size() + arrlAllDServers);
				try
				{
					// Input parameter order: the id array first, then the server list. A
					// serialization error is logged, and the send below still runs.
					cmd.AddObjectAsInputParm(iarrSelectedRows);
					cmd.AddObjectAsInputParm(arrlAllDServers);
				} catch (NotSerializableException nse)
				{
					RdmDebug.error("-- NotSerializableException: " + nse.getMessage());
				}
				containingFrame.syncSend(cmd);

			}

		} else
		{
			JOptionPane.showMessageDialog(containingFrame, rdmResourceBundle.getMessage("RDM_TIM_NO_IMAGES_SELECTED_TO_REPLICATE"));
			return;
		}
		return;
	}

	protected int getRowIndirection(int row)
	{
		// Maps a view row to its model row. For example, after sorting by name, view row 0 might
		// be model row 3.
		return ((TableModelSorted)(tbImages.getModel())).getRowIndirection(row);
	}

	/**
	 * For each selected view row, the row is mapped to its model row and the id is read from
	 * arrlImageIds. For example, selected view rows [0, 2] that map to model rows [3, 1] give ids
	 * arrlImageIds[3] and arrlImageIds[1], in that order.
	 */
	protected int[] getIdsOfSelectedRows(int cSelectedRows)
	{
		int[] iarrSelectedRows = null;
		int[] iarrIdsToReplicate = null;
		iarrSelectedRows = tbImages.getSelectedRows();
		iarrIdsToReplicate = new int[cSelectedRows];
		for (int i = 0; i < cSelectedRows; ++i)
		{

			int rowIndirected = getRowIndirection(iarrSelectedRows[i]);
			int imageId = ((Integer)arrlImageIds.get(rowIndirected)).intValue();
			iarrIdsToReplicate[i] = imageId;
		}
		return iarrIdsToReplicate;
	}

	public void actionDelete()
	{
		// Flow: map the selection to ids, ask the service node which images may be deleted,
		// confirm with the user, delete each allowed image, report the refusals with their
		// reasons, then remove the deleted rows from the table.
		int cDeletedRows = 0;
		RdmReturnOkDeleteImages rdmReturnOkDeleteImages = null;
		int cSelectedRows;
		int[] iarrSelectedRows = null;
		int[] iarrIdsToDelete = null;
		int itotalRows = 0;
		RdmDebug.debug("mainActionDelete");
		RdmDebug.debug("arrlImageIds.size() " +arrlImageIds.size());
		cSelectedRows = tbImages.getSelectedRowCount();
		iarrSelectedRows = tbImages.getSelectedRows();
		itotalRows = tbImages.getRowCount();
		if (cSelectedRows>0)
		{
			iarrIdsToDelete = getIdsOfSelectedRows(cSelectedRows);
			rdmReturnOkDeleteImages = okToDeleteImage(iarrIdsToDelete);
			// A null reply means the query failed or could not be read, so an error is shown and
			// nothing is deleted.
			if (rdmReturnOkDeleteImages == null)
			{
				JOptionPane.showMessageDialog(containingFrame, rdmResourceBundle.getMessage("RDMTIM019E"));
				return;
			} else
			{
				// Any answer other than Yes, including No, Cancel or closing the dialog, stops the
				// method before any delete is sent.
				if (JOptionPane.showConfirmDialog(this, rdmResourceBundle.getMessage("TIM_CONFIRM_DELETE")) != JOptionPane.YES_OPTION)
				{
					return;
				}
				ArrayList arrlCantDelete = new ArrayList();
				for (int i = 0; i < cSelectedRows; ++i)
				{
					// The reply's arrays are read at the same position i as the ids that were
					// sent, and each allowed image is deleted by its own command.
					if (rdmReturnOkDeleteImages.arrbOkToDelete[i])
					{
						deleteImage(iarrIdsToDelete[i]);
					} else
					{
						String[] sarrEntry = new String[2];
						// The view row still refers to the same image here, because no rows have
						// been removed yet.
						sarrEntry[0] = (String)tbImages.getValueAt(iarrSelectedRows[i], 0);
						sarrEntry[1] = rdmReturnOkDeleteImages.arrsReasonCantDelete[i];
						arrlCantDelete.add(sarrEntry);
					}
				}
				if (arrlCantDelete.size()>0)
				{
					String s = rdmResourceBundle.getMessage("RDM_TIM_IMAGES_COULD_NOT_BE_DELETED");
					for (int i = 0; i < arrlCantDelete.size(); ++i)
					{
						String[] sarr = (String[])arrlCantDelete.get(i);
						s +="\n"+sarr[0]+ " "+sarr[1];
					}
					JOptionPane.showMessageDialog(containingFrame, s);
				}
				TableModelSorted tms = (TableModelSorted)(tbImages.getModel());
				DefaultTableModel dtm = (DefaultTableModel)(tms.getTableModel());
				// The removals are bracketed by freezeIndex and unfreezeIndex on the sorted
				// wrapper.
				tms.freezeIndex();
				ArrayList arrlTemp = new ArrayList();
				for (int i = cSelectedRows - 1; i >= 0; --i)
				{
					if (rdmReturnOkDeleteImages.arrbOkToDelete[i])
					{
						RdmDebug.debug("cSelectedRows " + cSelectedRows);
						RdmDebug.debug("iarrSelectedRows[i] " + iarrSelectedRows[i]);
						RdmDebug.debug("tbImages size" + tbImages.getSize());
						// Every allowed view row is converted to its model row before anything is
						// removed, while the mapping still matches the table.
						int rowIndirected = getRowIndirection(iarrSelectedRows[i]);
						arrlTemp.add(new Integer(rowIndirected));
					}
				}
				Integer[] iarrTemp = new Integer[arrlTemp.size()];
				iarrTemp = (Integer[])arrlTemp.toArray(iarrTemp);
				Arrays.sort(iarrTemp);
				// remove from the highest model row down so lower indexes stay valid
				for (int i = iarrTemp.length - 1; i >= 0; --i)
				{
					// For example, with model rows 2 and 5, removing 5 first leaves row 2 where it
					// was. Removing the same index from arrlImageIds and from the model keeps the
					// two in step.
					int indexDecremented = iarrTemp[i].intValue();
					arrlImageIds.remove(indexDecremented);
					dtm.removeRow(iarrTemp[i].intValue());
					++cDeletedRows;
				}
				tms.unfreezeIndex();
				// The size is the earlier total minus the rows removed; for example, 10 rows with
				// 3 deleted gives 7.
				tms.setSize(itotalRows - cDeletedRows);
				tbImages.clearSelection();
				tbImages.revalidate();
			}

		} else
		{
			JOptionPane.showMessageDialog(containingFrame, rdmResourceBundle.getMessage("RDM_TIM_NO_IMAGES_SELECTED_TO_DELETE"));
		}
	}

	protected RdmReturnOkDeleteImages okToDeleteImage(int[] iarrIdsToDelete )
	{
		// Returns null when syncSend reports failure or when output parameter 0 cannot be
		// deserialized. actionDelete treats null as an error.
		RdmReturnOkDeleteImages rdmReturnOkDeleteImages = null;
		RdmDebug.debug("TimMainPanel - okToDeleteImage");
		Command cmd = new Command(16669L);
		String serviceNodeName = "RDMSystemEngine";
		cmd.SetDestinationAddress(serviceNodeName);
		RdmDebug.debug("ServiceNodeName " + serviceNodeName);
		try
		{
			cmd.AddObjectAsInputParm(iarrIdsToDelete);
		} catch (NotSerializableException nse)
		{
			RdmDebug.error("-- NotSerializableException: " + nse.getMessage());
		}
		if(containingFrame.syncSend(cmd))
		{
			try
			{
				rdmReturnOkDeleteImages = (RdmReturnOkDeleteImages)cmd.GetObjectFromOutputParm(0);

			} catch (ObjectStreamException e)	{
				/*	java.io.NotSerializableException	Something is wrong with a class used by serialization.
					java.io.InvalidClassException	Something is wrong with a serializable class.
					java.io.StreamCorruptedException	Control information in the stream is inconsistent.
					java.io.OptionalDataException	Primitive data was found in the stream instead of objects.*/
				RdmDebug.error("okToDeleteImage - GetObjectFromOutputParm ObjectStreamException " + e.toString());
			} catch (ClassNotFoundException e)				{
				RdmDebug.error("okToDeleteImage - GetObjectFromOutputParm  ClassNotFoundException" + e.toString());
			}
		}
		return rdmReturnOkDeleteImages;
	}

	protected long deleteImage(int iImageId)
	{
		// Sends one id per command and returns the command's return code after the synchronous
		// send.
		long lRc;
		Command cmd = new Command(16667L);
		String serviceNodeName = "RDMSystemEngine";
		cmd.SetDestinationAddress(serviceNodeName);
		RdmDebug.debug("ServiceNodeName " + serviceNodeName);
		try
		{
			cmd.AddObjectAsInputParm(new Integer(iImageId));
		} catch (NotSerializableException nse)
		{
			RdmDebug.error("-- NotSerializableException: " + nse.getMessage());
		}
		containingFrame.syncSend(cmd);
		lRc = cmd.ReturnCode();
		return lRc;
	}

	public void actionCreateNew()
	{
		RdmDebug.debug("entering mainActionCreateNew");
		// Only templates with a non-empty input module name and the build flag set to 1 are
		// offered. The ids are dropped and only the names go to the dialog; imageTypeSelected
		// later maps the chosen name back to an id with templateIdFromName.
		ArrayList arrlTypeAndIds = getCreateableImageTypeNames();
		Iterator itrTypeAndIds = arrlTypeAndIds.iterator();
		ArrayList arrlTypesOnly = new ArrayList();
		while (itrTypeAndIds.hasNext())
		{
			DbColumnReturnStringLong dbc = (DbColumnReturnStringLong)itrTypeAndIds.next();
			arrlTypesOnly.add(dbc.getStringValue());
		}
		TIMSelectionDlg timSelectionDlg = new TIMSelectionDlg(containingFrame, true);
		timSelectionDlg.setTimPanel(this);
		timSelectionDlg.setImageArray(arrlTypesOnly);
		timSelectionDlg.initDlg();
	}


	public void updatePanelButtons()
	{
		// Switches OK to create-image mode: it is relabeled, its command becomes "CreateImage",
		// and it stays disabled until enableCreateNewButton. The mnemonic is the eighth character,
		// so the label needs at least eight characters.
		pbOK.setText(rdmResourceBundle.getMessage("TIM_BTN_CREATE_IMAGE"));
		pbOK.setActionCommand("CreateImage");
		pbOK.setMnemonic(rdmResourceBundle.getMessage("TIM_BTN_CREATE_IMAGE").charAt(7));
		pbOK.setEnabled(false);
		pbCancel.setVisible(true);
	}

	public void enableCreateNewButton()
	{
		pbOK.setEnabled(true);
	}

	public void disableCreateNewButton()
	{
		pbOK.setEnabled(false);
	}

	protected String getExportDestination()
	{
		// Returns null when the directory dialog returns no entry, and the entry's file path
		// otherwise.
		String sPathChosen=null;
		String sHeading = rdmResourceBundle.getMessage("TIM_CHOOSE_EXPORT_DESTINATION");
		ImageEntry imageEntry = TimUtil.getDirectoryViaTwgDialog((JFrame)getTopLevelAncestor(), sHeading, false);
		if (imageEntry == null)
		{
			sPathChosen = null;
		}
		else
		{
			sPathChosen = imageEntry.getEntryFilePath();
		}
		return sPathChosen;
	}


	public void actionEdit()
	{
		int rowSelectedOffset;
		// Editing needs exactly one selected row; zero or several rows show a message and return.
		if (tbImages.getSelectedRowCount() != 1)
		{
			JOptionPane.showMessageDialog(containingFrame, rdmResourceBundle.getMessage("RDM_TIM_MUST_SELECT_ONE_IMAGE_TO_EDIT") );
			return;
		}
		else
		{
			RdmDebug.debug(" SelectedRow " + tbImages.getSelectedRow());
			Assert.assertNotNull(arrlImageIds);
			RdmDebug.debug("arrlImageIds.size() " +arrlImageIds.size());
			// Maps the selected view row to its model row so the matching id is read from
			// arrlImageIds.
			rowSelectedOffset = ((TableModelSorted)(tbImages.getModel())).getRowIndirection(tbImages.getSelectedRow());
			ImageCommonData imageCommonData = getSingleImageFromDatabase(((Integer)arrlImageIds.get(rowSelectedOffset)).intValue());
			String sTemplateType = templateNameFromId(imageCommonData.getTemplateId());
			String sTitle = rdmResourceBundle.getMessage("TIM_STR_EDIT")+ " "+sTemplateType+" "+rdmResourceBundle.getMessage("TIM_STR_IMAGE_PROPERTIES");
			TimCreateEditPanel timCreateEditPanel = new TimCreateEditPanel(imageCommonData);
			timCreateEditPanel.setContainingPanel(containingFrame);
			timCreateEditPanel.setTimMainPanel(this);
			timCreateEditPanel.setIconImage(containingFrame.getIconImage());
			timCreateEditPanel.setTemplateId(imageCommonData.getTemplateId());
			timCreateEditPanel.setImageCommonData(imageCommonData);
			timCreateEditPanel.setWindowAttributes(getWindowsAttributesObject());
			timCreateEditPanel.setTitle(sTitle);
			timCreateEditPanel.createFrameContents();
			// The edit panel joins the active list, so the main panel cannot close until
			// imageCreateOrCancelComplete removes it.
			arrlActiveTimImageCreations.add(timCreateEditPanel);

			return;
		}
	}

	protected void getImageDataFromDatabase()
	{
		ArrayList arrlTim = null;
		// Once the form has closed, the table is left as it is.
		if (bFormClosed)
		{
			return;
		}
		TableModelSorted tms = (TableModelSorted)(tbImages.getModel());
		DefaultTableModel dtm = (DefaultTableModel)(tms.getTableModel());
		// Empties the rows and sets four columns before refilling, then applies fixed preferred
		// widths to those four columns.
		dtm.setRowCount(0);
		dtm.setColumnCount(4);
		tbImages.getColumnModel().getColumn(0).setPreferredWidth(140);
		tbImages.getColumnModel().getColumn(1).setPreferredWidth(30);
		tbImages.getColumnModel().getColumn(2).setPreferredWidth(140);
		tbImages.getColumnModel().getColumn(3).setPreferredWidth(50);
		// Results are ordered by external name and then internal name; the sorted wrapper may
		// still show them in another order.
		String sql = "SELECT rdmImage.externalName, Template.TemplateName, rdmImage.internalName, rdmImage.description,  rdmImage.id FROM rdmImage, Template  WHERE rdmImage.templateId = Template.TemplateId ORDER BY rdmImage.externalName, rdmImage.internalName;";
		arrlTim = containingFrame.queryDb(sql, "com.ibm.rdm.tim.TimImageList");
		if (arrlTim != null)
		{
			RdmDebug.debug("-- ready to parse the result set from queryDb");
			RdmDebug.debug("ArrayList size " + arrlTim.size());
			RdmDebug.debug("lGetImageListId " + lGetImageListId);
			Iterator itrTim = arrlTim.iterator();
			// A fresh list is built so that each id matches the row added at the same position.
			arrlImageIds = new ArrayList();

			while (itrTim.hasNext())
			{
				TimImageList tim = (TimImageList)itrTim.next();
				// The display order differs from the select order: name, template, description,
				// internal name.
				String[] sarr = new String[4];
				sarr[0] = tim.getExternalName();
				sarr[1] = tim.getTemplateName();
				sarr[2] = tim.getDescription();
				sarr[3] = tim.getInternalName();
				arrlImageIds.add(new Integer(tim.getId()));
				RdmDebug.debug(sarr[0]+sarr[1]+sarr[2]+sarr[3]);
				dtm.addRow(sarr);

			}
			// The wrapper's size must match the row count, and it is set to 0 when the query
			// returned null.
			tms.setSize(arrlTim.size());
		} else
		{
			tms.setSize(0);
			RdmDebug.debug("TimMainPanel  getImageDataFromDatabase = null arrayList returned");
		}
		// The selection is cleared because old selected indexes would point at replaced rows.
		tbImages.clearSelection();
		tbImages.revalidate();
		tbImages.repaint();

	}


	/**
	 * Returns null once the form is closed. Otherwise the query must return exactly one record,
	 * which the asserts check.
	 */
	protected ImageCommonData getSingleImageFromDatabase(int iImageId)
	{
		ArrayList arrlTim = null;
		if (bFormClosed)
		{
			return null;
		}

		String sql = "SELECT id, externalName, internalName, description, imageStruct,templateId, imageTypeId,language, dateCreated, dateLastUse, executableName,executableParms, sizeInMegs from rdmImage where id = " + new Integer(iImageId).toString() + " ;";
		arrlTim = containingFrame.queryDb(sql, "com.ibm.rdm.tim.ImageCommonData");

		Assert.assertNotNull(arrlTim);
		Assert.assertEquals(arrlTim.size(), 1);
		return (ImageCommonData)arrlTim.get(0);
	}

	protected int[] getItemsSelected()
	{
		return tbImages.getSelectedRows();
	}

	/**
	 * Unlike getCreateableImageTypeNames, this has no build-flag filter. It returns an empty list
	 * rather than null so callers can iterate without a check.
	 */
	protected ArrayList getImageTypeNames()
	{
		ArrayList arrlTemplateTypes = null;
		String sql = "Select Templatename, Templateid from Template where inputModuleName <> '' ";
		arrlTemplateTypes = containingFrame.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnStringLong");
		if (arrlTemplateTypes == null)
		{
			arrlTemplateTypes = new ArrayList();
		}
		return arrlTemplateTypes;
	}

	protected ArrayList getCreateableImageTypeNames()
	{
		ArrayList arrlTemplateTypes = null;
		String sql = "Select Templatename, Templateid from Template where (inputModuleName <> '' AND bCanBuildImages = 1)";
		arrlTemplateTypes = containingFrame.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnStringLong");
		if (arrlTemplateTypes == null)
		{
			arrlTemplateTypes = new ArrayList();
		}
		return arrlTemplateTypes;
	}


	public void haveDbResults(DbAccessResultBean dbAccessBean)
	{

		RdmDebug.debug(" TimMainPanel haveDbResults");
		RdmDebug.debug("-- bean.getSqlStatement(): " + dbAccessBean.getSqlStatement());
		// Only access type 12291 is handled, and only by checking the records are non-null and
		// logging their count.
		if (dbAccessBean.getAccessType() == 12291)
		{
			ArrayList records = dbAccessBean.getQueryResultingObjects();
			Assert.assertNotNull(records);
			RdmDebug.debug("-- ready to parse the result set");
			RdmDebug.debug("ArrayList size " + records.size());

		}
	}

	public void imageTypeSelected(String sImageTypeSelected, boolean bCreateOk)
	{
		// Stores the choice. A false bCreateOk ends the method here, with no panel opened.
		sIMImageTypeSelected =  sImageTypeSelected;
		bIMImageTypeSelected = bCreateOk;
		if (!bIMImageTypeSelected)
		{
			return;
		}
		// Resolves the chosen name to a template id, which is 0 when there is no match.
		lTemplateId = templateIdFromName(sImageTypeSelected);
		String sTitle = rdmResourceBundle.getMessage("TIM_STR_CREATE")+" "+sIMImageTypeSelected+" "+rdmResourceBundle.getMessage("TIM_STR_IMAGE");
		TimCreateEditPanel timCreateEditPanel = new TimCreateEditPanel();
		timCreateEditPanel.setTimMainPanel(this);
		timCreateEditPanel.setWindowAttributes(getWindowsAttributesObject());
		timCreateEditPanel.setTitle(sTitle);
		// The panel is added to the active list before it is shown, so the close check counts it
		// from the start.
		arrlActiveTimImageCreations.add(timCreateEditPanel);
		timCreateEditPanel.setContainingPanel(containingFrame);
		timCreateEditPanel.setImageTypeSelected(sImageTypeSelected);
		timCreateEditPanel.setIconImage(containingFrame.getIconImage());
		ImageCommonData imageCommonData = new ImageCommonData();
		imageCommonData.setTemplateName(sImageTypeSelected);
		timCreateEditPanel.setTemplateId(lTemplateId);
		timCreateEditPanel.setImageCommonData(imageCommonData);
		timCreateEditPanel.createFrameContents();
		return;
	}

	/**
	 * The outer loop runs once, so break only leaves the inner while. The match is exact and
	 * case-sensitive, and the result is 0 when no name matches.
	 */
	protected long templateIdFromName(String sName)
	{
		long lTemplateId = 0;
		int i=0;
		for (i = 0; i < 1; ++i)
		{
			if (arrlTemplateNameIds == null)
			{
				arrlTemplateNameIds = getImageTypeNames();
			}
			Iterator itrTypeAndIds = arrlTemplateNameIds.iterator();
			while (itrTypeAndIds.hasNext())
			{
				DbColumnReturnStringLong dbc = (DbColumnReturnStringLong)itrTypeAndIds.next();
				String sTemplateName = dbc.getStringValue();
				if (sName.compareTo(sTemplateName)==0)
				{
					lTemplateId = dbc.getLongValue();
					break;
				}
			}
		}
		return lTemplateId;
	}

	/**
	 * Uses the same cached list as templateIdFromName and returns null when no template has the
	 * given id.
	 */
	public String templateNameFromId(long lTId)
	{
		String sName = null;
		int i=0;
		for (i = 0; i < 1; ++i)
		{
			if (arrlTemplateNameIds == null)
			{
				arrlTemplateNameIds = getImageTypeNames();
			}
			Iterator itrTypeAndIds = arrlTemplateNameIds.iterator();
			while (itrTypeAndIds.hasNext())
			{
				DbColumnReturnStringLong dbc = (DbColumnReturnStringLong)itrTypeAndIds.next();
				if (lTId == dbc.getLongValue())
				{
					sName = dbc.getStringValue();
					break;
				}
			}
		}
		return sName;
	}

	public void imageProgressClosePressed()
	{
		cancelImageExport();
	}

	protected void cancelImageExport()
	{
		// Needs snExport and exportProgressReceiver to be set beforehand. The cancel command goes
		// only to snExport; if the send fails, the error is logged with the feedback service node
		// named by timImageCreationDescription.
		int reply = JOptionPane.showConfirmDialog(this, rdmResourceBundle.getMessage("CONFIRM_CANCEL_IMAGE_EXPORT"));
		if (reply == JOptionPane.YES_OPTION)
		{
			Command cmd = new Command(16699L);
			cmd.SetDestinationAddress(snExport);
			try
			{
				exportProgressReceiver.SendCommand(cmd);
			} catch (InterruptedException ex)
			{
				RdmDebug.debug("error sending command to service node TIC"+timImageCreationDescription.getServiceNodeForFeedback(),ex);
			} catch (ServiceNodeClosedException ex)
			{
				RdmDebug.debug("error sending command to service node TIC"+timImageCreationDescription.getServiceNodeForFeedback(),ex);
			} catch (ServiceNodeException ex)
			{
				RdmDebug.debug("error sending command to service node TIC"+timImageCreationDescription.getServiceNodeForFeedback(),ex);
			}
		}
	}

	void setExportSnName(String snExport)
	{
		this.snExport = snExport;
	}

	ArrayList arrlPaths;

	ImageProgressDlg imageProgressDlg;

	TemplateImageBase templateImageBase;
	String sImageInternalName;

	public void setImageInternalName(String sImageInternalName)
	{
		this.sImageInternalName = sImageInternalName;
	}

	public void giveTemplateImageBaseControlAtImageComplete()
	{
		// Needs templateImageBase, sImageInternalName and timImageCreationDescription to be set
		// before it is called. It passes the internal name and the id of the created image.
		templateImageBase.imageCreationComplete(sImageInternalName, timImageCreationDescription.getTimImage().getId());
	}

	public boolean subclassVerfiyOnClose()
	{
		// Closing is refused, with a message, while any create or edit panel is still registered.
		boolean bReadyToClose = true;
		if (arrlActiveTimImageCreations.size()>0)
		{
			JOptionPane.showMessageDialog(containingFrame, rdmResourceBundle.getMessage("RDM_TIM_IMAGE_BEING_CREATED_CANNOT_CLOSE"));
			bReadyToClose = false;
		}
		return bReadyToClose;
	}

	public void imageCreateOrCancelComplete(TimCreateEditPanel timCreateEditPanelToRemove)
	{
		// Removes the first registered panel equal to the given one through the iterator, which
		// avoids ConcurrentModificationException. If no panel matches, nothing changes.
		Iterator itrActiveTimImageCreations = arrlActiveTimImageCreations.iterator();
		while (itrActiveTimImageCreations.hasNext())
		{
			TimCreateEditPanel timCreateEditPanelTest =  (TimCreateEditPanel) itrActiveTimImageCreations.next();
			if (timCreateEditPanelToRemove.equals(timCreateEditPanelTest))
			{
				itrActiveTimImageCreations.remove();
				break;
			}
		}
		return ;
	}



	private final void initState()
	{
		// The active list must be non-null before subclassVerfiyOnClose can run, and the bundle
		// must be loaded before any setup method reads labels. The cast throws ClassCastException
		// if the bundle is not an RDMResourceBundle.
		arrlActiveTimImageCreations = new ArrayList();
		arrlPaths=null;

		bFormClosed=false;
		bInputMultiVolume=false;
		bInvokedFromTemplate=false;
		exportProgressReceiver = null;
		imageProgressDlg = null;
		lGetImageListId = 0;
		rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.tim.nls.TimNLS");
	}

	public TimMainPanel()
	{
		// Only the fields are initialized here. The frame, template mode, layout and data all come
		// later through setContainingFrame, invokedFromTemplate and createFrameContents.
		initState();
	}
}
