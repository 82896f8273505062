package com.ibm.rdm.template.custom;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMGuiConstants;
import com.ibm.rdm.tim.ImageEntry;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel.ImageSelectionListModel;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.engine.TWGConServer;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.TWGEnvironment;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Input module panel for custom images: collects the source files, folders or
 * multi-volume directory and the output type.
 */
public class InputModuleCustomPanel extends InputModuleBasePanel implements ActionListener, ListSelectionListener, FocusListener, ChangeListener, RDMGuiConstants {
	
	/** Constants used internally to track what we have added to the Model 
	 * Used when calling addItemToList to check if this is the first entry 
	 * and you are trying to add the opposite then, don't add
	 */
	private static int LIST_ITEMS_NOT_SET = 3; 
	/**
	 * Only equality with iListItemsSource matters, so the three values just need to differ;
	 * LIST_ITEMS_NOT_SET lets the first entry be either local or server.
	 */
	private static int LIST_ITEMS_LOCAL   = 5;
	private static int LIST_ITEMS_SERVER  = 7;

	
	// consts chars to keep track of entry we added to the list (file or directory(folder))
    protected final static char[] chDir  = {'d'};
	/**
	 * Stored in arrlListSource as a one-character String; setMultiVolumeCheckBox compares its
	 * first char with chDir[0] to tell a folder from a file.
	 */
	protected final static char[] chFile = {'f'};

    protected static final String sFilesAndFolders = "FilesAndFolders";
    protected static final String sMultiVolume = "MultiVolume";
	protected static final String sAddFile = "AddFile";
	protected static final String sAddFolder = "AddFolder";
	protected static final String sRemove = "Remove";
	protected static final String sBrowse = "Browse";
	protected static final String sOutputDir = "OutputDir";
	protected static final String sOutputFile = "OutputFile";
	
	//kind (file or folder) of each entry added to the list
	protected ArrayList arrlListSource;
	
	
	
	//whether the multi-volume source is local
	protected boolean bMultiVolSourceIsLocal;

    // list model used to display items in list
    protected ImageSelectionListModel listModel;
    
   
    protected IMFileSystem imFileSystem;
    protected JButton pbBrowseFile;
    protected JButton pbBrowseDir;
    protected JButton pbBrowseMultiVol;
    
    protected JButton pbDelete;
    protected JCheckBox cbMultiVolume;
    protected JList lSelectionList;
    protected JScrollPane spListScrollPane;
    protected JTextArea taInstructions;
    protected JTextField tfTextSourceMultiVolume;
    protected String sSourceFileExtension;
    
    //values for iSourceLinOrWin
    private int SOURCE_NOT_SET;
	private int SOURCE_WIN;
	private int SOURCE_LINUX;
    protected int iSourceLinOrWin;

    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private JLabel lbInput;
    private JLabel lbInstructions;
    private JLabel lbOutput;
    private JRadioButton rbFilesAndFolders;
    private JRadioButton rbMultiVolume;
    private JRadioButton rbOutputFile;
    private JRadioButton rbOutputFolder;
	// used to track what entries we add to the model list
	//variable to keep track of whether we put anything in at the start
	private int iListItemsSource;
	
	
    /**
     * Components are created before initPanelView adds them and before colours and mnemonics are
     * applied to them; changing the order would hit null fields.
     */
    public void initPanelLayout() {
        initRadioButtonPanel();
        initTextArea();
        initLabels();
        initTextField();
        initButton();
        initScrollingList();
        initPanelView();
        setBaseColors();
        setPanelColors();
        setMnemonicsAndAccelerators();
        timMainPanel.setHelpContext("Custom.InputModulePanelGeneral");
        checkAndSetConsoleIsRemote();
    }

	public boolean validateBeforeCreatingImageOk() {
	    // Nothing to validate        
	    return true;
	}

    public void initPanelInEditMode() {
        pbBrowseDir.setVisible(false);
        pbBrowseFile.setVisible(false);
        pbDelete.setVisible(false);
        spListScrollPane.setVisible(false);
        lSelectionList.setVisible(false);
        
        tfExeName.setText(getExeNameString());
        tfExeName.setEditable(true);
        
        // Removed and added again so tfExeParms is laid out with the new constraints below.
        remove(tfExeParms);
        
        GridBagConstraints gridBagconstraints = new GridBagConstraints();
        gridBagconstraints.gridx = 0;
        // Row 8, two columns wide, so the parameters field takes the place of the output file
        // radio button in edit mode.
        gridBagconstraints.gridy = 8;
        gridBagconstraints.gridwidth = 2;
        gridBagconstraints.weighty = 1.0D;
        gridBagconstraints.weightx = 1.0D;
        gridBagconstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagconstraints.insets = new Insets(0, 10, 5, 10); 
        add(tfExeParms, gridBagconstraints);
        tfExeParms.setEditable(true);
        tfExeParms.setText(getExeParmsString());
        setExeDocumentListener();
    }

    void initTextArea() {
        taInstructions = new JTextArea();
        taInstructions.setWrapStyleWord(true);
        taInstructions.setLineWrap(true);
        taInstructions.setEditable(false);
        taInstructions.setFont(new Font("Dialog", 1, 12)); 
        taInstructions.setText(rdmResourceBundle.getMessage("IM_CUSTOM_INSTRUCTIONS"));
    }

    /**
     * Creates the selection list and its scroll pane, and listens
     * for selection changes in the list
     */
    void initScrollingList() {
        listModel = new ImageSelectionListModel(this);
        lSelectionList = new JList(listModel);
        // Single selection, because removeItemFromList removes exactly one index.
        lSelectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lSelectionList.addListSelectionListener(this);
        spListScrollPane = new JScrollPane(lSelectionList);
        Dimension dimension = new Dimension(380, 80); 
        spListScrollPane.setMinimumSize(dimension);
		spListScrollPane.setPreferredSize(dimension);
		spListScrollPane.setAlignmentX(0.0F);
    }
	void initTextField() 
	{
		tfSourceInfo = new JTextField();
		tfExeName = new JTextField();
	    tfExeName.setEnabled(true);
	    tfExeName.setVisible(false);
	    tfExeParms = new JTextField();
	    tfExeParms.setEnabled(true);
	    tfExeParms.setVisible(false);
	    
		tfTextSourceMultiVolume = new JTextField();

		int X_DIM = 285;
		int Y_DIM = 19;
		
		tfTextSourceMultiVolume.setMinimumSize(new Dimension(X_DIM, Y_DIM));
		tfTextSourceMultiVolume.setPreferredSize(new Dimension(X_DIM, Y_DIM));
		tfTextSourceMultiVolume.setEnabled(false);
		tfTextSourceMultiVolume.addFocusListener(this);
		tfExeName.setEnabled(true);
	}

	void initLabels() 
	{
		lbInput = new JLabel();
		lbInput.setText(rdmResourceBundle.getMessage("IM_CUSTOM_INPUT_LABEL"));
		
		lbInstructions = new JLabel();
		lbInstructions.setText(rdmResourceBundle.getMessage("IM_CUSTOM_INSTRUCTIONS"));

		lbOutput = new JLabel();
		lbOutput.setText(rdmResourceBundle.getMessage("IM_CUSTOM_OUTPUT_LABEL"));
	}

    void initRadioButtonPanel() {
        buttonGroup1 = new ButtonGroup();
        rbFilesAndFolders = new JRadioButton();
        rbFilesAndFolders.setSelected(true);
        rbFilesAndFolders.setText(rdmResourceBundle.getMessage("IM_CUSTOM_FILES_AND_FOLDERS"));
        rbFilesAndFolders.setActionCommand(sFilesAndFolders);
        rbFilesAndFolders.addActionListener(this);
        
        rbMultiVolume = new JRadioButton();
        rbMultiVolume.setText(rdmResourceBundle.getMessage("IM_CUSTOM_MULTI_VOLUME_REMOVABLE_MEDIA"));
        rbMultiVolume.setActionCommand(sMultiVolume);
        rbMultiVolume.addActionListener(this);
        
        buttonGroup1.add(rbFilesAndFolders);
        buttonGroup1.add(rbMultiVolume);
        
        buttonGroup2 = new ButtonGroup();
        rbOutputFile = new JRadioButton();
        rbOutputFile.setSelected(true);
        rbOutputFile.setText(rdmResourceBundle.getMessage("IM_CUSTOM_FILE"));
        rbOutputFile.setActionCommand(sOutputFile);
        
        rbOutputFolder = new JRadioButton();
        rbOutputFolder.setText(rdmResourceBundle.getMessage("IM_CUSTOM_FOLDER"));
        rbOutputFolder.setActionCommand(sOutputDir);
        
        buttonGroup2.add(rbOutputFile);
        buttonGroup2.add(rbOutputFolder);
    }

	void initButton() 
	{
		Dimension dimension = new Dimension(105, 25);
		
		pbBrowseFile = new JButton(rdmResourceBundle.getMessage("IM_CUSTOM_ADD_FILE"));
		pbBrowseFile.setPreferredSize(dimension);
		pbBrowseFile.setActionCommand(sAddFile);
		pbBrowseFile.addActionListener(this);
		
		pbBrowseDir = new JButton(rdmResourceBundle.getMessage("IM_CUSTOM_ADD_FOLDER"));
		pbBrowseDir.setPreferredSize(dimension);
		pbBrowseDir.setActionCommand(sAddFolder);
		pbBrowseDir.addActionListener(this);
		
		pbDelete= new JButton(rdmResourceBundle.getMessage("IM_BTN_DELETE"));
		pbDelete.setPreferredSize(dimension);
		pbDelete.setActionCommand(sRemove);
		pbDelete.addActionListener(this);
		pbDelete.setEnabled(false);
		
		pbBrowseMultiVol = new JButton(rdmResourceBundle.getMessage("IM_BTN_BROWSE"));
		pbBrowseMultiVol.setPreferredSize(dimension);
		pbBrowseMultiVol.setActionCommand(sBrowse);
		pbBrowseMultiVol.addActionListener(this);
		pbBrowseMultiVol.setEnabled(false);
	}

	protected void setMnemonicsAndAccelerators() 
	{
		// Each mnemonic is the first char of its message, so these messages must not be empty or
		// charAt(0) throws.
		rbFilesAndFolders.setMnemonic(rdmResourceBundle.getMessage("IM_OUTPUT_DIRECTORY_RB_HK").charAt(0)); 
		
		pbBrowseDir.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_DIRECTORY_BROWSE_HK").charAt(0));
		
		pbBrowseFile.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_FILE_BROWSE_HK").charAt(0));
		
		pbDelete.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_DELETE_HK").charAt(0));
		
		rbMultiVolume.setMnemonic(rdmResourceBundle.getMessage("IM_CUSTOM_MULTI_VOLUME_REMOVABLE_MEDIA_HK").charAt(0));
		
		pbBrowseMultiVol.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_BROWSE_HK").charAt(0));
		
		rbOutputFile.setMnemonic(rdmResourceBundle.getMessage("IM_OUTPUT_FILE_RB_HK").charAt(0));
		
		rbOutputFolder.setMnemonic(rdmResourceBundle.getMessage("IM_CUSTOM_FOLDER_HK").charAt(0));
		
		// setup the traversal for the dialog panel
		pbBrowseDir.setNextFocusableComponent(pbBrowseFile);
		pbBrowseFile.setNextFocusableComponent(pbDelete);
		pbDelete.setNextFocusableComponent(lSelectionList);
		lSelectionList.setNextFocusableComponent(rbMultiVolume);
		
		rbOutputFile.setNextFocusableComponent(rbOutputFolder);
		rbOutputFolder.setNextFocusableComponent(rbFilesAndFolders);
	}

	protected void setPanelColors() 
	{
		//Get colors from System
		TWGConsoleColor twgconsolecolorbutton      = TWGConsoleColor.getButtonColor();
		TWGConsoleColor twgconsolecolorbuttontext  = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();
		
		//Get colors set by User from the client interface
		WindowAttributes winattr = timMainPanel.getWindowAttributes();
		winattr.getAppearanceColor(2);
		winattr.getAppearanceColor(3);
		
		// setting the colors for the instruction label
		lbInstructions.setBackground(getColorPanelBackground());
		lbInstructions.setForeground(getColorPanelText());
		
		// setting 2 text color lables
		lbInput.setBackground(getColorPanelBackground());
		lbInput.setForeground(getColorPanelText());
		lbOutput.setBackground(getColorPanelBackground());
		lbOutput.setForeground(getColorPanelText());
		
		taInstructions.setBackground(getColorPanelBackground());
		taInstructions.setForeground(getColorPanelText());
				
		pbBrowseDir.setBackground(twgconsolecolorbutton);
		pbBrowseDir.setForeground(twgconsolecolorbuttontext);
		pbBrowseFile.setBackground(twgconsolecolorbutton);
		pbBrowseFile.setForeground(twgconsolecolorbuttontext);
		pbDelete.setBackground(twgconsolecolorbutton);
		pbDelete.setForeground(twgconsolecolorbuttontext);
		
		rbFilesAndFolders.setBackground(getColorPanelBackground());
		rbFilesAndFolders.setForeground(getColorPanelText());
		rbMultiVolume.setBackground(getColorPanelBackground());
		rbMultiVolume.setForeground(getColorPanelText());
		
		rbOutputFile.setBackground(getColorPanelBackground());
		rbOutputFile.setForeground(getColorPanelText());
		rbOutputFolder.setBackground(getColorPanelBackground());
		rbOutputFolder.setForeground(getColorPanelText());
	}

    void initPanelView() 
    {
        setLayout(new GridBagLayout());
        
		// Instructions panel
		GridBagConstraints instrPanelconstraints = new GridBagConstraints();
		instrPanelconstraints.gridx = 0;
		instrPanelconstraints.gridy = 0;
		instrPanelconstraints.gridwidth = 3;
		instrPanelconstraints.fill = GridBagConstraints.BOTH;
		instrPanelconstraints.insets = new Insets(10, 10, 10, 10); 
		instrPanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		add(taInstructions, instrPanelconstraints);
        
    
		// Input panel
		GridBagConstraints inputPanelconstraints = new GridBagConstraints();
		inputPanelconstraints.gridx = 0;
		inputPanelconstraints.gridy = 1;
		inputPanelconstraints.gridwidth = 3;
		inputPanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		inputPanelconstraints.insets = new Insets(0, 10, 0, 0); 
		add(lbInput, inputPanelconstraints);

		// Input panel 'FILES AND FOLDER' radiobutton panel
		GridBagConstraints filesAndFolderCheckboxPanel = new GridBagConstraints();
		filesAndFolderCheckboxPanel.gridx = 0;
		filesAndFolderCheckboxPanel.gridy = 2;
		filesAndFolderCheckboxPanel.gridwidth = 3;
		filesAndFolderCheckboxPanel.anchor = GridBagConstraints.NORTHWEST;
		filesAndFolderCheckboxPanel.insets = new Insets(0, 15, 0, 0); 
		add(rbFilesAndFolders, filesAndFolderCheckboxPanel);
		
		// Input panel 'Browse Directory' button panel
		GridBagConstraints browseDirPanel = new GridBagConstraints();
		
		browseDirPanel.gridx = 0;
		browseDirPanel.gridy = 3;
		
		browseDirPanel.anchor = GridBagConstraints.NORTHWEST;
		browseDirPanel.insets = new Insets(0, 25, 5, 0); 
		
		add(pbBrowseDir, browseDirPanel);
		
		// Input panel 'Browse File' button panel
		GridBagConstraints browseFilePanelconstraints = new GridBagConstraints();
		browseFilePanelconstraints.gridx = 1;
		browseFilePanelconstraints.gridy = 3;
	
		browseFilePanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		browseFilePanelconstraints.insets = new Insets(0, 5, 5, 0); 
		add(pbBrowseFile, browseFilePanelconstraints);
		
		// Input panel 'Delete' button panel
		GridBagConstraints deletePanelconstraints = new GridBagConstraints();
		deletePanelconstraints.gridx = 2;
		deletePanelconstraints.gridy = 3;
		
		deletePanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		deletePanelconstraints.insets = new Insets(0, 5, 5, 0); 
		add(pbDelete, deletePanelconstraints);

		// Input panel list of the selected files and folders
		GridBagConstraints slectedImagePanelconstraints = new GridBagConstraints();
		slectedImagePanelconstraints.gridx = 0;
		slectedImagePanelconstraints.gridy = 4;
		slectedImagePanelconstraints.insets = new Insets(0, 25, 5, 10); 
		slectedImagePanelconstraints.fill = GridBagConstraints.BOTH;
		slectedImagePanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		slectedImagePanelconstraints.gridheight = 1;	// allocation - 1 row high
		slectedImagePanelconstraints.gridwidth = 3;	// allocation - 3 column wide
		// Weights of 1.0 make the list take extra space as the panel grows.
		slectedImagePanelconstraints.weightx = 1.0D;	// weight -when x dimension of cell increases, components stretch to fill new size 
		slectedImagePanelconstraints.weighty = 1.0D;
		add(spListScrollPane, slectedImagePanelconstraints);

		GridBagConstraints multiVolumeCheckboxPanel = new GridBagConstraints();
		multiVolumeCheckboxPanel.gridx = 0;
		multiVolumeCheckboxPanel.gridy = 5;
		multiVolumeCheckboxPanel.gridwidth = 3;
		
		multiVolumeCheckboxPanel.insets = new Insets(0, 15, 0, 0);
		multiVolumeCheckboxPanel.anchor = GridBagConstraints.NORTHWEST;
		add(rbMultiVolume, multiVolumeCheckboxPanel);
		
		// GridBagLayout copies the constraints on add, so the same object can be changed and
		// reused for the next component.
		multiVolumeCheckboxPanel.gridx = 0;
		multiVolumeCheckboxPanel.gridy = 6; 
		multiVolumeCheckboxPanel.insets = new Insets(0, 25, 0, 0);
		multiVolumeCheckboxPanel.anchor = GridBagConstraints.NORTHWEST;
		add(pbBrowseMultiVol, multiVolumeCheckboxPanel);
		
		multiVolumeCheckboxPanel.gridx = 1;
		multiVolumeCheckboxPanel.gridy = 6;
		// Spans columns 1 and 2 beside the Browse button in column 0.
		multiVolumeCheckboxPanel.gridwidth = 2;
		multiVolumeCheckboxPanel.fill = GridBagConstraints.HORIZONTAL;
		multiVolumeCheckboxPanel.anchor = GridBagConstraints.NORTHWEST;
		multiVolumeCheckboxPanel.insets = new Insets(4, 5, 0, 10);
		add(tfTextSourceMultiVolume, multiVolumeCheckboxPanel);
		
		GridBagConstraints outputPanelconstraints = new GridBagConstraints();
		outputPanelconstraints.gridx = 0;
		outputPanelconstraints.gridy = 7;
		outputPanelconstraints.gridwidth = 3;
		outputPanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		outputPanelconstraints.insets = new Insets(10, 10, 0, 0);
		add(lbOutput, outputPanelconstraints);
		
		GridBagConstraints outputOptionsPanelconstraints = new GridBagConstraints();
		outputOptionsPanelconstraints.gridx = 0;
		outputOptionsPanelconstraints.gridy = 8;
		outputOptionsPanelconstraints.gridwidth = 3;
		outputOptionsPanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		outputOptionsPanelconstraints.insets = new Insets(0, 15, 0, 0);
		add(rbOutputFile, outputOptionsPanelconstraints);
		
		outputOptionsPanelconstraints.gridx = 0;
		outputOptionsPanelconstraints.gridy = 9;
		outputOptionsPanelconstraints.gridwidth = 3;
		outputOptionsPanelconstraints.anchor = GridBagConstraints.NORTHWEST;
		outputOptionsPanelconstraints.insets = new Insets(0, 15, 10, 0);
		add(rbOutputFolder, outputOptionsPanelconstraints);
    }
    
	public void focusLost(FocusEvent focusevent) {
		
		// An empty field moves focus to tfSourceInfo; otherwise the path must be an existing,
		// readable directory or the field is cleared.
		if(tfTextSourceMultiVolume.getText().equals("")) 
		{
			if (tfSourceInfo.isRequestFocusEnabled()) {
				tfSourceInfo.requestFocus();
			} 
		}
		//	Check if the directory exists
		else
		{
			// validate the source path (directory)
			String volSource = tfTextSourceMultiVolume.getText();
			File volSourceFile = new File(volSource);
	        if(volSourceFile == null || 
	        		!volSourceFile.exists() || !volSourceFile.isDirectory() || !volSourceFile.canRead()) {
	        	// The text is cleared after the message so the same invalid path is not checked
	        	// again on the next focus loss.
	        	JOptionPane.showMessageDialog(this,rdmResourceBundle.getMessage("IM_NOT_A_VALID_DIR_IMAGE_SOURCE"));
				tfTextSourceMultiVolume.setText("");
	    	} else {
	    		// all is OK, now tell the RDM GUI to validate and set the Create New Image button
	    		timMainPanel.enableCreateNewButton(); 
	    	}
		}
	}

	public void focusGained(FocusEvent focusevent) 
	{}
	
	/** 
	 * From the radio selection, determine which and return 
	 * (1 for file output, 2 for folder output)
	 */
	public int getFileOrDir() {
		// 1 for file output, 2 for folder output; any state other than file reads as folder.
		if(rbOutputFile.isSelected())
			return 1;
		else
			return 2;
	}
	
	public void actionPerformed(ActionEvent actionevent) 
	{
		String actioncommand = actionevent.getActionCommand();
		
		RdmDebug.debug("actionPerformed event: " + actioncommand);
		
		if(actionevent.getActionCommand().equals(sAddFolder))
		{
			actionDirectory();
		}
		else if(actioncommand.equals(sAddFile))
		{
			actionFile();
		}
		else if(actioncommand.equals(sRemove))
		{
			removeItemFromList();
		}	
		else if(actioncommand.equals(sMultiVolume)) {
			// Multi-volume input uses one browsed directory, so list editing is turned off while
			// it is selected.
			pbBrowseFile.setEnabled(false);
			pbBrowseDir.setEnabled(false);
			pbDelete.setEnabled(false);
			pbBrowseMultiVol.setEnabled(true);
			tfTextSourceMultiVolume.setEnabled(true);
			/** Special Feature: Code to set Multi volume TIM variable */
		    timMainPanel.inputIsMultiVolume(true);
		} 
		else if(actioncommand.equals(sFilesAndFolders)) {
			pbBrowseFile.setEnabled(true);
			pbBrowseDir.setEnabled(true);
			// Delete comes back only when there is something to delete.
			if(listModel.getSize() > 0)
				pbDelete.setEnabled(true);
						
			/** Special Feature: Code to set Multi volume TIM variable */
			timMainPanel.inputIsMultiVolume(false);
			
			pbBrowseMultiVol.setEnabled(false);
		} 
		else if(actioncommand.equals(sBrowse)) {
			actionBrowse();
		}
		else if (actioncommand.equals(sOutputDir) || actioncommand.equals(sOutputFile)) {
		    // nothing to do
		} else {
			RdmDebug.debug("actionPerformed unknown action: " + actioncommand);
		}
	}

	/**
	 * Removes the item from the JList
	 * 
	 */
	public void removeItemFromList()
	{
		int iSelectedItem = lSelectionList.getSelectedIndex();
		listModel.remove(iSelectedItem);
		// arrlListSource runs in parallel with listModel, one kind per row at the same index, so
		// both must lose the same index.
		arrlListSource.remove(iSelectedItem);
		
		if(listModel.getSize() == 0)
			{
				pbDelete.setEnabled(false);
				timMainPanel.disableCreateNewButton();
				// With the list empty, the next entry may again come from either local or server.
				iListItemsSource = LIST_ITEMS_NOT_SET;
			} 
		
		else 
				{
					// When the last row was removed, the old index now equals the size, so select
					// the new last row instead, e.g. 3 rows, remove index 2, size becomes 2,
					// select 1.
					if(iSelectedItem == listModel.getSize())
						iSelectedItem = iSelectedItem - 1;
				    
						lSelectionList.setSelectedIndex(iSelectedItem);
				}
		
		setMultiVolumeCheckBox();
	}
	/**
	 * Adds the selected item to the list, unless it would mix local and
	 * server entries, and records whether it is a file or a folder
	 * @param sName
	 * @param cVALUE
	 */
	public void addItemToList(String sName, char[] cVALUE)
	{
		String local_or_server;
		
		// An entry is refused if the list already holds entries from the other side; local and
		// server entries never share one list.
		if( bResultFromLocal) {
			if( iListItemsSource == LIST_ITEMS_SERVER) 	
			{
				// can't mix local and server, so show appropriate message and return
				JOptionPane.showMessageDialog(this,rdmResourceBundle.getMessage("IM_CANNOT_MIX_LOCAL_AND_SERVER_IN_IMAGE_SOURCE"));
				return;
			}	
			local_or_server = listModel.getLocal();
		}
		else{
			if( iListItemsSource == LIST_ITEMS_LOCAL)
			{
				// can't mix local and server, so show appropriate message and return
				JOptionPane.showMessageDialog(this,rdmResourceBundle.getMessage("IM_CANNOT_MIX_LOCAL_AND_SERVER_IN_IMAGE_SOURCE"));
				return;
			}	
			local_or_server = listModel.getServer();
		}
		
		int iModelSize = listModel.getSize(); 
		RdmDebug.debug("size of Model: " + iModelSize);
		
		RdmDebug.debug("Value to add to List: " + sName);
		
		// The new entry is appended at the end, so iListSize is its index once inserted.
		int iListSize = (lSelectionList.getModel()).getSize();
		
		RdmDebug.debug("iListSize something other than 0?: " + iListSize);
		
		try{
			listModel.insertElementAt(sName, iListSize, local_or_server);
		}catch(ArrayIndexOutOfBoundsException ex) {
			RdmDebug.debug("exception while adding model to list " + ex);
		}
		
		//	keep track of whether you started with local or server
		if(bResultFromLocal){
			// Recorded only after a successful check, so the first accepted entry fixes the side
			// for the rest of the list.
			iListItemsSource = LIST_ITEMS_LOCAL;
		}else{
			iListItemsSource = LIST_ITEMS_SERVER;
		}
		
		timMainPanel.enableCreateNewButton(); 
		
        //keep track of whether the entry is a file or a folder
		arrlListSource.add(new String(cVALUE)); 
		
        RdmDebug.debug("Name to add: " + sName);
		
        // set the selected index to the size 
		// had to set it here because the value was updated above
		lSelectionList.setSelectedIndex(iListSize);
		
		spListScrollPane.getViewport().setView(lSelectionList);
		 
		pbDelete.setEnabled(true);
	}

	/*
	* Builds an image entry for each listed source, or for the multi-volume
	* source directory, and returns them in arrlFilePaths.
	* Each entry holds the path, its parent directory and whether it is local.
	*/
	public ArrayList getSourceFilePaths() 
    {
		RdmDebug.debug("getSourcefilePaths called");
    	int iPos = 0;
		ImageEntry IEntry = null;
		String sDir = null;
		char chSlash;
		
        // the separator depends on the OS the sources were taken from
    	if(iSourceLinOrWin == SOURCE_WIN) {
    		chSlash = ('\\');
    	} else {
    		chSlash = ('/');
    	}

		// An existing arrlFilePaths is kept and this call appends to it.
		if(arrlFilePaths == null) 
		{
			arrlFilePaths = new ArrayList();
		}
		
		// radio selection
		if(rbFilesAndFolders.isSelected()) 
		{
			for (int iIndex=0; iIndex<listModel.getSize(); iIndex++) 
			{
				RdmDebug.debug("printout the listModel Element " + listModel.getElementAt(iIndex).toString());
				
				sDir = listModel.getElementAt(iIndex).toString();	
				// Folders end with an appended separator, so "C:\a\b\" gives "C:\a\b" and a file
				// "C:\a\f.txt" gives "C:\a". An entry with no chSlash gives -1, and substring then
				// throws StringIndexOutOfBoundsException.
				iPos = sDir.lastIndexOf(chSlash);
				sDir = sDir.substring(0,iPos);
				
				IEntry = new ImageEntry(listModel.getElementAt(iIndex).toString(),sDir,listModel.entryFromConsole(iIndex));
				arrlFilePaths.add(IEntry); 
			}
			
			if(arrlFilePaths.isEmpty()) {
				RdmDebug.debug("arrlFilePath in getSourceFilePath is emtpy");
			}
		} 
		else 
		{
			/** if we aren't a files and folder, we are a multivolume volume */
			/* the multi-volume source is a single directory */
			iPos = tfTextSourceMultiVolume.getText().lastIndexOf(chSlash);
			sDir = tfTextSourceMultiVolume.getText().substring(0,iPos);
			// Whether the entry is local comes from the last dialog result, not from the list.
			IEntry = new ImageEntry(tfTextSourceMultiVolume.getText(), sDir,bResultFromLocal);
			arrlFilePaths.add(IEntry);
 
		}
		return arrlFilePaths;
	}
	
	/** This method is called if the exeName was changed */
	protected void exeNameActionPerformed(ActionEvent actionevent)
	{
		RdmDebug.debug("exeNameActionPerformed; setting bDataChanged to true" );
		bDataChanged = true;
		setDataHasChanged(bDataChanged);
	}

	/** This method is called if the parms was changed */
	protected void exeParmsActionPerformed(ActionEvent actionevent)
	{
		RdmDebug.debug("exeParmsActionPerformed; getText" );
		bDataChanged = true;
		setDataHasChanged(bDataChanged);
	}
	
	/** 
	 * Updates the Delete and Create New buttons when the list selection changes
	 */
	public void valueChanged(ListSelectionEvent listselectionEvent)
	{
		
		// If adjusting is false it means the user has completed one full selection.
		// This event is delivered twice 1) when the selection starts and 2) when
		// the selection ends
		
		if (listselectionEvent.getValueIsAdjusting() == false)
		{
			RdmDebug.debug("valueChanged Called" );
            
			// -1 means no row is selected.
			if (lSelectionList.getSelectedIndex() == -1) {
				pbDelete.setEnabled(false);
				//and disabling the Create New button 
				timMainPanel.disableCreateNewButton();
			} else {
				pbDelete.setEnabled(true);
			}
			
			// Enables the Create New button
			timMainPanel.enableCreateNewButton();
			// Selection changes always leave this panel with no database statement.
			setCustomDatabaseStatement();
		}
	}
	/** 
	 * default the Source to the Local OS 
	 */
	private final void setDefaultSource() 
	{
		if (TWGEnvironment.isWindows()) {
			iSourceLinOrWin = SOURCE_WIN;
		} else {
			iSourceLinOrWin = SOURCE_LINUX;
		}			
	} //end of private final void setDefaultSource() 
	
	/**
	 * Called from Browse File, to select the item from a list of files/folders
	 */
	public void actionFile() 
    {
	    TWGFileDialog fd = new TWGFileDialog( getFrame(), rdmResourceBundle.getMessage("IM_TWGFILEDIALOG_TITLE"), 1);
		setFileDialogSourceLocalOrServer(fd);
		fd.setFileFilterChangeable(true);
		fd.setVisible(true);
		getSourceLocalOrServer(fd);
		
		// If the user selected a file get the file and directory.
		if (fd.getFile() != null) {
			
	    	// dir is the directory from the select file.			
			String dir = (fd.getDirectory());
			// The separator is appended before the file name is joined, so dir + file forms a full
			// path.
			dir = RdmUtil.appendBackSlash(dir);
			
			// Defaults to the console OS; the server branch below overrides it when the server
			// runs on another OS.
			setDefaultSource(); 
		
			// if bResultFrom Local: directly populate the list with the results
			// don't check OS against consoleServer OS 
			if(bResultFromLocal)
			{
				addItemToList((dir + fd.getFile()), chFile);
			}
			else
			{
				/** check for choice violation */
				if (consoleServerOsMismatch()){
					
					//the server is on a different OS, convert the path to its form
					if(TWGConServer.isWindows()){
						dir = RdmUtil.pathStringToWindows(dir);	
						iSourceLinOrWin = SOURCE_WIN;
						
					}else{
						dir = RdmUtil.pathStringToLinux(dir);
						iSourceLinOrWin = SOURCE_LINUX;
					}
					
					addItemToList((dir + fd.getFile()), chFile);
					
				}// end of valid choice based on Server OS Type
				else
				{
				/** choice lined up */
					addItemToList((dir + fd.getFile()), chFile);
				}
			}
		} // end of if ((fd.getFile()!= null)
		
		return;
	} // end of public void actionFile() 

	/**
	 * Called from Browse Folder to add a directory (folder) to the List display
	 */
	public void actionDirectory() 
    {
		TWGDirectoryChooser fd = new TWGDirectoryChooser( getFrame(), rdmResourceBundle.getMessage("IM_TWGDIRDIALOG_TITLE"));
		
        setDirectoryDialogSourceLocalOrServer(fd);
        
		/** allow the user change the directory from the start point */
        fd.setLocationChangeable(true);
		fd.setVisible(true);

		getSourceLocalOrServer(fd);
		
		// Runs even when the chooser is cancelled, so iSourceLinOrWin is reset to the console OS
		// either way.
		setDefaultSource(); 

		// If the user selects a directory get the directory
		if (fd.getDirectory() != null)
		{
			// Folder entries always end with a separator; getSourceFilePaths relies on this to use
			// the folder itself as the directory.
			String sDir = RdmUtil.appendBackSlash(fd.getDirectory());
			
		    
			if(bResultFromLocal)
			{
				addItemToList(sDir, chDir);
			}
			else
			{					
				/** check for choice violation */
				if (consoleServerOsMismatch()){
					
					//the server is on a different OS, convert the path to its form
					if(TWGConServer.isWindows()){
						sDir = RdmUtil.pathStringToWindows(sDir);
						iSourceLinOrWin = SOURCE_WIN;
						
					}else{
						sDir = RdmUtil.pathStringToLinux(sDir);
						iSourceLinOrWin = SOURCE_LINUX;
					}
					
					addItemToList(sDir, chDir);
				}// end of valid choice based on Server OS Type
				else
				{
				/** choice lined up */
					
					addItemToList(sDir, chDir);
				}	
			}
	    } // end of if(fd.getDirectory() != null)

		return;
	} // end of actionDirectory()
	/*
	 * Lets the user choose the source directory for the multi-volume input
	 */
	public void actionBrowse() 
    {
		TWGDirectoryChooser fd = new TWGDirectoryChooser( getFrame(), rdmResourceBundle.getMessage("IM_TWGDIRDIALOG_TITLE"));
        
		setDirectoryDialogSourceLocalOrServer(fd);
        
		/** Allow the user to change from the start point */
        fd.setLocationChangeable(true);

		fd.setVisible(true);
		getSourceLocalOrServer(fd);
		
		if (fd.getDirectory() != null)
		{
			// Dir is the directory to be used for the browse multi volume dir.
			String sDir = (fd.getDirectory());
			
			setDefaultSource();
			sDir = RdmUtil.appendBackSlash(sDir);
			
			// for a server source, convert the path to the form of the console server OS
			if(!bResultFromLocal && TWGConServer.isWindows())					
				{
					sDir = RdmUtil.pathStringToWindows(sDir);
					iSourceLinOrWin = SOURCE_WIN;
				}else if(!bResultFromLocal){
					
					sDir = RdmUtil.pathStringToLinux(sDir);
					iSourceLinOrWin = SOURCE_LINUX;
				}	
			
			// The text set here is checked again in focusLost when the field loses focus.
			tfTextSourceMultiVolume.setText(sDir);
			timMainPanel.enableCreateNewButton();
		}
		return;
	}// end of actionBrowse()

	/** enables the multi-volume removeable media radio button when the
	 * arrlListSource array is empty or holds a single folder */
	protected void setMultiVolumeCheckBox()
	{
		// Multi-volume is offered only for an empty list or a single folder; a file, or more than
		// one entry, leaves the button as it was, since this method only ever enables it.
		if ((arrlListSource.size() == 0) ||
			((arrlListSource.size() == 1) && (((String)arrlListSource.get(0)).charAt(0)==(chDir[0])) ))
		{
			rbMultiVolume.setEnabled(true);			
		}
		
		/** Special Feature: Set the multi volume TIM panel
		 * 					 when the multi-volume radio button is selected
		 */ 
		if (rbMultiVolume.isSelected())
			timMainPanel.inputIsMultiVolume();
	}

	public boolean displaySetupPanel() 
	    {
	        // The setup panel is shown only outside edit mode.
	        if (bInEditMode) {
	            return false;
	        }else {
	        	return true;
	        }
	    }
	/** 
	 * clears the database statement; this panel uses none
	 */
	public void setCustomDatabaseStatement(){
		// This panel has no database statement, so it is cleared and flagged as absent.
		sDatabaseStatement = null;
		setHasDatabaseString(false);
		setDatabaseString(sDatabaseStatement);
	        
			return;
	} // end of 	setCustomDatabaseStatement()	
	
	/** 
	 * Sets the help context for the selected tab
	 */
	public void stateChanged(ChangeEvent changeevent) {
		JTabbedPane sourceTabbedPane = (JTabbedPane)changeevent.getSource();
		int index = sourceTabbedPane.getSelectedIndex();
		RdmDebug.debug("State change detected. Tab selected: " + index);
		// Tab 0 is the general page, tab 1 the setup page; other indexes leave the help context
		// unchanged.
		switch(index)
		{
		case 0:
			timMainPanel.setHelpContext("Custom.InputModulePanelGeneral");
			break;
		case 1:
			timMainPanel.setHelpContext("Custom.InputModulePanelSetup");
			break;
		}
		
	}
	/**
	 * initialize internal variables to the panel
	 */
	private final void initializeFields()
	{
		arrlListSource = new ArrayList();

		bMultiVolSourceIsLocal = false;
		
		
		//values for iSourceLinOrWin
		SOURCE_NOT_SET = 11;
		SOURCE_WIN = 7;
		SOURCE_LINUX = 3;
		iSourceLinOrWin = SOURCE_NOT_SET;
		
		iListItemsSource = LIST_ITEMS_NOT_SET;	
	}
	/**
	 * constructor
	 */
	public InputModuleCustomPanel()
	{
		// Fields are set here so arrlListSource exists and iListItemsSource is NOT_SET before any
		// entry is added.
		initializeFields();
	}

}
