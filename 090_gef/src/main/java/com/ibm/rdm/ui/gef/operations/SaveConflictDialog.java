/*
 * A warning MessageDialog with OK and Cancel buttons, plus a group of three radio buttons:
 * discard, override and merge. Merge is selected when the dialog opens. The selection is turned
 * into one of the three constants only when OK is pressed; after a cancel, getChoice keeps
 * returning 0, which matches none of them.
 */
package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.ui.gef.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class SaveConflictDialog extends MessageDialog {

	public static final int DISCARD_CHANGES = 1;
	public static final int OVERRIDE_CHANGES = 2;
	public static final int MERGE_CHANGES = 3;
	
	private Button discardAndLooseButton;
	private Button overrideChangesButton;
	private Button mergeChangesButton;
	/**
	 * 0 means no choice was recorded, which is the value left after Cancel.
	 */
	private int choice = 0;
	
	private String userName;

	public SaveConflictDialog(Shell parentShell, String modifiedByUserName) {
		// OK is the first button label, and index 0 makes it the default button.
		super(parentShell, Messages.SaveConflictDialog_Title, null,
				Messages.SaveConflictDialog_Message, WARNING, new String[] {
						IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL }, 0);
		this.userName = modifiedByUserName;
	}

	protected Control createCustomArea(Composite parent) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText(Messages.SaveConflictDialog_Group_Text);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setLayout(new GridLayout(1, true));

		discardAndLooseButton = new Button(group, SWT.RADIO);
		discardAndLooseButton
				.setText(Messages.SaveConflictDialog_Group_Discard);

		overrideChangesButton = new Button(group, SWT.RADIO);
		// MessageFormat inserts the user name given to the constructor into the override label.
		overrideChangesButton.setText(MessageFormat.format(
						Messages.SaveConflictDialog_Group_OverrideChanges,
						userName));

		mergeChangesButton = new Button(group, SWT.RADIO);	
		mergeChangesButton
				.setText(Messages.SaveConflictDialog_Group_Merge);
		// Merge is preselected, so pressing OK without touching the group yields MERGE_CHANGES.
		mergeChangesButton.setSelection(true);

		return group;

	}

	/**
	 * Reads the radio state, checking discard first and then override; when neither is selected
	 * the result is MERGE_CHANGES.
	 */
	private int setChoice(){
		if(discardAndLooseButton.getSelection()){
			return DISCARD_CHANGES;
		}
		else if(overrideChangesButton.getSelection()){
			return OVERRIDE_CHANGES;
		}
		else {
			return MERGE_CHANGES; 
		}
	}
	
	protected void okPressed() {
		// The choice is read before super.okPressed closes the dialog and disposes the buttons.
		choice = setChoice();
		super.okPressed();
	}
	
	public int getChoice(){
		return choice; 
	}

	/**
	 * MessageDialog's own buttonPressed only sets the return code and closes, so OK and Cancel are
	 * sent to okPressed and cancelPressed here; otherwise the choice would never be recorded.
	 */
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.OK_ID == buttonId) {
			okPressed();
		} 
		else if(IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		} else
			super.buttonPressed(buttonId);
	}
}
