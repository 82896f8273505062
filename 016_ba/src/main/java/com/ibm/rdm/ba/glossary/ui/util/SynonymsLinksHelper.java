/*
 * Reuses the related-term flow for synonyms, with the same title and href checks and the same
 * canAddTerm check. The command instead creates a synonym link on the term and marks its relation
 * as "synonym". The listed links and the label come from the term's synonyms instead of its
 * related terms.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

public class SynonymsLinksHelper extends RelatedTermsHelper
{
	public SynonymsLinksHelper(GraphicalEditPart editPart, Term term)
	{
		super(editPart,term);
	}	
	
    /**
     * Link-create requests are handled here and never reach the parent's related-term command.
     */
    protected Command getCommand(Request request)
    {
    	if (request.getType() == "link create") {
    		final String title = (String)request.getExtendedData().get(RichtextPackage.Literals.LINK__TITLE);
    		final URI hRef=(URI)request.getExtendedData().get(RichtextPackage.Literals.LINK__HREF);
    		if (title==null || hRef==null){
    			return null;
    		}

    		if(!canAddTerm(hRef.toString())){
    			return null;
    		}
    		
    		
     		final ILink[] newSynonym=new ILink[1];
			// Runs in the same shared editing domain as related-term edits, so both kinds of
			// change share one transaction and undo context.
			ICommand command = new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN, "Add Synonym") //$NON-NLS-1$
			{
						@Override
						protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
							// The adapter created for the new synonym holds the request's title as
							// alternative text.
							Link synonym = getTerm().createSynonym();
							synonym.setRelation("synonym"); //$NON-NLS-1$
							synonym.setHref(hRef);
							newSynonym[0]=ILinkAdapterFactory.INSTANCE.adapt(synonym);
							newSynonym[0].setAlternative(title);
							return Status.OK_STATUS;
						}
			};
			
			return new RDCommandProxy((IUndoableOperation) command); 
    	}
	
		// The parent also handles only link create, so other request types pass through it to the
		// base helper.
		return super.getCommand(request);
    }

	public List<ILink> getLinks()
	{
		// Goes through getTerm because the term field is private to the parent.
		return AbstractLinksHelper.toILinks(getTerm().getSynonyms());
	}

	public String getLabel()
	{
		return Messages.SynonymsLabel;
	}
		
}
