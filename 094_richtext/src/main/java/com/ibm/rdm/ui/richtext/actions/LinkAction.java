package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.linking.LinkInfo;
import com.ibm.rdm.ui.gef.linking.LinkWizardDialog;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveRange;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Prompts for a url, and inserts an anchor at the text selection. Extensions
 * may be provided by subclasses to launch a more complex link-creation ux.
 * 
 *
 */
public class LinkAction extends SelectionRangeAction {

	/**
	 * Find the anchor that is represented by a text selection range.  If the range selects an Anchor or part
	 * of an anchor then this will return the containing 'a'.
	 * 
	 * @param selectionRange
	 * @return
	 */
	public static Anchor findSelectedAnchor( SelectionRange selectionRange )
	{
		// An empty range starts from the caret leaf's parent container; a non-empty range starts
		// from the common ancestor of its two end leaves.
		FlowContainer container = null;
		if(selectionRange.isEmpty())
			container = (FlowContainer) selectionRange.getCaretLocation().part.getParent().getModel();
		else
		{
			container = RemoveRange.findCommonAncestor((FlowType)selectionRange.begin.part.getModel(), 
					(FlowType) selectionRange.end.part.getModel());
		}
		// Walks up the tree only as far as the enclosing block, so an anchor is returned only when
		// it lies inside the same block as the selection; the result is null otherwise.
		while(container != null && !(container instanceof Anchor) 
				&& !(container instanceof BlockEntity))
		{
			container = container.getParent();
		}
		
		if(container instanceof Anchor)
			return (Anchor)container;
		return null;
	}

	public LinkAction(IWorkbenchPart part) {
		super(part);
		// Enablement is computed on every selection change rather than lazily, so the toolbar
		// state follows the selection.
		setLazyEnablementCalculation(false);
		init(this);
	}

	protected boolean calculateEnabled() {
		SelectionRange range = getSelectionRange();
		// A range that crosses blocks, or that covers an anchor only partly, cannot be turned into
		// or edited as one link.
		if (range != null && !range.isCrossBlock() && !isPartialAnchor(range))
			return true;
		else
			return false;
	}

	protected SelectionRange getSelectionRange() {
		SelectionRange range = super.getSelectionRange();
		if( range != null )
			range = range.getContracted();
		return range;
	}
	/**
	 * Override this method to adapt the link creation UI
	 * @return The shell to be used to host link creation dialogs.
	 */
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * determine if the selection range cuts across ANCHOR boundaries
	 * @param range
	 * @return
	 */
	protected boolean isCrossAnchor(SelectionRange range) {
		if(range.isEmpty())
			return false;
		
		Anchor anchor = null, temp;
		FlowLeaf child;
		for( TextEditPart part : range.getLeafParts() )
		{
			child = (FlowLeaf)part.getModel();
			temp = (Anchor) RemoveStyle.getStyleContainer(child, RichtextPackage.Literals.ANCHOR);
			// The first leaf sets the reference anchor even when it is null, so leaves outside any
			// anchor are only compared after that. A later leaf with no anchor never counts as a
			// crossing.
			if( anchor == null)
				anchor = temp;
			else if(temp != null && anchor != temp)
				return true;
		}
		
		return false;
	}

	
	/**
	 * True if the range includes only a part of an anchor.
	 * @param range
	 * @return
	 */
	protected boolean isPartialAnchor(SelectionRange range) {
		if(range.isEmpty())
			return false;

		Anchor anchor = null, temp;
		FlowType child;
		List<TextEditPart> leaves = range.getLeafParts();
		int i=0;
		// The do-while reads index 0 before checking the size, so it relies on a non-empty range
		// having at least one leaf part.
		do
		{
			child =  (FlowType)leaves.get(i).getModel();
			temp = (Anchor) RemoveStyle.getStyleContainer(child, RichtextPackage.Literals.ANCHOR);
			if( i == 0 )
				anchor = temp;
			else if( anchor != temp)
				return true;

			++i;
		} while( i < leaves.size() );

		return false;
	}
	
	/**
	 * @param currentUri
	 * @param defaultText
	 * @return the link info entered, or null if the dialog was cancelled
	 */
	LinkInfo launchDialog(URI currentUri, String defaultText) {
		LinkInfo info = new LinkInfo(defaultText);
		
		// The dialog fills the given LinkInfo in place, so the same object is returned on OK. Any
		// result other than Window.OK, including closing the window, is treated as cancel.
		LinkWizardDialog dialog = new LinkWizardDialog(getShell(), info, new String[0]);	    
		if( dialog.open() != Window.OK )
			return null;
		else
			return info;
	}

	public void run() {

		SelectionRange range = getSelectionRange();
		
		// Leaves are joined with a single space to give the default link text.
		String selectedText = CopyTextAction.getSelectedText(range, " "); //$NON-NLS-1$
		URI uri = null;
		Anchor anchor = findSelectedAnchor(range);
		if( anchor != null )
		{
			uri = anchor.getHref();
			// When the selection is inside an existing link, the dialog is seeded with that
			// anchor's own text rather than the selected text.
			selectedText = anchor.getText();
		}
		
		LinkInfo result = launchDialog(uri, selectedText);
		if( result  != null )
		{
			NonAppendingEditCommand command = null;
			if (anchor == null) {
				command = new NonAppendingEditCommand(Messages.AbstractLinkAction_Create_Link);
				InsertAnchor edit = new InsertAnchor(
						(FlowLeaf) range.begin.part.getModel(),
						range.begin.offset,
						(FlowLeaf) range.end.part.getModel(),
						range.end.offset, result.getLinkURI(), result.getLinkText(), result.getLinkRelation());
				command.appendEdit(edit);
			} else {
				command = new NonAppendingEditCommand(Messages.AbstractLinkAction_Edit_Link);
				SetFeature edit = new SetFeature(Messages.AbstractLinkAction_Change_Link,
						        anchor, 
						        RichtextPackage.Literals.LINK__HREF,
						        result.getLinkURI());
				command.appendEdit(edit);
				// A null link text leaves the existing anchor text unchanged, so only the href is
				// replaced.
				if (result.getLinkText() != null) {
					command.appendEdit(new ChangeAnchorText(anchor, result.getLinkText()));
				}
			}
			// The undo range is the contracted selection.
			command.setUndoRange(range);
			execute(command);
			
		}
	}

	/**
	 * Configure the action settings.
	 * 
	 * @param action action to initialize.
	 * @return The same action that was passed in, configured.
	 */
	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.richtext.link_create"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.link_create"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		action.setToolTipText(Messages.LinkAction_InsertHyperlink);
		action.setText(Messages.LinkAction_Hyperlink);
		return action;
	}

}
