/*
 * Links the selected text to an existing glossary term. doRun checks that the document is editable
 * and takes the selected text, or the text of an anchor under the selection. launchDialog opens a
 * single-selection SearchTermsDialog seeded with that text and the editor's resource URL. doRun
 * then inserts an anchor over begin_offset..end_offset, or retargets an existing one, as one
 * undoable command. The action is enabled only when no anchor lies under the selection.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.dialog.SearchTermsDialog;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.actions.LinkTermAction;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.ChangeAnchorText;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.actions.SetFeature;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Creates a link to a glossary term in a rich text field
 */
public class LinkGlossaryTermAction extends GALinkAction implements LinkTermAction {

	public LinkGlossaryTermAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected AnchorDescriptor launchDialog(URI uriString, String selectedText) {
		// An empty selection is replaced by the word around the caret, which also moves the
		// offsets the new anchor will cover.
		if(selectedText.equalsIgnoreCase("")) //$NON-NLS-1$
			initialSearchText = doWordSelect();
		
		// The search text comes from the initialSearchText field, not the parameter; the resource
		// URL is null when the editor input is not a URIEditorInput.
		SearchTermsDialog dialog = new SearchTermsDialog(getShell(), initialSearchText, getResourceURL(), 2);
		dialog.setSingleSelection(true);
		dialog.setTitle(Messages.LINK_TERM_DIALOG_TITLE);
    	dialog.setModal(true);		
		
		if(dialog.open() == Window.OK) {
			List<TermEntry> selected = dialog.getSelectedEntries();
	    	// Pressing OK with nothing chosen is handled like cancel: an empty descriptor, so
	    	// doRun makes no change.
	    	if(!selected.isEmpty()) {
	    		TermEntry selection = selected.get(0);	    			    		
	    		// Only the first entry is used, in line with the single-selection setting.
	    		URI termURI = URI.createURI(selection.getResourceURI());
	    		
	    		return new AbstractLinkAction.AnchorDescriptor(termURI, selection.getTermName());
	    	}
		}
		return new AbstractLinkAction.AnchorDescriptor(null,null);
	}

	@Override
	protected void init() {
		init(this);
	}
	
	@Override
	protected boolean calculateEnabled() {
		if(super.calculateEnabled() && findSelectedAnchor(getContractedRange()) == null)
			return true;
		return false;
	}	

	public IAction init(IAction action) {
		action.setId("com.ibm.rdm.ui.linkTerm"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.ui.linkTerm"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		
		action.setToolTipText(Messages.LINK_TERM_TOOLTIP);
		action.setText(Messages.LINK_TERM_LABEL);
		return action;
	}
	
	@Override
	public void doRun() {
			if(!EditorUtil.calculateEditable(((EObject)getSelectionRange ().begin.part.getModel ()).eResource ().getURI ())) {
	    	    	EditorUtil.notifyEditNotAllowed();
	    	    	return;
	    	    }
		
	    // Parts of a multi-part selection are joined with single spaces.
	    initialSearchText = CopyTextAction.getSelectedText(range, " "); //$NON-NLS-1$
		URI uri = null;
		Anchor anchor = findSelectedAnchor(range.getContracted());
		if (anchor != null) {
			uri = anchor.getHref();
			initialSearchText = anchor.getText();
		}
		
		AnchorDescriptor result = launchDialog(uri, initialSearchText);		
		if (result.uri != null) {

			NonAppendingEditCommand command = null;
			if (anchor == null) {
				// A new anchor gets initialSearchText as its description, while an edited anchor
				// takes the term name from the result.
				command = new NonAppendingEditCommand(Messages.CREATE_HYPERLINK_COMMAND);
				InsertAnchor edit = new InsertAnchor((FlowLeaf) range.begin.part.getModel(),
						begin_offset, (FlowLeaf) range.end.part.getModel(), end_offset, result.uri, initialSearchText, result.relation);
				command.appendEdit(edit);
				} else {
				command = new NonAppendingEditCommand(Messages.EDIT_LINK_COMMAND); //$NON-NLS-1$
				SetFeature edit = new SetFeature("Change Link",anchor, RichtextPackage.Literals.ANCHOR__HREF, result.uri); //$NON-NLS-1$
				command.appendEdit(edit);
				if(result.description != null)
					command.appendEdit(new ChangeAnchorText(anchor, result.description));
				}

			command.setUndoRange(range);
			execute(command);
		}
	}
}
