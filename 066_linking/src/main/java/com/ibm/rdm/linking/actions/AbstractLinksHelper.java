package com.ibm.rdm.linking.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

/**
 * The helper class that provides properties about an oslc link in a model.
 * 
 * 
 */
public abstract class AbstractLinksHelper extends DecorationTargetHelper {
	/**
	 * Read when the hover control is created, so it must be set before createControl to take
	 * effect.
	 */
	boolean addMode = false;
	/**
	 * Looked up lazily from the editor's adapter and then kept for the life of this helper.
	 */
	private AbstractLinksOutgoingHelper helper;
	public AbstractLinksHelper(GraphicalEditPart part) {
		super(part);
	}
	
	/**
	 * Returns "Links" as the label displayed.
	 */
	public String getLabel() {
		return Messages.AbstractLinksHelper_LinksTitle;
	}

	/**
	 * Prefers the open editor's input URI and falls back to the model's resource URI; returns null
	 * when neither is available.
	 */
	public URI getSourceURI() {
		URI uri = null;
		EditDomain editDomain = getPart().getViewer().getEditDomain();
		IEditorPart editorPart = null;
		if (editDomain instanceof DefaultEditDomain) {
			editorPart = ((DefaultEditDomain) editDomain).getEditorPart();
		}
		if (editorPart != null) {
			// Assumes the editor input is a URIEditorInput; any other input type fails the cast.
			uri = ((URIEditorInput) editorPart.getEditorInput()).getURI();
		} else if (getPart().getModel() instanceof EObject) {
			Resource resource = ((EObject) getPart().getModel()).eResource();
			if (resource != null) {
				uri = resource.getURI();
			}
		}
		return uri;
	}

	/**
	 * Returns the URL of the containing document resource
	 */
	public URL getSourceURL() {
		
	    return DocumentUtil.getURL(getPart());
	}
	
	/**
	 * Creates the control to be displayed in the hover
	 */
	public IInformationControl createControl(Shell parent) {
	    return new ManageLinksControl(parent,addMode);
	}
	
	/**
	 * Gets the actual links in the document.
	 */
	public abstract List<ILink> getLinks();

	/**
	 * Creates a new link int he model.
	 * @param options -The link properties
	 */
	public ILink createLink(Map<Object, Object> options) {
		ILink returnValue = doCreateLink(options);
		// A null result from the subclass means nothing was created, so no listener is notified.
		if (returnValue == null)
			return null;
		// Links with the "reqArtifact" relation are reported as requirement changes; every other
		// relation, including null, counts as an ordinary link change.
		if (returnValue.getRelation() != null  && returnValue.getRelation().equals("reqArtifact"))  //$NON-NLS-1$
			notifyRequirementsChanged();
		else
			notifyLinksChanged();
		return returnValue;
	}
	
	/**
	 * Implementation of create to be implemented downstream
	 * @param options - The link properties
	 * @return ILink object for the created link
	 */
	protected abstract ILink doCreateLink(Map<Object, Object> options);

	/**
	 * Modify an existing link
	 * @param link - the link to modify
	 * @param options - the link properties
	 * @return the update link
	 */
	public ILink modifyLink(ILink link, Map<Object,Object> options) 
	{
		ILink returnValue = doModifyLink(link, options);
		// Unlike createLink, the relation of the link passed in decides the event type, not the
		// returned one, and notification happens even if the modification returned null.
		if (link.getRelation() != null && link.getRelation().equals("reqArtifact"))  //$NON-NLS-1$
			notifyRequirementsChanged();
		else
			notifyLinksChanged();
		return returnValue;
	}
	
	protected abstract ILink doModifyLink(ILink link, Map<Object, Object> options);

	/**
	 * Delete link
	 * @param link - the link to delete
	 * @return a boolean indicating results
	 */
	public boolean deleteLink(ILink link) 
	{
		// Listeners are notified whether or not the delete reported success.
		boolean returnValue = doDeleteLink(link);
		if (link.getRelation() != null && link.getRelation().equals("reqArtifact"))  //$NON-NLS-1$
			notifyRequirementsChanged();
		else
			notifyLinksChanged();
		return returnValue;
		}
	
	/**
	 * Returns the outgoing helper, looking it up from the editor while it is not yet known.
	 */
	private AbstractLinksOutgoingHelper getOutgoingHelper() {
		if (helper == null) {
			// Only an edit domain of type DefaultEditDomain exposes the editor; with any other
			// domain no helper is found and the change goes unreported, with the lookup retried
			// next time.
			EditDomain domain = getPart().getViewer().getEditDomain();
			if (domain instanceof DefaultEditDomain) {
				IEditorPart part = ((DefaultEditDomain) domain).getEditorPart();
				if (part != null)
					helper = part.getAdapter(AbstractLinksOutgoingHelper.class);				
			}
		}
		return helper;
	}
	protected void notifyRequirementsChanged () {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {
			LinksChangeListener.LinkChangeEvent event = new LinksChangeListener.LinkChangeEvent(LinksChangeListener.LinkChangeEvent.LinkChangeType.REQUIREMENT);
			outgoingHelper.linksChanged(event);
		}
	}
	protected void notifyLinksChanged () {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {
			LinksChangeListener.LinkChangeEvent event = new LinksChangeListener.LinkChangeEvent(LinksChangeListener.LinkChangeEvent.LinkChangeType.LINK);
			outgoingHelper.linksChanged(event);
		}	
	}
	protected void fireLinkChanged () {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {			
			// Uses the event-free overload, so listeners get linksChanged() with no change type.
			outgoingHelper.linksChanged();
		}	
	}


	protected abstract boolean doDeleteLink(ILink link);

	/**
	 * @return the query key used as a prefix to query for the sources name
	 **/
	public String getQueryKey() {
	    // Null by default, meaning no query prefix; subclasses override to supply one.
	    return null;
	}

	/**
	 * @return the target uri associated with the link
	 **/
	public URI getResolvedURI(ILink link) {
		// The second argument asks EMF to escape characters that are not legal in a URI before
		// parsing the href.
		return URI.createURI(link.getHREF(), true);
	}

	/**
	 * @return the image id associated with the target
	 **/
	public ImageDescriptor getTargetImageDescriptor(ILink link) {
		if (link == null)
			return LinkUtil.getImageDescriptor(null);
		
		if(LinkUtil.isPlaceholderLink(link)){
			return LinkUtil.getPlaceholderImageDescriptor();
		}
		
		URI targetURI = getResolvedURI(link);
		try {
			// Only resources held by a known repository are fetched for their MIME type; others
			// fall through to the generic image below.
			if(RepositoryList.getInstance().findRepositoryForResource(targetURI.toString()) != null) {
				Entry entry = FetchProperties.fetch(new URL(targetURI.toString()), new NullProgressMonitor(),
						new QueryProperty[] { ResourceProperties.CONTENT_TYPE});
	            String extension = MimeTypeRegistry.findExtensionForMimeType(entry.getMimeType());
	            // With a known extension a dummy name such as "a.doc" lets the image lookup go by
	            // extension; otherwise the URI's last segment is used.
	            return DocumentUtil.lookupImageDescriptor(entry.getMimeType(), extension == null ? targetURI.lastSegment() : "a." + extension);
			}
		} catch(Exception e) {
			RDMPlatform.log("com.ibm.rdm.linking", new Exception("Failed to find link image.", e));
		}

		return LinkUtil.getImageDescriptor(targetURI);
	}
	
	/**
	 * @return the target name associated with the link
	 **/
	public String getTargetName(ILink link) {
		if (link == null)
			return null;
		
		if(LinkUtil.isPlaceholderLink(link)){
			return null;
		}
		
		URI targetURI = getResolvedURI(link);
		String name = null;
		try {
			Entry entry = FetchProperties.fetch(new URL(targetURI.toString()), new NullProgressMonitor(),
					new QueryProperty[] { com.ibm.rdm.repository.client.query.model.properties.ResourceProperties.NAME, ResourceProperties.CONTENT_TYPE});
			String displayName = MimeTypeRegistry.findNameForMimeType(entry.getMimeType());
			// A MIME type with no registered display name gives the "unknown" prefix plus the
			// short name, e.g. "Unknown" + "Spec1".
			if (displayName == null || displayName.length() == 0) {
				name = Messages.AbstractLinksHelper_Unknown + entry.getShortName();
				return name;
			}
			return displayName + ": " + entry.getShortName(); //$NON-NLS-1$
			
		} catch(Exception e) {
			RDMPlatform.log("com.ibm.rdm.linking", new Exception("Failed to retrieve target name.", e));
		}
		// Null on a fetch failure, as for a null or placeholder link.
		return null;
	}


	public IFragment getSelectedFragment() {
		IFragment fragment = null;
		GraphicalEditPart editpart = getPart();
		// Use the edit part itself if it is a fragment, otherwise adapt it.
		if (editpart instanceof IFragment){
			fragment = (IFragment)editpart;
		}
		else {
			fragment = editpart.getAdapter(IFragment.class);	
		}
		
		return fragment;
	}

	/**
	 * Opens a standalone link
	 * @param link the link to open
	 */
	public void openLink(ILink link) {
		// The normalised URI is opened; a null result skips opening.
		URI targetURI = normalize(link, getResolvedURI(link));
		if (targetURI == null)
			return;

		EditorInputHelper.openEditor(targetURI);
	}


	private URI normalize(ILink link, URI targetURI) {
		// If the link is in an EMF resource, then we use its URIConverter to
		// normalize the URI,
		// because it may have settings that allow it to handle URIs that would
		// otherwise be invalid.
		Object linkObject = link.getLinkObject();
		if (linkObject instanceof EObject)
			return ((EObject) linkObject).eResource().getResourceSet()
					.getURIConverter().normalize(targetURI);
		return targetURI;
	}
	

	/**
	 * @return a rectangle around the client point indicating the user is interacting with the link.
	 **/
	public Rectangle getSubjectArea(Point clientPoint) {
		if (clientPoint != null)
			return new Rectangle(clientPoint.x - 100, clientPoint.y - 25, 0, 0);
		return super.getSubjectArea(clientPoint);
	}

	public void setAddMode(boolean addMode) {

		this.addMode = addMode;
	}
	
	public boolean getAddMode() {
		return addMode;
	}
	
	/**
	 * A helper that adapts links to ILinks
	 * @param links - the links to be converted
	 * @return the list of converted links
	 */
	   public static List<ILink> toILinks(List links)
	    {
	        List<ILink> ret = new ArrayList<ILink>();
	        for (Object link : links)
	        {
	            // Objects the factory cannot adapt come back null and are dropped, so the result
	            // may be shorter than the input.
	            ILink resolved = ILinkAdapterFactory.INSTANCE.adapt(link);
	            if (resolved != null)
	                ret.add(resolved);
	        }
	        return ret;
	    }
}
