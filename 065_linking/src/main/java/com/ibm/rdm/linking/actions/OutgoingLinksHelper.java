/*
 * Collects the rich-text Link objects inside an element's resource, wraps each one as an ILink,
 * and answers questions about those links for a workbench part: source name, image, URI, element
 * id, highlighting and editing. getOutgoingLinks refills the shared linkToContainer map, which
 * getEObject, getSourceName, getElementId, highlightLinkElement and modifyLink then read. Those
 * lookups therefore depend on getOutgoingLinks having run first; until then each link falls back
 * to the resource's first root object. The graphical viewer is fetched lazily from the part.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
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
	 * Filled by gatherLinks and read by getEObject; it maps each link to the container of its Link
	 * object.
	 */
	protected Map<ILink, EObject> linkToContainer = Collections
			.synchronizedMap(new HashMap<ILink, EObject>());

	private GraphicalViewer graphicalViewer;

	public OutgoingLinksHelper(IWorkbenchPart part, Element element, String mimeType) {
		super(part);
		this.element = element;
		this.mimeType = mimeType;
	}

	protected Resource getResource(){
		return element.eResource();
	}
	
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Fetched from the part's adapter on first use and cached; it stays null if the part offers no
	 * viewer.
	 */
	protected GraphicalViewer getGraphicalViewer() {
		if (graphicalViewer == null) {
			graphicalViewer = (GraphicalViewer) part.getAdapter(
					GraphicalViewer.class);
		}
		return graphicalViewer;
	}

	/**
	 * Rebuilds the map on every call and returns a new list of its keys, in hash-map order rather
	 * than document order.
	 */
	public List<ILink> getOutgoingLinks() {
		gatherLinks(linkToContainer, getResource());
		return new ArrayList<ILink>(linkToContainer.keySet());
	}

	/**
	 * Clearing first drops links left over from an earlier call; the walk then visits every object
	 * in the resource depth-first, adapting only Link instances. A Link at the resource root maps
	 * to a null container, which getEObject treats as unknown.
	 */
	public static void gatherLinks(Map<ILink, EObject> linkToContainer, Resource resource) {
		linkToContainer.clear();
		TreeIterator<EObject> allContents = resource.getAllContents();
		
		while (allContents.hasNext()) {
			EObject eObj = allContents.next();
			ILink iLink = null;
			if (eObj instanceof Link) {
				iLink = ILinkAdapterFactory.INSTANCE.adapt(eObj);
			}
			if (iLink != null)
				linkToContainer.put(iLink, eObj.eContainer());
		}
	}

	public ImageDescriptor getSourceImageDescriptor(ILink ilink) {
		return LinkingFacade.getInstance().getSourceImageDescriptor(this,
				element, ilink);
	}

	/**
	 * Gives the container's name when it is an Element, otherwise its EClass name, and an empty
	 * string when no object is found.
	 */
	public String getSourceName(ILink ilink) {
		EObject eObj = getEObject(ilink);
		if (eObj == null) {
			return ""; //$NON-NLS-1$
		}

		if (eObj instanceof Element) {
			return ((Element) eObj).getName();
		}

		return eObj.eClass().getName();

	}

	/**
	 * The link argument is not used; for an element in "p/doc.xml#id" the result is "p/doc.xml".
	 */
	public URI getSourceURI(ILink ilink) {		
		return EcoreUtil.getURI(element).trimFragment();
	}

	/**
	 * Resolves (attempts to resolve) relative URIs against the resource of
	 * the link object.
	 * 
	 * @param ilink The link to resolve
	 * 
	 * @return null if can't resolve
	 */
	public URI getResolvedURI(ILink ilink) {
		
		URI uri = URI.createURI(ilink.getHREF());
		if(uri == null){
			return null;
		}
		
		// A relative href such as "other.xml#x" on a Link in "p/doc.xml" resolves to
		// "p/other.xml#x"; absolute hrefs, and links whose object is not an EObject, come back as
		// parsed.
		if(uri.isRelative() && ilink.getLinkObject() instanceof EObject){
			Resource resource = ((EObject)ilink.getLinkObject()).eResource();
			if(resource == null){
				return null;
			}			
			return uri.resolve(resource.getURI());
		}
		
		return uri;
	}

	/**
	 * An unknown link or a null container falls back to the first root object of the resource.
	 */
	public EObject getEObject(ILink ilink) {
		EObject eObj = (EObject) linkToContainer.get(ilink);
		if (eObj == null && getResource() != null) {
			eObj = (EObject) getResource().getContents().get(0);
		}
		return eObj;
	}

	/**
	 * Does nothing when the part has no IGotoFragment adapter.
	 */
	public void highlightLinkElement(ILink ilink) {
		IGotoFragment iGotoFragment = (IGotoFragment) getPart().getAdapter(
				IGotoFragment.class);
		if (iGotoFragment != null) {
			iGotoFragment.selectAndReveal(getElementId(ilink));
		}
	}

	/**
	 * The edit part is looked up by the container's element id; when none is registered, the
	 * facade is not called and null is returned.
	 */
	public ILink modifyLink(ILink ilink, Map<Object, Object> calledFor) {
		Map editPartRegistry = getGraphicalViewer().getEditPartRegistry();
		EditPart editPart = (EditPart) editPartRegistry
				.get(getElementId(ilink));
		if (editPart != null) {
			return LinkingFacade.getInstance()
					.modifyLink(editPart, ilink, calledFor);
		}
		return null;
	}

	/**
	 * Only Element containers carry an id; any other object gives null.
	 */
	public String getElementId(ILink ilink) {
		EObject eObj = getEObject(ilink);
		
		if(eObj instanceof Element){
			Element element = (Element)eObj;
			return element.getId();
		}
		
		return null;
	}


}
