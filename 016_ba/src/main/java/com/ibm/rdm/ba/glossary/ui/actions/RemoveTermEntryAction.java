/*
 * Selection action that removes the selected glossary terms after the user confirms. Enablement
 * looks only at the first selected object. Non-term parts and terms in edit mode disable it, and
 * an empty selection enables it. Running builds a message that names a single term or counts
 * several. On yes, it gathers the model URI of each selected term part into a remove command for
 * the glossary's resource and executes it on the editor's command stack.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class RemoveTermEntryAction extends SelectionAction {

	/**
	 * Glossary model taken from the editor at construction; its resource URI is the target of the
	 * remove command.
	 */
	private Glossary glossary;

	public RemoveTermEntryAction(EMFGlossaryEditor glossaryEditorPart) {
		super(glossaryEditorPart);

		this.glossary = glossaryEditorPart.getGlossaryModel();

		// Using the workbench delete id ties this action to the standard Delete command.
		setId(ActionFactory.DELETE.getId());
		setText(Messages.REMOVE_TERM_LABEL);
		setToolTipText(Messages.REMOVE_TERM_TOOLTIP);

		setImageDescriptor(GlossaryUtil.loadImage(GlossaryUIFormPlugin
				.getDefault(), "icons/full/etool16/", "remove-term"));
	}

	protected boolean calculateEnabled() {
		Iterator iterator = getSelectedObjects().iterator();
		if (iterator.hasNext()) {
			Object o = iterator.next();
			if (!(o instanceof GlossaryTermEditPart)) {
				return false;
			}
			
			return !((GlossaryTermEditPart)o).isInEditMode();
		}

		return true;
	}

	private Glossary getGlossary() {
		return glossary;
	}

	private String getDeleteConfirmationMessage(List list) {
		String message;

		boolean single = list.size() == 1;

		if (single) {
			// special handling to show the entry name in the dialog
			GlossaryTermEditPart glossaryTermEditPart = (GlossaryTermEditPart) list
					.get(0);
			// A term part without a term shows an empty name instead of failing.
			String entryName = glossaryTermEditPart.getTerm() != null ? glossaryTermEditPart
					.getTerm().getName()
					: "";
			message = NLS.bind(Messages.REMOVE_TERM_SINGLE, entryName);

		} else {
			// With several parts, the count fills the message; for example, three selected parts
			// give 3.
			message = NLS.bind(Messages.REMOVE_TERM_MULTIPLE, Integer.valueOf(list
					.size()));
		}

		return message;
	}

	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	public void run() {
		List selection = getSelectedObjects();

		boolean confirm = MessageDialog.openQuestion(getShell(),
				Messages.REMOVE_TERM_CONFIRM,
				getDeleteConfirmationMessage(selection));

		// Declining the dialog leaves the glossary untouched.
		if (confirm) {
			getCommandStack().execute(new ICommandProxy(createRemoveCommand()));
		}
	}

	private ICommand createRemoveCommand() {
		List<URI> termsToRemoveURIs = new ArrayList<URI>();

		EditPartViewer viewer = null;
		
		for (Object part : getSelectedObjects()) {
			if (part instanceof GlossaryTermEditPart) {
				GlossaryTermEditPart selectedTermPart = (GlossaryTermEditPart) part;

				// The part's model is the term's URI, not the term object.
				URI uri = (URI) selectedTermPart.getModel();
				termsToRemoveURIs.add(uri);
				
				// Only the first term part's viewer is passed to the command.
				if (viewer == null) {
					viewer = selectedTermPart.getViewer();
				}
			}
		}

		return GlossaryUtil.getRemoveTermsCommand(
				getGlossary().eResource().getURI(),
				termsToRemoveURIs,
				viewer
				);
	}

}
