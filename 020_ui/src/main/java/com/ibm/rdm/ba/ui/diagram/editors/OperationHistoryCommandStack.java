package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.parts.DiagramCommandStack;
import com.ibm.rdm.ui.utils.BaseEditorUtil;

import java.util.EventObject;
import java.util.Iterator;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackListener;

/**
 * A command stack for a BA editor.
 * <p></p>
 * Refuses to execute commands when the model at the given {@link URI} is not
 * editable, and notifies the edit model before and after commands are
 * executed, undone or redone.
 */
public class OperationHistoryCommandStack extends DiagramCommandStack {

	private final boolean editable;
	private final URI uri;
	private BAModelManager.BAEditModel editModel;
	private int executingCommands;
	
	public OperationHistoryCommandStack( URI uri ) {
		this.uri = uri;
		// A null URI counts as editable; the flag is fixed here and never rechecked.
		this.editable = (uri == null || BaseEditorUtil.calculateEditable(uri));
	}
	/**
	 * Executes all kind of commands of type {@link ICommand ICommand}
	 */
	protected void execute(ICommand command, IProgressMonitor progressMonitor) {
		// A read-only model gets a user notice and the command is dropped without running.
		if( !editable ) {
			BaseEditorUtil.notifyEditNotAllowed();
			return;
		}
		if( command == null )
			return;
		
		if (command.canExecute()){
			// 1: pre-execute
			notifyEditModelListeners( 1 );
			// The counter is decremented in finally, so a throwing command still restores the
			// count and still sends the post-execute notification.
			executingCommands++;
			try {
				super.execute(command, progressMonitor);
			}
			finally {
				executingCommands--;
				// 8: post-execute
				notifyEditModelListeners( 8 );
			}
		}
		else
			return;
	}

	protected void notifyEditModelListeners(int notifications) {
		// 7: any pre-notification, 0x38: any post-notification
		if( getEditModel()!=null && executingCommands==0 ) {
			if( (notifications & 7)!=0 )
				getEditModel().notifyEditBegin();
			if( (notifications & 0x38)!=0 ) {
				getEditModel().notifyEditEnd();
				getEditModel().notifyEditComplete();
			}
		}
	}

	public void undo() {
		try {
			// 4: pre-undo
			notifyListeners(null, 4 );
			super.undo();
		} finally {
			// 32: post-undo
			notifyListeners(null, 32 );
		}
	}
	
	public void redo() {
		try {
			// 2: pre-redo
			notifyListeners(null, 2 );
			super.redo();
		} finally {
			// 16: post-redo
			notifyListeners(null, 16 );
		}
	}
	
	@Override
	protected void notifyListeners(Command command, int notificationCode) {
		// 7: any pre-notification, 0x38: any post-notification
		if( getEditModel()!=null ) {
			// Edit end is sent before the GEF listeners run and edit complete after them, so
			// listeners see the edit ended but not yet completed.
			if( (notificationCode & 7)!=0 )
				getEditModel().notifyEditBegin();
			if( (notificationCode & 0x38)!=0 )
				getEditModel().notifyEditEnd();
		}
		super.notifyListeners(command, notificationCode);
		if( getEditModel()!=null && (notificationCode & 0x38)!=0 )
			getEditModel().notifyEditComplete();
	}

	public void flush() {
		super.flush();
	}
	public void setUndoContext(IUndoContext context) {
		super.setUndoContext( context );
		EventObject changedEvent = new EventObject( this );
		// Setting a new undo context alone fires no change event, so each registered listener gets
		// one by hand to refresh undo and redo state.
		for( Iterator it = stackToManager.keySet().iterator(); it.hasNext(); )
			((CommandStackListener)it.next()).commandStackChanged(changedEvent);
	}
	
	public BAModelManager.BAEditModel getEditModel() {
		return editModel;
	}
	
	protected void setEditModel( BAModelManager.BAEditModel editModel ) {
		this.editModel = editModel;
	}
	
	public URI getUri() {
		return uri;
	}
	
	public boolean isEditable() {
		return editable;
	}
}
