/*
 * Serves as the root context for a bare EMF Resource rather than an edit model. init attaches a
 * content adapter to the resource, builds a command stack and edit domain, and installs selection,
 * style and action services. The adapter forwards model notifications other than touches to
 * registered domain listeners, and the command stack brackets command execution with begin and end
 * batch calls to those same listeners. Subclasses add actions in buildActions and can replace the
 * stack through createCommandStack; dispose detaches the adapter again.
 */
package com.ibm.rdm.ui.gef.contexts;

import java.util.Iterator;

import com.ibm.rdm.gef.text.AppendableCommand;
import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.commands.SerialCommand;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public abstract class NoEditModelRootContext extends ControlContext<Resource>{

	private EditDomain editDomain;
	/**
	 * The same instance is attached to the input resource and holds the DomainListener set that
	 * the batch notifications iterate.
	 */
	protected DomainNotifier domainNotifier = new DomainNotifier();
	
	protected void addDomainListener(DomainListener listener) {
		domainNotifier.addListener(listener);
	}
	
	/**
	 * Empty hook, called at the end of init with the newly installed action service.
	 */
	protected void buildActions(ActionService service) {}

	public CommandStack createCommandStack() {
		return new CommentCommandStack();
	}
	
	@Override
	public void dispose() {
		if(editDomain != null)
			editDomain.setActiveTool(null); // ensure active tool is removed.
		if (getInput() != null)
			getInput().eAdapters().remove(domainNotifier);
		super.dispose();
	}
	
	/**
	 * Valid only after init, because editDomain is created there.
	 */
	protected CommandStack getCommandStack() {
		return editDomain.getCommandStack();
	}
	
	public String getContextId() {
		return null;
	}
	
	@Override
	public void init(Resource resource) {
		super.init(resource);
		resource.eAdapters().add(domainNotifier);
		putAdapter(RootContext.class, this);
		// The stack is registered both as an adapter and on the edit domain, so both lookups
		// return the same instance.
		CommandStack cs = createCommandStack();
		putAdapter(CommandStack.class, cs);
		editDomain = new EditDomain();
		editDomain.setCommandStack(cs);
		putAdapter(EditDomain.class, editDomain);
		
		RootSelectionService selectionService = new RootSelectionService();
		installService(SelectionService.class, selectionService);
		
		StyleService styleService = new RootStyleService();
		installService(StyleService.class, styleService);
		putAdapter(StyleProvider.class, styleService);
		
		ActionService actionService = new UpdatingActionService();
		installService(ActionService.class, actionService);
		buildActions(actionService);
	}
	
	/**
	 * getListeners returns a snapshot array, so listeners added or removed during the loop do not
	 * affect this pass.
	 */
	protected void notifyEditBegin() {
		Object [] list = domainNotifier.listeners.getListeners();
		for (int i = 0; i < list.length; i++) {
			((DomainListener)list[i]).beginBatchProcessing();
		}
	}
	
	/**
	 * Empty hook, run after the base stack listeners for post states.
	 */
	protected void notifyEditComplete() {
	}
	
	protected void notifyEditEnd() {
		Object [] list = domainNotifier.listeners.getListeners();
		for (int i = 0; i < list.length; i++) {
			((DomainListener)list[i]).endBatchProcessing();
		}
	}
	
	protected void removeDomainListener(DomainListener listener) {
		domainNotifier.removeListener(listener);
	}
	
	public class CommentCommandStack extends CommandStack implements
			AppendableCommandStack {

		// While set, listener notifications are suppressed so that nested
		// command executions do not fire their own events.
		private boolean disableNotification = false;
		/**
		 * Appended changes do not move the base stack's save location, so isDirty checks this flag
		 * first and markSaveLocation clears it.
		 */
		protected boolean changesAppended = false;

		public void execute(Command command) {
			if (command == null || !command.canExecute())
				return;
			notifyListeners(command, PRE_EXECUTE);
			// Nested super.execute calls would fire their own events; suppressing them makes three
			// nested commands still produce a single begin and end batch pair.
			disableNotification = true;
			try {
				if (command instanceof SerialCommand) {
					Iterator<Command> i = ((SerialCommand) command)
							.getCommands().iterator();
					while (i.hasNext()) {
						Command nestedCommand = i.next();
						// Each nested command passes through the base stack separately, so each
						// becomes its own undo entry.
						super.execute(nestedCommand);
					}
				} else {
					super.execute(command);
				}
			} finally {
				// Must be cleared before the closing notifications, otherwise the overrides below
				// would discard them.
				disableNotification = false;
				notifyListeners();
				notifyListeners(command, POST_EXECUTE);
			}
		}
		
		public void executePending(AppendableCommand command){
			if(!(command instanceof Command))
				return;
			// Appends only to the most recently executed command when nothing is left to redo; in
			// every other case the call does nothing.
			if (getUndoCommand() == command && getRedoCommand() == null &&
					command.canExecutePending()){
				notifyListeners((Command)command, PRE_EXECUTE);
				disableNotification = true;
				try{
					
					command.executePending();
					changesAppended = true;
				}finally{
					disableNotification = false;
					notifyListeners((Command)command, POST_EXECUTE);
					notifyListeners();
				}
			}
		}
		
		public boolean isDirty() {
			if (changesAppended )
				{
				return true;
				}
			return super.isDirty();
		}
		
		
		public void markSaveLocation() {
			changesAppended = false;
			super.markSaveLocation();
		}

		protected void notifyListeners() {
			if (disableNotification)
				return;
			super.notifyListeners();
		}
		
		protected void notifyListeners(Command command, int state) {
			if (disableNotification)
				return;
			// PRE bits open a listener batch before the base listeners run; POST bits close it
			// before them and call notifyEditComplete after them.
			if ((state & EditModel.PRE_MASK) != 0) {
			    notifyEditBegin();
			}
			if ((state & EditModel.POST_MASK) != 0) {
				notifyEditEnd();
			}
			super.notifyListeners(command, state);
			if ((state & EditModel.POST_MASK) != 0) {
				notifyEditComplete();
			}
		}
	}

	public class DomainNotifier extends EContentAdapter {

		/**
		 * IDENTITY mode compares listeners with ==, so adding the same instance twice keeps only
		 * one entry.
		 */
		ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

		synchronized void addListener(DomainListener listener) {
			listeners.add(listener);
		}

		public synchronized void notifyChanged(Notification notification) {
			// The EContentAdapter base call keeps this adapter attached to objects that are added
			// to or removed from the contents.
			super.notifyChanged(notification);
			if (notification.isTouch()) {
				return;
			}
			Object[] list = listeners.getListeners();
			for (int i = 0; i < list.length; i++) {
				((DomainListener) list[i]).notifyChanged(notification);
			}
		}

		synchronized void removeListener(DomainListener listener) {
			listeners.remove(listener);
		}
	}



}
