/*
 * Registers rich text actions with an ActionService for use in comment editing. contributeActions
 * adds a small set: link, undo, redo and font brush. contributeCommentingActions adds clipboard,
 * link, undo and redo, style removal, select-all, list, indent, table, alignment, spell check and
 * content assist actions, followed by bold, italic, underline, strikethrough and font brush
 * toggles. Both methods resolve the workbench part from the service's context, trying an
 * IEditorPart adapter first and then any IWorkbenchPart.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.ui.actions.ContentAssistAction;
import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.richtext.actions.RemoveLinkAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.actions.SelectAllTextAction;
import com.ibm.rdm.ui.richtext.actions.SpellCheckAction;
import com.ibm.rdm.ui.richtext.contexts.RichTextContext;

import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class CommentingRichTextActionFactory {

	/**
	 * Rich text actions that are available in a commenting RP comment
	 * dialog.
	 * 
	 */
	public static void contributeActions(ActionService actionService) {
		
		// The service's context must be a RichTextContext, or this cast throws.
		RichTextContext context = (RichTextContext) actionService.getContext();
		IWorkbenchPart part = (IWorkbenchPart) context.findAdapter(IEditorPart.class);
		// Falls back to any workbench part adapter when no editor is found; the part can still be
		// null after this.
		if (part == null) {
			part = context.findAdapter(IWorkbenchPart.class);
		}
		
		//editor actions
		// TODO better way to get the part?
				
		actionService.registerAction(new CreateLinkAction(part), 5);
		actionService.registerAction(new RemoveLinkAction(part), 5);			
		actionService.registerAction(new EditLinkAction(part), 5);			
		actionService.registerAction(new UndoAction(part), 5);			
		actionService.registerAction(new RedoAction(part), 5);	
		
		// The font brush reads and applies styles through the StyleProvider adapter found on the
		// context.
		StyleProvider provider = actionService.getContext().findAdapter(StyleProvider.class);
		actionService.registerAction(new PopupFontBrushActionEx(provider), 5);			
	}

	/**
	 * Only registers actions that need a workbench part when a part was found. The bold, italic,
	 * underline, strikethrough and font brush actions further down are registered in every case.
	 */
	public static void contributeCommentingActions(ActionService actionService) {
		
		RichTextContext context = (RichTextContext) actionService.getContext();
		IWorkbenchPart part = (IWorkbenchPart) context.findAdapter(IEditorPart.class);
		if (part == null) {
			part = context.findAdapter(IWorkbenchPart.class);
		}

		if (part != null) {
			actionService.registerAction(new RPCCopyTextAction(part), 5);
			actionService.registerAction(new RPCCutTextAction(part), 5);				
			actionService.registerAction(new RPCPasteTextAction(part), 5);				
			actionService.registerAction(new RPCPasteTextAction(part), 5);	
			// TODO better way to get the part?
			
			CreateLinkAction action = new CreateLinkAction(part);
			// Turning off the filter means the link dialog opened by this action does not restrict
			// which artifact types can be chosen.
			action.setFilterRequirements(false);
			
			actionService.registerAction(action, 5);
			actionService.registerAction(new RemoveLinkActionEx(part), 5);			
			actionService.registerAction(new RemoveLinkActionEx(part), 5);			
			actionService.registerAction(new EditLinkAction(part), 5);			
			actionService.registerAction(new UndoActionEx(part), 5);			
			actionService.registerAction(new RedoActionEx(part), 5);	
			actionService.registerAction(new RemoveStyleActionEx(part), 5);			

			GraphicalViewer graphicalViewer = context.findAdapter(GraphicalViewer.class);
			// The context's GraphicalViewer adapter is cast to GraphicalTextViewer, so it must be
			// one or be null.
			actionService.registerAction(new SelectAllTextAction(part, (GraphicalTextViewer)graphicalViewer), 1);
			
			actionService.registerAction(new IndentActionEx(part), 5);			
			actionService.registerAction(new OutdentActionEx(part), 5);			
			actionService.registerAction(new BulletedListActionEx(part), 5);			
			actionService.registerAction(new NumberedListActionEx(part), 5);			
			actionService.registerAction(new InsertTableActionEx(part), 5);			
			actionService.registerAction(new AddRowBeforeActionEx(part), 5);			
			actionService.registerAction(new AddRowAfterActionEx(part), 5);			
			actionService.registerAction(new AddColumnBeforeActionEx(part), 5);			
			actionService.registerAction(new AddColumnAfterActionEx(part), 5);			
			actionService.registerAction(new RemoveRowActionEx(part), 5);			
			actionService.registerAction(new RemoveColumnActionEx(part), 5);
			actionService.registerAction(new ChangeAlignmentActionEx(part, AlignmentEnum.LEFT), 5);			
			actionService.registerAction(new ChangeAlignmentActionEx(part, AlignmentEnum.CENTER), 5);			
			actionService.registerAction(new ChangeAlignmentActionEx(part, AlignmentEnum.RIGHT), 5);			

			// Spell checking is built from the rich text context, not from the part.
			actionService.registerAction(new SpellCheckAction(context), 1);
			
			// The adapter manager may return null when no adapter factory supplies a content
			// assist action for this part, and nothing is registered in that case.
			IAction contentAssistAction = (IAction) Platform.getAdapterManager().loadAdapter(part, ContentAssistAction.class.getName());
			if (contentAssistAction != null) {
				actionService.registerAction(contentAssistAction, 4, true);
			}
		}
				
		StyleProvider provider = actionService.getContext().findAdapter(StyleProvider.class);
		// Each toggle is bound to a style key string, which the StyleProvider uses to read and set
		// that style on the text.
		BooleanStyleActionEx boldAction = new BooleanStyleActionEx("ibm.rdm.style.bold", provider); //$NON-NLS-1$
		boldAction.setImageDescriptor(Icons.FONT_BOLD); 
		boldAction.setText(Messages.CreateCommentDialog_Bold);
		
		actionService.registerAction(boldAction, 6, false);

		BooleanStyleActionEx italicAction = new BooleanStyleActionEx("ibm.rdm.style.italic", provider); //$NON-NLS-1$
		italicAction.setImageDescriptor(Icons.FONT_ITALIC); 
		italicAction.setText(Messages.CreateCommentDialog_Italic);	
		actionService.registerAction(italicAction, 6, false);
		
		BooleanStyleActionEx underlineAction = new BooleanStyleActionEx("ibm.rdm.style.underline", provider);  //$NON-NLS-1$
		underlineAction.setImageDescriptor(Icons.FONT_UNDERLINE); 
		underlineAction.setText(Messages.CreateCommentDialog_Underline);
		
		actionService.registerAction(underlineAction, 6, false);

		BooleanStyleActionEx strikethroughAction = new BooleanStyleActionEx("com.ibm.rdm.style.strike", provider); //$NON-NLS-1$
		strikethroughAction.setImageDescriptor(RichTextActionIds.ICON_STRIKE_THROUGH); 
		strikethroughAction.setText(Messages.CreateCommentDialog_StrikeThrough);
		
		actionService.registerAction(strikethroughAction, 6, false);
		
		// A single instance is both registered as an action and stored as a context adapter under
		// its own class, so other code can reach this same object.
		PopupFontBrushActionEx fontBrushAction = new PopupFontBrushActionEx(provider);

		actionService.registerAction(fontBrushAction, 5);
		// Register as adapter so styles can be set.
		actionService.getContext()
	 			.putAdapter(PopupFontBrushActionEx.class, fontBrushAction);
	}

}
