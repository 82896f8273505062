/*
 * Wires the rich text editor's actions into the surrounding editor UI. contributeActions builds
 * actions bound to one editor and registers them on an action service. contributeRetargetActions
 * creates retarget actions for link, unlink and insert image. Their IDs are the same strings the
 * toolbar helpers later look up in an ActionRegistry. The toolbar helpers only read the registry,
 * so they find only what was registered under those IDs beforehand.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.integration.calm.ui.actions.SaveAsDevelopmentItemAction;
import com.ibm.rdm.integration.calm.ui.actions.SaveAsTestCaseAction;
import com.ibm.rdm.ui.actions.ContentAssistAction;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.richtext.actions.RemoveLinkAction;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Registers the basic set of actions on a given action service.
 */
public class RPCRichTextActionFactory {

	public static void contributeActions(ActionService service) {
		
		// The editor comes from the service context's adapters, and every action below is
		// constructed against this same editor instance.
		IEditorPart editor = service.getContext().findAdapter(IEditorPart.class);
	
		service.registerAction(new CreateLinkAction(editor), 5);
		
		service.registerAction(new RPCCopyTextAction(editor), 5);
		service.registerAction(new RPCCutTextAction(editor), 5);
		service.registerAction(new RPCPasteTextAction(editor), 5);
	
		// Content assist is looked up through the Eclipse adapter manager by class name. That
		// lookup can return null when no adapter is available for this editor, and in that case
		// content assist is simply not registered.
		IAction contentAssist =
				(IAction)Platform.getAdapterManager().loadAdapter(editor, ContentAssistAction.class.getName());
		if (contentAssist != null)
			service.registerAction(contentAssist, 4, true);
	
		service.registerAction(new InsertImageAction(editor), 5);
	
		service.registerAction(new EmbedDiagramAction(editor), 4);
		
		service.registerAction(new RPCRichTextOpenAction(editor), 4);
		
		service.registerAction(new EditLinkAction(editor), 4);
		
		service.registerAction(new RemoveLinkAction(editor), 5);

		service.registerAction(new SaveAsDevelopmentItemAction(editor), 4);
		service.registerAction(new SaveAsTestCaseAction(editor), 4);

		// Comment editing needs the graphical viewer as well as the editor, and the viewer is
		// taken from the same service context.
		GraphicalViewer viewer = service.getContext().findAdapter(GraphicalViewer.class);
		service.registerAction(new EditCommentAction(editor, viewer), 4, true);		
	}

	/**
	 * Each retarget action gets its ID and label here and is then passed to the static init of the
	 * matching concrete action class. They are appended to the caller's list in the order link,
	 * unlink, insert image.
	 */
	public static final void contributeRetargetActions(List actions) {
		
		// create Link
		RetargetAction action =
			new RetargetAction("com.ibm.rdm.richtext.link", Messages.RPCRichTextActionFactory_CreateLink);
		CreateLinkAction.init(action);
		actions.add(action);

		// remove Link	
		action =
			new RetargetAction("com.ibm.rdm.richtext.unlink", Messages.RPCRichTextActionFactory_RemoveLink);
		RemoveLinkAction.init(action);
		actions.add(action);
		
		// Insert image	
		action =
			new RetargetAction("com.ibm.rdm.ui.richtext.insertimage", Messages.RPCRichTextActionFactory_InsertImage);
		InsertImageAction.init(action);
		actions.add(action);
	}

	public static final void contributeLinkItems(IToolBarManager manager, ActionRegistry registry) {
		manager.add(registry.getAction("com.ibm.rdm.richtext.link"));
		manager.add(registry.getAction("com.ibm.rdm.richtext.unlink"));
	}

	/**
	 * The separator is added only together with the search action, so when that action is not
	 * registered the toolbar gets no stray separator.
	 */
	public static final void contributeSearchtems(IToolBarManager manager, ActionRegistry registry) {
		
		IAction search = registry.getAction("com.ibm.rdm.ui.searchTerms");
		if (search != null) {
			manager.add(new Separator());
			manager.add(search);
		}
	}

	/**
	 * Same pattern as the search items: the separator and the action are added only when an insert
	 * image action is registered under this ID.
	 */
	public static void contributeImageItem(IToolBarManager toolBarManager, ActionRegistry registry){

		IAction action = registry.getAction("com.ibm.rdm.ui.richtext.insertimage");
		if(action != null){
			toolBarManager.add(new Separator());
			toolBarManager.add(action);
		}
	}
}
