/*
 * Implements the requirement model's document root. Its Mixed feature map is the single store for
 * the ManagedRequirement and Requirement children, and two string-to-string maps, built on first
 * use, hold namespace prefixes and schema locations. The typed getters and setters for the two
 * children read and write entries in that feature map rather than fields of their own. The
 * reflective eGet, eSet, eUnset, eIsSet and eInverseRemove switch on the feature IDs declared in
 * RequirementPackage and pass any other ID to the superclass.
 */
package com.ibm.rdm.requirement.impl;

import com.ibm.rdm.requirement.DocumentRoot;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementPackage;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.impl.FlatEObjectImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.requirement.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.DocumentRootImpl#getManagedRequirement <em>Managed Requirement</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.impl.DocumentRootImpl#getRequirement <em>Requirement</em>}</li>
 * </ul>
 */
public class DocumentRootImpl extends FlatEObjectImpl implements DocumentRoot {
	/**
   * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
   * @see #getMixed()
   */
  protected FeatureMap mixed;

  /**
   * The cached value of the '{@link #getXMLNSPrefixMap() <em>XMLNS Prefix Map</em>}' map.
   * @see #getXMLNSPrefixMap()
   */
  protected EMap<String, String> xMLNSPrefixMap;

  /**
   * The cached value of the '{@link #getXSISchemaLocation() <em>XSI Schema Location</em>}' map.
   * @see #getXSISchemaLocation()
   */
  protected EMap<String, String> xSISchemaLocation;

  /**
   * Protected, so code outside the package and its subclasses cannot construct a root directly.
   */
  protected DocumentRootImpl() {
		super();
	}

  @Override
  protected EClass eStaticClass() {
		// The literal is read from RequirementPackage.eINSTANCE, so the package is initialized
		// before any root can report its metaclass.
		return RequirementPackage.Literals.DOCUMENT_ROOT;
	}

  public FeatureMap getMixed() {
		if (mixed == null) {
			// Created on first access; the feature ID DOCUMENT_ROOT__MIXED (0) ties the map to
			// this owner's Mixed feature for notifications.
			mixed = new BasicFeatureMap(this, RequirementPackage.DOCUMENT_ROOT__MIXED);
		}
		return mixed;
	}

  public EMap<String, String> getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			// Each entry is an EStringToStringMapEntryImpl; the map stays null until first
			// requested, which eIsSet relies on to report an untouched map as unset without
			// allocating it.
			xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		}
		return xMLNSPrefixMap;
	}

  public EMap<String, String> getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		}
		return xSISchemaLocation;
	}

  public ManagedRequirement getManagedRequirement() {
		// Looks up the entry stored under this feature in the mixed map, returning null when there
		// is none; the cast relies on only ManagedRequirement values being stored under that
		// feature.
		return (ManagedRequirement)getMixed().get(RequirementPackage.Literals.DOCUMENT_ROOT__MANAGED_REQUIREMENT, true);
	}

  public NotificationChain basicSetManagedRequirement(ManagedRequirement newManagedRequirement, NotificationChain msgs) {
		// Adds the child without firing notifications itself and returns the chain, so the caller
		// decides when to dispatch; eInverseRemove passes null here to drop the child.
		return ((FeatureMap.Internal)getMixed()).basicAdd(RequirementPackage.Literals.DOCUMENT_ROOT__MANAGED_REQUIREMENT, newManagedRequirement, msgs);
	}

  /**
   * Both children live in the same mixed map, so replacing this one leaves any Requirement entry
   * in place.
   */
  public void setManagedRequirement(ManagedRequirement newManagedRequirement) {
		((FeatureMap.Internal)getMixed()).set(RequirementPackage.Literals.DOCUMENT_ROOT__MANAGED_REQUIREMENT, newManagedRequirement);
	}

  public Requirement getRequirement() {
		return (Requirement)getMixed().get(RequirementPackage.Literals.DOCUMENT_ROOT__REQUIREMENT, true);
	}

  public NotificationChain basicSetRequirement(Requirement newRequirement, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RequirementPackage.Literals.DOCUMENT_ROOT__REQUIREMENT, newRequirement, msgs);
	}

  public void setRequirement(Requirement newRequirement) {
		((FeatureMap.Internal)getMixed()).set(RequirementPackage.Literals.DOCUMENT_ROOT__REQUIREMENT, newRequirement);
	}

  /**
   * Called when a contained object is detached from this root: list and map features remove it
   * from their collection, while the two single children are cleared by a basic set to null.
   */
  @Override
  public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RequirementPackage.DOCUMENT_ROOT__MIXED:
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case RequirementPackage.DOCUMENT_ROOT__MANAGED_REQUIREMENT:
				return basicSetManagedRequirement(null, msgs);
			case RequirementPackage.DOCUMENT_ROOT__REQUIREMENT:
				return basicSetRequirement(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RequirementPackage.DOCUMENT_ROOT__MIXED:
				// With coreType true the raw FeatureMap is returned; otherwise its wrapper, the
				// form reflective clients expect.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				// Likewise the EMap itself for core access, or its java.util.Map view for everyone
				// else.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case RequirementPackage.DOCUMENT_ROOT__MANAGED_REQUIREMENT:
				return getManagedRequirement();
			case RequirementPackage.DOCUMENT_ROOT__REQUIREMENT:
				return getRequirement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

  /**
   * Unchecked because newValue arrives as an untyped Object and is handed straight to the
   * collection's set.
   */
  @SuppressWarnings("unchecked")
	@Override
  public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RequirementPackage.DOCUMENT_ROOT__MIXED:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case RequirementPackage.DOCUMENT_ROOT__MANAGED_REQUIREMENT:
				setManagedRequirement((ManagedRequirement)newValue);
				return;
			case RequirementPackage.DOCUMENT_ROOT__REQUIREMENT:
				setRequirement((Requirement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

  @Override
  public void eUnset(int featureID) {
		// Lists and maps are emptied rather than nulled, and the two children are set to null,
		// which removes their mixed-map entries.
		switch (featureID) {
			case RequirementPackage.DOCUMENT_ROOT__MIXED:
				getMixed().clear();
				return;
			case RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				getXMLNSPrefixMap().clear();
				return;
			case RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				getXSISchemaLocation().clear();
				return;
			case RequirementPackage.DOCUMENT_ROOT__MANAGED_REQUIREMENT:
				setManagedRequirement((ManagedRequirement)null);
				return;
			case RequirementPackage.DOCUMENT_ROOT__REQUIREMENT:
				setRequirement((Requirement)null);
				return;
		}
		super.eUnset(featureID);
	}

  @Override
  public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RequirementPackage.DOCUMENT_ROOT__MIXED:
				// The three collection features read the fields directly so that checking never
				// creates them; an allocated but empty collection still counts as unset.
				return mixed != null && !mixed.isEmpty();
			case RequirementPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case RequirementPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case RequirementPackage.DOCUMENT_ROOT__MANAGED_REQUIREMENT:
				// Unlike the checks above, this goes through the getter, which allocates the mixed
				// map if it was still null.
				return getManagedRequirement() != null;
			case RequirementPackage.DOCUMENT_ROOT__REQUIREMENT:
				return getRequirement() != null;
		}
		return super.eIsSet(featureID);
	}

  @Override
  public String toString() {
		// A proxy prints only the superclass text, since its features are not loaded.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// Only the mixed map is printed; it shows as null if nothing has accessed it yet.
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
