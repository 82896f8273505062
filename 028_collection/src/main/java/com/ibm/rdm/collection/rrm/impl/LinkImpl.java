/*
 * Stores a link whose target, label and relationship all live as entries in one mixed feature map,
 * not in separate fields. Each typed getter and setter reads or writes its feature's entry in that
 * map, and the reflective eGet, eSet, eUnset and eIsSet methods map feature IDs 0 to 3 onto those
 * same calls. Two static helpers convert between rich-text links and HasLink wrappers; each clears
 * its output list first, then maps href, title and relationship one to one in input order.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.collection.rrm.Link;
import com.ibm.rdm.collection.rrm.RrmFactory;
import com.ibm.rdm.collection.rrm.RrmPackage;
import com.ibm.rdm.richtext.model.RichtextFactory;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

public class LinkImpl extends EObjectImpl implements Link {
	/**
	 * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
	 *
	 * @see #getMixed()
	 */
	protected FeatureMap mixed;

	/**
	 * The default value of the '{@link #getLabel() <em>Label</em>}' attribute.
	 *
	 * @see #getLabel()
	 */
	protected static final String LABEL_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getRelationship() <em>Relationship</em>}' attribute.
	 *
	 * @see #getRelationship()
	 */
	protected static final String RELATIONSHIP_EDEFAULT = null;

	protected LinkImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RrmPackage.Literals.LINK;
	}

	/**
	 * Built on first access with feature ID 0, so mixed stays null until a feature is read or
	 * written; eIsSet and toString test the field directly and do not create it.
	 */
	public FeatureMap getMixed() {
		if (mixed == null) {
			mixed = new BasicFeatureMap(this, 0);
		}
		return mixed;
	}

	/**
	 * The true argument resolves a proxied Artifact before it is returned.
	 */
	public Artifact getLinkTarget() {
		return (Artifact)getMixed().get(RrmPackage.Literals.LINK__LINK_TARGET, true);
	}

	/**
	 * Goes through basicAdd, which leaves its notifications in the returned chain for the caller
	 * to dispatch; eInverseRemove passes null here when the target is detached.
	 */
	public NotificationChain basicSetLinkTarget(Artifact newLinkTarget, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.LINK__LINK_TARGET, newLinkTarget, msgs);
	}

	public void setLinkTarget(Artifact newLinkTarget) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.LINK__LINK_TARGET, newLinkTarget);
	}

	public String getLabel() {
		return (String)getMixed().get(RrmPackage.Literals.LINK__LABEL, true);
	}

	public void setLabel(String newLabel) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.LINK__LABEL, newLabel);
	}

	public String getRelationship() {
		return (String)getMixed().get(RrmPackage.Literals.LINK__RELATIONSHIP, true);
	}

	public void setRelationship(String newRelationship) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.LINK__RELATIONSHIP, newRelationship);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				return ((InternalEList)getMixed()).basicRemove(otherEnd, msgs);
			case 1:
				return basicSetLinkTarget(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// Callers asking for the core type get the FeatureMap itself; others get its
				// wrapper.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case 1:
				return getLinkTarget();
			case 2:
				return getLabel();
			case 3:
				return getRelationship();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case 1:
				setLinkTarget((Artifact)newValue);
				return;
			case 2:
				setLabel((String)newValue);
				return;
			case 3:
				setRelationship((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Clearing the map also drops the target, label and relationship, since they are
				// stored in it.
				getMixed().clear();
				return;
			case 1:
				setLinkTarget((Artifact)null);
				return;
			case 2:
				setLabel(LABEL_EDEFAULT);
				return;
			case 3:
				setRelationship(RELATIONSHIP_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return mixed != null && !mixed.isEmpty();
			case 1:
				return getLinkTarget() != null;
			case 2:
				// With a null default, the label counts as set whenever it is non-null; the
				// relationship below uses the same test.
				return LABEL_EDEFAULT == null ? getLabel() != null : !LABEL_EDEFAULT.equals(getLabel());
			case 3:
				return RELATIONSHIP_EDEFAULT == null ? getRelationship() != null : !RELATIONSHIP_EDEFAULT.equals(getRelationship());
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Only mixed is printed, and it already carries the target, label and relationship.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

		
	/**
	 * Replaces the contents of hasLinks with one HasLink per rich-text link, each wrapping a new
	 * Link whose target is a fresh Artifact holding the link's href as its URI. For example, two
	 * input links leave exactly two HasLink entries, in the same order, whatever hasLinks held
	 * before.
	 */
	static public void transformLinksToRDF(EList<com.ibm.rdm.richtext.model.Link> linksList, EList<HasLink> hasLinks) {
		hasLinks.clear();
		for (com.ibm.rdm.richtext.model.Link link : linksList) {
			
			HasLink hasLink = RrmFactory.eINSTANCE.createHasLink();
			Link rdfLink = RrmFactory.eINSTANCE.createLink();
			Artifact artifact= CollectionFactory.eINSTANCE.createArtifact();
			artifact.setUri(link.getHref());
			rdfLink.setLinkTarget(artifact);
			rdfLink.setLabel(link.getTitle());
			rdfLink.setRelationship(link.getRelationship());
			hasLink.setLink(rdfLink);
						
			hasLinks.add(hasLink);			
		}
	}
	
	/**
	 * Reverse of transformLinksToRDF: rebuilds linksList from hasLinks, copying the target URI to
	 * href, the label to title and the relationship across. Each HasLink must have a link with a
	 * non-null target, since both are dereferenced without checks.
	 */
	static public void transformLinksFromRDF(EList<HasLink> hasLinks, EList<com.ibm.rdm.richtext.model.Link> linksList) {
		linksList.clear();
		for (HasLink hasLink : hasLinks) {
			Link link = hasLink.getLink();
			com.ibm.rdm.richtext.model.Link richtextLink = RichtextFactory.eINSTANCE.createLink();
			richtextLink.setHref(link.getLinkTarget().getUri());
			richtextLink.setTitle(link.getLabel());
			richtextLink.setRelationship(link.getRelationship());
			linksList.add(richtextLink);
		}

	}	
} //LinkImpl
