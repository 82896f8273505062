/*
 * Creates a new glossary term from the selected text and links the selection to it. doRun checks
 * that the document is editable and gathers the search text, or the text of an anchor under the
 * selection. launchDialog then fills a draft Term and opens NewTermDialog. When the dialog returns
 * a term URI, doRun inserts an anchor over begin_offset..end_offset or retargets the existing
 * anchor, as one undoable command. The action is enabled only when no anchor lies under the
 * selection.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.dialog.NewTermDialog;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.actions.CreateTermAction;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.ChangeAnchorText;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.actions.SetFeature;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Creates a link to a glossary term in a rich text field
 */
public class CreateGlossaryTermAction extends GALinkAction implements CreateTermAction {

	public CreateGlossaryTermAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected AnchorDescriptor launchDialog(URI currentUri, String initialText) {

		// A null text is treated as empty, so the word around the caret is used instead.
		if (initialText == null )
			initialText = ""; //$NON-NLS-1$
		
		if(initialText.equalsIgnoreCase("")) //$NON-NLS-1$
			initialSearchText = doWordSelect();
		
		// The draft term is named after the initialSearchText field, which doRun or doWordSelect
		// set, not after the initialText parameter.
		Term term = TermFactory.eINSTANCE.createTerm();
        term.setName(initialSearchText);
        // The description is capped at 800 characters while the definition keeps the full text; a
        // 1000-character selection gives a description made of its first 800 characters.
        if (initialSearchText.length() > 800) {
            term.setDescription(ElementDescriptionHelper.toBody(initialSearchText.substring(0, 800)));
        }
        else {
            term.setDescription(ElementDescriptionHelper.toBody(initialSearchText));
        }
        term.setDefinition(ElementDescriptionHelper.toBody(initialSearchText));
        term.setAbbreviation("");
    
        term.setStatus(Status.DRAFT);
       
        // The cast requires the action to belong to an editor; the editor input's URI is passed to
        // the dialog.
        IEditorPart part = (IEditorPart)getWorkbenchPart();
	    URI partURI = EditorInputHelper.getURI(part.getEditorInput());
	    
        NewTermDialog dialog = new NewTermDialog(getShell(), term, partURI);

        // Only OK yields a link target, named after the term as edited in the dialog; any other
        // close gives an empty descriptor, which doRun treats as no change.
        if(dialog.open () == Window.OK) {
        	String termName = dialog.getTerm().getName();
        	return new AbstractLinkAction.AnchorDescriptor(dialog.getNewTermURI(), termName);
        	
        }        
		return new AbstractLinkAction.AnchorDescriptor(null,null);
	}

	@Override
	protected void init() {
		init(this);
	}
	
	@Override
	protected boolean calculateEnabled() {
		// Disabled whenever an anchor lies under the contracted selection.
		if(super.calculateEnabled() && findSelectedAnchor(getContractedRange()) == null)
			return true;
		return false;
	}

	/**
	 * Static, so it can configure any IAction with the create-term id, command id, hyperlink icons
	 * and labels.
	 */
	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.ui.createTerm"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.ui.createTerm"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		action.setToolTipText(Messages.CreateGlossaryTermAction_2);
		action.setText(Messages.CreateGlossaryTermAction_3);
		return action;
	}	

	@Override
	public void doRun() {
			// Stops before any dialog opens if the user may not change the resource.
			if(!EditorUtil.calculateEditable(((EObject)getSelectionRange ().begin.part.getModel ()).eResource ().getURI ())) {
	    	    	EditorUtil.notifyEditNotAllowed();
	    	    	return;
	    	    }
			
	    initialSearchText = CopyTextAction.getSelectedText(range, RDMConstants.SPACE);
		URI uri = null; 
		Anchor anchor = findSelectedAnchor(range.getContracted());
		if (anchor != null) {			
			uri = anchor.getHref();
			initialSearchText = anchor.getText();
		}	
		
		// A null uri in the result means nothing was created, and the document is left unchanged.
		AnchorDescriptor result = launchDialog(uri, initialSearchText);
		if (result.uri != null) {

			NonAppendingEditCommand command = null;
			if (anchor == null) {
				command = new NonAppendingEditCommand(Messages.CreateGlossaryTermAction_5);
				InsertAnchor edit = new InsertAnchor((FlowLeaf) range.begin.part.getModel(),
						begin_offset, (FlowLeaf) range.end.part.getModel(), end_offset, result.uri, result.description, result.relation);
				command.appendEdit(edit);
				} else {
				command = new NonAppendingEditCommand(Messages.CreateGlossaryTermAction_6); 
				// An existing anchor keeps its position; only its href, and its text when a
				// description is given, change.
				SetFeature edit = new SetFeature(Messages.CreateGlossaryTermAction_7, anchor, RichtextPackage.Literals.ANCHOR__HREF, result.uri);
				command.appendEdit(edit);
				if(result.description != null)
					command.appendEdit(new ChangeAnchorText(anchor, result.description));
				}

			command.setUndoRange(range);
			execute(command);
			
		}
	}
}
