/*
 * Reports outgoing links for one Element given at construction, which serves as the EObject whose
 * rich text body is scanned for links. That body comes from ElementUtil, so a matching editor
 * helper or else the element description supplies it. Source names and ids come from the Element
 * that contains a richtext Link, falling back to the superclass; ids can also fall back to an
 * Anchor recorded in the inherited linkToContainer map. A custom links listener flags changes to
 * the element links or link href features before deferring to the inherited listener.
 */
package com.ibm.rdm.element.ui.linking;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.element.ui.util.ElementUtil;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextLinksOutgoingHelper;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class ElementOutgoingHelper extends RichTextLinksOutgoingHelper {

	private Element element; 

	public ElementOutgoingHelper(IWorkbenchPart part, Element element) {
		super(part);
		this.element = element;
	}
	
	@Override
	protected EObject getEObject() {
		return element;
	}

	private ImageDescriptor imgDescr;
	
	@Override
	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		// Built lazily once and then cached, so every link gets the same placeholder descriptor
		// whatever link is passed.
		if (imgDescr == null) {
			imgDescr = LinkUtil.getPlaceholderImageDescriptor();
		}
		return imgDescr;
	}
	
	@Override
	protected DomainListener createLinksListener() {
		return new LinksListener() {
			@Override
			public void notifyChanged(Notification notification) {

				if (notification.getNotifier() instanceof Element) {
					Object feature = notification.getFeature(); 
					if (BasePackage.Literals.ELEMENT__LINKS == feature || RichtextPackage.Literals.LINK__HREF == feature) {
						// Raised before the inherited handler runs, so that handler already sees
						// the flag set.
						linksChanged = true;
					}
				}
				super.notifyChanged(notification);
			}
		};
	}
	
	@Override
	public List<ILink> getOutgoingLinks() {
		return super.getOutgoingLinks();
	}
	
	@Override
	public String getSourceName(ILink link) {
		Element elem = getElementFromLink(link);
		if (elem != null) {
			return elem.getName();
		}
		return super.getSourceName(link);
	}
	
	@Override
	public String getElementId(ILink link) {
		Element elem = getElementFromLink(link);
		if (elem != null) {
			return elem.getId();
		}
		String id = super.getElementId(link);
		// The anchor is consulted only when neither a containing Element nor the superclass gives
		// an id; a missing or non-Anchor entry leaves the result null.
		if (id == null) {
			Object anchor = linkToContainer.get(link);
			if (anchor != null && anchor instanceof Anchor) { 
				id = ((Anchor)anchor).getId();
			}
		}
		return id;
	}
	
	private Element getElementFromLink(ILink link) {
		// Yields the Element that directly contains the richtext Link object; any other link
		// object or container type gives null.
		if (link.getLinkObject() instanceof com.ibm.rdm.richtext.model.Link) {
			EObject eObj = ((com.ibm.rdm.richtext.model.Link)link.getLinkObject()).eContainer();
			if (eObj instanceof Element) {
				return (Element)eObj;
			}
		}
		return null;
	}
	
	@Override
	protected Body getBody(EditModel editModel) {
		// The edit model argument is ignored; the body always belongs to the element passed to the
		// constructor.
		return ElementUtil.getInstance().getRichTextBody(element);
	}
	
}
