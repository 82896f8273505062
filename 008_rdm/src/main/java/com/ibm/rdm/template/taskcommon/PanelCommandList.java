package com.ibm.rdm.template.taskcommon;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Panel for editing the command list of a task
 */

public class PanelCommandList extends PageImplementorBase {

	public static DialogCommandListWizard dlgCommandListWizard;

	private boolean bBuildingParm;
	private CommandListJTextPane txtPaneCommandList;
	private char chPrevKey;
	private RDMResourceBundle nlsBundle;
	private TaskNotebookBase notebookParent;
	private int lNewLine;

	public void initPage() {
		nlsBundle = containingFrame.getRdmResourceBundle();
		lNewLine = sNewline.length();
		initComponents();
		
		pbReload.setPreferredSize(new Dimension(89, 25));
		pbReload.setMaximumSize(new Dimension(89, 25));
		pbReload.setMinimumSize(new Dimension(89, 25));
		txtPaneCommandList = new CommandListJTextPane(this);
		txtPaneCommandList.setPreferredSize(new Dimension(200, 90));
		txtPaneCommandList.setMinimumSize(new Dimension(200, 90));
		scrollPane.setViewportView(txtPaneCommandList);
		txtPaneCommandList.getDocument();
		setupText();
		setMnemonicsAndAccelerators();
		setFonts();
		setColors();

		initPageData();
		setEditorColors();
	}

	public boolean updateDataObject() {
		notebookParent.getTaskDataManager().setInstanceCommandList(getCmdText());
		return true;
	}

	public void initPageData() {
		setCmdText(notebookParent.getTaskDataManager().getInstanceCommandList());
	}

	private final void setupText() {
		taDescription.setText(nlsBundle.getMessage("RDM_CommandList_taDescription"));
		pbReload.setText(nlsBundle.getMessage("RDM_pbReload"));
		pbInsert.setText(nlsBundle.getMessage("RDM_pbInsert"));
	}

	private final void setMnemonicsAndAccelerators() {
		pbReload.setMnemonic(nlsBundle.getMessage("RDM_pbReload_HK").charAt(0));
		pbInsert.setMnemonic(nlsBundle.getMessage("RDM_pbInsert_HK").charAt(0));
	}

	private final void setFonts() {
		Font boldDialog, plainDialog, fixedDialog;
		boldDialog = new Font("Dialog", Font.BOLD, 12);
		plainDialog = new Font("Dialog", Font.PLAIN, 12);
		fixedDialog = new Font("Monospaced", Font.PLAIN, 12);
		taDescription.setFont(boldDialog);
		pbReload.setFont(plainDialog);
		pbInsert.setFont(plainDialog);
		txtPaneCommandList.setFont(fixedDialog);
	}

	private final void setColors() {
		WindowAttributes windowAttributes = GetWindowAttributes();
		if (windowAttributes == null)
			return;

		Color foreground = windowAttributes.getAppearanceColor(3);
		Color background = windowAttributes.getAppearanceColor(2);
		TWGConsoleColor buttonBackground;
		buttonBackground = TWGConsoleColor.getButtonColor();
		TWGConsoleColor buttonForeground;
		buttonForeground = TWGConsoleColor.getControlTextColor();
		setBackground(background);
		setForeground(foreground);
		taDescription.setBackground(background);
		taDescription.setForeground(foreground);
		pbReload.setBackground(buttonBackground);
		pbReload.setForeground(buttonForeground);

	}

	private final void initComponents() {
		taDescription = new JTextArea();
		scrollPane = new JScrollPane();
		pbReload = new JButton();
		pbInsert = new JButton();

		setLayout(new GridBagLayout());

		//======== taDescription ========
		{
			taDescription.setWrapStyleWord(true);
			taDescription.setLineWrap(true);
			taDescription.setEditable(false);
			taDescription.setFont(new Font("Dialog", Font.PLAIN, 12));
			taDescription.setText("taDescription");
		}
		add(taDescription, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
		                                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		                                          new Insets(10, 10, 10, 10), 0, 0));

		//======== scrollPane ========
		{
			scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
			scrollPane.setPreferredSize(new Dimension(260, 80));
			scrollPane.setMinimumSize(new Dimension(260, 80));
			scrollPane.setAutoscrolls(true);
		}
		add(scrollPane, new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0,
		                                       GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
		                                       new Insets(0, 10, 10, 10), 0, 0));

		//---- pbReload ----
		pbReload.setText("pbReload");
		pbReload.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				pbReloadActionPerformed(e);
			}
		});
		add(pbReload, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		                                     GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		                                     new Insets(0, 0, 5, 0), 0, 0));

		//---- pbInsert ----
		pbInsert.setText("pbInsert");
		pbInsert.setPreferredSize(new Dimension(89, 25));
		pbInsert.setMaximumSize(new Dimension(89, 25));
		pbInsert.setMinimumSize(new Dimension(89, 25));
		pbInsert.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				pbInsertActionPerformed(e);
			}
		});
		add(pbInsert, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
		                                     GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		                                     new Insets(0, 10, 5, 5), 0, 0));
	}

	private final void pbReloadActionPerformed(ActionEvent e) {
		int confirmReply = JOptionPane.showConfirmDialog(
		                           this,
		                           nlsBundle.getMessage("RDM_Confirm_Reload_Command_List"));
		if (confirmReply == JOptionPane.YES_OPTION)
			reloadCommandList();

	}

	private final void pbInsertActionPerformed(ActionEvent e) {
		WizardCommandList wizardNotebook = new WizardCommandList(notebookParent.taskTemplateManager, notebookParent.getTaskDataManager(), this);
 		wizardNotebook.createFrameContents();

		dlgCommandListWizard = new DialogCommandListWizard(containingFrame, true, wizardNotebook);
		dlgCommandListWizard.setTitle(nlsBundle.getMessage("RDM_CommandListEditorWizard_Title"));
		dlgCommandListWizard.setVisible(true);
	}

	public void closeCommandListWizardDialog() {
		dlgCommandListWizard.setVisible(false);
		dlgCommandListWizard.dispose();
	}

	public PanelCommandList(TaskNotebookBase theNoteBook) {
		super(theNoteBook.taskTemplateManager);
		initDefaults();
		notebookParent = theNoteBook;
		initPage();
		this.setMinimumSize(new Dimension(100, 100));
		pbHelpReference = notebookParent.getHelpButtonComponent();
		sHelpKeyword = "TaskCommon.PanelCommandList";
	}

	public PanelCommandList(TaskNotebookBase theNoteBook, String helpKeyword) {
		super(theNoteBook.taskTemplateManager);
		initDefaults();
		notebookParent = theNoteBook;
		pbHelpReference = notebookParent.getHelpButtonComponent();
		sHelpKeyword = helpKeyword;
		initPage();
		this.setMinimumSize(new Dimension(100, 100));
	}

	public void handleCancelInCommandListWizardDialog() {
		this.closeCommandListWizardDialog();
	}

	public void handleFinishInCommandListWizardDialog(ArrayList newVolumes) {

		this.closeCommandListWizardDialog();
		
		int cursorLocation = txtPaneCommandList.getCaretPosition();

		Document txtDoc = txtPaneCommandList.getDocument();
		SimpleAttributeSet theAttribute = getDefaultLineStyle();
		try {
			if (newVolumes.size() > 1){
				String firstVolume = (String)newVolumes.get(0);
				String commandLineForMultiVolume = generateCommandsForMultiVolume(PanelDestination.sGeneratedCommand, firstVolume, newVolumes);
				txtDoc.insertString(cursorLocation, commandLineForMultiVolume, theAttribute);
				reformatLine(commandLineForMultiVolume, cursorLocation);
			}else{
				txtDoc.insertString(cursorLocation, PanelDestination.sGeneratedCommand, theAttribute);
				reformatLine(PanelDestination.sGeneratedCommand, cursorLocation);
			}
			updateDataObject();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Build the command text for several volumes: the lines of commandLine are
	 * kept, then the non-comment lines are repeated for every other volume in
	 * newVolumes, with firstVolume replaced by that volume.
	 * 
	 * @param commandLine the generated command text for firstVolume
	 * @param firstVolume the volume used in commandLine
	 * @param newVolumes all selected volumes
	 * @return the combined command text
	 */
	private final String generateCommandsForMultiVolume(String commandLine, String firstVolume, ArrayList newVolumes)
	{
		StringBuffer generatedCommandLineForMultiVolume = new StringBuffer();
		
		StringTokenizer st = new StringTokenizer(commandLine, "\n");
		ArrayList lines = new ArrayList();
		while(st.hasMoreTokens()){
			lines.add(st.nextToken());
		}
		Iterator itr = lines.iterator();
		while(itr.hasNext()){
			String value = (String) itr.next();
			if (generatedCommandLineForMultiVolume.length() != 0){
				generatedCommandLineForMultiVolume.append("\n");
			}
			generatedCommandLineForMultiVolume.append(value);
		}
		int volumePrefixLength = firstVolume.length();
		Iterator volumes = newVolumes.iterator();
		while(volumes.hasNext()) {
			String volume = (String) volumes.next();
			if (firstVolume.equals(volume)){
				continue;
			}
			Iterator itr1 = lines.iterator();
			while(itr1.hasNext()) {
				String tmpLine = (String) itr1.next();
				// comment lines are not repeated for further volumes
				if (tmpLine.startsWith(";")){
				}else{
					int volumePos = tmpLine.indexOf(firstVolume);
					if (volumePos != -1){
						String strBeforePosition = tmpLine.substring(0, volumePos);
						String strAfterPosition = tmpLine.substring(volumePos + volumePrefixLength);
						tmpLine = new StringBuffer().append(strBeforePosition).append(volume).append(strAfterPosition).toString();
					}
					// The lines in generatedCommandLineForMultiVolume has no newline, add it 
					if (generatedCommandLineForMultiVolume.length() != 0){
						generatedCommandLineForMultiVolume.append("\n");
					}
					generatedCommandLineForMultiVolume.append(tmpLine);
				}
			}
		}
		
		return generatedCommandLineForMultiVolume.toString();
		
	}

	protected void reloadCommandList() {
		Document txtDoc = txtPaneCommandList.getDocument();
		try {
			txtDoc.remove(0, txtDoc.getLength());
		} catch (BadLocationException e) {
			RdmDebug.debug("Error clearing CommandList document " + e.getMessage());
		}
		setCmdText(notebookParent.getTaskDataManager().getInstanceCommandList());
	}

	/* Read the cmdText and build editable command list */

	public void setCmdText(String cmdText) {
		loadCommandList(cmdText);

	}

	/**
	 * @return editable command list in textual format
	 */
	public String getCmdText() {
		Document txtDoc = txtPaneCommandList.getDocument();
		String retTxt = new String();
		try {
			retTxt = txtDoc.getText(0, txtDoc.getLength());
			if (!retTxt.endsWith("\n"))
				retTxt += '\n';
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return retTxt;
	}

	/**
	 * Parse a command list from a given String and insert it as styled text
	 * into the command list pane
	 * 
	 * @param aCmdTxt the command list to load
	 */
	public void loadCommandList(String aCmdTxt) {
		int insertLocation = 0;				// New insertion locations keep track
		SimpleAttributeSet theAttribute = getDefaultLineStyle();
		Document txtDoc = txtPaneCommandList.getDocument();
		int commandLen = 0;
		String chunk = new String();		// String containing chunk to insert

		try {
			commandLen = aCmdTxt.length();
			for (int i = 0; i < commandLen; i++) {
				char currentCh = aCmdTxt.charAt(i);

				if (bInComment || (currentCh != chParmDelimit)) {
					// Parm delimiters outside comments are added by the parm handling below
					chunk += currentCh;
				}
				if (bInComment && (currentCh != chNewline))
					;	// Nothing to do, building a comment

				else if (currentCh == chNewline) {
					txtDoc.insertString(insertLocation, chunk, theAttribute);
					insertLocation = i + 1;
					chunk = sEmpty;
					theAttribute = getDefaultLineStyle();
					bInComment = false;	// new line forces end of comment
					bInCommand = false;	// new line forces end of command
				} else if (currentCh == chBeginComment && chunk.length() == 1) {
					theAttribute = getCommentLineStyle();
					bInComment = true;	// Start new comment
				} else if (currentCh == chCommand && chunk.length() == 1) {
					theAttribute = getCommand1LineStyle();
					bInCommand = true;	// Start new command!
				} else if (currentCh == chParmDelimit) {
					if (bInDoubleParm) {
						chunk += currentCh;
						bInDoubleParm = false;	// Finished inserting double
						bBuildingParm = false;	// parm delimiters
					} else if (bInParm) {
						chunk += currentCh;
						if (chPrevKey == chParmDelimit) {
							if (bBuildingParm) {
								bInDoubleParm = true;
							} else {
								bInParm = false;
								bInDoubleParm = false;
								// insert into document
								txtDoc.insertString(insertLocation, chunk, theAttribute);
								// update displayed location
								insertLocation = i + 1;
								// reset chunk
								chunk = sEmpty;
								// reset attribute
								if (bInCommand) {
									theAttribute = getCommand1LineStyle();
								} else {
									theAttribute = getDefaultLineStyle();
								}
							}
						} else {
							bInParm = false;
							txtDoc.insertString(insertLocation, chunk, theAttribute);
							// update displayed location
							insertLocation = i + 1;
							// reset chunk
							chunk = sEmpty;
							// reset attribute
							if (bInCommand) {
								theAttribute = getCommand1LineStyle();
							} else {
								theAttribute = getDefaultLineStyle();
							}
						}
					} else {
						bInParm = true;
						bBuildingParm = true;
						txtDoc.insertString(insertLocation, chunk, theAttribute);
						// update displayed location
						insertLocation = i;
						// start a chunk
						chunk = sBeginParm;
						// reset attribute to parameter style
						theAttribute = getParmLineStyle();
					}
				}

				chPrevKey = currentCh;
			}
			// flush out rest of chunk
			txtDoc.insertString(insertLocation, chunk, theAttribute);
		} catch (BadLocationException badLE) {
			badLE.printStackTrace();
		}
	}

	protected void setEditorColors() {
		RdmDebug.entry("PanelCommandList.setEditorColors");
		Object tmpObj;
		try {
			tmpObj = containingFrame.getSystemParm("DefaultForeground");
			this.colorDefaultForeground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("DefaultBackground");
			this.colorDefaultBackground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("DefaultItalic");
			this.bDefaultItalic = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("DefaultBold");
			this.bDefaultBold = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}

		try {
			tmpObj = containingFrame.getSystemParm("CommandForeground");
			this.colorCommandForeground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommandBackground");
			this.colorCommandBackground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommandItalic");
			this.bCommandItalic = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommandBold");
			this.bCommandBold = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}

		try {
			tmpObj = containingFrame.getSystemParm("ParmForeground");
			this.colorParmForeground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("ParmBackground");
			this.colorParmBackground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("ParmItalic");
			this.bParmItalic = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("ParmBold");
			this.bParmBold = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}

		try {
			tmpObj = containingFrame.getSystemParm("CommentForeground");
			this.colorCommentForeground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommentBackground");
			this.colorCommentBackground = RdmUtil.strColorToColor((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommentItalic");
			this.bCommentItalic = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}
		try {
			tmpObj = containingFrame.getSystemParm("CommentBold");
			this.bCommentBold = RdmUtil.strBoolToBool((String) tmpObj);
		} catch (Exception e) {
		}

		RdmDebug.exit("PanelCommandList.setEditorColors");
	}

	protected SimpleAttributeSet getCommentLineStyle() {
		SimpleAttributeSet theStyle = new SimpleAttributeSet();

		theStyle.addAttribute(sCmdLstAttr, sAttrBeginComment);
		StyleConstants.setForeground(theStyle, colorCommentForeground);
		StyleConstants.setBackground(theStyle, colorCommentBackground);
		StyleConstants.setItalic(theStyle, bCommentItalic);
		StyleConstants.setBold(theStyle, bCommentBold);
		return theStyle;
	}

	protected SimpleAttributeSet getDefaultLineStyle() {
		SimpleAttributeSet theStyle = new SimpleAttributeSet();

		StyleConstants.setForeground(theStyle, colorDefaultForeground);
		StyleConstants.setBackground(theStyle, colorDefaultBackground);
		StyleConstants.setItalic(theStyle, bDefaultItalic);
		StyleConstants.setBold(theStyle, bDefaultBold);
		return theStyle;
	}

	protected SimpleAttributeSet getParmLineStyle() {
		SimpleAttributeSet theStyle = new SimpleAttributeSet();

		StyleConstants.setForeground(theStyle, colorParmForeground);
		StyleConstants.setBackground(theStyle, colorParmBackground);
		StyleConstants.setItalic(theStyle, bParmItalic);
		StyleConstants.setBold(theStyle, bParmBold);
		return theStyle;
	}

	protected SimpleAttributeSet getCommand1LineStyle() {
		SimpleAttributeSet theStyle = new SimpleAttributeSet();

		StyleConstants.setForeground(theStyle, colorCommandForeground);
		StyleConstants.setBackground(theStyle, colorCommandBackground);
		StyleConstants.setItalic(theStyle, bCommandItalic);
		StyleConstants.setBold(theStyle, bCommandBold);
		return theStyle;
	}

	/**
	 * Use the current line as the basis for the incremental format. This will
	 * get all the text from the Document and find the area bounded by a
	 * newline. Then it will reformat this entire line.
	 * 
	 * @param pos the current cursor position
	 */
	protected void formatCurrentLine(int pos) {
		String whole = null;
		int startLine = pos;
		int endLine = pos;
		Document txtDoc = txtPaneCommandList.getDocument();
		int docLen = txtDoc.getLength();

		if (docLen == 0)
			return;

		try {
			whole = txtDoc.getText(0, docLen);
		} catch (BadLocationException e) {
		}

		// backup from pos to get start of line
		if (pos == docLen)
			pos--;

		startLine = pos;
		whole.charAt(startLine);

		while ((startLine > 0) && (whole.charAt(startLine) != '\n'))
			--startLine;

		endLine = pos;
		whole.charAt(endLine);

		while ((endLine < docLen) && (whole.charAt(endLine) != '\n'))
			++endLine;

		String oneLine = whole.substring(startLine, endLine);
		RdmDebug.debug("Line " + oneLine);
		
		// Reset State variables so reformatting goes smoothly
		resetState();

		// Now, format the line
		reformatLine(oneLine, startLine);

	}

	protected void reformatLine(String aLine, int pos) {
		SimpleAttributeSet theAttribute;
		char currentCh;
		int insertLocation = pos;
		theAttribute = getDefaultLineStyle();
		Document txtDoc = txtPaneCommandList.getDocument();

		int commandLen = 0;

		String chunk = new String();		// String containing chunk to insert

		try {
			commandLen = aLine.length();
			txtDoc.remove(pos, commandLen);
			chPrevKey = (char) 0;
			for (int i = 0; i < commandLen; i++) {
				currentCh = aLine.charAt(i);

				if (bInComment && (currentCh != chNewline)) {
					chunk += currentCh; // Building a comment
				} else if (currentCh == chNewline) {
					chunk += sNewline;
					int nLen = chunk.length();
					txtDoc.insertString(insertLocation, chunk, theAttribute);
					insertLocation += nLen;
					chunk = sEmpty;
					theAttribute = getDefaultLineStyle();
					bInComment = false;	// new line forces end of comment
					bInCommand = false;	// new line forces end of command

				} else if (currentCh == chBeginComment && chunk.length() == 0) {
					txtDoc.insertString(insertLocation, chunk, theAttribute);
					insertLocation += chunk.length();
					theAttribute = getCommentLineStyle();
					bInComment = true;
					chunk = sBeginComment;
				} else if (currentCh == chCommand && chunk.length() == 0) {
					theAttribute = getCommand1LineStyle();
					bInCommand = true;
					chunk += sBeginCommand;
				} else if (currentCh == chParmDelimit) {
					if (bInDoubleParm) {
						chunk += currentCh;
						bInDoubleParm = false;	// Finished inserting double
						bBuildingParm = false;	// parm delimiters
					} else if (bInParm) {
						chunk += currentCh;
						if (chPrevKey == chParmDelimit) {
							if (bBuildingParm) {
								bInDoubleParm = true;
							} else {
								bInParm = false;
								bInDoubleParm = false;
								// insert into document
								txtDoc.insertString(insertLocation, chunk, theAttribute);
								// update displayed location
								insertLocation += chunk.length();
								// reset chunk
								chunk = sEmpty;
								// reset attribute
								if (bInCommand) {
									theAttribute = getCommand1LineStyle();
								} else {
									theAttribute = getDefaultLineStyle();
								}
							}
						} else {
							bInParm = false;
							txtDoc.insertString(insertLocation, chunk, theAttribute);
							// update displayed location
							insertLocation += chunk.length();
							// reset chunk
							chunk = sEmpty;
							// reset attribute
							if (bInCommand) {
								theAttribute = getCommand1LineStyle();
							} else {
								theAttribute = getDefaultLineStyle();
							}
						}
					} else { // this parm delimiter starts a parm
						bInParm = true;
						bBuildingParm = true;
						// flush any stuff not in double parm delimiters
						txtDoc.insertString(insertLocation, chunk, theAttribute);
						// update displayed location
						insertLocation += chunk.length();
						chunk = sEmpty;
						// start a chunk
						chunk = sBeginParm;
						// reset attribute to parameter style
						theAttribute = getParmLineStyle();
					}
				} else {
					chunk += currentCh;
				}
				chPrevKey = currentCh;
			}
			// flush out rest of chunk
			txtDoc.insertString(insertLocation, chunk, theAttribute);
			insertLocation += chunk.length();
		} catch (BadLocationException badLE) {
			badLE.printStackTrace();
		}
	}

	void bkspChar() {
		int currentStart = 0;		// New selection locations keep track
		
		currentStart = txtPaneCommandList.getCaretPosition();
		if (currentStart > 0) {
			currentStart--;
			removeChar(currentStart);
		}
	} // end bkspChar

	void deleteChar() {
		int currentStart = 0;		// New selection locations keep track
		int deletionLoc = 0;		// and lengths for insertion
		int currentEnd = 0;
		Document txtDoc = null;

		currentStart = txtPaneCommandList.getSelectionStart();
		currentEnd = txtPaneCommandList.getSelectionEnd();
		deletionLoc = currentStart;

		int deleteLen = currentEnd - currentStart;
		
		if (deleteLen > 0) {
			try {
				// Remove the selected text, then reformat its line
				txtDoc = txtPaneCommandList.getDocument();
				txtDoc.remove(currentStart, deleteLen);
			
				formatCurrentLine(deletionLoc);
				txtPaneCommandList.setCaretPosition(currentStart);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} else {// nothing selected, just remove one char to right of cursor
			removeChar(currentStart);
		}
	} // end deleteChar

	/**
	 * Handle text removal, it does not depend on selected ranges as with
	 * deleteChar()
	 * 
	 * @param deletionLoc caret position before removing character
	 */
	void removeChar(int deletionLoc) {
		Document txtDoc = null;
		try {
			txtDoc = txtPaneCommandList.getDocument();
			int docLen = txtDoc.getLength();
			if (docLen > 0) {
				txtDoc.remove(deletionLoc, 1);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		formatCurrentLine(deletionLoc);
		txtPaneCommandList.setCaretPosition(deletionLoc);
	}

	void normalKey(KeyEvent e) {
		if (txtPaneCommandList.getSelectedText() != null)
			deleteChar();
		specialKey(e);
	}

	/**
	 * A resetDocument is called after a Cut, Copy or Paste. Rather than trying
	 * to compensate for all the ways the formatted text can be changed, the
	 * entire document is rebuilt from its text and the caret restored.
	 */
	void resetDocument() {
		Document txtDoc = null;

		String currentTxt;
		int savedLocation;
		currentTxt = getCmdText();
		savedLocation = txtPaneCommandList.getCaretPosition();
		// Clear the document to empty, then reload from saved.
		try {
			txtDoc = txtPaneCommandList.getDocument();
			txtDoc.remove(0, txtDoc.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		loadCommandList(currentTxt);
		txtPaneCommandList.setCaretPosition(savedLocation);
	}

	void specialKey(KeyEvent e) {

		Document txtDoc = null;

		// Control-V, Control-C and Control-X arrive as control characters without a key code
		char eventKeyChar = e.getKeyChar();
		int eventKeyCode = e.getKeyCode();

		if ((eventKeyChar == '\u0016')
		            && (eventKeyCode == KeyEvent.VK_UNDEFINED)) {
			txtPaneCommandList.paste();
			resetDocument();
		} else if ((eventKeyChar == '\u0003')
		                   && (eventKeyCode == KeyEvent.VK_UNDEFINED)) {
			txtPaneCommandList.copy();
			resetDocument();
		} else if ((eventKeyChar == '\u0018')
		                   && (eventKeyCode == KeyEvent.VK_UNDEFINED)) {
			txtPaneCommandList.cut();
			resetDocument();
		} else {
			try {
				String typedStr;
				int insertLoc = 0;
				insertLoc = txtPaneCommandList.getCaretPosition();
				txtDoc = txtPaneCommandList.getDocument();
				char newChar = (char) e.getKeyChar();
				char[] charToChar = {newChar};

				typedStr = new String(charToChar);
				txtDoc.insertString(insertLoc, typedStr, getCommentLineStyle());

				// We just inserted the key that was hit
				formatCurrentLine(insertLoc);
				txtPaneCommandList.setCaretPosition((insertLoc + typedStr.length()));
			} // end try

			catch (BadLocationException badLE) {
			}
		} // end if else
	} // end specialKey

	protected void resetState() {
		bInCommand = false;
		bInComment = false;
		bInDoubleParm = false;
		bInParm = false;
		bBuildingParm = false;
	}
	
	private final void initDefaults()
	{
		bDefaultBold = false;
		bDefaultItalic = false;
		bCommandBold = true;
		bCommandItalic = false;
		bParmBold = false;
		bParmItalic = true;
		bCommentBold = false;
		bCommentItalic = true;
		colorCommandBackground = Color.white;
		colorCommandForeground = Color.blue;
		colorCommentBackground = Color.lightGray;
		colorCommentForeground = Color.darkGray;
		colorDefaultBackground = Color.white;
		colorDefaultForeground = Color.black;
		colorParmBackground = Color.lightGray;
		colorParmForeground = Color.red;
		bUseWizard = false;
		chBeginComment = 0x3b;
		chCommand = 0x21;
		chNewline = 0x0a;
		chParmDelimit = 0x25;
		nlsBundle = null;
		sAttrBeginComment = "BeginComment";
		sBeginCommand = "!";
		sBeginComment = ";";
		sBeginParm = "%";
		sCmdLstAttr = "CmdListAttr";
		sEmpty = "";
		sNewline = "\n";
	}

	private boolean bInCommand;
	private boolean bInComment;
	private boolean bInDoubleParm;
	private boolean bInParm;

	private boolean bUseWizard;
	private char chBeginComment;
	private char chCommand;
	private char chNewline;
	private char chParmDelimit;

	private String sAttrBeginComment;
	private String sBeginCommand;
	private String sBeginComment;
	private String sBeginParm;
	private String sCmdLstAttr;
	private String sEmpty;
	private String sNewline;

	private int offsetLastChange = 0;		// Offset of text last changed

	protected boolean bDefaultBold;
	protected boolean bDefaultItalic;
	protected boolean bCommandBold;
	protected boolean bCommandItalic;
	protected boolean bParmBold;
	protected boolean bParmItalic;
	protected boolean bCommentBold;
	protected boolean bCommentItalic;
	protected Color colorCommandBackground;
	protected Color colorCommandForeground;
	protected Color colorCommentBackground;
	protected Color colorCommentForeground;
	protected Color colorDefaultBackground;
	protected Color colorDefaultForeground;
	protected Color colorParmBackground;
	protected Color colorParmForeground;

	public static String sGeneratedCommand = null;


	private JButton pbInsert;
	private JButton pbReload;
	protected JScrollPane scrollPane;
	private JTextArea taDescription;
}
