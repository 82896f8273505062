/*
 * Gives a container one ordered, lazily created list of flow children and exposes it three ways:
 * as the plain children list, as a mixed feature map in which text runs read as text entries, and
 * as a children-group feature map. Both feature maps are new wrappers over that same list on each
 * call, so edits through any of the views land in the one list. The reflective accessors dispatch
 * on the feature ID to these views, and eContents reports only the children feature.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.MixedContainer;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EContentsEList;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

public abstract class MixedContainerImpl extends FlowContainerImpl
		implements MixedContainer {

	protected MixedContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.MIXED_CONTAINER;
	}

	/**
	 * The children list, which also backs the mixed and children group
	 * feature maps.
	 */
	EList mixed;

	/**
	 * Strings added on the DocumentRoot text feature are converted to text
	 * runs; text runs are read back as text entries.
	 */
	public FeatureMap getMixed() {
		// Built anew on each call over getChildren(), which also forces the children list to be
		// created.
		return new MixedForwardingFeatureMap(this, RichtextPackage.MIXED_CONTAINER__MIXED, getChildren());
	}

	public FeatureMap getChildrenGroup() {
		return new ForwardingBasicFeatureMap(this, RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP,
				getChildren());
	}

	public EList<FlowType> getChildren() {
		// Created on first use, so a container that is never touched carries no list; all three
		// views share this single instance.
		if (mixed == null)
			mixed = new FlowTypeContainerList(this, RichtextPackage.MIXED_CONTAINER__CHILDREN);
		return mixed;
	}

	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case RichtextPackage.MIXED_CONTAINER__MIXED:
			return ((InternalEList)getMixed()).basicRemove(otherEnd, msgs);
		case RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP:
			return ((InternalEList)getChildrenGroup()).basicRemove(otherEnd, msgs);
	
		case RichtextPackage.MIXED_CONTAINER__CHILDREN:
			return ((InternalEList)getChildren()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case RichtextPackage.MIXED_CONTAINER__MIXED:
			// With coreType set, the raw feature map is returned; otherwise its list wrapper is
			// returned, as the reflective API expects.
			if (coreType) return getMixed();
			return ((FeatureMap.Internal)getMixed()).getWrapper();
		case RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP:
			if (coreType) return getChildrenGroup();
			return ((FeatureMap.Internal)getChildrenGroup()).getWrapper();
		case RichtextPackage.MIXED_CONTAINER__CHILDREN:
			return getChildren();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case RichtextPackage.MIXED_CONTAINER__MIXED:
			((FeatureMap.Internal)getMixed()).set(newValue);
			return;
		case RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP:
			((FeatureMap.Internal)getChildrenGroup()).set(newValue);
			return;
		case RichtextPackage.MIXED_CONTAINER__CHILDREN:
			// Clearing first makes the set a full replacement; the cast assumes a collection of
			// flow types, and any other value fails with a ClassCastException.
			getChildren().clear();
			getChildren().addAll((Collection<? extends FlowType>)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	
	public void eUnset(int featureID) {
		switch (featureID) {
		case RichtextPackage.MIXED_CONTAINER__MIXED:
			getMixed().clear();
			return;
		case RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP:
			getChildrenGroup().clear();
			return;
		case RichtextPackage.MIXED_CONTAINER__CHILDREN:
			getChildren().clear();
			return;
		}
		super.eUnset(featureID);
	}

	
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case RichtextPackage.MIXED_CONTAINER__MIXED:
			// Reads the field directly so that the check does not create the list; a null list and
			// an empty list both count as unset.
			return mixed != null && !mixed.isEmpty();
		case RichtextPackage.MIXED_CONTAINER__CHILDREN_GROUP:
			// Unlike the mixed case, this case and the next go through getters and so create the
			// children list if it is missing.
			return !getChildrenGroup().isEmpty();
		case RichtextPackage.MIXED_CONTAINER__CHILDREN:
			return !getChildren().isEmpty();
		}
		return super.eIsSet(featureID);
	}

	
	public String toString() {
		if (eIsProxy()) return super.toString();
	
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: "); //$NON-NLS-1$
		// Prints the children list held in this field, or null if the list was never created.
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

	
	public EList<EObject> eContents() {
		// Built once and cached in the object's properties; listing only the children feature
		// keeps each child from appearing a second time through the feature-map views.
		EList<EObject> result = eProperties().getEContents();
		if (result == null) {
			result =(EList)new EContentsEList(this, new EStructuralFeature[] {
				RichtextPackage.Literals.MIXED_CONTAINER__CHILDREN
			});
			eBasicProperties().setEContents(result);
		}
		return result;
	}

}
