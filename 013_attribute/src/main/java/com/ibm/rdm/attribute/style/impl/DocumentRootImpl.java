/*
 * Represents the root of an XML document whose top-level element is one of five style types.
 * Everything is kept in one feature map of mixed content, plus two string-to-string maps for
 * namespace prefixes and schema locations. The five style accessors read and write entries of that
 * mixed map rather than fields of their own, so setting one replaces that feature's entry in the
 * map. All three collections are created lazily on the first getter call and stored through the
 * virtual-value mechanism, which keeps values in eVirtualValues and presence bits in
 * eVirtualIndexBits0. The reflective eGet, eSet, eUnset, eIsSet and eInverseRemove switch on
 * feature IDs, delegate to the typed accessors and pass any other ID to the superclass.
 */
package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.DocumentRoot;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StylePackage;
import com.ibm.rdm.attribute.style.ValidContentType;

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
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getAttributeGroupStyle <em>Attribute Group Style</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getAttributeStyle <em>Attribute Style</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getEnumerationAttributeStyle <em>Enumeration Attribute Style</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getEnumerationLiteralStyle <em>Enumeration Literal Style</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.DocumentRootImpl#getValidContentType <em>Valid Content Type</em>}</li>
 * </ul>
 * </p>
 */
public class DocumentRootImpl extends FlatEObjectImpl implements
		DocumentRoot {
	/**
	 * The "eVirtual" Object array
	 */
	protected Object[] eVirtualValues;

	/**
	 * The "eVirtual" integer bit mask "isSet"
	 */
	protected int eVirtualIndexBits0;

	protected DocumentRootImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// The reflective methods below describe this EClass, and the DOCUMENT_ROOT__* constants
		// their switches test are its feature IDs.
		return StylePackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Creates the mixed feature map on the first call and stores it in a virtual slot. Later calls
	 * return that same instance, so every style accessor below shares one map.
	 */
	public FeatureMap getMixed() {
		FeatureMap mixed = (FeatureMap)eVirtualGet(StylePackage.DOCUMENT_ROOT__MIXED);
		if ( mixed == null ) {
			// The map is owned by this object under the MIXED feature ID, so changes made through
			// it are reported as changes to that feature of this root.
			eVirtualSet(StylePackage.DOCUMENT_ROOT__MIXED, mixed = new BasicFeatureMap(this, StylePackage.DOCUMENT_ROOT__MIXED));
		}
		return mixed;
	}

	/**
	 * Uses the same lazy pattern as getMixed. The prefix map is an EcoreEMap of
	 * EStringToStringMapEntryImpl entries owned by this object under XMLNS_PREFIX_MAP, and it is
	 * created only when first asked for.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		EMap<String, String> xmlnsPrefixMap = (EMap<String, String>)eVirtualGet(StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		if ( xmlnsPrefixMap == null ) {
			eVirtualSet(StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP, xmlnsPrefixMap = new EcoreEMap<String, String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, (InternalEObject)this, StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP));
		}
		return xmlnsPrefixMap;
	}

	/**
	 * Built exactly like the prefix map but under its own feature ID and in its own virtual slot,
	 * so the two maps never share storage.
	 */
	public EMap<String, String> getXSISchemaLocation() {
		EMap<String, String> xsiSchemaLocation = (EMap<String, String>)eVirtualGet(StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		if ( xsiSchemaLocation == null ) {
			eVirtualSet(StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION, xsiSchemaLocation = new EcoreEMap<String, String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, (InternalEObject)this, StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION));
		}
		return xsiSchemaLocation;
	}

	/**
	 * Reads the style element out of the mixed map rather than from a field. The true argument
	 * asks the map to resolve a proxy before returning, and the result is null when the map holds
	 * no entry for this feature.
	 */
	public AttributeGroupStyle getAttributeGroupStyle() {
		return (AttributeGroupStyle)getMixed().get(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE, true);
	}

	/**
	 * Adds the value as an entry of the mixed map without dispatching notifications, chaining them
	 * into msgs for the caller to dispatch. eInverseRemove calls it with null to drop the element.
	 */
	public NotificationChain basicSetAttributeGroupStyle(AttributeGroupStyle newAttributeGroupStyle, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE, newAttributeGroupStyle, msgs);
	}

	/**
	 * Replaces this feature's entry in the mixed map and notifies at once. The other four style
	 * setters follow the same pattern with their own feature literal.
	 */
	public void setAttributeGroupStyle(AttributeGroupStyle newAttributeGroupStyle) {
		((FeatureMap.Internal)getMixed()).set(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE, newAttributeGroupStyle);
	}

	/**
	 * As with every style getter, reading goes through getMixed(), so even a read creates the
	 * empty mixed map if none exists yet.
	 */
	public AttributeStyle getAttributeStyle() {
		return (AttributeStyle)getMixed().get(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_STYLE, true);
	}

	public NotificationChain basicSetAttributeStyle(AttributeStyle newAttributeStyle, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_STYLE, newAttributeStyle, msgs);
	}

	public void setAttributeStyle(AttributeStyle newAttributeStyle) {
		((FeatureMap.Internal)getMixed()).set(StylePackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_STYLE, newAttributeStyle);
	}

	public EnumerationAttributeStyle getEnumerationAttributeStyle() {
		return (EnumerationAttributeStyle)getMixed().get(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE, true);
	}

	public NotificationChain basicSetEnumerationAttributeStyle(EnumerationAttributeStyle newEnumerationAttributeStyle, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE, newEnumerationAttributeStyle, msgs);
	}

	public void setEnumerationAttributeStyle(EnumerationAttributeStyle newEnumerationAttributeStyle) {
		((FeatureMap.Internal)getMixed()).set(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE, newEnumerationAttributeStyle);
	}

	public EnumerationLiteralStyle getEnumerationLiteralStyle() {
		return (EnumerationLiteralStyle)getMixed().get(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE, true);
	}

	public NotificationChain basicSetEnumerationLiteralStyle(EnumerationLiteralStyle newEnumerationLiteralStyle, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE, newEnumerationLiteralStyle, msgs);
	}

	public void setEnumerationLiteralStyle(EnumerationLiteralStyle newEnumerationLiteralStyle) {
		((FeatureMap.Internal)getMixed()).set(StylePackage.Literals.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE, newEnumerationLiteralStyle);
	}

	public ValidContentType getValidContentType() {
		return (ValidContentType)getMixed().get(StylePackage.Literals.DOCUMENT_ROOT__VALID_CONTENT_TYPE, true);
	}

	public NotificationChain basicSetValidContentType(ValidContentType newValidContentType, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(StylePackage.Literals.DOCUMENT_ROOT__VALID_CONTENT_TYPE, newValidContentType, msgs);
	}

	public void setValidContentType(ValidContentType newValidContentType) {
		((FeatureMap.Internal)getMixed()).set(StylePackage.Literals.DOCUMENT_ROOT__VALID_CONTENT_TYPE, newValidContentType);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Called when a contained object leaves this root. List-backed features remove it from
		// their list, and style features clear their map entry through the basicSet methods with
		// null. Notifications are chained into msgs, not sent here.
		switch (featureID) {
			case StylePackage.DOCUMENT_ROOT__MIXED:
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE:
				return basicSetAttributeGroupStyle(null, msgs);
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_STYLE:
				return basicSetAttributeStyle(null, msgs);
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE:
				return basicSetEnumerationAttributeStyle(null, msgs);
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE:
				return basicSetEnumerationLiteralStyle(null, msgs);
			case StylePackage.DOCUMENT_ROOT__VALID_CONTENT_TYPE:
				return basicSetValidContentType(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case StylePackage.DOCUMENT_ROOT__MIXED:
				// Callers asking for the core type get the FeatureMap itself; others get its
				// wrapper view.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				// With coreType the EMap of entry objects is returned; otherwise the java.util.Map
				// view from map() is returned. The schema-location case below follows the same
				// rule.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE:
				return getAttributeGroupStyle();
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_STYLE:
				return getAttributeStyle();
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE:
				return getEnumerationAttributeStyle();
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE:
				return getEnumerationLiteralStyle();
			case StylePackage.DOCUMENT_ROOT__VALID_CONTENT_TYPE:
				return getValidContentType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// The mixed content is replaced as a whole by the entries of newValue.
			case StylePackage.DOCUMENT_ROOT__MIXED:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE:
				setAttributeGroupStyle((AttributeGroupStyle)newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_STYLE:
				setAttributeStyle((AttributeStyle)newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE:
				setEnumerationAttributeStyle((EnumerationAttributeStyle)newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE:
				setEnumerationLiteralStyle((EnumerationLiteralStyle)newValue);
				return;
			case StylePackage.DOCUMENT_ROOT__VALID_CONTENT_TYPE:
				setValidContentType((ValidContentType)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			// Unsetting a collection clears it but keeps the instance. Unsetting a style feature
			// sets its map entry to null instead.
			case StylePackage.DOCUMENT_ROOT__MIXED:
				getMixed().clear();
				return;
			case StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				getXMLNSPrefixMap().clear();
				return;
			case StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				getXSISchemaLocation().clear();
				return;
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE:
				setAttributeGroupStyle((AttributeGroupStyle)null);
				return;
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_STYLE:
				setAttributeStyle((AttributeStyle)null);
				return;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE:
				setEnumerationAttributeStyle((EnumerationAttributeStyle)null);
				return;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE:
				setEnumerationLiteralStyle((EnumerationLiteralStyle)null);
				return;
			case StylePackage.DOCUMENT_ROOT__VALID_CONTENT_TYPE:
				setValidContentType((ValidContentType)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case StylePackage.DOCUMENT_ROOT__MIXED:
				// Reads the virtual slot directly instead of calling getMixed(), so checking isSet
				// never allocates an empty map. A missing map and an empty map both count as
				// unset.
				FeatureMap mixed = (FeatureMap)eVirtualGet(StylePackage.DOCUMENT_ROOT__MIXED);
				return mixed != null && !mixed.isEmpty();
			case StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				EMap<String, String> xmlnsPrefixMap = (EMap<String, String>)eVirtualGet(StylePackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
				return xmlnsPrefixMap != null && !xmlnsPrefixMap.isEmpty();
			case StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				EMap<String, String> xsiSchemaLocation = (EMap<String, String>)eVirtualGet(StylePackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
				return xsiSchemaLocation != null && !xsiSchemaLocation.isEmpty();
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE:
				// A style feature counts as set only while the mixed map holds a non-null value
				// for it. Unlike the collection cases, this goes through the getter and so can
				// create the mixed map.
				return getAttributeGroupStyle() != null;
			case StylePackage.DOCUMENT_ROOT__ATTRIBUTE_STYLE:
				return getAttributeStyle() != null;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE:
				return getEnumerationAttributeStyle() != null;
			case StylePackage.DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE:
				return getEnumerationLiteralStyle() != null;
			case StylePackage.DOCUMENT_ROOT__VALID_CONTENT_TYPE:
				return getValidContentType() != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Storage hooks for the inherited virtual-value mechanism: this array holds the values of the
	 * features that have been given a slot.
	 */
	protected Object[] eVirtualValues() {
		return eVirtualValues;
	}
	protected void eSetVirtualValues(Object[] newValues) {
		this.eVirtualValues = newValues;
	}
	/**
	 * Only one bit-mask word exists, so offset 0 is the only valid index and any other offset
	 * throws IndexOutOfBoundsException.
	 */
	protected int eVirtualIndexBits(int offset) {
		switch (offset) {
			case 0: return eVirtualIndexBits0;
			default: throw new IndexOutOfBoundsException();
		}
	}
	/**
	 * Writes go to the same single word, under the same rule that any offset other than 0 throws.
	 */
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
			case 0:
				this.eVirtualIndexBits0 = newIndexBits;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public String toString() {
		// A proxy falls back to the base string, so no mixed content is read from an unresolved
		// object.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// Reads the slot directly, so printing never creates the map and shows null when it was
		// never created.
		result.append(eVirtualGet(StylePackage.DOCUMENT_ROOT__MIXED));
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
