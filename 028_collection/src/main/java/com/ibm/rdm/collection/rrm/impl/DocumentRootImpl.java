/*
 * Implements the document root of the rrm model as an EMF object whose element and string features
 * are kept as entries in one lazily created feature map, mixed, rather than in separate fields.
 * Each typed getter reads its entry from that map, each setter replaces it through
 * FeatureMap.Internal, and each basicSet method adds an entry with basicAdd so that eInverseRemove
 * can clear a child that is leaving. The namespace prefix map and the schema location map are
 * separate lazily created string-to-string EMaps. The reflective eGet, eSet, eUnset and eIsSet
 * switch on the RrmPackage feature IDs, route each ID to these typed methods, and hand any other
 * ID to EObjectImpl.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.AttributeGroup;
import com.ibm.rdm.collection.rrm.DocumentRoot;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.collection.rrm.Link;
import com.ibm.rdm.collection.rrm.RrmPackage;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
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
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getAttribute <em>Attribute</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getAttributeGroup <em>Attribute Group</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getHasAttribute <em>Has Attribute</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getHasAttributeGroup <em>Has Attribute Group</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getHasLink <em>Has Link</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getKey <em>Key</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getLink <em>Link</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getLinkTarget <em>Link Target</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getRelationship <em>Relationship</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.ibm.rdm.collection.rrm.impl.DocumentRootImpl#getValue <em>Value</em>}</li>
 * </ul>
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot {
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
	 * The default value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * @see #getKey()
	 */
	protected static final String KEY_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getRelationship() <em>Relationship</em>}' attribute.
	 * @see #getRelationship()
	 */
	protected static final String RELATIONSHIP_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @see #getType()
	 */
	protected static final String TYPE_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getValue() <em>Value</em>}' attribute.
	 * @see #getValue()
	 */
	protected static final String VALUE_EDEFAULT = null;

	/**
	 * Protected, so only this package and subclasses can call it. No collection is built here,
	 * because each one is created on first use by its getter.
	 */
	protected DocumentRootImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// The EClass returned here is the one whose feature IDs the switch statements below are
		// numbered against.
		return RrmPackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Creates the feature map on first call, owned by this object under the MIXED feature ID so
	 * its changes are reported as changes of that feature. Every element and string accessor below
	 * goes through this method, so the first such call, even a read, allocates the map.
	 */
	public FeatureMap getMixed() {
		if (mixed == null) {
			mixed = new BasicFeatureMap(this, RrmPackage.DOCUMENT_ROOT__MIXED);
		}
		return mixed;
	}

	/**
	 * Lazily builds an EcoreEMap whose entries are EStringToStringMapEntryImpl objects held under
	 * the XMLNS prefix feature. The map starts empty, and eIsSet treats an empty map as unset.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		}
		return xMLNSPrefixMap;
	}

	/**
	 * Built the same way as the prefix map but registered under the XSI schema location feature
	 * ID, so changes to it are reported under that feature.
	 */
	public EMap<String, String> getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		}
		return xSISchemaLocation;
	}

	/**
	 * Looks up the ATTRIBUTE entry in the mixed map with resolve set to true and casts it to
	 * Attribute. Returns null when the map holds no such entry.
	 */
	public Attribute getAttribute() {
		return (Attribute)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE, true);
	}

	/**
	 * basicAdd puts the entry in without the inverse add on the child and appends any notification
	 * to msgs, which the caller must dispatch. eInverseRemove calls this with null when the child
	 * is detached from this root.
	 */
	public NotificationChain basicSetAttribute(Attribute newAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE, newAttribute, msgs);
	}

	/**
	 * Goes through the feature map's set, which does the notification and containment work itself.
	 * eUnset passes null here.
	 */
	public void setAttribute(Attribute newAttribute) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE, newAttribute);
	}

	/**
	 * Same lookup as getAttribute, keyed by the ATTRIBUTE_GROUP feature and cast to
	 * AttributeGroup.
	 */
	public AttributeGroup getAttributeGroup() {
		return (AttributeGroup)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP, true);
	}

	public NotificationChain basicSetAttributeGroup(AttributeGroup newAttributeGroup, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP, newAttributeGroup, msgs);
	}

	public void setAttributeGroup(AttributeGroup newAttributeGroup) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__ATTRIBUTE_GROUP, newAttributeGroup);
	}

	/**
	 * Same lookup keyed by HAS_ATTRIBUTE. The getters differ only in feature key and cast type, so
	 * a new element feature needs a matching case in each reflective switch below.
	 */
	public HasAttribute getHasAttribute() {
		return (HasAttribute)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE, true);
	}

	public NotificationChain basicSetHasAttribute(HasAttribute newHasAttribute, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE, newHasAttribute, msgs);
	}

	public void setHasAttribute(HasAttribute newHasAttribute) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE, newHasAttribute);
	}

	public HasAttributeGroup getHasAttributeGroup() {
		return (HasAttributeGroup)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP, true);
	}

	public NotificationChain basicSetHasAttributeGroup(HasAttributeGroup newHasAttributeGroup, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP, newHasAttributeGroup, msgs);
	}

	public void setHasAttributeGroup(HasAttributeGroup newHasAttributeGroup) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP, newHasAttributeGroup);
	}

	public HasLink getHasLink() {
		return (HasLink)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__HAS_LINK, true);
	}

	public NotificationChain basicSetHasLink(HasLink newHasLink, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__HAS_LINK, newHasLink, msgs);
	}

	public void setHasLink(HasLink newHasLink) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__HAS_LINK, newHasLink);
	}

	/**
	 * Key is a plain string with no basicSet counterpart, so eInverseRemove has no case for it.
	 * The same holds for relationship, type and value.
	 */
	public String getKey() {
		return (String)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__KEY, true);
	}

	public void setKey(String newKey) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__KEY, newKey);
	}

	public Link getLink() {
		return (Link)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__LINK, true);
	}

	public NotificationChain basicSetLink(Link newLink, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__LINK, newLink, msgs);
	}

	public void setLink(Link newLink) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__LINK, newLink);
	}

	/**
	 * Unlike the other element getters, this casts to Artifact from the collection package rather
	 * than to an rrm type.
	 */
	public Artifact getLinkTarget() {
		return (Artifact)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__LINK_TARGET, true);
	}

	public NotificationChain basicSetLinkTarget(Artifact newLinkTarget, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(RrmPackage.Literals.DOCUMENT_ROOT__LINK_TARGET, newLinkTarget, msgs);
	}

	public void setLinkTarget(Artifact newLinkTarget) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__LINK_TARGET, newLinkTarget);
	}

	public String getRelationship() {
		return (String)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__RELATIONSHIP, true);
	}

	public void setRelationship(String newRelationship) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__RELATIONSHIP, newRelationship);
	}

	public String getType() {
		return (String)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__TYPE, true);
	}

	public void setType(String newType) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__TYPE, newType);
	}

	public String getValue() {
		return (String)getMixed().get(RrmPackage.Literals.DOCUMENT_ROOT__VALUE, true);
	}

	public void setValue(String newValue) {
		((FeatureMap.Internal)getMixed()).set(RrmPackage.Literals.DOCUMENT_ROOT__VALUE, newValue);
	}

	/**
	 * Called when a contained object is being detached, with featureID naming the feature that
	 * held it. For the three collection features the object is removed from the list with
	 * basicRemove. For each element feature the matching basicSet is given null. String IDs have
	 * no case because they hold no objects, so they fall through to the superclass.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RrmPackage.DOCUMENT_ROOT__MIXED:
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE:
				return basicSetAttribute(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP:
				return basicSetAttributeGroup(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE:
				return basicSetHasAttribute(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP:
				return basicSetHasAttributeGroup(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__HAS_LINK:
				return basicSetHasLink(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__LINK:
				return basicSetLink(null, msgs);
			case RrmPackage.DOCUMENT_ROOT__LINK_TARGET:
				return basicSetLinkTarget(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Reflective read by feature ID. With coreType true it returns the EMF objects themselves,
	 * meaning the FeatureMap and the two EMaps. With coreType false it returns the feature map's
	 * wrapper and the java.util.Map view of each EMap. The resolve flag is only passed on to the
	 * superclass; the typed getters always resolve.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RrmPackage.DOCUMENT_ROOT__MIXED:
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE:
				return getAttribute();
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP:
				return getAttributeGroup();
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE:
				return getHasAttribute();
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP:
				return getHasAttributeGroup();
			case RrmPackage.DOCUMENT_ROOT__HAS_LINK:
				return getHasLink();
			case RrmPackage.DOCUMENT_ROOT__KEY:
				return getKey();
			case RrmPackage.DOCUMENT_ROOT__LINK:
				return getLink();
			case RrmPackage.DOCUMENT_ROOT__LINK_TARGET:
				return getLinkTarget();
			case RrmPackage.DOCUMENT_ROOT__RELATIONSHIP:
				return getRelationship();
			case RrmPackage.DOCUMENT_ROOT__TYPE:
				return getType();
			case RrmPackage.DOCUMENT_ROOT__VALUE:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Reflective write. The three collection features have their whole content replaced with
	 * newValue through the collection's own set, which is why the unchecked warning is suppressed.
	 * Every other ID casts newValue to the feature's type first, so a value of the wrong type
	 * throws ClassCastException before anything changes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RrmPackage.DOCUMENT_ROOT__MIXED:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE:
				setAttribute((Attribute)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP:
				setAttributeGroup((AttributeGroup)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE:
				setHasAttribute((HasAttribute)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP:
				setHasAttributeGroup((HasAttributeGroup)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_LINK:
				setHasLink((HasLink)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__KEY:
				setKey((String)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__LINK:
				setLink((Link)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__LINK_TARGET:
				setLinkTarget((Artifact)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__RELATIONSHIP:
				setRelationship((String)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__TYPE:
				setType((String)newValue);
				return;
			case RrmPackage.DOCUMENT_ROOT__VALUE:
				setValue((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Collections are cleared rather than set to null, so the lazily created objects stay in
	 * place. Element features are set to null and string features to their EDEFAULT constants, all
	 * of which are null.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RrmPackage.DOCUMENT_ROOT__MIXED:
				getMixed().clear();
				return;
			case RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				getXMLNSPrefixMap().clear();
				return;
			case RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				getXSISchemaLocation().clear();
				return;
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE:
				setAttribute((Attribute)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP:
				setAttributeGroup((AttributeGroup)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE:
				setHasAttribute((HasAttribute)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP:
				setHasAttributeGroup((HasAttributeGroup)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__HAS_LINK:
				setHasLink((HasLink)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__KEY:
				setKey(KEY_EDEFAULT);
				return;
			case RrmPackage.DOCUMENT_ROOT__LINK:
				setLink((Link)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__LINK_TARGET:
				setLinkTarget((Artifact)null);
				return;
			case RrmPackage.DOCUMENT_ROOT__RELATIONSHIP:
				setRelationship(RELATIONSHIP_EDEFAULT);
				return;
			case RrmPackage.DOCUMENT_ROOT__TYPE:
				setType(TYPE_EDEFAULT);
				return;
			case RrmPackage.DOCUMENT_ROOT__VALUE:
				setValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * The collection cases test the fields directly, so asking whether they are set never creates
	 * them, and an existing but empty collection counts as unset. The element and string cases
	 * call getters that go through getMixed, so they create an empty feature map if there is none
	 * yet.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RrmPackage.DOCUMENT_ROOT__MIXED:
				return mixed != null && !mixed.isEmpty();
			case RrmPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case RrmPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE:
				return getAttribute() != null;
			case RrmPackage.DOCUMENT_ROOT__ATTRIBUTE_GROUP:
				return getAttributeGroup() != null;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE:
				return getHasAttribute() != null;
			case RrmPackage.DOCUMENT_ROOT__HAS_ATTRIBUTE_GROUP:
				return getHasAttributeGroup() != null;
			case RrmPackage.DOCUMENT_ROOT__HAS_LINK:
				return getHasLink() != null;
			case RrmPackage.DOCUMENT_ROOT__KEY:
				// With KEY_EDEFAULT null this reduces to getKey() != null. The equals branch only
				// matters if the default is made non-null, and the same holds for the three string
				// cases below.
				return KEY_EDEFAULT == null ? getKey() != null : !KEY_EDEFAULT.equals(getKey());
			case RrmPackage.DOCUMENT_ROOT__LINK:
				return getLink() != null;
			case RrmPackage.DOCUMENT_ROOT__LINK_TARGET:
				return getLinkTarget() != null;
			case RrmPackage.DOCUMENT_ROOT__RELATIONSHIP:
				return RELATIONSHIP_EDEFAULT == null ? getRelationship() != null : !RELATIONSHIP_EDEFAULT.equals(getRelationship());
			case RrmPackage.DOCUMENT_ROOT__TYPE:
				return TYPE_EDEFAULT == null ? getType() != null : !TYPE_EDEFAULT.equals(getType());
			case RrmPackage.DOCUMENT_ROOT__VALUE:
				return VALUE_EDEFAULT == null ? getValue() != null : !VALUE_EDEFAULT.equals(getValue());
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the superclass form.
		if (eIsProxy()) return super.toString();

		// Appends the mixed field directly, not through getMixed. An object whose map was never
		// created therefore prints "(mixed: null)" and gets no map allocated as a side effect.
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
