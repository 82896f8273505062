/*
 * Runs a console dialog that imports tasks from an XML descriptor. The user types or browses to a
 * file, and OK hands the server, through the shared imexDataHolder, either the path or the file's
 * text. Progress and results come back as commands to an ImportProgressReceiver service node. Its
 * handlers move the progress dialog, report errors, or, on a copy request, have the panel copy the
 * listed files with a ConsoleCopyProgressThread and then ask the server to update its database.
 * The panel's server data holder, duplicated BIOS level text and console flags are shared state
 * across these handlers, and startImport must run before any server reply arrives.
 */
package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.base.SimpleProgressDlg;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.FileListBuilder;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel to import tasks from a task descriptor file.
 * The user can enter or browse for the descriptor file.
 * A service node receives feedback information from the server.
 */
public class PanelImportData extends PanelExportImportBase {
	/**
	 * Bytes in one megabyte (2^20), used to round the needed copy size up to whole megabytes for
	 * the disk-space message.
	 */
	private static final int MB = 1048576;
	
	/**
	 * Service node for the first import phase; it stays null until startImport creates it, and
	 * cancelProgress sends the server's stop command through it.
	 */
	private ImportProgressReceiver importProgressReceiver;
	private boolean bCancelNotAllowed;
	private FileListBuilder fileListBuilder;
	private boolean bBuildingFileList;
	private boolean bImportStarted;
	// used to tell if the console application is on the same machine 
	// as the server
	private boolean bRemoteConsole;
	/**
	 * Created anew on each startImport only to check that the descriptor path exists.
	 */
	private ImportExportValidator validator;
	private XMLHandler xmlHandler;
	private ArrayList arrlSQLStrings;
	/**
	 * Copy progress thread for the console-side file copy; null until startCopy runs, and on a
	 * remote console cancelProgress can only stop a copy once it is set.
	 */
	private CopyObserver observer;
	/**
	 * Latest data holder from the server, stored by the receiver on copy-request and completion
	 * commands and read by startCopy, getDupBios and doUpdateDbOnServer.
	 */
	private ImportExportDataHolder importExportDataHolderToProcessFromServer;
	/**
	 * Duplicated BIOS levels joined into one string with a space before each level, such as " A
	 * B"; an empty string means none and suppresses the warning dialog.
	 */
	private String sDupBiosLevels;
	/**
	 * Starts true together with bRemoteConsole; the two are cleared together only when the browse
	 * dialog reports source location 1, and then startImport sends the path instead of the file's
	 * contents.
	 */
	private boolean bValidateLocalPath;

	// UI components

	private javax.swing.JPanel paHolder;
	private javax.swing.JTextArea taDescription;
	private javax.swing.JLabel lbImportFile;
	private javax.swing.JTextField tfImportFile;
	private javax.swing.JButton pbBrowse;
	private javax.swing.JButton pbOK;
	private javax.swing.JButton pbCancel;
	private javax.swing.JButton pbHelp;

	/**
	 * Builds the components, then fills text, hot keys, fonts, colours and help; initComponents
	 * must come first because every later step writes to the components it creates, and setupText
	 * replaces the placeholder texts it sets.
	 */
	private final void initPage() {
		initComponents();
		// set panel size
		Dimension dim = new Dimension(450, 240);
		containingFrame.setFrameSize(dim);
		// enable data entry to the text field
		tfImportFile.setEditable(true);
		// OK stays disabled until the document listener sees at least one character in the file
		// field.
		pbOK.setEnabled(false);
		sizeCancelButton();
		setupText();
		setMnemonicsAndAccelerators();
		setFonts();
		setColors();
		containingFrame.getHelpContext().addHelp(pbHelp, "ImportExport.PanelImportData");
		addListenerToTextField();
		addWindowListener();
	}
	
	private final void setupText() {
		containingFrame.setTitle(nlsBundle.getMessage("TITLE_IMPORT_DATA"));
		taDescription.setText(nlsBundle.getMessage("TA_IMPORT_DATA"));
		lbImportFile.setText(nlsBundle.getMessage("LB_IMPORT_FILE"));
		pbBrowse.setText(nlsBundle.getMessage("PB_BROWSE"));
		pbOK.setText(nlsBundle.getMessage("PB_OK"));
		pbCancel.setText(nlsBundle.getMessage("PB_CANCEL"));
		pbHelp.setText(nlsBundle.getMessage("PB_HELP"));	
	}

	/**
	 * Only the first character of each hot-key message is used, so every one must be non-empty or
	 * charAt(0) throws StringIndexOutOfBoundsException. The label and the text field share one
	 * key, so pressing it moves focus to the file field.
	 */
	private final void setMnemonicsAndAccelerators() {
		lbImportFile.setDisplayedMnemonic(nlsBundle.getMessage("LB_IMPORT_FILE_HK").charAt(0));
		tfImportFile.setFocusAccelerator(nlsBundle.getMessage("LB_IMPORT_FILE_HK").charAt(0));
		pbBrowse.setMnemonic(nlsBundle.getMessage("PB_BROWSE_HK").charAt(0));
		pbOK.setMnemonic(nlsBundle.getMessage("PB_OK_HK").charAt(0));
		pbCancel.setMnemonic(nlsBundle.getMessage("PB_CANCEL_HK").charAt(0));
		pbHelp.setMnemonic(nlsBundle.getMessage("PB_HELP_HK").charAt(0));
	}

	private final void setFonts() {
		Font fontTA_Desc = new Font("Dialog", Font.BOLD, 12);
		Font fontCtrl = new Font("Dialog", Font.PLAIN, 12);
		taDescription.setFont(fontTA_Desc);
		lbImportFile.setFont(fontCtrl);
		pbBrowse.setFont(fontCtrl);
		pbOK.setFont(fontCtrl);
		pbCancel.setFont(fontCtrl);
		pbHelp.setFont(fontCtrl);
	}

	private final void setColors() {
		WindowAttributes winAttrs = containingFrame.getTaskActivator().getMainConsole().getWindowAttributes();
		// Without window attributes from the main console, every component keeps its default
		// colours.
		if (winAttrs == null)
			return;	
		
		Color colorBkg = winAttrs.getAppearanceColor(7);
		Color colorTxt = winAttrs.getAppearanceColor(3);
		Color colorBk = winAttrs.getAppearanceColor(2);
		TWGConsoleColor ctrlClr = TWGConsoleColor.getControlColor();
		TWGConsoleColor ctrlTxtClr = TWGConsoleColor.getControlTextColor();
		
		setBackground(colorBkg);
		paHolder.setBackground(colorBk);
		taDescription.setBackground(colorBk);
		taDescription.setForeground(colorTxt);
		lbImportFile.setBackground(colorBk);
		lbImportFile.setForeground(colorTxt);
		pbBrowse.setBackground(ctrlClr);
		pbBrowse.setForeground(ctrlTxtClr);
		pbOK.setBackground(ctrlClr);
		pbOK.setForeground(ctrlTxtClr);
		pbCancel.setBackground(ctrlClr);
		pbCancel.setForeground(ctrlTxtClr);
		pbHelp.setBackground(ctrlClr);
		pbHelp.setForeground(ctrlTxtClr);
	}

	/**
	 * Shows the panel and returns it as the frame's content; the constructor has already built and
	 * styled the components.
	 */
	public Container createFrameContents() {
		setVisible(true);
		return this;
	}
	
	private final void addListenerToTextField() {
		tfImportFile.getDocument().addDocumentListener(docListener);
	}

	/**
	 * Any document change, including deleting back to an empty field, recomputes whether OK is
	 * enabled. Being an instance initializer, this listener exists before the constructor body
	 * calls initPage to register it.
	 */
	DocumentListener docListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
			toggleButtonState();
		}
		public void insertUpdate(DocumentEvent e) {
			toggleButtonState();
		}
		public void removeUpdate(DocumentEvent e) {
			toggleButtonState();
		}
	};
	
	/**
	 * Prepares the holder, a progress dialog and a new feedback service node, then sends command
	 * 16739 with argument 1. Any failure before the send shows an error and returns; a failed
	 * service node also disposes the window.
	 */
	public void startImport() {
		// Note that if the UI looks weird when the Progress Dialog comes up
		//  it is important to do a Show() before doing the disables
		String sXmlFullPathName = tfImportFile.getText();
		String sXmlString = "";
		// pass the XML in the String form to the server if 
	    // server is remote.  On the local machine, the full path file
		//  name should be sent to the server only.
		if (bRemoteConsole || bValidateLocalPath) {
			// filePath points to the descriptor xml file name; 
			// pass this as the string
			// correct the file separator for all platforms
			sXmlFullPathName = RdmUtilForLinux.correctFileSeparatorFromPath(sXmlFullPathName);
			try {
				validator = new ImportExportValidator();
				if (validator.doesPathExist(sXmlFullPathName)) {
					FileReader reader = new FileReader(new File((String)sXmlFullPathName));
					// The buffer is sized from the file's byte count, but the decoded character
					// count can be smaller. The string below is therefore built from ptr
					// characters, not the whole buffer: a 10-byte file that decodes to 8
					// characters leaves ptr at 8, and the last two slots are dropped.
					char[] buf = new char[(int)new File(sXmlFullPathName).length()];
					int ptr=0;
					// read may return fewer characters than asked, so the loop repeats until the
					// buffer is full or the file ends.
					while (ptr < buf.length) {
						int iRead = reader.read(buf, ptr, buf.length-ptr);
						if (iRead < 0)
							break;
						ptr += iRead;
					}
					reader.close();
					sXmlString = new String(buf, 0, ptr);
					imexDataHolder.setXMLString(sXmlString);
				}
				else {
					// A missing file shows RDMIE006E and returns before any flag, button or dialog
					// changes, so the user can correct the path and press OK again.
					String sDialogMsg = nlsBundle.getMessage("RDMIE006E");
					String Title = nlsBundle.getMessage("ErrorTitle");
					int iMsgType = JOptionPane.ERROR_MESSAGE;
					RdmDebug.debug("Import file does not exist.");
					JOptionPane.showMessageDialog(containingFrame,sDialogMsg,Title,iMsgType);
					return;
				}
			} catch (IOException e1) {
				// A read failure shows the exception's localized message and likewise leaves the
				// panel ready for another attempt.
				String sIOMsg = e1.getLocalizedMessage();
				String Title = nlsBundle.getMessage("ErrorTitle");
				int iMsgType = JOptionPane.ERROR_MESSAGE;
				JOptionPane.showMessageDialog(containingFrame,sIOMsg,Title,iMsgType);
				return;
			}	
			// Marks the holder as coming from a remote console whenever the file text was
			// attached.
			imexDataHolder.setRemoteConsole(true);
		}
		// The stored path is the separator-corrected one only when the branch above ran; otherwise
		// it is the field text unchanged.
		imexDataHolder.setXMLFileFullPath(sXmlFullPathName);
		bImportStarted = true;
		Point point = containingFrame.getLocation();
		String progressDlgTitle = nlsBundle.getMessage("ImportDataProgress");
		String sSuccessMsg = nlsBundle.getMessage("ImportDataProgressSuccessful");
		progressDlg = new SimpleProgressDlg(containingFrame,point,
							progressDlgTitle,nlsBundle.getMessage("PrepareFileCopy"),
							sSuccessMsg,GetWindowAttributes());
		progressDlg.setLocation(point.x + 30, point.y + 30);
		progressDlg.setCancelReceiver(this);
		// Cancel starts disabled; the progress handlers enable it once the reported percentage
		// reaches 1.
		progressDlg.disableCancel();
		progressDlg.show();
		pbOK.setEnabled(false);
		pbCancel.setEnabled(false);
		pbBrowse.setEnabled(false);
		// The timestamp suffix gives each feedback node a distinct name per millisecond. The
		// server learns the name through the holder, and cancelProgress builds its destination
		// address from it.
		sServiceNodeProgress = "ImportDataProgress" + String.valueOf(System.currentTimeMillis());
		imexDataHolder.setServiceNodeForFeedback(sServiceNodeProgress);
		try{
			importProgressReceiver = new ImportProgressReceiver(this, this, sServiceNodeProgress);
		}catch(BadServiceNodeImplException ex){
			RdmDebug.error(ex.getMessage());
		}catch (ServiceNodeClosedException ex) {
			RdmDebug.error(ex.getMessage());
		}catch (ServiceNodeException ex) {
			RdmDebug.error(ex.getMessage());
		}
		// The short-circuit keeps Create from being called when the constructor threw and the
		// field stayed null.
		boolean bSNCreated = importProgressReceiver != null && importProgressReceiver.Create();
		if (!bSNCreated){
			String errMsg = "problem creating Service Node " + sServiceNodeProgress;
			RdmDebug.debug(errMsg);
			JOptionPane.showMessageDialog(containingFrame, nlsBundle.getMessage("ServiceNodeCreationErr"), nlsBundle.getMessage("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
			// Hides the progress dialog and disposes the window, ending the import before any
			// command is sent.
			progressDlg.setVisible(false);
			setVisible(false);
			((JFrame) getTopLevelAncestor()).dispose();
			return;
		}
		setServiceNode(importProgressReceiver);
		importProgressReceiver.setImportDataProgress(this);
		// close this panel if the check on close asks for it
		if (subclassVerfiyOnClose())
		{
			((JFrame) getTopLevelAncestor()).dispose();
		}
		// Sent last, so the service node is created and registered through setServiceNode before
		// any server reply can arrive.
		sendCommandToServer(16739L, 1);
	}

	/**
	 * Gives Cancel the same fixed 87 by 25 size that initComponents sets directly on OK and Help.
	 */
	private final void sizeCancelButton()
	{
		pbCancel.setPreferredSize(new Dimension(87, 25));
		pbCancel.setMaximumSize(new Dimension(87, 25));
		pbCancel.setMinimumSize(new Dimension(87, 25));
	}
	
	/** Creates and lays out the components of the form.
	 */
	private final void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		paHolder = new javax.swing.JPanel();
		taDescription = new javax.swing.JTextArea();
		lbImportFile = new javax.swing.JLabel();
		tfImportFile = new javax.swing.JTextField();
		pbBrowse = new javax.swing.JButton();
		pbOK = new javax.swing.JButton();
		pbCancel = new javax.swing.JButton();
		pbHelp = new javax.swing.JButton();

		setLayout(new java.awt.GridBagLayout());

		// Matches the 450 by 240 frame size set in initPage, so the panel neither grows nor
		// shrinks.
		setPreferredSize(new java.awt.Dimension(450, 240));
		setMinimumSize(new java.awt.Dimension(450, 240));
		setMaximumSize(new java.awt.Dimension(450, 240));
		paHolder.setLayout(new java.awt.GridBagLayout());

		paHolder.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
		taDescription.setWrapStyleWord(true);
		taDescription.setLineWrap(true);
		taDescription.setEditable(false);
		taDescription.setFont(new java.awt.Font("Dialog", 0, 12));
		taDescription.setText("taDescription");
		// Inside paHolder, the description and the label each span the two columns above the file
		// field and the Browse button.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
		paHolder.add(taDescription, gridBagConstraints);

		lbImportFile.setText("lbImportFile");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
		paHolder.add(lbImportFile, gridBagConstraints);

		tfImportFile.setPreferredSize(new java.awt.Dimension(300, 21));
		tfImportFile.setMaximumSize(new java.awt.Dimension(300, 21));
		tfImportFile.setMinimumSize(new java.awt.Dimension(300, 21));
		tfImportFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				tfImportFileActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		// The file field takes all spare width in its row, so Browse keeps its fixed 107 by 25
		// size at the right.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 0);
		paHolder.add(tfImportFile, gridBagConstraints);

		pbBrowse.setText("pbBrowse");
		pbBrowse.setPreferredSize(new java.awt.Dimension(107, 25));
		pbBrowse.setMaximumSize(new java.awt.Dimension(107, 25));
		pbBrowse.setMinimumSize(new java.awt.Dimension(107, 25));
		pbBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbBrowseActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 10);
		paHolder.add(pbBrowse, gridBagConstraints);

		// paHolder spans the three columns of the outer button row and takes the spare height
		// above it.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
		add(paHolder, gridBagConstraints);

		pbOK.setText("pbOK");
		pbOK.setPreferredSize(new java.awt.Dimension(87, 25));
		pbOK.setMaximumSize(new java.awt.Dimension(87, 25));
		pbOK.setMinimumSize(new java.awt.Dimension(87, 25));
		pbOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbOKActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
		// OK's horizontal weight absorbs the spare width on the left, pushing all three buttons to
		// the right edge.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 0);
		add(pbOK, gridBagConstraints);

		pbCancel.setText("pbCancel");
		pbCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbCancelActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 0);
		add(pbCancel, gridBagConstraints);

		pbHelp.setText("pbHelp");
		pbHelp.setPreferredSize(new java.awt.Dimension(87, 25));
		pbHelp.setMaximumSize(new java.awt.Dimension(87, 25));
		pbHelp.setMinimumSize(new java.awt.Dimension(87, 25));
		pbHelp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pbHelpActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
		add(pbHelp, gridBagConstraints);

	}

	private final void tfImportFileActionPerformed(ActionEvent evt) {
	}

	private final void pbBrowseActionPerformed(ActionEvent evt) {
		// Popup a file selection dialog
		String sTitle = nlsBundle.getMessage("TITLE_SELECT_IMPORT_FILE");
		TWGFileDialog fileDlg = new TWGFileDialog(containingFrame,sTitle,1);
		fileDlg.setInitialFileFilter("*.xml");
		fileDlg.setInitialFileSource(0);
		fileDlg.setFileFilterChangeable(false);
	
		// show file dialog
		fileDlg.setVisible(true);
		
		// get whatever they selected on the dialog
		String sSelectedDir  = fileDlg.getDirectory();
		String sSelectedFile = fileDlg.getFile();
		
		// A cancelled dialog returns a null file name, which leaves the field and both flags
		// untouched.
		if(sSelectedFile != null) {
			//make path proper to OS.
		    sSelectedDir = sSelectedDir.replace('/',File.separatorChar);
			// Forward slashes in the directory are first turned into the platform separator. On a
			// system using '/', directory "/tmp/in" and file "tasks.xml" give "/tmp/in/tasks.xml".
			String sFullPath = sSelectedDir + File.separatorChar + sSelectedFile;
			// Setting the text fires the document listener, which enables OK.
			tfImportFile.setText(sFullPath);
			// update flags on selection
			if (fileDlg.getSourceLocation() == 1) {
				bRemoteConsole = false;
				bValidateLocalPath = false;
			}
		}
	}

	private final void pbHelpActionPerformed(ActionEvent evt) {
	}

	/**
	 * Tells the console the task was cancelled, then hides and disposes the enclosing window; the
	 * cast expects the top-level ancestor to be a JFrame.
	 */
	private final void pbCancelActionPerformed(ActionEvent evt) {
		containingFrame.consoleCancel();
		setVisible(false);
		((JFrame) getTopLevelAncestor()).dispose();
	}

	private final void pbOKActionPerformed(ActionEvent evt) {
		startImport();
	}
	
	/**
	 * OK depends on length alone: a field holding only a space enables it, and an empty field
	 * disables it.
	 */
	private final void toggleButtonState() {
		boolean bEnabled = false;
		if (tfImportFile.getDocument().getLength() > 0) {
			bEnabled = true;
		}
		pbOK.setEnabled(bEnabled);
	}

	// cancel all processing of the running import
	public void cancelProgress() {
		// On a remote console, the local copy is stopped through the observer and completion is
		// reported at once; before startCopy has run, the observer is null and nothing happens.
		// Otherwise command 16733 goes to "TIH" plus the feedback node name, and send failures are
		// only logged.
		if (bRemoteConsole) {
			if (observer != null) {
				observer.setStop(true);
				cancelComplete();
			}
		}
		else {
			// tell the server to stop the import
			Command cmd = new Command(16733L);
			String destAddress = "TIH" + imexDataHolder.getServiceNodeForFeedback();
			cmd.SetDestinationAddress(destAddress);
			try {
				importProgressReceiver.SendCommand(cmd);
			}catch (InterruptedException e) {
				RdmDebug.error("error sending command to service node " + destAddress, e);
			}catch (ServiceNodeClosedException e) {
				RdmDebug.error("error sending command to service node " + destAddress, e);
			}catch (ServiceNodeException e) {
				RdmDebug.error("error sending command to service node " + destAddress, e);
			}
		}
	}
	
	/**
	 * The argument is used as a message bundle key before display. When resetProgress is false,
	 * the progress dialog is hidden first; the receiver always passes false.
	 */
	private final void displayMsgWithoutExiting(String msgId, boolean resetProgress) {
		if (!resetProgress) {
			progressDlg.setVisible(false);
		}
		String sDialogMsg = nlsBundle.getMessage(msgId);
		String Title = nlsBundle.getMessage("ErrorTitle");
		int iMsgType = JOptionPane.ERROR_MESSAGE;
		JOptionPane.showMessageDialog(containingFrame,sDialogMsg,Title,iMsgType);
	}
	
	protected void displayWarningMsgAfterExportImport() {
		String sWarningTitle = nlsBundle.getMessage("WarningTitle");
		String sWarnMsg = nlsBundle.getMessage("WarningMsgAfterImport");
		int iMsgType = JOptionPane.WARNING_MESSAGE;
		String sDialogMsg = sWarnMsg + " " + sDupBiosLevels;
		// The warning appears only when duplicates were recorded; " A B" yields the warning text,
		// a space, then " A B".
		if ( !sDupBiosLevels.equalsIgnoreCase(""))
		    JOptionPane.showMessageDialog(containingFrame, sDialogMsg, sWarningTitle,iMsgType);
	}
	
	/**
	 * Joins every entry of the holder's duplicated BIOS list, each cast to String and preceded by
	 * a space: ["A", "B"] gives " A B", and a null or empty list gives "".
	 */
	private final String getDupBios() {
		String sDupBios = "";
		ArrayList arrlDupBios = importExportDataHolderToProcessFromServer.getDuplicatedBiosLevels();
		if ((arrlDupBios != null) && (arrlDupBios.size() != 0)) {
			String sBios = "";
			Iterator itr = arrlDupBios.iterator();
			while (itr.hasNext()) {
				sBios = (String) itr.next();
				sDupBios = sDupBios + " " + sBios;
			}
		}
		return sDupBios;
	}
	
	/**
	 * Runs the console side of the copy phase, called from the receiver's copy-request handler. It
	 * builds the file list, checks disk space under the holder's RDM base path, copies through a
	 * ConsoleCopyProgressThread reporting to this panel, then starts the database update. Any
	 * failure goes to observer.copyFailed, removes files already imported and stops before the
	 * database step.
	 */
	private final void startCopy() {
		observer = new ConsoleCopyProgressThread(this);
		observer.setImportExportType(4);
		ArrayList arrTasks = ImportExportUtil.getTaskFilesToCopy(importExportDataHolderToProcessFromServer);
		if (arrTasks != null) {
			RdmDebug.debug("Size is " + arrTasks.size());
		}
		importExportDataHolderToProcessFromServer.addListOfFilesToProcess(arrTasks);
		ArrayList arrlArtNames = importExportDataHolderToProcessFromServer.getRemovedImageNames();
		// The total size covers the task files together with the removed image names, and the disk
		// check below compares against it.
		importExportDataHolderToProcessFromServer.setTotalFileSize(ImportExportUtil.getTotalFilesSize(arrTasks, arrlArtNames));
		String sTarget = "";
		sTarget = importExportDataHolderToProcessFromServer.getRdmBasePath();
		RdmDebug.debug("sTarget is " + sTarget);
		
		// get the disk space available
		long diskSpaceAvailable = ImportExportUtil.getDiskSpaceAvailable(sTarget, false, containingFrame, false);
		if (!ImportExportUtil.isEnoughDiskSpace(diskSpaceAvailable, importExportDataHolderToProcessFromServer.getTotalFileSize()))
		{
			String RDMIE008E = nlsBundle.getMessage("RDMIE008E");
			String RDMIE038E = nlsBundle.getMessage("RDMIE038E");
			// Rounds up to whole megabytes: 1,500,000 bytes gives (1,500,000 + 1,048,575) /
			// 1,048,576 = 2, while exactly 1,048,576 bytes gives 1.
			long totalFileSizeinMB = (importExportDataHolderToProcessFromServer.getTotalFileSize() + MB - 1) / MB;
			// The rounded size replaces %1 in RDMIE038E, which is appended to RDMIE008E to form
			// the failure message.
			RDMIE038E = 
				RdmUtil.sqlSubstituteSubstring(RDMIE038E, "%1", totalFileSizeinMB);
			observer.copyFailed(RDMIE008E + RDMIE038E);
			RdmDebug.error("ERROR" + RDMIE008E + RDMIE038E);
			ImportExportUtil.cleanupImportedFiles(importExportDataHolderToProcessFromServer, false, containingFrame);
			return;
		}
		
		// copyFiles returns an empty string on success; any other text is treated as the error to
		// report.
		String sErrorMsg = ImportExportUtil.copyFiles(importExportDataHolderToProcessFromServer, observer, false, containingFrame);
		if (!sErrorMsg.equals("")) {
			observer.copyFailed(sErrorMsg);
			RdmDebug.error("ERROR" + sErrorMsg);
			ImportExportUtil.cleanupImportedFiles(importExportDataHolderToProcessFromServer,false, containingFrame);
			return;
		}
		// Recorded before the database update, because the completion handler recomputes these
		// levels only when the console is not remote.
		sDupBiosLevels = getDupBios();
		doUpdateDbOnServer(importExportDataHolderToProcessFromServer);
	}
	
	/**
	 * Runs the second phase. It creates another timestamp-named feedback node, copies the SQL
	 * strings, task data, lookup tables and file list from the server's holder into
	 * imexDataHolder, and sends command 16739 with argument 2. If the node cannot be created, the
	 * user sees an error and the window is disposed without sending.
	 */
	private final void doUpdateDbOnServer(ImportExportDataHolder importExportDataHolderToProcessFromServer) {
		// Create a service node for Feedback from the Server
		sServiceNodeProgress = "ImportDataProgress" + String.valueOf(System.currentTimeMillis());
		imexDataHolder.setServiceNodeForFeedback(sServiceNodeProgress);
		ImportProgressReceiver receiver = null;  
		try{
			receiver = new ImportProgressReceiver(this, this, sServiceNodeProgress);
		}catch(BadServiceNodeImplException ex){
			RdmDebug.error(ex.getMessage());
		}catch (ServiceNodeClosedException ex) {
			RdmDebug.error(ex.getMessage());
		}catch (ServiceNodeException ex) {
			RdmDebug.error(ex.getMessage());
		}
		boolean bSNCreated = receiver != null && receiver.Create();
		if (!bSNCreated){
			String errMsg = "problem creating Service Node " + sServiceNodeProgress;
			RdmDebug.debug(errMsg);
			JOptionPane.showMessageDialog(containingFrame, nlsBundle.getMessage("ServiceNodeCreationErr"), nlsBundle.getMessage("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
			if (progressDlg != null) {
				progressDlg.setVisible(false);
			}
			setVisible(false);
			((JFrame) getTopLevelAncestor()).dispose();
			return;
		}
		setServiceNode(receiver);
		importProgressReceiver.setImportDataProgress(this);
		imexDataHolder.addListOfSQLStrings(importExportDataHolderToProcessFromServer.getListOfSQLStrings());
		imexDataHolder.setTaskInfos(importExportDataHolderToProcessFromServer.getTaskInfos());
		imexDataHolder.setHashtableTaskIds(importExportDataHolderToProcessFromServer.getHashtableTaskIds());
		imexDataHolder.setHashtableTaskNames(importExportDataHolderToProcessFromServer.getHashtableTaskNames());
		imexDataHolder.setHashtableTaskToTemplate(importExportDataHolderToProcessFromServer.getHashtableTaskToTemplate());
		imexDataHolder.addListOfFilesToProcess(importExportDataHolderToProcessFromServer.getListOfFilesToProcess());
		sendCommandToServer(16739L, 2);
	}

	/**
	 * Both console flags start true, so by default the descriptor's contents are sent.
	 * sDupBiosLevels starts empty, so no warning appears unless duplicates are reported.
	 */
	private final void initFields() {
		importProgressReceiver = null;
		bCancelNotAllowed = false;
		fileListBuilder = null;
		bBuildingFileList = false;
		bImportStarted = false;
		bRemoteConsole = true;
		validator = null;
		xmlHandler = null;
		arrlSQLStrings = null;
		observer = null;
		importExportDataHolderToProcessFromServer = null;
		sDupBiosLevels = "";
		bValidateLocalPath = true;
	}
	
	public PanelImportData(TemplateManager manager) {
		super(manager);
		initFields();
		initPage();
	}
	
	/**
	 * Relays progress from the console-side copy to the panel, using the same codes the service
	 * node handles, so a local copy drives the progress dialog the way server commands do.
	 */
	static class ConsoleCopyProgressThread extends BaseCopyProgressThread {
		public ConsoleCopyProgressThread(PanelImportData importDataPanel) {
			super(true);
			this.importDataPanel = importDataPanel;
		}
		
		public void sendProgressOrMessage( int progress, int copyType, String message) {
			switch(copyType) {
				case 8253:
					importDataPanel.setPercentProgress(progress);
					// As with server progress, Cancel becomes available and the message text
					// changes once at least 1 percent is reported.
					if (progress >= 1) {
						importDataPanel.progressDlg.enableCancel();
						importDataPanel.progressDlg.getTaMessageDescription().setText(nlsBundle.getMessage("FileCopyInProgress"));
					}
					break;
				case 8254:
					importDataPanel.setPercentProgress(progress);
					importDataPanel.exportImportComplete();
					break;
				case 8255:
					importDataPanel.setErrorMsg(message);
					break;
				case 8257:
					importDataPanel.setErrorMsg(message);
					break;
				case 8260:
					importDataPanel.cancelComplete();
					break;
				case 8273:
					// Shows the panel's stored sErrorMsg, not the message passed in with this
					// code.
					importDataPanel.displayMessage(importDataPanel.sErrorMsg);
					break;
			}
		}
		
		private final PanelImportData importDataPanel;
	}
	
	// Inner class to receive ImportProgress from server
	static class ImportProgressReceiver extends ServiceNode{
		/**
		 * Panel that every handler updates; set by the three-argument constructor and again
		 * through setImportDataProgress.
		 */
		PanelImportData panelImportData;
		
		/**
		 * Handles each server command by reading an ImportExportDataHolder from input parameter 0
		 * and passing its progress, error text or data to the panel. A deserialization failure is
		 * only logged and leaves the holder null, so that command does nothing further. Unknown
		 * codes are logged and given return code 8195, and the method returns true for every
		 * command.
		 */
		public boolean CommandReceived(Command cmd) {
			if (TWGRas.isTraceEnabled(4294967296L))
				TWGRas.entry(4294967296L, "ImportProgressReceiver.CommandReceived()" + (int) cmd.CommandCode());

			int iPercentDone = 0;
			String errorMsg = "";
			ImportExportDataHolder tmpImportExportDataHolder = null;
			
			// filter commands
			RdmDebug.debug("ImportProgressReceiver CommandCode " + cmd.CommandCode());
			switch((int)cmd.CommandCode()){
				default:
					TWGRas.error(4294967296L, "RDMServiceNode.CommandReceived() unknown command:" + (int) cmd.CommandCode());
					cmd.SetReturnCode(8195L);
					break;
				case 8253:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						RdmDebug.debug("about to call ImportProgress");
						iPercentDone = tmpImportExportDataHolder.getIPercentDone();
						panelImportData.setPercentProgress(iPercentDone);
						if (iPercentDone >= 1) {
							panelImportData.progressDlg.enableCancel();
							panelImportData.progressDlg.getTaMessageDescription().setText(
									outer.nlsBundle.getMessage("FileCopyInProgress"));
						}
					}
					break;
				case 8254:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						// The final holder replaces the stored one before getDupBios reads it.
						panelImportData.importExportDataHolderToProcessFromServer = tmpImportExportDataHolder;
						// On a remote console, sDupBiosLevels is left as it is, such as the value
						// startCopy stores before the database update.
						if ( !panelImportData.bRemoteConsole)
							panelImportData.sDupBiosLevels = panelImportData.getDupBios();
						panelImportData.setPercentProgress(tmpImportExportDataHolder.getIPercentDone());
						panelImportData.exportImportComplete();
					}
					break;
				case 8255:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						errorMsg = tmpImportExportDataHolder.getErrorMsg();
						panelImportData.setErrorMsg(errorMsg);
					}
					break;
				case 8257:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						errorMsg = tmpImportExportDataHolder.getErrorMsg();
						panelImportData.setErrorMsg(errorMsg);
					}
					break;
				case 8261:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						errorMsg = tmpImportExportDataHolder.getErrorMsg();
						// The server's error text is passed as a bundle key, and the progress
						// dialog is hidden.
						panelImportData.displayMsgWithoutExiting(errorMsg, false);
					}
					break;
				case 8260:
					// stop working by processing client callback
					panelImportData.cancelComplete();
					break;
				case 8267:
					// copy the files, then update the database on the server
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						panelImportData.importExportDataHolderToProcessFromServer = tmpImportExportDataHolder;
						// The panel copies the listed files itself, and on success it sends the
						// database-update command from within this handler.
						panelImportData.startCopy();
					}
					break;
				case 8273:
					try{
						tmpImportExportDataHolder = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
					}catch (ObjectStreamException osex){
						RdmDebug.error("ObjectStreamException " + osex.getMessage());
					}catch (ClassNotFoundException cex){
						RdmDebug.error("ClassNotFoundException" + cex.getMessage());
					}
					if (tmpImportExportDataHolder != null){
						errorMsg = tmpImportExportDataHolder.getErrorMsg();
						panelImportData.displayMessage(errorMsg);
					}
					break;
			}
			
			if (TWGRas.isTraceEnabled(4294967296L))
				TWGRas.exit(4294967296L, "RDMServiceNode.CommandReceived()");
			return true;
		}

		/**
		 * Stores only the outer panel, leaving panelImportData null until setImportDataProgress is
		 * called.
		 */
		ImportProgressReceiver(PanelImportData outerBase)throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException{
			outer = outerBase;
		}

		/**
		 * Registers under serviceName through the ServiceNode superclass; startImport and
		 * doUpdateDbOnServer then call Create and treat a false result as failure.
		 */
		public ImportProgressReceiver(PanelImportData outerBase, PanelImportData panelImportData, String serviceName)
				throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
			super(serviceName);
			outer = outerBase;
			this.panelImportData = panelImportData;
			if (TWGRas.isTraceEnabled(4294967296L))
				TWGRas.entryExit(4294967296L, "ImportProgressReceiver.ImportProgressReceiver()");
		}
		
		/**
		 * Lets the panel rebind the receiver; both creation paths call it after setServiceNode.
		 */
		void setImportDataProgress(PanelImportData panelImportData){
			this.panelImportData = panelImportData;
		}
		/**
		 * Panel whose message bundle the progress handler reads for the in-progress text.
		 */
		private final PanelImportData outer;
	}
}
