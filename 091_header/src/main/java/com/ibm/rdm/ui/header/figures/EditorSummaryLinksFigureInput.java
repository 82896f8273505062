package com.ibm.rdm.ui.header.figures;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.ui.IEditorPart;

/**
 * Provides the link and comment counts shown on the links count figure
 * in the editor header. Requirement links are counted separately from
 * the other outgoing links.
 * 
 */
public class EditorSummaryLinksFigureInput implements
		ISummaryLinksFigureInput {
	private IEditorPart editorPart;
	private Element element;
	
	public EditorSummaryLinksFigureInput(IEditorPart editorPart, Element element) {
		this.editorPart = editorPart;
		this.element = element;

	}

	/**
	 * Counts the outgoing links that are not "reqArtifact". For example, 5 links with 2 of them
	 * "reqArtifact" give 3. With no helper or a null list, the count is 0.
	 */
	public int getLinksCount(){
		int count = 0;
		AbstractLinksOutgoingHelper outgoingHelper = getEditPart().getAdapter(AbstractLinksOutgoingHelper.class);
		if(outgoingHelper != null) {
			List<ILink> links = outgoingHelper.getOutgoingLinks();
			if(links != null) {
				count = links.size();
				for (ILink link : links) {
					if ("reqArtifact".equals(link.getRelation())){ //$NON-NLS-1$
						count--;	
					}
				}
			}
			return count;
		}		
		return count;		
	}
	
	/**
	 * Counts only the "reqArtifact" links, so this count and getLinksCount add up to the total.
	 * As with getLinksCount, no helper or a null list gives 0.
	 */
	public int getRequirementLinksCount(){
		int count = 0;
		AbstractLinksOutgoingHelper outgoingHelper = getEditPart().getAdapter(AbstractLinksOutgoingHelper.class);
		if(outgoingHelper != null) {
			List<ILink> links = outgoingHelper.getOutgoingLinks();
			if(links == null) {
				return count;
			}
			
			for (ILink link : links) {
				if ("reqArtifact".equals(link.getRelation())){ //$NON-NLS-1$
					count++;	
				}
			}			
			return count;
		}		
		return count;		
	}
	
	/**
	 * Gives 0 when the element has no resource or its URI is not a valid URL.
	 */
	public int getCommentCount(){
		int count = 0;
		try {
			if (getElement().eResource() != null) {
				URL termUrl = new URL(getElement().eResource().getURI().toString());
				count = CommentsCollectionUtil.getInstance().getCommentCount(termUrl);
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
		}
		return count;
	}

	protected Element getElement() {
		return element;
	}

	/**
	 * The id of the thing being commented on (topic or comment)
	 * 
	 * @return
	 */
	protected String getCommentingId() {
		return getElement().getId();
	}

	public IEditorPart getEditPart() {
		return editorPart;
	}
}
