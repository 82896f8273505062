/*
 * Extends the rich-text outgoing-links helper for a single requirement. The outgoing list combines
 * the links the superclass gathers with the requirement's related requirements and its parent, if
 * any. A link's source name and element id come from the requirement that contains its rich-text
 * Link object. When that Link is detached, the container recorded for the link is used instead. A
 * listener marks the links as changed for requirement link features and forwards every
 * notification to the inherited handling on the UI thread.
 */
package com.ibm.rdm.requirement.ui.linking;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextLinksOutgoingHelper;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class RequirementOutgoingHelper extends RichTextLinksOutgoingHelper {

	private Requirement requirement;
	private ImageDescriptor imgDescr;

	/**
	 * Sets the inherited linksChanged flag before the superclass sees the notification.
	 */
	protected class RequirementLinksListener extends LinksListener {

		protected RequirementLinksListener() {
			super();
		}

		@Override
		public void notifyChanged(final Notification notification) {
			
			if (notification.getNotifier() instanceof Requirement) {

				Object feature = notification.getFeature();
				// Only the parent, related-requirements, element-links and href features set the
				// flag. Other notifications still reach the superclass unchanged.
				if (RequirementPackage.Literals.REQUIREMENT__PARENT_REQUIREMENT == feature
						|| RequirementPackage.Literals.REQUIREMENT__RELATED_REQUIREMENTS == feature
						|| BasePackage.Literals.ELEMENT__LINKS == feature
						|| RichtextPackage.Literals.LINK__HREF == feature) {
					linksChanged = true;
				}

			}
			
			// Runs inline when already on a display thread and is queued otherwise, so the flag is
			// always set before the inherited handling runs.
			RequirementUtil.getInstance().runOnUIThread(new Runnable(){
				public void run() {
					RequirementLinksListener.super.notifyChanged(notification);
				}
			});
			
		}

	}

	

	public RequirementOutgoingHelper(IWorkbenchPart part, Requirement requirement) {
		
		super(part);
		this.requirement = requirement;
	}

	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		// Looked up once for the requirement MIME type and then shared by every link.
		if(imgDescr == null){
			imgDescr = LinkUtil.getImageDescriptor(null, MimeTypeRegistry.REQUIREMENT);
		}
		return imgDescr;
	}

	@Override
	protected EObject getEObject() {
		return requirement;
	}

	@Override
	protected DomainListener createLinksListener() {
		return new RequirementLinksListener();
	}

	@Override
	public List<ILink> getOutgoingLinks() {

		List<ILink> list = super.getOutgoingLinks();

		// Requirement links are appended after whatever the superclass returned.
		gatherLinks(requirement, list);

		return list;
	}

	/**
	 * Static, so the same links can be gathered for any requirement. Related requirements come
	 * first, then the parent adapted to an ILink.
	 */
	public static void gatherLinks(Requirement requirement, List<ILink> list) {

		list.addAll(AbstractLinksHelper.toILinks(requirement.getRelatedRequirements()));
		
		if (requirement.getParentRequirement() != null) {
			list.add(ILinkAdapterFactory.INSTANCE.adapt(requirement.getParentRequirement()));
		}

	}
	
	@Override
	public String getSourceName(ILink link) {
		Requirement r = getRequirementFromLink(link);
		if (r != null) {
			return r.getName();
		}
		
		return super.getSourceName(link);
	}
	
	@Override
	public String getElementId(ILink link) {
		// An id from the containing requirement wins. Only when the superclass also has none is an
		// Anchor recorded as the link's container used.
		Requirement r = getRequirementFromLink(link);
		if (r != null) {
			return r.getId();
		}
		
		String id = super.getElementId(link);
		if (id == null) {
			// fall back to the anchor recorded as the link's container
			Object obj = linkToContainer.get(link);
			if (obj != null && obj instanceof Anchor) {
				id = ((Anchor)obj).getId();
			}
		}
		return id;
	}
	
	private Requirement getRequirementFromLink(ILink link) {
		// Returns null for non-Link objects, and for Links contained by something other than a
		// Requirement.
		if (link.getLinkObject() instanceof Link) {
			EObject eObj = ((Link) link.getLinkObject()).eContainer();
			if (eObj instanceof Requirement) {
				return (Requirement)eObj;
			} else if (eObj == null) {
				// detached link: use the container recorded for it
				Object container = linkToContainer.get(link);
				return container instanceof Requirement ? (Requirement) container : null;
			}
		}
		return null;
	}

	@Override
	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		return super.modifyLink(link, options);
	}
	@Override
	protected Body getBody(EditModel editModel) {
		// The body always comes from the held requirement, whatever edit model is passed in.
		return requirement.getRichTextBody();
	}
}
