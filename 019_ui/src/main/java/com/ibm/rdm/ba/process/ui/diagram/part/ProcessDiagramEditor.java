/*
 * Defines the process diagram editor on top of the shared diagram editor base. It supplies
 * process-specific edit parts, properties, content type and state location, plus the palette,
 * style, clipboard, elaborate and alignment actions. init registers palette actions built from the
 * input's palette definition, while createActions registers the fixed actions. Its command stack
 * subclass listens to the operation history. After each outermost operation completes, it gathers
 * bounds-update commands from the edit part tree and runs them, then undoes, redoes or disposes
 * them together with the operation that caused them.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.actions.ProcessAlignmentGroupAction;
import com.ibm.rdm.ba.process.ui.diagram.actions.ProcessCopyAction;
import com.ibm.rdm.ba.process.ui.diagram.actions.ProcessCutAction;
import com.ibm.rdm.ba.process.ui.diagram.actions.ProcessPasteAction;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartUtil;
import com.ibm.rdm.ba.process.ui.diagram.properties.ProcessDiagramProperties;
import com.ibm.rdm.ba.process.ui.diagram.providers.ProcessDiagramContextMenuProvider;
import com.ibm.rdm.ba.process.ui.diagram.requests.ProcessRequestConstants;
import com.ibm.rdm.ba.ui.actions.ElaborateActionFactoryUtil;
import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.ba.ui.diagram.actions.OpenPropertiesAction;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.base.facade.IContextMenuBuilder;
import com.ibm.rdm.ui.base.facade.UIFacade;
import com.ibm.rdm.ui.forms.view.PropertySheetPage;
import com.ibm.rdm.ui.gef.actions.StyleActionFactory;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.UpdateStylesAction;
import com.ibm.rdm.ui.gef.base.facade.GEFFacade;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class ProcessDiagramEditor extends BaseDiagramEditor{

	public static final String ID = "com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditorID"; //$NON-NLS-1$
	
	

	protected PreferencesHint getPreferencesHint() {
		return ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT;
	}

	@Override
	public Object getAdapter(Class adapter) {
		// A new property sheet page is built on every request, wrapping process diagram properties
		// for the hosting part.
		if (adapter == IPropertySheetPage.class) {
			return new PropertySheetPage(new ProcessDiagramProperties(
					getEditorSite().getPart()));
		}
		if (adapter == IContextMenuBuilder.class) {
			//pass along the context menu builder from the root editor context
			return getEMFGraphicalEditorRootContext().findAdapter(adapter);
		}
		return super.getAdapter(adapter);
	}

	protected AbstractLinksOutgoingHelper createAbstractLinksOutgoingHelper() {
		return new ProcessOutgoingLinksHelper(this, getDocument(), MimeTypeRegistry.PROCESS.getMimeType());
	}
	
	public String getNewWizardId() {
		return "com.ibm.rbp.ui.process.wizards.new"; //$NON-NLS-1$
	}
	
	public String getContributorId() {
		return "com.ibm.rdm.ba.process.ui"; //$NON-NLS-1$
	}
	
	protected IPath getStateLocation() {
		return ProcessUIPlugin.getInstance().getStateLocation();
	}
	
	protected EditPartFactory createEditPartFactory() {
		return new ProcessEditPartFactory();
	}
	
	/**
	 * Open-properties action whose inherited properties field is replaced with process diagram
	 * properties, the same kind the property sheet page uses.
	 */
	private static class ProcessPropertiesAction extends OpenPropertiesAction {
		
		public ProcessPropertiesAction(IWorkbenchPart editor) {
			super(editor);
			properties = new ProcessDiagramProperties(editor);
		}
	}
	
	/**
	 * super.init runs first, so the edit domain and action registry exist before the palette and
	 * style actions are registered. With a null input, nothing extra is added.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		if (input != null) {
			PaletteToolsActionFactory.contributeActions( this, getEditDomain(),
					getActionRegistry(), UIFacade.getInstance().getPaletteDefinition(input));
			
			// Style items are contributed for the input, and then the StyleProvider adapter is
			// read. The update action is registered only when both the provider and the registry
			// are present, and it joins the selection actions so it is refreshed when the
			// selection changes.
			GEFFacade.getInstance().contributeStyleItems(input);
			StyleProvider styleService = (StyleProvider)getAdapter(StyleProvider.class);
			ActionRegistry registry = getActionRegistry();
			if (styleService != null && registry != null) {
				UpdateStylesAction styleAction = new UpdateStylesAction(styleService, input, StyleActionFactory.ACTION_IDs);
				registry.registerAction(styleAction);
				getSelectionActions().add(styleAction.getId());
			}
		}
	}

	/**
	 * Adds the process actions after the inherited ones. Following the GEF editor convention,
	 * actions in the stack list are re-evaluated when the command stack changes, and those in the
	 * selection list when the selection changes.
	 */
	@Override
	protected void createActions() {
		super.createActions();

		IAction action;
		
		action = new ProcessPropertiesAction(this);
		getActionRegistry().registerAction(action);
		getSelectionActions().add(action.getId());
		// The action is also registered with the key binding service, so its keyboard shortcut
		// works in this editor.
		getSite().getKeyBindingService().registerAction(action);
		
		// add elaborate actions
		IBAElaborateActionFactory actionfactory = ElaborateActionFactoryUtil.getInstance();
		// The elaborate factory, and each action it returns, may be null; only the actions
		// actually returned are registered.
		if (actionfactory != null) {
			// elaborate with storyboard action
			action = actionfactory.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithStoryboard, this);
			if (action != null) {
				getActionRegistry().registerAction(action);
				getStackActions().add(action.getId());
				getSelectionActions().add(action.getId());
			}
			
			// elaborate with sketch action
			action = actionfactory.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithSketch, this);
			if (action != null) {
				getActionRegistry().registerAction(action);
				getStackActions().add(action.getId());
				getSelectionActions().add(action.getId());
			}
			
			// elaborate with use case action
			action = actionfactory.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithUseCase, this);
			if (action != null) {
				getActionRegistry().registerAction(action);
				getStackActions().add(action.getId());
				getSelectionActions().add(action.getId());
			}
		}
		
		// The clipboard and alignment actions are added to both lists, so their enablement follows
		// both the command stack and the selection.
		action = new ProcessCutAction(this);
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		
		action = new ProcessCopyAction(this);
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		
		action = new ProcessPasteAction(this);
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		
		action = new ProcessAlignmentGroupAction(this, getActionRegistry());
		getActionRegistry().registerAction(action);
		getStackActions().add(action.getId());
		getSelectionActions().add(action.getId());
		
		
	}

	protected String getContentTypeId() {
		return MimeTypeRegistry.PROCESS.getMimeType();
	}
	
	public String getHelpContextId() {
		return "com.ibm.rdm.ba.process.ui.bps0100";  //$NON-NLS-1$
	}
	
	/**
	 * Creates the process context menu provider and stores it as the IContextMenuBuilder adapter
	 * of the root context, which is where getAdapter looks it up. The menu is reached through that
	 * adapter, not through the return value.
	 */
	protected ContextMenuProvider getContextMenuProvider(EditPartViewer viewer) {
		ProcessDiagramContextMenuProvider menuProvider = new ProcessDiagramContextMenuProvider(viewer, getActionRegistry());
		getEMFGraphicalEditorRootContext().putAdapter(IContextMenuBuilder.class, menuProvider);
		return null;
	}

	/**
	 * Command stack that pairs each completed operation with a compound bounds-update command. It
	 * keeps that command in step as the operation is undone, redone or removed from the history.
	 */
	private static class ProcessOperationHistoryCommandStack extends OperationHistoryCommandStack implements IOperationHistoryListener {

		/**
		 * Holds the follow-up bounds command for each history operation. Entries are added on DONE
		 * and are removed and disposed on OPERATION_REMOVED.
		 */
		private final Map<IUndoableOperation, Command> operationMap = new HashMap<IUndoableOperation, Command>();
		private final ProcessDiagramEditor editor;
		/**
		 * Depth of the execute calls currently running. DONE triggers a bounds update only at
		 * depth one or zero, that is, for the outermost operation.
		 */
		private int nestLevel;
		/**
		 * True between ABOUT_TO_UNDO and UNDONE, so that OPERATION_NOT_OK can tell a failed undo
		 * from other failures.
		 */
		private boolean inUndo;
		
		public ProcessOperationHistoryCommandStack(URI uri, ProcessDiagramEditor editor) {
			super(uri);
			this.editor = editor;
		}
		
		@Override
		protected void execute(ICommand command, IProgressMonitor progressMonitor) {
		
			// Removing before adding keeps this stack registered as a listener once, however many
			// commands run. The registration begins with the first execute.
			getOperationHistory().removeOperationHistoryListener(this);
			getOperationHistory().addOperationHistoryListener(this);
			
			// The counter is lowered in finally, so an exception from the command cannot leave the
			// depth raised and block later bounds updates.
			try {
				nestLevel++;
				super.execute(command, progressMonitor);
			}
			finally {
				nestLevel--;
			}
		}

		@Override
		public void dispose() {
			getOperationHistory().removeOperationHistoryListener(this);
			
			super.dispose();
		}

		public void historyNotification(OperationHistoryEvent event) {
			switch(event.getEventType()) {
			// The bounds command ran after the operation, so it is undone first, before the
			// history undoes the operation itself.
			case OperationHistoryEvent.ABOUT_TO_UNDO: {
				Command undoCmd = operationMap.get(event.getOperation());
				if (undoCmd != null) {
					undoCmd.undo();
				}
				inUndo = true;
				break;
			}
			case OperationHistoryEvent.UNDONE: {
				inUndo = false;
				break;
			}
			// Redo keeps the original order: the history redoes the operation, then this redoes
			// its bounds command.
			case OperationHistoryEvent.REDONE: {
				Command redoCmd = operationMap.get(event.getOperation());
				if (redoCmd != null) {
					redoCmd.redo();
				}
				break;
			}
			// If an undo fails after ABOUT_TO_UNDO has already undone the bounds command, that
			// command is redone so the diagram matches the operation that stayed in place.
			case OperationHistoryEvent.OPERATION_NOT_OK: {
				if (inUndo) {
					Command undoRedoCmd = operationMap.get(event.getOperation());
					if (undoRedoCmd != null) {
						undoRedoCmd.redo();
					}
				}
				break;
			}
			// Example: an outer command at depth 1 executes a nested one at depth 2; the nested
			// DONE is skipped, and only the outer DONE collects updates. The contents are
			// refreshed and the viewer flushed first, so the edit parts reflect the model changes
			// the operation just made.
			case OperationHistoryEvent.DONE: {
				if (nestLevel <= 1) {
					GraphicalViewer viewer = (GraphicalViewer) ((GraphicalEditor)editor).getAdapter(GraphicalViewer.class);
					if (viewer != null) {
						viewer.getContents().refresh(); //Hack: refresh root for processing request - it is like event listener
						viewer.flush();
						CompoundCommand cc = new CompoundCommand();
						Request update = new Request(ProcessRequestConstants.REQ_UPDATE_BOUNDS);
						getUpdateBoundsCommand(cc, update, viewer.getContents());
						// An empty GEF CompoundCommand cannot execute, so operations that need no
						// bounds changes get no map entry. The command runs directly rather than
						// through the history, and it is stored under its operation so that undo
						// and redo can follow it.
						if(cc!=null && cc.canExecute()){
							cc.execute();
							operationMap.put(event.getOperation(), cc);
						}
						
					}
				}
				break;
			}
			// Disposing here releases the bounds command once its operation has left the history.
			case OperationHistoryEvent.OPERATION_REMOVED: {
				Command removedCmd = operationMap.remove(event.getOperation());
				if (removedCmd != null) {
					removedCmd.dispose();
				}
				break;
			}
			}
			
		}
		
		/**
		 * tree-iterate to process requests
		 * 
		 * @param cc
		 * @param request
		 * @param ep
		 */
		private void getUpdateBoundsCommand(CompoundCommand cc, Request request, EditPart ep){
			
			Command cmd = null;
			// Every visited edit part is asked for the request's command, and only executable
			// commands are added.
			cmd =  ep.getCommand(request);
			
			if(cmd!=null && cmd.canExecute()){
				cc.add(cmd);
			}
			
			// A flow element still contributes its own command, but its children are not visited,
			// so the walk continues only through the parts above the flow elements.
			if(ProcessEditPartUtil.isFlowElement(ep)){// don't go deeper second level
				return;
			}
			
			for(Object child:ep.getChildren()){
				getUpdateBoundsCommand(cc, request, (EditPart)child);
			}
		}
	} 

	/**
	 * Hooks the process command stack into the base editor and gives it this editor, so the DONE
	 * handling can reach the graphical viewer.
	 */
	protected OperationHistoryCommandStack createOperationHistoryCommandStack(URI uri) {
		return new ProcessOperationHistoryCommandStack(uri, this);
	}

	
}
