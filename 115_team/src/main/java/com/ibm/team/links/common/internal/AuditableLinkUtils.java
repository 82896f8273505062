package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Makes and checks auditable links.
 */
public class AuditableLinkUtils {

	public static final AuditableLinkUtils INSTANCE = new AuditableLinkUtils();

	/**
	 * A new link of the type between the references; the link holds copies of the references,
	 * so the given ones stay as they are.
	 */
	public ILink createLink(String linkTypeId, IReference source, IReference target) {
		// A null type id is rejected before either reference is checked.
		if (linkTypeId == null) {
			throw new IllegalArgumentException("The link type id must not be null"); //$NON-NLS-1$
		}
		ReferenceUtils.INSTANCE.checkValidity(source);
		ReferenceUtils.INSTANCE.checkValidity(target);
		AuditableLink link = (AuditableLink) AuditableLink.ITEM_TYPE.createItem();
		// The link type id is kept as the link's name.
		link.setName(linkTypeId);
		// An EMF object has a single containment parent, so the link contains copies and the
		// caller's references stay unchanged and reusable. The casts require EMF Reference objects
		// such as the ones ReferenceFactory makes.
		link.setSourceRef((Reference) EcoreUtil.copy((EObject) source));
		link.setTargetRef((Reference) EcoreUtil.copy((EObject) target));
		return link;
	}

	/**
	 * A valid link has a link type id and valid source and target references.
	 * @param requireRegisteredLinkType whether the link type must be declared too
	 * @throws IllegalArgumentException when the link is not valid
	 */
	public void validateLink(ILink link, boolean requireRegisteredLinkType) {
		if (link == null) {
			throw new IllegalArgumentException("The link must not be null"); //$NON-NLS-1$
		}
		String linkTypeId = link.getLinkTypeId();
		if (linkTypeId == null) {
			throw new IllegalArgumentException("The link has no link type id"); //$NON-NLS-1$
		}
		// Registration is only checked on request, so a link whose type is not declared still
		// passes when the flag is false.
		if (requireRegisteredLinkType && !ILinkTypeRegistry.INSTANCE.isRegistered(linkTypeId)) {
			throw new IllegalArgumentException("The link type " + linkTypeId + " is not registered"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ReferenceUtils.INSTANCE.checkValidity(link.getSourceRef());
		ReferenceUtils.INSTANCE.checkValidity(link.getTargetRef());
	}
}
