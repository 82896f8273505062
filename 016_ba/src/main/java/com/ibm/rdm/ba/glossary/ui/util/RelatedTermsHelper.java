/*
 * Turns a "link create" request into an undoable command that adds a related-term link to one
 * Term, and lists that term's existing related terms. The request's extended data must carry a
 * link title and href. canAddTerm then checks that the glossary is editable and that the link is
 * not to the term itself. Only after both checks pass is a transactional command built and wrapped
 * for GEF. Any other request type goes to the base class.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.utils.EditorUtil;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;

/**
 * helper for Terms related to other Terms
 *
 */
public class RelatedTermsHelper extends LinksHelper
{
	
    private static final String QUERY_KEY = "http://galbenia.net/xmlns/alm/rm/Glossary/v0.1%23name"; //$NON-NLS-1$

    /**
     * The term that receives new links and whose links are listed; it is set once in the
     * constructor, and subclasses read it through getTerm.
     */
    private Term term;

	public RelatedTermsHelper(GraphicalEditPart editPart, Term term)
	{
		super(editPart);
		this.term=term;
	}


    /**
     * Returns null, meaning no command, when the title or href is missing or when canAddTerm
     * refuses.
     */
    @Override
	protected Command getCommand(Request request)
	{
    	if (request.getType() == "link create") {
    		final String title = (String)request.getExtendedData().get(RichtextPackage.Literals.LINK__TITLE);
    		final URI hRef=(URI)request.getExtendedData().get(RichtextPackage.Literals.LINK__HREF);
    		if (title==null || hRef==null){
    			return null;
    		}

    		// canAddTerm shows its own message dialogs, so this caller only returns null.
    		if(!canAddTerm(hRef.toString())){
    			return null;
    		}
    		
			
			
			// A one-element array lets the anonymous command store the adapter it creates, because
			// locals captured by inner classes must be final.
			final ILink[] newRelatedTerm=new ILink[1];
			// The model changes only when the returned GEF command executes, inside a transaction
			// on the glossary editor's shared editing domain.
			ICommand command = new AbstractTransactionalCommand(EMFGlossaryEditor.EDITING_DOMAIN, "Add Related Term") { //$NON-NLS-1$
						@Override
						protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
								throws ExecutionException
						{
							// The request's title is written as the link's alternative text
							// through the link adapter, not on the Link itself.
							Link related = getTerm().createRelatedTerm();
							related.setRelation("relatedterm"); //$NON-NLS-1$
							related.setHref(hRef);
							newRelatedTerm[0] = ILinkAdapterFactory.INSTANCE.adapt(related);
							newRelatedTerm[0].setAlternative(title);
							return Status.OK_STATUS;
						}
			};
			
			// The cast assumes this ICommand is also an IUndoableOperation, and the proxy adapts
			// it to a GEF Command.
			return new RDCommandProxy((IUndoableOperation) command);
    	}		
		return super.getCommand(request);
	}

	/**
	 * @param hRef
	 * @return true if this term can be added to the given reference
	 */
	protected boolean canAddTerm(String hRef) {
		// A term with no resource yet, or a new term, is allowed without the editability and
		// self-link checks.
		if(getTerm().eResource()==null || GlossaryUtil.isNewTerm(getTerm())){
			//active glossary
			return true;
		}
		
		
		// The editability check runs first, so a read-only glossary gives the edit-not-allowed
		// notice rather than the self-link message.
		if(!EditorUtil.calculateEditable(getTerm().eResource().getURI())) {
		    // If the editor is read only we don't want to allow this
		    EditorUtil.notifyEditNotAllowed();
		    return false;
		}
		
		// check if it is not self link
		if(getTerm().eResource().getURI().toString().equalsIgnoreCase(hRef)){
			// The match ignores case, so an href that differs from the term's resource URI only in
			// letter case still counts as a self link.
			MessageDialog.openInformation(null, JFaceResources.getString("Info"),Messages.InfoMsg_SELECTANOTHEROTHERTHANSELF); //$NON-NLS-1$
			return false;
		}

		return true;

	}


	public List<ILink> getLinks()
	{
		// The term's related-term links are wrapped as ILink adapters for the links UI.
		return AbstractLinksHelper.toILinks(term.getRelatedTerms());
	}

	public String getLabel()
	{
		return Messages.RelatedTerms_Label;
	}


	public Term getTerm()
	{
		return term;
	}


    public String getQueryKey() {
    	return QUERY_KEY;
    }
}
