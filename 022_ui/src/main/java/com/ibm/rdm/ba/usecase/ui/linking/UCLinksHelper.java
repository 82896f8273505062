package com.ibm.rdm.ba.usecase.ui.linking;

import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

/**
 * Link helper for use case diagram parts that also lists the element held in one reference
 * feature, and refuses to delete or modify the link to the shared actor or use case of a
 * reference.
 */
public class UCLinksHelper extends LinksHelper{
	EStructuralFeature referencedFeature;

	public UCLinksHelper(GraphicalEditPart part, EStructuralFeature referencedFeature) {
		super(part);
		this.referencedFeature = referencedFeature;
	}

	public IInformationControl createControl(Shell parent) {
		return new UCManageLinksControl(parent);
	}
	
	@Override
	public List<ILink> getLinks(){
		List<ILink> links = super.getLinks();
		
		Element el = getElementToEdit();
		if (el != null){
			// A null value in the feature adds nothing; otherwise the referenced object is
			// appended after the inherited links.
			Object link = el.eGet(referencedFeature);
			if (link != null)
				links.add(ILinkAdapterFactory.INSTANCE.adapt(link));
		}
		
		return links;
	}
	
	
	/**
	 * Links to the shared actor or use case of a reference must not be changed.
	 */
	protected boolean shouldPreventChanges(ILink link) {
		// A null link counts as protected, so delete returns false and modify returns the link
		// unchanged.
		if (link == null)
			return true;
			
		if (link.getLinkObject() instanceof EObject){
			EObject eLink = (EObject)link.getLinkObject();
			// Protection is decided by the containing feature of the link object, not by its type.
			if (eLink.eContainingFeature() == UsecasecontextPackage.Literals.ACTOR_REF__ACTOR
					|| eLink.eContainingFeature() == UsecasecontextPackage.Literals.USECASE_REF__USECASE)
				return true;
		}
		return false;
	}


	/**
	 * Removes the given link unless it is protected
	 * @param link link to remove
	 */
	@Override
	public boolean doDeleteLink(ILink link) {
		if (shouldPreventChanges(link))
			return false;
		
		return super.doDeleteLink(link);
	}
	
	/**
	 * Modifies the given link unless it is protected
	 * @param link link to modify
	 * @param properties properties for modification
	 */
	@Override
	public ILink doModifyLink(ILink link, Map<Object, Object> properties) {
		if (shouldPreventChanges(link))
			return link;
		
		return super.doModifyLink(link, properties);
	}

}
