package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveStyle;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Base for the actions that create or edit a link at the text selection. A subclass asks the user
 * for the target in {@link #launchDialog(URI, String)}; the answer is put into the text as a new
 * anchor over the selection, or into the anchor the selection lies in.
 */
public abstract class AbstractLinkAction extends SelectionRangeAction {

	/**
	 * What the link dialog answered: the target, the text to show (null to keep the text there
	 * is) and the relation of the link (null for a plain link). A null target means that nothing
	 * is to be changed.
	 */
	public static class AnchorDescriptor {
		public final URI uri;
		public final String description;
		public final String relation;

		public AnchorDescriptor(URI uri, String description) {
			this(uri, description, null);
		}

		public AnchorDescriptor(URI uri, String description, String relation) {
			this.uri = uri;
			this.description = description;
			this.relation = relation;
		}
	}

	public AbstractLinkAction(IWorkbenchPart part) {
		super(part);
		// Enablement follows every selection change, so toolbar buttons show the current state.
		setLazyEnablementCalculation(false);
	}

	/**
	 * The anchor the selection lies in, or null; see {@link LinkAction#findSelectedAnchor}.
	 */
	public static Anchor findSelectedAnchor(SelectionRange selectionRange) {
		return LinkAction.findSelectedAnchor(selectionRange);
	}

	/**
	 * Asks for the link target.
	 * 
	 * @param uri the current target when an existing link is edited, else null
	 * @param selectedText the text of the link, or the selected text for a new link
	 * @return the answer; its uri is null when the user cancelled
	 */
	protected abstract AnchorDescriptor launchDialog(URI uri, String selectedText);

	/**
	 * The shell that hosts the link dialogs.
	 */
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Enabled for a selection within one block that does not take in only a part of a link.
	 */
	protected boolean calculateEnabled() {
		SelectionRange range = getContractedRange();
		// Enabled only for a contracted range inside one block whose leaves all lie in the same
		// anchor or all in none.
		return range != null && !range.isCrossBlock() && !isPartialAnchor(range);
	}

	/**
	 * True if the range takes in a part of an anchor only, or parts of different anchors.
	 */
	protected boolean isPartialAnchor(SelectionRange range) {
		// An empty range takes in no leaf, so it never counts as partial.
		if (range.isEmpty())
			return false;
		List<TextEditPart> leaves = range.getLeafParts();
		Anchor first = null;
		for (int i = 0; i < leaves.size(); i++) {
			// Null for a leaf outside any anchor. Anchors are compared by identity, so a plain
			// leaf next to a linked one, or leaves of two anchors, make the range partial.
			Anchor anchor = (Anchor) RemoveStyle.getStyleContainer((FlowType) leaves.get(i).getModel(),
					RichtextPackage.Literals.ANCHOR);
			if (i == 0)
				first = anchor;
			else if (anchor != first)
				return true;
		}
		return false;
	}

	public void run() {
		SelectionRange range = getContractedRange();
		String selectedText = CopyTextAction.getSelectedText(range, " "); //$NON-NLS-1$
		URI uri = null;
		// When the selection lies in an anchor, the dialog edits that anchor. It starts from that
		// anchor's target and text, not from the selected text.
		Anchor anchor = findSelectedAnchor(range);
		if (anchor != null) {
			uri = anchor.getHref();
			selectedText = anchor.getText();
		}

		AnchorDescriptor result = launchDialog(uri, selectedText);
		// A null answer or a null target leaves the model untouched and runs no command.
		if (result == null || result.uri == null)
			return;

		NonAppendingEditCommand command;
		if (anchor == null) {
			command = new NonAppendingEditCommand(Messages.AbstractLinkAction_Create_Link);
			// The new anchor spans from the begin leaf and offset to the end leaf and offset of
			// the contracted range.
			command.appendEdit(new InsertAnchor((FlowLeaf) range.begin.part.getModel(), range.begin.offset,
					(FlowLeaf) range.end.part.getModel(), range.end.offset, result.uri, result.description,
					result.relation));
		} else {
			command = new NonAppendingEditCommand(Messages.AbstractLinkAction_Edit_Link);
			// The target is always set when editing, even if it is unchanged.
			command.appendEdit(new SetFeature(Messages.AbstractLinkAction_Change_Link, anchor,
					RichtextPackage.Literals.HYPERLINK__HREF, result.uri));
			// This is a null-safe comparison. The relation is changed only when it differs, and it
			// is cleared when the answer has none.
			if (result.relation == null ? anchor.getRelationship() != null
					: !result.relation.equals(anchor.getRelationship())) {
				command.appendEdit(new SetFeature(Messages.AbstractLinkAction_Change_Link, anchor,
						RichtextPackage.Literals.HYPERLINK__RELATIONSHIP, result.relation));
			}
			// A null description keeps the text the anchor shows.
			if (result.description != null)
				command.appendEdit(new ChangeAnchorText(anchor, result.description));
		}
		// The contracted range is recorded on the command for undo.
		command.setUndoRange(range);
		execute(command);
	}
}
