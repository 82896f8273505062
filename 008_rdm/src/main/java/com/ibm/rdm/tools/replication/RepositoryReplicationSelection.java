/*
 * Builds a Swing panel where the user collects files and folders under a repository root, picks a
 * set of dservers, and then sends one replication command for each path and dserver pair to the
 * system engine. The file and folder buttons open chooser dialogs. A chosen path is kept only if
 * it begins, ignoring case, with sRepositoryRoot; kept paths go into listModel, which backs
 * lsFiles. chooseDServers queries the database for candidates and stores the user's choice in
 * arrlSelectedDServers, whose names fill a second list. carryOutReplicate reads both lists and
 * calls buildSendReplicateRequest for every pair.
 */
package com.ibm.rdm.tools.replication;

import com.ibm.rdm.Assert;
import com.ibm.rdm.base.DbColumnReturnStringLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.tim.FileListBuilder;
import com.ibm.rdm.tools.ToolsPanelBase;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.Command;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

public class RepositoryReplicationSelection extends ToolsPanelBase
{
    /**
     * Candidate dservers from the last query in chooseDServers; each element is read as a
     * DbColumnReturnStringLong.
     */
    private ArrayList       arrlAllDServers;
    /**
     * The dservers confirmed in the last non-cancelled selection dialog, or null until one is
     * confirmed. The long value of each element is sent as the dserver ID, and the string value is
     * shown in lsDServersSelected.
     */
    private ArrayList       arrlSelectedDServers;

    /**
     * Path strings chosen by the user, shared by lsFiles for display, by the remove handler, and
     * by carryOutReplicate for sending.
     */
    private DefaultListModel listModel;
    private javax.swing.JButton     pbCancel;
    private javax.swing.JButton     pbDServers;
    private javax.swing.JButton     pbFolders;
    private javax.swing.JButton     pbFiles;
    private javax.swing.JButton     pbRemove;
    private javax.swing.JButton     pbHelp;
    private javax.swing.JButton     pbOK;
    private javax.swing.JList       lsDServersSelected;
    private javax.swing.JList       lsFiles; 
    private javax.swing.JPanel      paSubMain;
    private javax.swing.JPanel      paMain;
    private javax.swing.JScrollPane spDServersSelected;
    private javax.swing.JScrollPane spFiles;
    private javax.swing.JTextArea   taDescription;
    /**
     * Repository root prefix that every chosen path must match. It is null unless the String
     * constructor sets it, and the chooser handlers dereference it.
     */
    private String      			sRepositoryRoot;
    /**
     * Set by setColors and handed to the dserver selection dialog; it may be null if no window
     * attributes are available.
     */
    private WindowAttributes 		waAttributes;
    String strReposReplicateNlsBundle;
    RDMResourceBundle rdmResourceBundle;
    
    protected void carryOutReplicate() {
        File fDir; 
        String strDir;
        
        fDir = null;
        int iDServerInd;
        int iDServerInd2;
        int iInd;
        int iItemCount;

        // An empty path list stops here with a message, so no commands are sent and the dserver
        // check is never reached.
        if (listModel.size() <= 0) {
           JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("REPOS_REPL_SEL_NO_ITEMS_SELECTED"));
           return;
        }
        
        iDServerInd2 = 0;
        
        if (arrlSelectedDServers != null) {
             iDServerInd2 = arrlSelectedDServers.size();
        }
        
        // With paths present but no confirmed dservers, nothing is sent and the else branch
        // reports it.
        if (arrlSelectedDServers != null && iDServerInd2 > 0) {
           iItemCount = listModel.size();
           
           // Sends path by path, and each path to every selected dserver in turn; 2 paths and 3
           // dservers give 6 requests, in the order p1/d1, p1/d2, p1/d3, p2/d1 and so on. Folders
           // are sent as their directory path, not expanded into files.
           for (iInd = 0; iInd < iItemCount; iInd++) {
              strDir = (String)listModel.get(iInd);
              fDir = new File(strDir);
              
              for (iDServerInd = 0; iDServerInd < iDServerInd2; iDServerInd++) {
                  
                  buildSendReplicateRequest(strDir,
                                            ((DbColumnReturnStringLong) arrlSelectedDServers.get(iDServerInd)).getLongValue());
              }
           }
           
           // Shown once the loop has handed every command to asyncSend; results come back through
           // the completion listener set on each command.
           JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("REPLICATION_REQUEST_SUBMITTED_STATUS_IN_DSERVER"));
        } else {
           JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("REPLICATE_NO_DSERVERS_SELECTED"));
        }
    } // End carryOutReplicate().

    /**
     * Expands the tree under strDirToBuildList into individual files and sends each file to every
     * dserver in arrlDServers, using the same per-file command as carryOutReplicate.
     */
    protected void replicateDirectory(String strDirToBuildList, ArrayList arrlDServers) {
        //Sends a replicate request for every file in the tree under the selected directory to each dserver.
        FileListBuilder flbObj;
        ArrayList arrlFileList;
        int iCount;
        int iInd;
        
        flbObj = new FileListBuilder();
        flbObj.setTreeRoot(strDirToBuildList);
        flbObj.buildTreeList();
        // The returned list is iterated as File objects, so the builder must fill it with File
        // elements or the cast in the loop fails.
        arrlFileList = flbObj.getListOfFilesInTree();
        
        iCount = arrlDServers.size();

        for (File fObj : (ArrayList<File>) arrlFileList) {
           // Entries for which isFile is false, such as directories, are skipped, so only regular
           // files produce requests.
           if (fObj.isFile()) {
              for (iInd = 0; iInd < iCount; iInd++) {
                  buildSendReplicateRequest(fObj.getAbsolutePath(), ((DbColumnReturnStringLong) arrlDServers.get(iInd)).getLongValue()); 
              }
           }
        }
    }
    
    /**
     * Builds a command carrying the path and then the dserver ID as input parameters, addressed to
     * the system engine, with the containing frame notified on completion.
     */
    protected void buildSendReplicateRequest(String strFileToReplicate, long lDServerID) {
       Command cmdRequest;
       
       cmdRequest = null;
       
       cmdRequest = new Command(16682L);
       cmdRequest.SetDestinationAddress("RDMSystemEngine");
       cmdRequest.setCommandCompleteListener(containingFrame);
       
       try {
            //Set the command data.
           cmdRequest.AddObjectAsInputParm(strFileToReplicate);
           // The parameter order (path first, then the ID boxed as Long) is what the receiving
           // side reads, so it must stay fixed.
           cmdRequest.AddObjectAsInputParm(new Long(lDServerID));
       } catch(NotSerializableException nsException) {
           ;
       }
       
       containingFrame.asyncSend(cmdRequest);
    } // End buildSendReplicateRequest().
    
    /**
     * Same pattern as the path overload, but with a different command code; it carries the dserver
     * ID first and then the repository ID.
     */
    protected void buildSendReplicateRequest(long lDSERVERID, long lREPOSITORYID) {
        Command cmdRequest;
        
        cmdRequest = null;
        
        cmdRequest = new Command(16681L);
        cmdRequest.SetDestinationAddress("RDMSystemEngine");
        cmdRequest.setCommandCompleteListener(containingFrame);
        
        try {
             //Set the command data.
            cmdRequest.AddObjectAsInputParm(new Long(lDSERVERID));
            cmdRequest.AddObjectAsInputParm(new Long(lREPOSITORYID));
        } catch(NotSerializableException nsException) {
            ;
        }
        
        containingFrame.asyncSend(cmdRequest);
    } // End buildSendReplicateRequest(long lDSERVERID, long lREPOSITORYID).
    
    protected void chooseDServers() {
        int iInd;
        String queryStr;
        SelectDServers selectDServers;
        
        queryStr = DserverTableRow.SELECT_DSERVERS_VALID_FOR_REPLICATION;
        // The class name tells queryDb which row type to build, so each element can later be cast
        // to DbColumnReturnStringLong.
        arrlAllDServers = containingFrame.queryDb(queryStr, "com.ibm.rdm.base.DbColumnReturnStringLong");
        
        Assert.assertNotNull(arrlAllDServers);
        
        // The frame serves both as the dialog parent and as the third argument; the colours are
        // applied before showDlg so the dialog opens styled.
        selectDServers = new SelectDServers(containingFrame, arrlAllDServers, containingFrame);
        selectDServers.setColors(waAttributes);
        selectDServers.showDlg();
        
        // On cancel the earlier selection and its displayed list stay as they were; on confirm
        // both are replaced, not merged.
        if (!selectDServers.cancelChosen()) {
        	arrlSelectedDServers = selectDServers.getSelectedDServers();
        	
            // A fresh model is built from the names each time, so the displayed list always
            // mirrors arrlSelectedDServers.
            DefaultListModel dlmDServers = new DefaultListModel();
            
            for (iInd = 0; iInd < arrlSelectedDServers.size(); iInd++) {
                dlmDServers.addElement(((DbColumnReturnStringLong) arrlSelectedDServers.get(iInd)).getStringValue());
            }
            
            lsDServersSelected.setModel(dlmDServers);
        }
        
        selectDServers = null;
    } // End chooseDServers().
    
//UI actions
	private final void pbRemoveActionPerformed(java.awt.event.ActionEvent evt) {
	    int[] iIndices;
	    
	    iIndices = lsFiles.getSelectedIndices();
	    
	    // Indices are removed from highest to lowest so earlier removals do not shift the ones
	    // still to come; with [1, 3] selected, removing 1 first would move the old item 3 to index
	    // 2.
	    for (int iInd = iIndices.length - 1; iInd >= 0; iInd--) {
	        listModel.remove(iIndices[iInd]);
	    }
	    
	    // Remove is disabled once the list is empty and re-enabled by the file and folder handlers
	    // whenever they add a path.
	    if (listModel.getSize() == 0) {
	        pbRemove.setEnabled(false);
	    } else {
	        lsFiles.clearSelection();
	    }
	}

	private final void pbFoldersActionPerformed(java.awt.event.ActionEvent evt) {
	    TWGDirectoryChooser dirchDialog;
	    String strMsg;
	    String strDir;
	    
	    dirchDialog = null;
	    strDir = null;
	    strMsg = rdmResourceBundle.getMessage("REPL_CHOOSE_DIR");
	    
	    dirchDialog = new TWGDirectoryChooser(this.containingFrame, strMsg);
	    // The root's first character is passed as the drive and everything after its first three
	    // characters as the directory, so a root such as C:\Repo gives drive 'C' and directory
	    // "Repo". The root must therefore be at least three characters long.
	    dirchDialog.setInitialDirectory(sRepositoryRoot.substring(3));
	    dirchDialog.setInitialDrive(sRepositoryRoot.charAt(0));
	    dirchDialog.setLocationChangeable(false);
	    dirchDialog.setInitialSourceLocation(1);
	    dirchDialog.setVisible(true);
	    
	    if (dirchDialog.getDirectory() != null) { //Cancel chosen if null.
	       strDir = dirchDialog.getDirectory();
	       // Separators are normalised before the prefix test so that a path with forward slashes
	       // can match a root written with the platform separator.
	       strDir = strDir.replace('/', File.separatorChar);

	       boolean bOK = true;
	       // A path shorter than the root cannot begin with it. Checking this first also keeps the
	       // substring call in range.
	       if (strDir.length() < sRepositoryRoot.length()) {
	           bOK = false;
	       }
	       if (bOK) {
	           // Compares the leading characters, ignoring case. With root C:\Repo, "c:\repo\docs"
	           // yields prefix "c:\repo" and is accepted, while "C:\Other" yields "C:\Othe" and is
	           // rejected.
	           String strPrefix = strDir.substring(0, sRepositoryRoot.length());
	           if (sRepositoryRoot.compareToIgnoreCase(strPrefix) != 0) {
	               bOK = false;
	           }
	       }
	       if (!bOK) {
	           JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("REPL_SELECTION_MUST_BE_FROM_REPOSITORY"));
	           return;
	       }
	       
	       // No duplicate check is made, so adding the same path twice makes carryOutReplicate
	       // send it twice.
	       listModel.addElement(strDir);
	       pbRemove.setEnabled(true);
	    }
	    dirchDialog = null;
	}

	private final void pbFilesActionPerformed(java.awt.event.ActionEvent evt) {
	    TWGFileDialog fdgDialog;
	    String strMsg;
	    String strDir;
	    
	    fdgDialog = null;
	    strDir = null;
	    strMsg = rdmResourceBundle.getMessage("REPL_CHOOSE_FILE");
	    
	    fdgDialog = new TWGFileDialog(this.containingFrame, strMsg);
	    fdgDialog.setInitialDirectory(sRepositoryRoot.substring(3));
	    fdgDialog.setInitialDrive(sRepositoryRoot.charAt(0));
	    fdgDialog.setLocationChangeable(false);
	    fdgDialog.setInitialFileSource(1);
	    fdgDialog.setVisible(true);
	    
	    if (fdgDialog.getFile() != null) { //Cancel chosen if null.
	       // Joins directory, the dialog's delimiter and file name, then converts '/' to the
	       // platform separator; "C:/Repo/docs" + "/" + "a.txt" becomes C:\Repo\docs\a.txt on
	       // Windows.
	       strDir = new StringBuffer().append(fdgDialog.getDirectory()).append(fdgDialog.getPathDelimiterForSource()).append(fdgDialog.getFile()).toString().replace('/', File.separatorChar);
	       boolean bOK = true;
	       // Same repository-prefix test as the folder handler, applied to the full file path.
	       if (strDir.length() < sRepositoryRoot.length()) {
	           bOK = false;
	       }
	       if (bOK) {
	           String strPrefix = strDir.substring(0, sRepositoryRoot.length());
	           if (sRepositoryRoot.compareToIgnoreCase(strPrefix) != 0) {
	               bOK = false;
	           }
	       }
	       if (!bOK) {
	           JOptionPane.showMessageDialog(this, rdmResourceBundle.getMessage("REPL_SELECTION_MUST_BE_FROM_REPOSITORY"));
	           return;
	       }
	       
	       listModel.addElement(strDir);
	       pbRemove.setEnabled(true);
	    }
	    
	    fdgDialog = null;
	}

	private final void exitForm(java.awt.event.WindowEvent evt) {
	}

	private final void pbOKActionPerformed(java.awt.event.ActionEvent evt) {
	    carryOutReplicate();
	}

	private final void pbHelpActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private final void pbCloseActionPerformed(java.awt.event.ActionEvent evt) {
		// Undoes the help registration made in createFrameContents before closing.
		containingFrame.getHelpContext().removeHelp(pbHelp);
		// The cast assumes the panel sits inside a JFrame; any other top-level ancestor makes it
		// fail.
		setVisible(false);
		((javax.swing.JFrame)getTopLevelAncestor()).dispose();
	}

	private final void pbDServersActionPerformed(java.awt.event.ActionEvent evt) {
	    chooseDServers();
	}

	private final void pbReplicateActionPerformed(java.awt.event.ActionEvent evt) {
	    carryOutReplicate();
	}

	private final void setColors() {
	    // Keeps the attributes in a field because chooseDServers passes them on to its dialog. A
	    // null value leaves the default colours.
	    waAttributes = GetWindowAttributes();
	    if(waAttributes == null) return;
	    paMain.setBackground (waAttributes.getAppearanceColor(7));
	    paSubMain.setBackground (waAttributes.getAppearanceColor(2));
	    taDescription.setBackground (waAttributes.getAppearanceColor(2));
	}

	private final void setFonts() {
	    Font fntInter = new Font ("Dialog", Font.BOLD, 12);
	    taDescription.setFont(fntInter);
	}

//ui layout methods
	private final void createComponents() {
	    // lsFiles is built directly on listModel, so adding to or removing from the model updates
	    // the list without extra calls.
	    listModel = new DefaultListModel();
	    lsFiles = new javax.swing.JList(listModel);
	    lsFiles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    lsDServersSelected = new javax.swing.JList();

	    paMain = new javax.swing.JPanel();
	    paSubMain = new javax.swing.JPanel();
	    pbOK = new javax.swing.JButton();
	    pbCancel = new javax.swing.JButton();
	    pbHelp = new javax.swing.JButton();
	    taDescription = new javax.swing.JTextArea();
	    pbFiles = new javax.swing.JButton();
	    pbFolders = new javax.swing.JButton();
	    pbRemove = new javax.swing.JButton();
	    spFiles = new javax.swing.JScrollPane();
	    pbDServers = new javax.swing.JButton();
	    spDServersSelected = new javax.swing.JScrollPane();
	}

	/**
	 * Must run before any add with GridBagConstraints; otherwise the constraints would be handed
	 * to the panels' default layouts and lost.
	 */
	private final void setLayouts() {
	    setLayout     (new GridBagLayout());
	    paMain.setLayout   (new GridBagLayout());
	    paSubMain.setLayout(new GridBagLayout());
	}

	/**
	 * paMain fills the whole panel. Inside paMain, row 0 holds paSubMain and row 1 holds the OK,
	 * Cancel and Help buttons in columns 0 to 2.
	 */
	private final void setupMainPanel() {
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 3;
	    gridBagConstraints.gridheight = 2;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.weighty = 1.0;
	    add(paMain, gridBagConstraints);
	}

	private final void setupSubMainPanel() {
	    paSubMain.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 3;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
	    gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.weighty = 1.0;
	    paMain.add(paSubMain, gridBagConstraints);
	}

	private final void setupOKButton() {
	    pbOK.setText(rdmResourceBundle.getMessage("OK"));
	    pbOK.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbOKActionPerformed(e);
	        }
	    });

	    pbOK.setPreferredSize(new java.awt.Dimension(87, 25));
	    pbOK.setMinimumSize(new java.awt.Dimension(87, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.fill = GridBagConstraints.NONE;
	    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
	    gridBagConstraints.insets = new Insets(10, 0, 10, 5);
	    // The weight on the first button column takes the spare width, and the SOUTHEAST anchor
	    // pushes OK, and with it Cancel and Help, to the right.
	    gridBagConstraints.weightx = 1.0;
	    paMain.add(pbOK, gridBagConstraints);
	}

	private final void setupCancelButton() {
	    pbCancel.setText(rdmResourceBundle.getMessage("CANCEL"));
	    pbCancel.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            // Cancel closes the frame through the same path as a close, sending nothing.
	            pbCloseActionPerformed(e);
	        }
	    });

	    pbCancel.setPreferredSize(new java.awt.Dimension(87, 25));
	    pbCancel.setMinimumSize(new java.awt.Dimension(87, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 1;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.fill = GridBagConstraints.NONE;
	    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
	    gridBagConstraints.insets = new Insets(10, 0, 10, 5);
	    paMain.add(pbCancel, gridBagConstraints);  
	}

	private final void setupHelpButton() {
	    pbHelp.setText(rdmResourceBundle.getMessage("HELP"));
	    pbHelp.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbHelpActionPerformed(e);
	        }
	    });

	    pbHelp.setPreferredSize(new java.awt.Dimension(87, 25));
	    pbHelp.setMinimumSize(new java.awt.Dimension(87, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 2;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.fill = GridBagConstraints.NONE;
	    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
	    gridBagConstraints.insets = new Insets(10, 0, 10, 10);
	    paMain.add(pbHelp, gridBagConstraints);  
	}

	private final void setupDescriptionTextArea() {
	    taDescription.setWrapStyleWord(true);
	    taDescription.setLineWrap(true);
	    taDescription.setEditable(false);
	    taDescription.setText(rdmResourceBundle.getMessage("REPLICATE_PANEL_DESCRIPTION"));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 3;
	    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(10, 10, 5, 10);
	    paSubMain.add(taDescription, gridBagConstraints); 
	}

	private final void setupFilesButton() {
	    pbFiles.setText(rdmResourceBundle.getMessage("CHOOSE_FILE"));
	    // The mnemonic is the first character of the resource string, so that string must not be
	    // empty.
	    pbFiles.setMnemonic(rdmResourceBundle.getMessage("CHOOSE_FILE_HK").charAt(0));
	    pbFiles.setActionCommand("ChooseFile");
	    pbFiles.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbFilesActionPerformed(e);
	        }
	    });

	    pbFiles.setPreferredSize(new java.awt.Dimension(95, 25));
	    pbFiles.setMinimumSize(new java.awt.Dimension(95, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(10, 10, 0, 0);
	    paSubMain.add(pbFiles, gridBagConstraints);         
	}

	private final void setupFoldersButton() {
	    pbFolders.setText(rdmResourceBundle.getMessage("CHOOSE_DIR"));
	    pbFolders.setMnemonic(rdmResourceBundle.getMessage("CHOOSE_DIR_HK").charAt(0));
	    pbFolders.setActionCommand("ChooseDir");
	    pbFolders.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbFoldersActionPerformed(e);
	        }
	    });

	    pbFolders.setPreferredSize(new java.awt.Dimension(95, 25));
	    pbFolders.setMinimumSize(new java.awt.Dimension(95, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 1;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
	    paSubMain.add(pbFolders, gridBagConstraints);          
	}

	private final void setupRemoveButton() {
	    pbRemove.setText(rdmResourceBundle.getMessage("Remove"));
	    pbRemove.setMnemonic(rdmResourceBundle.getMessage("REMOVE_HK").charAt(0));
	    pbRemove.setActionCommand("Remove");
	    pbRemove.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbRemoveActionPerformed(e);
	        }
	    });

	    pbRemove.setEnabled(false);
	    pbRemove.setPreferredSize(new java.awt.Dimension(95, 25));
	    pbRemove.setMinimumSize(new java.awt.Dimension(95, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 2;
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
	    // Giving the last button column the spare width keeps the Files, Folders and Remove
	    // buttons packed to the left.
	    gridBagConstraints.weightx = 1.0;
	    paSubMain.add(pbRemove, gridBagConstraints);                   
	}

	private final void setupFilesScrollpane() {
	    spFiles.setViewportView(lsFiles);
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 2;
	    gridBagConstraints.gridwidth = 3;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(5, 10, 0, 10);
	    // The files list and the dserver list share the spare height 3 to 1 (0.75 against 0.25).
	    gridBagConstraints.weighty = 0.75;
	    paSubMain.add(spFiles, gridBagConstraints);
	}

	private final void setupDServersButton() {
	    pbDServers.setText(rdmResourceBundle.getMessage("REPOS_REPL_SEL_BTN_TEXT_CHOOSE"));
	    pbDServers.setMnemonic(rdmResourceBundle.getMessage("REPOS_REPL_SEL_BTN_TEXT_CHOOSE_HK").charAt(0));
	    pbDServers.addActionListener(new java.awt.event.ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	            pbDServersActionPerformed(e);
	        }
	    });

	    pbDServers.setPreferredSize(new java.awt.Dimension(95, 25));
	    pbDServers.setMinimumSize(new java.awt.Dimension(95, 25));
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 3;
	    gridBagConstraints.insets = new Insets(15, 10, 0, 0);
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    paSubMain.add(pbDServers, gridBagConstraints);         
	}

	private final void setupDServersScrollpane() {
	    spDServersSelected.setViewportView(lsDServersSelected);
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 4;
	    gridBagConstraints.gridwidth = 3;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.insets = new Insets(5, 10, 10, 10);
	    gridBagConstraints.weighty = 0.25;
	    paSubMain.add(spDServersSelected, gridBagConstraints);
	}

	/**
	 * createComponents must run first because every later step dereferences the fields it creates;
	 * setLayouts must precede the add calls for the constraints to take effect.
	 */
	private final void initComponents() {
	    createComponents();
	    setLayouts();
	    setupMainPanel();
	    setupSubMainPanel();
	    setupOKButton();
	    setupCancelButton();
	    setupHelpButton();
	    setupDescriptionTextArea();
	    setupFilesButton();
	    setupFoldersButton();
	    setupRemoveButton();
	    setupFilesScrollpane();
	    setupDServersButton();
	    setupDServersScrollpane();
	}

//initial container contents
	public Container createFrameContents() {
		// Builds the components before setFonts and setColors because both touch fields that
		// initComponents creates; the help context registered on pbHelp is removed again on close.
		containingFrame.setTitle(rdmResourceBundle.getMessage("RDM_FILE_REPLICATION_TITLE"));
		setIcon();
		initComponents();
		setFonts();
		setColors();
		containingFrame.setHelpContext(pbHelp, "Replication.main");
		return this;
	} //end createFrameContents()

//init fields
	private final void initFields(){
	    sRepositoryRoot = null; 
	    
	    strReposReplicateNlsBundle = "com.ibm.rdm.tools.replication.nls.FileReplicateNLS";
	    // The bundle is cast to RDMResourceBundle, so the named bundle must be of that type or
	    // construction fails here.
	    rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(strReposReplicateNlsBundle);
	}
	
	public RepositoryReplicationSelection() { 
		initFields(); //init some fields
		initComponents(); //create UI contents
	}

	/**
	 * Sets the root that both choosers need, but leaves building the components to
	 * createFrameContents.
	 */
	public RepositoryReplicationSelection(String sRepositoryRoot) { 
		initFields(); //init some fields
	    this.sRepositoryRoot = sRepositoryRoot; //parameterized directory
	}
}
