/*
 * Command stack whose top undo command can keep absorbing input through executePending instead of
 * pushing a new command, while still sending execute events and marking the editor dirty.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.gef.text.AppendableCommand;
import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelCommandStack;

import java.lang.reflect.Field;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public class RichTextCommandStack extends EditModelCommandStack implements AppendableCommandStack {

	public RichTextCommandStack(EditModel editModel) {
		super(editModel);
	}

	/**
	 * Appending only runs when the edit model is editable, cmd is the current undo command with
	 * nothing to redo, and cmd agrees; otherwise nothing happens.
	 */
	public void executePending(AppendableCommand cmd) {
		if(!editModel.isEditable()) {
			editModel.notifyEditNotAllowed();
			return;
		}
		if(!(cmd instanceof Command))
			return;
		if(getUndoCommand() == cmd && getRedoCommand() == null && cmd.canExecutePending()) {
			notifyListeners((Command)cmd, CommandStack.PRE_EXECUTE);
			
			disableNotification = true;
			try {
				cmd.executePending();
			}
			finally {
				// Moving the save point off the stack keeps isDirty true, since an append leaves
				// the undo stack size unchanged.
				if(!this.isDirty()) {
					try {
						Field f = CommandStack.class.getDeclaredField("saveLocation");
						f.setAccessible(true);
						f.set(this, -1);
					} catch (SecurityException e) {
					} catch (NoSuchFieldException e) {
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					}
				}
				disableNotification = false;
				
				notifyListeners();
				notifyListeners((Command)cmd, CommandStack.POST_EXECUTE);
			}
		}
	}

}
