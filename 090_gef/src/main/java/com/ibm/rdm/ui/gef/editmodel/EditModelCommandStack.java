/*
 * GEF command stack bound to an EditModel. It refuses to run commands when the model is not
 * editable, and it executes a SerialCommand's children as separate stack entries. Stack state
 * notifications are turned into EditModel begin, end and complete calls. It also implements
 * FreezableState so that isDirty can be pinned to a saved value.
 */
package com.ibm.rdm.ui.gef.editmodel;

import com.ibm.rdm.ui.gef.commands.SerialCommand;

import java.util.Iterator;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public class EditModelCommandStack extends CommandStack implements FreezableState {
	
  protected EditModel editModel;
  
  protected boolean disableNotification = false;
  
	public EditModelCommandStack(EditModel model) {
		this.editModel = model;
	}
	
	public void execute(Command command) {
		// A non-editable model shows an error; nothing runs and no listener is notified.
		if (!editModel.isEditable()) {
			editModel.notifyEditNotAllowed();
			return;
		}
		if (command == null || !command.canExecute())
			return;
		notifyListeners(command, CommandStack.PRE_EXECUTE);
	  // Suppresses the notifications fired inside super.execute, so listeners see one PRE_EXECUTE
	  // and one POST_EXECUTE for the whole command instead of one pair per subcommand.
	  disableNotification = true;
		try { 
		  if ( command instanceof SerialCommand ) {
		    // Each subcommand goes through super.execute, so each becomes its own undo entry.
		    for ( Iterator it = ((SerialCommand)command).getCommands().iterator(); it.hasNext(); ) {
		      Command subCommand = (Command) it.next();
		      super.execute(subCommand);
		    }
		  } else {
		    super.execute(command);  
		  }
		} catch ( OperationCanceledException e ) {
		  // supress the cancel exceptions
		} finally {
  		disableNotification = false;
  		// Runs after notifications are re-enabled, and also after a suppressed cancel, so
  		// POST_EXECUTE always reaches listeners with the outer command.
  		notifyListeners();
  		notifyListeners(command, CommandStack.POST_EXECUTE);
		}
	}
	
	protected void notifyListeners() {
	  if ( disableNotification )
	    return;
	  super.notifyListeners();
	}
	
	protected void notifyListeners(Command command, int state) {
	  if ( disableNotification )
	    return;
		// Begin runs before the stack's listeners, end runs before them, and complete runs after
		// them.
		if ((state & EditModel.PRE_MASK) != 0) 
			editModel.notifyEditBegin();
		if ((state & EditModel.POST_MASK) != 0) 
			editModel.notifyEditEnd();
		super.notifyListeners(command, state);
		if ((state & EditModel.POST_MASK) != 0) 
			editModel.notifyEditComplete();
	}

  protected boolean frozen;

  protected boolean preservedState;

  public void freezeDirtyState() {
    if ( !frozen ) {
      // Captured only on the first freeze; further freezes keep the first value until unfreeze.
      preservedState = isDirty();
      frozen = true;
    }
  }
  
  public void unfreezeDirtyState() {
    if ( frozen ) {
      frozen = false;
    }
  }
  
  public boolean isDirty() {
    if ( frozen )
       return preservedState;
    return super.isDirty();
  }


 

}
