/*
 * Wires the rich text editor's actions into the workbench. contributeActions gets the owning part
 * and viewer from the action service's context and registers one concrete action per editing
 * command. contributeRetargetActions builds the matching retarget placeholders that menus and
 * toolbars hold until a part supplies real handlers. The contribute*Items methods fetch actions
 * back from an ActionRegistry by the ids in RichTextActionIds and add them to a toolbar in a fixed
 * order, so they depend on actions already being registered under exactly those ids. The class
 * holds no state and every method is static.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.ui.gef.actions.BooleanStyleAction;
import com.ibm.rdm.ui.gef.actions.BooleanStyleRetargetAction;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.find.FindReplaceContextAction;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;

import java.util.List;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

public class RichTextActionFactory 
{
	
	/**
	 * The action service's context must be a RichTextContext, or the cast throws
	 * ClassCastException. The same part is handed to every part-based action, so they all act on
	 * one editor.
	 */
	public static void contributeActions(ActionService actionService)
	{
		RichTextContext richTextContext = (RichTextContext)actionService.getContext();
		// An enclosing IEditorPart is preferred. Only when the context has no such adapter does
		// the lookup fall back to any IWorkbenchPart, and part can still be null if neither
		// adapter exists.
		IWorkbenchPart part = (IWorkbenchPart)richTextContext.findAdapter(IEditorPart.class);
		if(part == null) {
			part = richTextContext.findAdapter(IWorkbenchPart.class);
		}
		actionService.registerAction(new RichTextOpenAction(part), 4);
		actionService.registerAction(new InsertTableAction(part), 5);
		actionService.registerAction(new AddRowBeforeAction(part), 5);
		actionService.registerAction(new AddRowAfterAction(part), 5);
		actionService.registerAction(new AddColumnBeforeAction(part), 5);
		actionService.registerAction(new AddColumnAfterAction(part), 5);
		actionService.registerAction(new RemoveRowAction(part), 5);
		actionService.registerAction(new RemoveColumnAction(part), 5);
		actionService.registerAction(new IndentAction(part), 5);
		actionService.registerAction(new OutdentAction(part), 5);
		actionService.registerAction(new OpenRichtextPropertiesAction(part), 5);	
		actionService.registerAction(new BulletedListAction(part), 5);
		actionService.registerAction(new NumberedListAction(part), 5);
		actionService.registerAction(new CutTextAction(part), 5);
		actionService.registerAction(new CopyTextAction(part), 5);
		actionService.registerAction(new PasteTextAction(part), 5);
		// The three ChangeAlignmentAction instances differ only in the AlignmentEnum passed; they
		// supply the left, center and right commands that contributeAlignmentItems later looks up
		// under ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
		actionService.registerAction(new ChangeAlignmentAction(part, AlignmentEnum.LEFT), 5);
		actionService.registerAction(new ChangeAlignmentAction(part, AlignmentEnum.CENTER), 5);
		actionService.registerAction(new ChangeAlignmentAction(part, AlignmentEnum.RIGHT), 5);
		actionService.registerAction(new FindReplaceContextAction(part), 1);
		// This one viewer is shared by select-all and the view-tags toggle. The context must
		// supply a GraphicalTextViewer, because it is cast for SelectAllTextAction and its key
		// handler is dereferenced below.
		GraphicalViewer viewer = richTextContext.findAdapter(GraphicalViewer.class);
		actionService.registerAction(new SelectAllTextAction(part, (GraphicalTextViewer)viewer), 1);
		actionService.registerAction(new SpellCheckAction(richTextContext), 1);
		
		// The tag toggle is registered without the extra arguments the other actions take. It is
		// then bound directly in the viewer's key handler to MOD1+'/' (Ctrl+/ on Windows and
		// Linux, Command+/ on macOS), and no retarget is built for it.
		IAction action = new ToggleViewTagsAction(viewer);
		actionService.registerAction(action);
		viewer.getKeyHandler().put(KeyStroke.getPressed('/', '/', SWT.MOD1), action);
		// Strike-through reuses the generic BooleanStyleAction, driven by the StyleProvider
		// adapter from the context. Its id matches the BooleanStyleRetargetAction built in
		// contributeRetargetActions.
		StyleProvider styleProvider = richTextContext.findAdapter(StyleProvider.class);
		actionService.registerAction(new BooleanStyleAction(RichTextActionIds.STYLE_STRIKE_THROUGH, styleProvider), 7, true);
		actionService.registerAction(new RemoveStyleAction(part), 5, true);
	}
	
	public static final void contributeSpellCheckItems(IToolBarManager toolbarMgr, ActionRegistry registry)
	{
		toolbarMgr.add(registry.getAction(RichTextActionIds.SPELL_CHECK));
	}
	
	/**
	 * Unlike the other toolbar methods this one does not use the registry: each call creates a
	 * fresh combo tied to the given page, so calling it twice adds two combos.
	 */
	public static final void contributeBlockTypeItems(IToolBarManager toolBarManager, IWorkbenchPage workbenchPage)
	{
		IContributionItem cycleBlockTypes = new BlockTypeComboContributionItem(workbenchPage);
		toolBarManager.add(cycleBlockTypes);
	}
	
	public static final void contributeAlignmentItems(IToolBarManager toolBarManager, ActionRegistry registry)
	{
		toolBarManager.add(registry.getAction(RichTextActionIds.ALIGN_LEFT));
		toolBarManager.add(registry.getAction(RichTextActionIds.ALIGN_CENTER));
		toolBarManager.add(registry.getAction(RichTextActionIds.ALIGN_RIGHT));
	}
	
	/**
	 * The order here sets the toolbar layout: outdent before indent, then a separator, then
	 * bulleted list, numbered list and insert table.
	 */
	public static final void contributeIndentItems(IToolBarManager toolBarManager, ActionRegistry registry)
	{
		toolBarManager.add(registry.getAction(RichTextActionIds.OUTDENT));
		toolBarManager.add(registry.getAction(RichTextActionIds.INDENT));
		toolBarManager.add(new Separator());
		toolBarManager.add(registry.getAction(RichTextActionIds.BULLETED_LIST));
		toolBarManager.add(registry.getAction(RichTextActionIds.NUMBERED_LIST));
		toolBarManager.add(registry.getAction(RichTextActionIds.INSERT_TABLE));
	}
	
	/**
	 * Appends to a raw List in order, and the caller decides where the actions end up.
	 * Placeholders created with null id and text are handed to the matching action class's static
	 * method (init, left, center or right) to be configured before they are added.
	 */
	public static final void contributeRetargetActions(List actions)
	{
		// FIND is created for the active workbench window, so this must run while a window is
		// active.
		actions.add(ActionFactory.FIND.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow()));

		actions.add(BooleanStyleRetargetAction.bold());
		actions.add(BooleanStyleRetargetAction.italic());
		actions.add(BooleanStyleRetargetAction.underline());

		RetargetAction action = new RetargetAction(RichTextActionIds.INDENT, Messages.RichTextActionFactory_Increase_Indent);
		IndentAction.init(action);
		actions.add(action);

		action = new RetargetAction(RichTextActionIds.OUTDENT, Messages.RichTextActionFactory_Decrease_Indent);
		OutdentAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		InsertTableAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		AddRowBeforeAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		AddRowAfterAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		AddColumnBeforeAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		AddColumnAfterAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		RemoveRowAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null);
		RemoveColumnAction.init(action);
		actions.add(action);
		
		// List, alignment and spell-check placeholders use AS_CHECK_BOX, so they render as toggle
		// buttons that carry a checked state.
		action = new RetargetAction(RichTextActionIds.BULLETED_LIST, Messages.RichTextActionFactory_Bullets, IAction.AS_CHECK_BOX);
		BulletedListAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null, IAction.AS_CHECK_BOX);
		NumberedListAction.init(action);
		actions.add(action);
		
		action = new RetargetAction(null, null, IAction.AS_CHECK_BOX);
		ChangeAlignmentAction.left(action);
		actions.add(action);
		
		action = new RetargetAction(null, null, IAction.AS_CHECK_BOX);
		ChangeAlignmentAction.center(action);
		actions.add(action);
		
		action = new RetargetAction(null, null, IAction.AS_CHECK_BOX);
		ChangeAlignmentAction.right(action);
		actions.add(action);
		
		action = new RetargetAction(null, null, IAction.AS_CHECK_BOX);
		SpellCheckAction.init(action);
		actions.add(action);
		
		// Strike-through is configured inline instead of through an action class. Its definition
		// id and icon are set here, and its id matches the BooleanStyleAction registered in
		// contributeActions.
		action = new BooleanStyleRetargetAction(RichTextActionIds.STYLE_STRIKE_THROUGH, Messages.RichTextActionFactory_Strike_Through, IAction.AS_CHECK_BOX);
		action.setActionDefinitionId(RichTextActionIds.STYLE_STRIKE_THROUGH);
		action.setImageDescriptor(RichTextActionIds.ICON_STRIKE_THROUGH);
		actions.add(action);
		
		// Remove style is a push button, so unlike the style toggles above it has no checked
		// state.
		action = new RetargetAction(null, null, IAction.AS_PUSH_BUTTON);
		RemoveStyleAction.init(action);
		actions.add(action);
	}
	
	/**
	 * Adds strike-through and then remove-style. Both must already be in the registry under these
	 * ids, as contributeActions arranges.
	 */
	public static final void contributeStyleItems(IToolBarManager toolBarManager, ActionRegistry registry)
	{
		toolBarManager.add(registry.getAction(RichTextActionIds.STYLE_STRIKE_THROUGH));
		toolBarManager.add(registry.getAction(RichTextActionIds.STYLE_REMOVE_STYLE));
	}
	
}
