/*
 * Backs the attribute model's document root with EMF virtual-feature storage. The mixed feature
 * map and the two string-to-string maps sit in virtual slots 0, 1 and 2, and each is created the
 * first time its getter runs. The ten element features, IDs 3 through 12, have no storage of their
 * own: each getter, setter and basicSet method reads or writes an entry in the mixed map. That
 * means getMixed has to be able to build the map before any of them can work. The reflective eGet,
 * eSet, eUnset, eIsSet and eInverseRemove switch on the same IDs, route to those accessors and
 * hand any other ID to the superclass.
 */
package com.ibm.rdm.attribute.impl;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.CollectionAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.DocumentRoot;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.FloatAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;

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
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getAttributeGroup <em>Attribute Group</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getBooleanAttribute <em>Boolean Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getCollectionAttribute <em>Collection Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getDateAttribute <em>Date Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getDecimalAttribute <em>Decimal Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getEnumerationAttribute <em>Enumeration Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getFloatAttribute <em>Float Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getIntegerAttribute <em>Integer Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getStringAttribute <em>String Attribute</em>}</li>
 * <li>{@link com.ibm.rdm.attribute.impl.DocumentRootImpl#getURIAttribute <em>URI Attribute</em>}</li>
 * </ul>
 * </p>
 */
public class DocumentRootImpl extends FlatEObjectImpl implements DocumentRoot {

	/**
	 * Storage for the values of the virtual features.
	 */
	protected Object[] eVirtualValues;

	/**
	 * Bits recording which virtual features have a slot in the value storage.
	 */
	protected int eVirtualIndexBits0;

	/**
	 * Allocates nothing; every container is built on demand by its getter, so a new root holds no
	 * values until something is read or written.
	 */
	protected DocumentRootImpl() {
	}

	/**
	 * Names the metaclass the EMF runtime uses for this object when no other eClass has been
	 * assigned; the feature IDs in the switches below are numbered against it.
	 */
	protected EClass eStaticClass() {
		return AttributePackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Returns the mixed map from slot 0, creating it on first use with this object as owner and
	 * feature ID 0, so changes to the map notify as changes to feature 0. Every element accessor
	 * calls this, so even a plain read of an element allocates the map.
	 */
	public FeatureMap getMixed() {
		// eVirtualGet(0) yields null while slot 0 has never been filled.
		FeatureMap mixed = (FeatureMap) eVirtualGet(0);
		if (mixed == null) {
			// The assignment inside the call both stores the new map in the slot and leaves the
			// local pointing at it for the return.
			eVirtualSet(0,
					mixed = new BasicFeatureMap(this, 0));
		}
		return mixed;
	}

	/**
	 * Builds the string-to-string map lazily in slot 1, using the same pattern as getMixed. Its
	 * entries are EStringToStringMapEntryImpl objects, and the (this, 1) owner and feature pair
	 * ties its notifications to feature 1.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		EMap<String, String> xMLNSPrefixMap = (EMap<String, String>) eVirtualGet(1);
		if (xMLNSPrefixMap == null) {
			eVirtualSet(
					1,
					xMLNSPrefixMap = new EcoreEMap<String, String>(
							EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY,
							EStringToStringMapEntryImpl.class, this,
							1));
		}
		return xMLNSPrefixMap;
	}

	/**
	 * Same lazy pattern for slot 2, owned as feature 2.
	 */
	public EMap<String, String> getXSISchemaLocation() {
		EMap<String, String> xSISchemaLocation = (EMap<String, String>) eVirtualGet(2);
		if (xSISchemaLocation == null) {
			eVirtualSet(
					2,
					xSISchemaLocation = new EcoreEMap<String, String>(
							EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY,
							EStringToStringMapEntryImpl.class, this,
							2));
		}
		return xSISchemaLocation;
	}

	/**
	 * Feature ID 3. Looks up this element's entry in the mixed map, where true asks the map to
	 * resolve proxies; the result is null while the map holds no entry for it.
	 */
	public AttributeGroup getAttributeGroup() {
		return (AttributeGroup) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP, true);
	}

	/**
	 * Changes the entry without dispatching a notification itself: the notification is added to
	 * msgs, and the caller must dispatch the returned chain.
	 */
	public NotificationChain basicSetAttributeGroup(
			AttributeGroup newAttributeGroup, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP,
				newAttributeGroup, msgs);
	}

	/**
	 * Replaces the element entry through the mixed map, which sends its own notifications. The
	 * nine element groups below follow the same get, basicSet and set pattern and differ only in
	 * the feature literal.
	 */
	public void setAttributeGroup(AttributeGroup newAttributeGroup) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP,
				newAttributeGroup);
	}

	/**
	 * Feature ID 4 in the reflective switches below.
	 */
	public BooleanAttribute getBooleanAttribute() {
		return (BooleanAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetBooleanAttribute(
			BooleanAttribute newBooleanAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE,
				newBooleanAttribute, msgs);
	}

	public void setBooleanAttribute(BooleanAttribute newBooleanAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__BOOLEAN_ATTRIBUTE,
				newBooleanAttribute);
	}

	/**
	 * Feature ID 5 in the reflective switches below.
	 */
	public CollectionAttribute getCollectionAttribute() {
		return (CollectionAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__COLLECTION_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetCollectionAttribute(
			CollectionAttribute newCollectionAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed())
				.basicAdd(
						AttributePackage.Literals.DOCUMENT_ROOT__COLLECTION_ATTRIBUTE,
						newCollectionAttribute, msgs);
	}

	public void setCollectionAttribute(
			CollectionAttribute newCollectionAttribute) {
		((FeatureMap.Internal) getMixed())
				.set(AttributePackage.Literals.DOCUMENT_ROOT__COLLECTION_ATTRIBUTE,
						newCollectionAttribute);
	}

	/**
	 * Feature ID 6 in the reflective switches below.
	 */
	public DateAttribute getDateAttribute() {
		return (DateAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__DATE_ATTRIBUTE, true);
	}

	public NotificationChain basicSetDateAttribute(
			DateAttribute newDateAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__DATE_ATTRIBUTE,
				newDateAttribute, msgs);
	}

	public void setDateAttribute(DateAttribute newDateAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__DATE_ATTRIBUTE,
				newDateAttribute);
	}

	/**
	 * Feature ID 7 in the reflective switches below.
	 */
	public DecimalAttribute getDecimalAttribute() {
		return (DecimalAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__DECIMAL_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetDecimalAttribute(
			DecimalAttribute newDecimalAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__DECIMAL_ATTRIBUTE,
				newDecimalAttribute, msgs);
	}

	public void setDecimalAttribute(DecimalAttribute newDecimalAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__DECIMAL_ATTRIBUTE,
				newDecimalAttribute);
	}

	/**
	 * Feature ID 8 in the reflective switches below.
	 */
	public EnumerationAttribute getEnumerationAttribute() {
		return (EnumerationAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetEnumerationAttribute(
			EnumerationAttribute newEnumerationAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed())
				.basicAdd(
						AttributePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE,
						newEnumerationAttribute, msgs);
	}

	public void setEnumerationAttribute(
			EnumerationAttribute newEnumerationAttribute) {
		((FeatureMap.Internal) getMixed())
				.set(AttributePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE,
						newEnumerationAttribute);
	}

	/**
	 * Feature ID 9 in the reflective switches below.
	 */
	public FloatAttribute getFloatAttribute() {
		return (FloatAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__FLOAT_ATTRIBUTE, true);
	}

	public NotificationChain basicSetFloatAttribute(
			FloatAttribute newFloatAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__FLOAT_ATTRIBUTE,
				newFloatAttribute, msgs);
	}

	public void setFloatAttribute(FloatAttribute newFloatAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__FLOAT_ATTRIBUTE,
				newFloatAttribute);
	}

	/**
	 * Feature ID 10 in the reflective switches below.
	 */
	public IntegerAttribute getIntegerAttribute() {
		return (IntegerAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__INTEGER_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetIntegerAttribute(
			IntegerAttribute newIntegerAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__INTEGER_ATTRIBUTE,
				newIntegerAttribute, msgs);
	}

	public void setIntegerAttribute(IntegerAttribute newIntegerAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__INTEGER_ATTRIBUTE,
				newIntegerAttribute);
	}

	/**
	 * Feature ID 11 in the reflective switches below.
	 */
	public StringAttribute getStringAttribute() {
		return (StringAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__STRING_ATTRIBUTE,
				true);
	}

	public NotificationChain basicSetStringAttribute(
			StringAttribute newStringAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__STRING_ATTRIBUTE,
				newStringAttribute, msgs);
	}

	public void setStringAttribute(StringAttribute newStringAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__STRING_ATTRIBUTE,
				newStringAttribute);
	}

	/**
	 * Feature ID 12, the last ID this class handles itself.
	 */
	public URIAttribute getURIAttribute() {
		return (URIAttribute) getMixed().get(
				AttributePackage.Literals.DOCUMENT_ROOT__URI_ATTRIBUTE, true);
	}

	public NotificationChain basicSetURIAttribute(
			URIAttribute newURIAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal) getMixed()).basicAdd(
				AttributePackage.Literals.DOCUMENT_ROOT__URI_ATTRIBUTE,
				newURIAttribute, msgs);
	}

	public void setURIAttribute(URIAttribute newURIAttribute) {
		((FeatureMap.Internal) getMixed()).set(
				AttributePackage.Literals.DOCUMENT_ROOT__URI_ATTRIBUTE,
				newURIAttribute);
	}

	/**
	 * Called by the EMF runtime to detach otherEnd from the given feature. IDs 0 to 2 remove it
	 * from their container, and IDs 3 to 12 clear the element through its basicSet method.
	 * Notifications are gathered in msgs, which is returned for the caller to dispatch.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 0:
			// The containers here are lists underneath, so the InternalEList cast holds;
			// basicRemove removes without starting another inverse update on otherEnd.
			return ((InternalEList<?>) getMixed()).basicRemove(otherEnd, msgs);
		case 1:
			return ((InternalEList<?>) getXMLNSPrefixMap()).basicRemove(
					otherEnd, msgs);
		case 2:
			return ((InternalEList<?>) getXSISchemaLocation()).basicRemove(
					otherEnd, msgs);
		case 3:
			// Each element case passes null to its basicSet method, which empties that feature's
			// entry while the mixed map itself stays.
			return basicSetAttributeGroup(null, msgs);
		case 4:
			return basicSetBooleanAttribute(null, msgs);
		case 5:
			return basicSetCollectionAttribute(null, msgs);
		case 6:
			return basicSetDateAttribute(null, msgs);
		case 7:
			return basicSetDecimalAttribute(null, msgs);
		case 8:
			return basicSetEnumerationAttribute(null, msgs);
		case 9:
			return basicSetFloatAttribute(null, msgs);
		case 10:
			return basicSetIntegerAttribute(null, msgs);
		case 11:
			return basicSetStringAttribute(null, msgs);
		case 12:
			return basicSetURIAttribute(null, msgs);
		// IDs outside 0 to 12 belong to the superclass.
		default:
			return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	/**
	 * With coreType true, the raw containers come back. With false, generic clients get views
	 * instead: the feature map's wrapper and plain java.util.Map views of the two EMaps. resolve
	 * is not consulted; the element getters always resolve.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			if (coreType)
				return getMixed();
			// The wrapper, rather than the map itself, is what non-core callers get for the mixed
			// feature.
			return ((FeatureMap.Internal) getMixed()).getWrapper();
		case 1:
			if (coreType)
				return getXMLNSPrefixMap();
			else
				return getXMLNSPrefixMap().map();
		case 2:
			if (coreType)
				return getXSISchemaLocation();
			else
				return getXSISchemaLocation().map();
		case 3:
			return getAttributeGroup();
		case 4:
			return getBooleanAttribute();
		case 5:
			return getCollectionAttribute();
		case 6:
			return getDateAttribute();
		case 7:
			return getDecimalAttribute();
		case 8:
			return getEnumerationAttribute();
		case 9:
			return getFloatAttribute();
		case 10:
			return getIntegerAttribute();
		case 11:
			return getStringAttribute();
		case 12:
			return getURIAttribute();
		}
		// Reached only for IDs this switch does not cover.
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * For IDs 0 to 2, the existing container is kept and its contents are replaced by newValue, so
	 * newValue has to be a collection the container accepts. IDs 3 to 12 cast newValue to the
	 * element type, so a value of the wrong type throws ClassCastException.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 0:
			((FeatureMap.Internal) getMixed()).set(newValue);
			return;
		case 1:
			((EStructuralFeature.Setting) getXMLNSPrefixMap()).set(newValue);
			return;
		case 2:
			((EStructuralFeature.Setting) getXSISchemaLocation()).set(newValue);
			return;
		case 3:
			setAttributeGroup((AttributeGroup) newValue);
			return;
		case 4:
			setBooleanAttribute((BooleanAttribute) newValue);
			return;
		case 5:
			setCollectionAttribute((CollectionAttribute) newValue);
			return;
		case 6:
			setDateAttribute((DateAttribute) newValue);
			return;
		case 7:
			setDecimalAttribute((DecimalAttribute) newValue);
			return;
		case 8:
			setEnumerationAttribute((EnumerationAttribute) newValue);
			return;
		case 9:
			setFloatAttribute((FloatAttribute) newValue);
			return;
		case 10:
			setIntegerAttribute((IntegerAttribute) newValue);
			return;
		case 11:
			setStringAttribute((StringAttribute) newValue);
			return;
		case 12:
			setURIAttribute((URIAttribute) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Empties the three containers, first creating any that are absent because the getters
	 * allocate, and sets every element feature to null through its setter.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 0:
			getMixed().clear();
			return;
		case 1:
			getXMLNSPrefixMap().clear();
			return;
		case 2:
			getXSISchemaLocation().clear();
			return;
		case 3:
			setAttributeGroup((AttributeGroup) null);
			return;
		case 4:
			setBooleanAttribute((BooleanAttribute) null);
			return;
		case 5:
			setCollectionAttribute((CollectionAttribute) null);
			return;
		case 6:
			setDateAttribute((DateAttribute) null);
			return;
		case 7:
			setDecimalAttribute((DecimalAttribute) null);
			return;
		case 8:
			setEnumerationAttribute((EnumerationAttribute) null);
			return;
		case 9:
			setFloatAttribute((FloatAttribute) null);
			return;
		case 10:
			setIntegerAttribute((IntegerAttribute) null);
			return;
		case 11:
			setStringAttribute((StringAttribute) null);
			return;
		case 12:
			setURIAttribute((URIAttribute) null);
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * For IDs 0 to 2, reads the slot directly instead of calling the getter, so the check never
	 * allocates an empty container. An allocated but empty container also counts as unset: after
	 * eUnset(1) the map exists but is empty, and eIsSet(1) returns false.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			FeatureMap mixed = (FeatureMap) eVirtualGet(0);
			return mixed != null && !mixed.isEmpty();
		case 1:
			EMap<String, String> xMLNSPrefixMap = (EMap<String, String>) eVirtualGet(1);
			return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
		case 2:
			EMap<String, String> xSISchemaLocation = (EMap<String, String>) eVirtualGet(2);
			return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
		// Element checks go through the getters, so they can create the mixed map as a side
		// effect; a feature counts as set only when the map holds a non-null value for it.
		case 3:
			return getAttributeGroup() != null;
		case 4:
			return getBooleanAttribute() != null;
		case 5:
			return getCollectionAttribute() != null;
		case 6:
			return getDateAttribute() != null;
		case 7:
			return getDecimalAttribute() != null;
		case 8:
			return getEnumerationAttribute() != null;
		case 9:
			return getFloatAttribute() != null;
		case 10:
			return getIntegerAttribute() != null;
		case 11:
			return getStringAttribute() != null;
		case 12:
			return getURIAttribute() != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Hook the superclass uses to read the virtual value array; the superclass allocates and
	 * replaces the array, and this class only holds the reference.
	 */
	protected Object[] eVirtualValues() {
		return eVirtualValues;
	}

	/**
	 * Counterpart hook through which the superclass installs a new or resized array.
	 */
	protected void eSetVirtualValues(Object[] newVirtualValues) {
		eVirtualValues = newVirtualValues;
	}

	/**
	 * Each int of index bits covers 32 feature IDs, so the single field at offset 0 covers IDs 0
	 * to 31, enough for the 13 IDs here. Any other offset throws.
	 */
	protected int eVirtualIndexBits(int offset) {
		switch (offset) {
		case 0:
			return eVirtualIndexBits0;
		}
		// Reaching here means an offset beyond the one int this class keeps.
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Write counterpart of eVirtualIndexBits, with the same single-offset rule.
	 */
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
		case 0:
			eVirtualIndexBits0 = newIndexBits;
			return;
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Proxies return only the superclass text; other objects add the mixed map's contents.
	 */
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// Uses eVirtualGet rather than getMixed so printing never creates the map. A fresh root
		// prints "(mixed: null)", because StringBuffer appends null as that text.
		result.append(eVirtualGet(0));
		result.append(')');
		return result.toString();
	}

} // DocumentRootImpl
