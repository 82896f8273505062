/*
 * Keeps the enablement of registered actions current by calling update on them when the command
 * stack changes, when the selection changes in the context's active editor, when the editor
 * reports a property change, or when an edit model completes an edit. registerAction sorts each
 * action id into one or more of three id sets by testing bit flags in the action type. init finds
 * the command stack, editor and edit model through the context and attaches one listener to each,
 * and dispose detaches them again. Each listener passes one id set to updateActions, which looks
 * every id up in the action registry and updates it if it is an UpdateAction.
 */
package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class UpdatingActionService extends ActionService {
	
	/**
	 * This action needs to update to change enablement when the underlying
	 * command stack changes.
	 */
	public static final int STACK_ACTION = 2;

	/**
	 * This action needs to update to change enablement when selection changes.
	 */
	public static final int SELECTION_ACTION = 4;

	/**
	 * This action needs to update to change enablement when an appropriate
	 * {@link IPropertyListener} reports state has changed.
	 */
	public static final int PROPERTY_ACTION = 8;
	
	/**
	 * Id sets: a HashSet keeps one entry per id if the same id is registered twice, and one id may
	 * sit in several sets at once.
	 */
	private Collection<String> stackActionIds = new HashSet<String>();
	private Collection<String> selectionActionIds = new HashSet<String>();
	private Collection<String> propertyActionIds = new HashSet<String>();
	
	private CommandStackEventListener commandStackEventListener = 
		new CommandStackEventListener() {
			public void stackChanged(CommandStackEvent event) {
				// Only post-change events trigger updates, so actions compute enablement against
				// the stack after the command has run.
				if (event.isPostChangeEvent())
					updateActions(stackActionIds);
			}
		};
	
	private ISelectionListener selectionListener = 
		new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				IEditorPart editor = getContext().findAdapter(IEditorPart.class);
				// Selections are acted on only when the page's active editor is this context's
				// editor, so selection changes in other editors are ignored.
				if (editor.equals(part.getSite().getPage().getActiveEditor())) 
					updateActions(selectionActionIds);
			}
		};
	private EditModelListener editModelListener = new EditModelListener() {
		public void documentChanged(EditModelEvent event) {
			// Only EDIT_COMPLETE matters here and it refreshes the stack-driven actions; every
			// other event type falls through with no effect.
			switch (event.type) {
			case EditModelEvent.EDIT_COMPLETE:
				updateActions(stackActionIds);	
				break;
			}
		}
	};
	
	private IPropertyListener propertyListener = new IPropertyListener() {
		public void propertyChanged(Object source, int propId) {
			updateActions(propertyActionIds);
		}
	};
			
	@Override
	public void dispose() {
		super.dispose();
		// Like init, dispose expects the context to supply a CommandStack; the editor and edit
		// model are optional and checked for null.
		CommandStack commandStack = getContext().findAdapter(CommandStack.class);
		commandStack.removeCommandStackEventListener(commandStackEventListener);

		IEditorPart editor = getContext().findAdapter(IEditorPart.class);
		if (editor != null) {
			editor.getSite().getWorkbenchWindow().getSelectionService()
					.removeSelectionListener(selectionListener);
			editor.removePropertyListener(propertyListener);
		}

		EditModel editModel = getContext().findAdapter(EditModel.class);
		if (editModel != null) {
			editModel.removePropertyListener(editModelListener);
		}
	}

	@Override
	public void init(UIContext<?> context) {
		super.init(context);
		// The command stack listener is attached unconditionally; selection, property and edit
		// model listeners are added only when their adapters exist.
		CommandStack commandStack = getContext().findAdapter(CommandStack.class); 
		commandStack.addCommandStackEventListener(commandStackEventListener);
		
		IEditorPart editor = getContext().findAdapter(IEditorPart.class);
		if (editor != null) {
			editor.getSite().getWorkbenchWindow().getSelectionService()
					.addSelectionListener(selectionListener);
			editor.addPropertyListener(propertyListener);
		}
		EditModel editModel = getContext().findAdapter(EditModel.class);
		if (editModel != null) {
			editModel.addPropertyListener(editModelListener);
		}
	}
	
	@Override
	public void registerAction(IAction action, int actionType, boolean bind) {
		super.registerAction(action, actionType, bind);
		String id = action.getId();
		// Each flag is tested on its own, so an action type of 6 (STACK_ACTION plus
		// SELECTION_ACTION) puts the id in both stackActionIds and selectionActionIds, and 8 puts
		// it only in propertyActionIds.
		if ((actionType & STACK_ACTION) == STACK_ACTION) 
			stackActionIds.add(id);
		if ((actionType & SELECTION_ACTION) == SELECTION_ACTION) 
			selectionActionIds.add(id);
		
		if ((actionType & PROPERTY_ACTION) == PROPERTY_ACTION)
			propertyActionIds.add(id);
		}
	
	/**
	 * Ids with no registry entry, or whose action is not an UpdateAction, are skipped.
	 */
	protected void updateActions(Collection<String> actionIds) {
		for (String id : actionIds) {
			IAction action = getActionRegistry().getAction(id);
			if (action instanceof UpdateAction) {
				((UpdateAction) action).update();
			}
		}
	}
}
