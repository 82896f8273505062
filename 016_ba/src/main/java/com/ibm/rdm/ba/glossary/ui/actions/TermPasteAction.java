/*
 * Pastes glossary terms from the GEF clipboard into the active glossary editor, all inside one
 * transactional command. The action is enabled only while the clipboard holds a non-empty list. On
 * run, it deep-copies the clipboard objects and clears each copy's id. It renames copies whose
 * name matches the end of existing entry names, then adds each one, saves it and refreshes the
 * terms viewer. The outer command runs on the action's own command stack, while each add runs on
 * the command stack adapted from the active workbench part.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class TermPasteAction extends PasteAction
{
	public TermPasteAction(IWorkbenchPart part)
	{
       super(part);
	}
 
	protected boolean calculateEnabled()
	{
		 if(Clipboard.getDefault()!= null && Clipboard.getDefault().getContents() != null)
		 {
			 // Clipboard contents are cast to a List, so other content types are not handled here;
			 // an empty list disables the action.
			 return !(((List) Clipboard.getDefault().getContents()).isEmpty());
		 }
		 return false;
	}
	public void run() 
	{
		ICommand command = new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN, Messages.PASTE_TERM_LABEL) 
		{
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
			{		
				Collection selectedObjects = (Collection) Clipboard.getDefault().getContents();
				  EcoreUtil.Copier copier = new RichTextCopier();
				  // The EMF copier copies each object with its contained children, and
				  // copyReferences must follow so that references between copied objects point at
				  // the copies rather than the originals.
				  Collection<Term> copies = copier.copyAll(selectedObjects);
				  copier.copyReferences();
				  Iterator<Term> it = copies.iterator();
				  while(it.hasNext())
				  {
					  Term term = it.next();
					  // Clearing the id keeps the copy from carrying the source term's id.
					  term.setId(null);
					  EMFGlossaryEditor part = (EMFGlossaryEditor) getWorkbenchPart();
					  Glossary glossary = part.getGlossaryModel();//this is the active model
					  List<TermEntry> entries = GlossaryUtil.getGlossaryTermEntries(glossary);
					  boolean bDup = false;
					  int iDup = 0;
					  Iterator<TermEntry> d = entries.iterator();
					  while(d.hasNext())
					  {
						  TermEntry entry = d.next();
						  // This counts every entry whose name ends with the pasted name; for
						  // example, pasting "Order" beside entries "Order" and "Sales Order"
						  // gives iDup 2.
						  if(entry.getTermName().endsWith(term.getName()))
						  {
							  bDup = true;
							  iDup++;
						  }
					  }
					  if(bDup)
					  {
						  // One match binds PASTE_TERM_TEXT_0 with the name alone; two or more
						  // bind PASTE_TERM_TEXT_1 with the count as well, e.g. "2" and "Order".
						  if(iDup==1)
						  term.setName(NLS.bind(Messages.PASTE_TERM_TEXT_0, term.getName()));
						  else
						  term.setName(NLS.bind(Messages.PASTE_TERM_TEXT_1, Integer.toString(iDup),term.getName()));						   
					  }
					// With no glossary model the copy is made but never added or saved.
					if (glossary != null){
						URI[] uri = new URI[1];
						ICommand cmd= GlossaryUtil.getAddNewTermCommand(term, glossary, uri, ((EMFGlossaryEditor) getWorkbenchPart()).getTermsViewer());
						IWorkbench workbench = PlatformUI.getWorkbench();
						CommandStack stack = workbench.getActiveWorkbenchWindow().getPartService().getActivePart().getAdapter(CommandStack.class);
						// If the active part offers no command stack, doExecute returns null
						// instead of a status, and any remaining copies are skipped.
						if (stack == null) return null;
						stack.execute(new ICommandProxy(cmd));
						try {
							// The save happens after the add command has run; an IOException is
							// only printed, and the loop moves on to the next term.
							GlossaryUtil.saveTerm(term,glossary);
							upateViewer(glossary, ((EMFGlossaryEditor) getWorkbenchPart()).getTermsViewer());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				  }
				  return Status.OK_STATUS;
			}
			
		};
		getCommandStack().execute(new ICommandProxy(command));
	}
	
	/**
	 * Replaces the viewer contents with the term list fetched for the glossary's resource URI,
	 * then tells the editor part's outgoing-links helper, if it has one, that links changed.
	 */
	private void upateViewer(Glossary glossary, final EditPartViewer viewer)
	{
		if(viewer != null)
	    {
	         List<String> contents = GlossaryClient.getGlossaryTerms(glossary.eResource().getURI().toString());
			viewer.setContents(contents);
			AbstractLinksOutgoingHelper helper = ((DefaultEditDomain)viewer.getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
			if (helper != null) 
			{
				helper.linksChanged();
			}
	    }
	}
}
