/*
 * Collects the rich-text links inside one element's resource and answers what the links sidebar
 * asks about each one: its source name, URI and icon, its resolved target, and the diagram element
 * holding it. getOutgoingLinks rebuilds the link-to-container map, which getEObject,
 * getSourceName, getElementId, highlightLinkElement and modifyLink then read, so it has to run
 * before them.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class OutgoingLinksHelper extends AbstractLinksOutgoingHelper {

	private Element element;
	private String mimeType;
	/**
	 * Maps each adapted link to the model object that contains it; it is rebuilt on every
	 * getOutgoingLinks call.
	 */
	protected Map<ILink, EObject> linkToContainer = Collections.synchronizedMap(new HashMap<ILink, EObject>());
	private GraphicalViewer graphicalViewer;

	public OutgoingLinksHelper(IWorkbenchPart part, Element element, String mimeType) {
		super(part);
		this.element = element;
		this.mimeType = mimeType;
	}

	protected Resource getResource() {
		return element.eResource();
	}

	public String getMimeType() {
		return mimeType;
	}

	protected GraphicalViewer getGraphicalViewer() {
		if (graphicalViewer == null) {
			// Fetched lazily from the part and cached once it is found.
			graphicalViewer = part.getAdapter(GraphicalViewer.class);
		}
		return graphicalViewer;
	}

	public List<ILink> getOutgoingLinks() {
		gatherLinks(linkToContainer, getResource());
		// The list follows the map's key order, not document order.
		return new ArrayList<ILink>(linkToContainer.keySet());
	}

	public static void gatherLinks(Map<ILink, EObject> linkToContainer, Resource resource) {
		// Clearing first drops links left over from an earlier pass. Only Link instances that
		// adapt to a non-null ILink are kept, each keyed to its immediate container.
		linkToContainer.clear();
		TreeIterator<EObject> allContents =  resource.getAllContents();
		while (allContents.hasNext()) { 
			EObject eObj = allContents.next();
			ILink iLink = null;
			// only rich text links are adapted
			if (eObj instanceof Link) {
				iLink = ILinkAdapterFactory.INSTANCE.adapt(eObj);	
			}
			if (iLink != null) {
				linkToContainer.put(iLink, eObj.eContainer());
			}
		}
	}

	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		if (getMimeType() == null) {
			return LinkUtil.getImageDescriptor(EcoreUtil.getURI(element).trimFragment(), null);
		} else {
			// Turns the mime type string into its registered name and then into a MimeType for the
			// icon lookup.
			MimeType mimeType = MimeTypeRegistry.findMimeTypeForName(MimeTypeRegistry.findNameForMimeType(getMimeType()));
			return LinkUtil.getImageDescriptor(EcoreUtil.getURI(element).trimFragment(), mimeType);
		}
	}

	public String getSourceName(ILink link) {
		EObject eObj = getEObject(link);
		if (eObj == null) {
			return ""; //$NON-NLS-1$
		} else if (eObj instanceof Element) {
			return ((Element) eObj).getName();
		} else {
			return eObj.eClass().getName();
		}
	}

	public URI getSourceURI(ILink link) {
		// The link is ignored: every link's source is the element's resource URI without its
		// fragment.
		return (EcoreUtil.getURI(element)).trimFragment();
	}

	public URI getResolvedURI(ILink link) {

		URI uri = URI.createURI(link.getHREF());
		if (uri == null) {
			return null;
		} else if (uri.isRelative() && link.getLinkObject() instanceof EObject) {
			Resource resource = ((EObject) link.getLinkObject()).eResource();
			if (resource == null) {
				return null;
			}
			return uri.resolve(resource.getURI());
		} else {
			return uri;
		}
	}

	public EObject getEObject(ILink link) {
		EObject object = linkToContainer.get(link);
		// A link missing from the map falls back to the resource's first root object.
		if (object == null && getResource() != null) {
			object = getResource().getContents().get(0);
		}
		return object;
	}

	public void highlightLinkElement(ILink link) {
		IGotoFragment gotoFragment = getPart().getAdapter(IGotoFragment.class);
		if (gotoFragment != null) {
			gotoFragment.selectAndReveal(getElementId(link));
		}
	}

	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		Map registry = getGraphicalViewer().getEditPartRegistry();
		// Edit parts are looked up by the element id of the link's container, and the change is
		// delegated to that part's own links helper; null is returned when no edit part is found.
		EditPart editPart = (EditPart)registry.get(getElementId(link));
		if (editPart != null) {
			AbstractLinksHelper helper = editPart.getAdapter(AbstractLinksHelper.class);
			return helper.modifyLink(link, options);
		}
		
		return null;		
	}

	
	public String getElementId(ILink link) {
		EObject eObj = getEObject(link);
		if (eObj instanceof Element) {
			Element element = (Element) eObj;
			return element.getId();
		}
		else {
			return null;
		}
	}

}
