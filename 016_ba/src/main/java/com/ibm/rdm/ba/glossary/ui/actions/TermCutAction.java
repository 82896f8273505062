/*
 * Cut action for the glossary editor. It copies the selected terms to the GEF clipboard as the
 * copy action does, then removes the originals with a remove command run on the command stack.
 * Enablement matches the copy action: only a terms content part as the first selected object
 * disables it. The paste registry, the glossary resource and the viewer all come from the
 * workbench's active editor, not from the part given at construction.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.actions.CutAction;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class TermCutAction extends CutAction {
	
	public TermCutAction(IWorkbenchPart part) {
		super(part);
	}

	protected boolean calculateEnabled() {
		List l = getSelectedObjects();
		if (l.isEmpty()) {
			return true; // nothing selected
		}
		if (l.get(0) instanceof GlossaryTermsContentEditPart) {
			return false;// catalog is selected
		}
		return true;
	}

	public void run() {
		List selected = getSelectedObjects();
		if (selected.isEmpty())
			return;
		if (selected.get(0) instanceof GlossaryTermsContentEditPart)
			return;

		Collection<Term> term_models = new ArrayList<Term>();
		List<GlossaryTermEditPart> l = (List<GlossaryTermEditPart>) selected;
		for (GlossaryTermEditPart ep : l) {
			Term term = ep.getTerm();
			if (term == null) {
				continue;
			}
			term_models.add(term);
		}
		// copyReferences must follow copyAll, so that references between the copied terms point at
		// the copies.
		EcoreUtil.Copier copier = new RichTextCopier();
		Collection term_copies = copier.copyAll(term_models);
		copier.copyReferences();
		Clipboard.getDefault().setContents(term_copies);
		// The active editor supplies the action registry, because this action keeps no editor
		// reference of its own.
		IEditorPart part = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		ActionRegistry registry = part
				.getAdapter(ActionRegistry.class);
		registry.getAction(ActionFactory.PASTE.getId())
				.setEnabled(true);

		

		List<URI> termsToRemoveURIs = new ArrayList<URI>();

		// URIs come from each term's own resource, and only when the active editor is a glossary
		// editor.
		if(part instanceof EMFGlossaryEditor){
			for (Term term : term_models) {
				termsToRemoveURIs.add(term.eResource().getURI());
			}
		}

		// The remove command covers only the terms that were copied, so parts without a term are
		// neither copied nor removed.
		ICommand cutCommand = GlossaryUtil.getRemoveTermsCommand(((EMFGlossaryEditor)part).getGlossaryModel().eResource().getURI(), termsToRemoveURIs,
				((EMFGlossaryEditor)part).getTermsViewer());

		// The label makes the command read as a cut rather than a plain removal.
		cutCommand.setLabel(Messages.CUT_TERM_LABEL);

		getCommandStack().execute(new ICommandProxy(cutCommand));

	}
}
