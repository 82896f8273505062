package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.DocumentRoot;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.StringAnnotation;
import com.ibm.rdm.base.TitledElement;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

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
 * <ul>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getAnnotation <em>Annotation</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getArtifactRoot <em>Artifact Root</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getDescription <em>Description</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getElement <em>Element</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getLink <em>Link</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getStringAnnotation <em>String Annotation</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.DocumentRootImpl#getTitledElement <em>Titled Element</em>}</li>
 * </ul>
 * </p>
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot {
	/**
	 * Holds only the features that currently have a value, so unset features cost no storage. EMF
	 * reads and writes it through eVirtualValues() and eSetVirtualValues().
	 */
	protected Object[] eVirtualValues;

	/**
	 * Bit mask that EMF uses to map feature ids 0 to 9 onto slots in eVirtualValues. All ten
	 * features fit in this one int, so only offset 0 is ever used.
	 */
	protected int eVirtualIndexBits0;

	/**
	 * The default constructor
	 */
	protected DocumentRootImpl() {
		super();
	}

	/**
	 * Returns the meta object for this class
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * @return the value of the '<em>Mixed</em>' attribute list.
	 */
	public FeatureMap getMixed() {
		// Virtual slot 0 is the mixed feature map. It is created on first access and owned by this
		// object as feature 0.
		FeatureMap.Internal mixed = (FeatureMap.Internal)eVirtualGet(0);
		if (mixed == null) {
			// Every containment reference below (ids 3 to 9) is stored as an entry in this map,
			// not in a slot of its own. The map must exist before any of them can be read or set.
			eVirtualSet(0, mixed = new BasicFeatureMap(this, 0));
		}
		return (FeatureMap)mixed;
	}

	/**
	 * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * @return the value of the '<em>XMLNS Prefix Map</em>' map.
	 */
	public EMap<String,String> getXMLNSPrefixMap() {
		EMap<String,String> xMLNSPrefixMap = (EMap<String,String>)eVirtualGet(1);
		if (xMLNSPrefixMap == null) {
			// Created lazily in slot 1. The feature id passed here must stay 1 so that inverse
			// removal and notifications reach case 1 of the switches below.
			eVirtualSet(1, xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 1));
		}
		return xMLNSPrefixMap;
	}

	/**
	 * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * @return the value of the '<em>XSI Schema Location</em>' map.
	 */
	public EMap<String,String> getXSISchemaLocation() {
		EMap<String,String> xSISchemaLocation = (EMap<String,String>)eVirtualGet(2);
		if (xSISchemaLocation == null) {
			// Created lazily in slot 2, with feature id 2, for the same reason as the prefix map.
			eVirtualSet(2, xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 2));
		}
		return xSISchemaLocation;
	}

	/**
	 * Returns the value of the '<em><b>Annotation</b></em>' containment reference.
	 * @return the value of the '<em>Annotation</em>' containment reference.
	 * @see #setAnnotation(Annotation)
	 */
	public Annotation getAnnotation() {
		// Reads the Annotation entry out of the mixed map and yields null when there is none.
		// Calling this creates the mixed map if it does not exist yet.
		return (Annotation)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__ANNOTATION, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getAnnotation <em>Annotation</em>}' containment reference.
	 * @param newAnnotation the new value of the '<em>Annotation</em>' containment reference.
	 * @see #getAnnotation()
	 */
	public NotificationChain basicSetAnnotation(Annotation newAnnotation, NotificationChain msgs) {
		// Adds the value to the mixed map and collects the notification into msgs, which the
		// caller must dispatch. eInverseRemove passes null here to drop the entry.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__ANNOTATION, newAnnotation, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getAnnotation <em>Annotation</em>}' containment reference.
	 * @param newAnnotation the new value of the '<em>Annotation</em>' containment reference.
	 * @see #getAnnotation()
	 */
	public void setAnnotation(Annotation newAnnotation) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__ANNOTATION, newAnnotation);
	}

	/**
	 * Returns the value of the '<em><b>Artifact Root</b></em>' containment reference.
	 * @return the value of the '<em>Artifact Root</em>' containment reference.
	 * @see #setArtifactRoot(ArtifactRoot)
	 */
	public ArtifactRoot getArtifactRoot() {
		// Stored in the mixed map like every other containment reference of the document root.
		return (ArtifactRoot)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__ARTIFACT_ROOT, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getArtifactRoot <em>Artifact Root</em>}' containment reference.
	 * @param newArtifactRoot the new value of the '<em>Artifact Root</em>' containment reference.
	 * @see #getArtifactRoot()
	 */
	public NotificationChain basicSetArtifactRoot(ArtifactRoot newArtifactRoot, NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it. The caller dispatches it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__ARTIFACT_ROOT, newArtifactRoot, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getArtifactRoot <em>Artifact Root</em>}' containment reference.
	 * @param newArtifactRoot the new value of the '<em>Artifact Root</em>' containment reference.
	 * @see #getArtifactRoot()
	 */
	public void setArtifactRoot(ArtifactRoot newArtifactRoot) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__ARTIFACT_ROOT, newArtifactRoot);
	}

	/**
	 * Returns the value of the '<em><b>Description</b></em>' containment reference.
	 * @return the value of the '<em>Description</em>' containment reference.
	 * @see #setDescription(Body)
	 */
	public Body getDescription() {
		// The description body is kept in the mixed map, not in a virtual slot.
		return (Body)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getDescription <em>Description</em>}' containment reference.
	 * @param newDescription the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 */
	public NotificationChain basicSetDescription(Body newDescription, NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION, newDescription, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getDescription <em>Description</em>}' containment reference.
	 * @param newDescription the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 */
	public void setDescription(Body newDescription) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__DESCRIPTION, newDescription);
	}

	/**
	 * Returns the value of the '<em><b>Element</b></em>' containment reference.
	 * @return the value of the '<em>Element</em>' containment reference.
	 * @see #setElement(Element)
	 */
	public Element getElement() {
		// Stored in the mixed map.
		return (Element)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__ELEMENT, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getElement <em>Element</em>}' containment reference.
	 * @param newElement the new value of the '<em>Element</em>' containment reference.
	 * @see #getElement()
	 */
	public NotificationChain basicSetElement(Element newElement,
			NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__ELEMENT, newElement, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getElement <em>Element</em>}' containment reference.
	 * @param newElement the new value of the '<em>Element</em>' containment reference.
	 * @see #getElement()
	 */
	public void setElement(Element newElement) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__ELEMENT, newElement);
	}

	/**
	 * Returns the value of the '<em><b>Link</b></em>' containment reference.
	 * @return the value of the '<em>Link</em>' containment reference.
	 * @see #setLink(Link)
	 */
	public Link getLink() {
		// Stored in the mixed map.
		return (Link)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__LINK, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getLink <em>Link</em>}' containment reference.
	 * @param newLink the new value of the '<em>Link</em>' containment reference.
	 * @see #getLink()
	 */
	public NotificationChain basicSetLink(Link newLink,	NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__LINK, newLink, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getLink <em>Link</em>}' containment reference.
	 * @param newLink the new value of the '<em>Link</em>' containment reference.
	 * @see #getLink()
	 */
	public void setLink(Link newLink) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__LINK, newLink);
	}

	/**
	 * Returns the value of the '<em><b>String Annotation</b></em>' containment reference.
	 * @return the value of the '<em>String Annotation</em>' containment reference.
	 * @see #setStringAnnotation(StringAnnotation)
	 */
	public StringAnnotation getStringAnnotation() {
		// Stored in the mixed map.
		return (StringAnnotation)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__STRING_ANNOTATION, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getStringAnnotation <em>String Annotation</em>}' containment reference.
	 * @param newStringAnnotation the new value of the '<em>String Annotation</em>' containment reference.
	 * @see #getStringAnnotation()
	 */
	public NotificationChain basicSetStringAnnotation(
			StringAnnotation newStringAnnotation, NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__STRING_ANNOTATION, newStringAnnotation, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getStringAnnotation <em>String Annotation</em>}' containment reference.
	 * @param newStringAnnotation the new value of the '<em>String Annotation</em>' containment reference.
	 * @see #getStringAnnotation()
	 */
	public void setStringAnnotation(StringAnnotation newStringAnnotation) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__STRING_ANNOTATION, newStringAnnotation);
	}

	/**
	 * Returns the value of the '<em><b>Titled Element</b></em>' containment reference.
	 * @return the value of the '<em>Titled Element</em>' containment reference.
	 * @see #setTitledElement(TitledElement)
	 */
	public TitledElement getTitledElement() {
		// Stored in the mixed map.
		return (TitledElement)getMixed().get(BasePackage.Literals.DOCUMENT_ROOT__TITLED_ELEMENT, true);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getTitledElement <em>Titled Element</em>}' containment reference.
	 * @param newTitledElement the new value of the '<em>Titled Element</em>' containment reference.
	 * @see #getTitledElement()
	 */
	public NotificationChain basicSetTitledElement(TitledElement newTitledElement, NotificationChain msgs) {
		// Queues the notification in msgs rather than sending it.
		return ((FeatureMap.Internal)getMixed()).basicAdd(BasePackage.Literals.DOCUMENT_ROOT__TITLED_ELEMENT, newTitledElement, msgs);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getTitledElement <em>Titled Element</em>}' containment reference.
	 * @param newTitledElement the new value of the '<em>Titled Element</em>' containment reference.
	 * @see #getTitledElement()
	 */
	public void setTitledElement(TitledElement newTitledElement) {
		((FeatureMap.Internal)getMixed()).set(BasePackage.Literals.DOCUMENT_ROOT__TITLED_ELEMENT, newTitledElement);
	}

	/**
	 * Detaches a contained child. Ids 0 to 2 remove from their list or map, and ids 3 to 9 clear
	 * the entry in the mixed map. These case numbers must match the feature ids given to the
	 * constructors above.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		// Any id not listed here belongs to the superclass.
		switch (featureID) {
			case 0:
				return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case 2:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case 3:
				return basicSetAnnotation(null, msgs);
			case 4:
				return basicSetArtifactRoot(null, msgs);
			case 5:
				return basicSetDescription(null, msgs);
			case 6:
				return basicSetElement(null, msgs);
			case 7:
				return basicSetLink(null, msgs);
			case 8:
				return basicSetStringAnnotation(null, msgs);
			case 9:
				return basicSetTitledElement(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// coreType callers get the raw FeatureMap. Others get its list wrapper.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case 1:
				// For the two maps, coreType returns the EMap of entries, while other callers get
				// a plain java.util.Map view.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case 2:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case 3:
				return getAnnotation();
			case 4:
				return getArtifactRoot();
			case 5:
				return getDescription();
			case 6:
				return getElement();
			case 7:
				return getLink();
			case 8:
				return getStringAnnotation();
			case 9:
				return getTitledElement();
		}
		// Ids outside 0 to 9 fall through to EObjectImpl.
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		// For ids 0 to 2 the whole content is replaced through the Setting interface, so newValue
		// must be a value that set accepts for that list or map.
		switch (featureID) {
			case 0:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case 1:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case 2:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case 3:
				setAnnotation((Annotation)newValue);
				return;
			case 4:
				setArtifactRoot((ArtifactRoot)newValue);
				return;
			case 5:
				setDescription((Body)newValue);
				return;
			case 6:
				setElement((Element)newValue);
				return;
			case 7:
				setLink((Link)newValue);
				return;
			case 8:
				setStringAnnotation((StringAnnotation)newValue);
				return;
			case 9:
				setTitledElement((TitledElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Unsetting clears the map but keeps the object in slot 0, so eIsSet becomes false
				// through isEmpty.
				getMixed().clear();
				return;
			case 1:
				getXMLNSPrefixMap().clear();
				return;
			case 2:
				getXSISchemaLocation().clear();
				return;
			case 3:
				setAnnotation((Annotation)null);
				return;
			case 4:
				setArtifactRoot((ArtifactRoot)null);
				return;
			case 5:
				setDescription((Body)null);
				return;
			case 6:
				setElement((Element)null);
				return;
			case 7:
				setLink((Link)null);
				return;
			case 8:
				setStringAnnotation((StringAnnotation)null);
				return;
			case 9:
				setTitledElement((TitledElement)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reads the slot directly instead of calling getMixed(), so that checking never
				// allocates the map. A map that is missing or empty counts as unset.
				FeatureMap mixed = (FeatureMap)eVirtualGet(0);
				return mixed != null && !mixed.isEmpty();
			case 1:
				EMap<String,String> xMLNSPrefixMap = (EMap<String,String>)eVirtualGet(1);
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case 2:
				EMap<String,String> xSISchemaLocation = (EMap<String,String>)eVirtualGet(2);
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case 3:
				// Ids 3 to 9 count as set exactly when their entry in the mixed map is non-null.
				// Going through the getter creates the mixed map if it is absent.
				return getAnnotation() != null;
			case 4:
				return getArtifactRoot() != null;
			case 5:
				return getDescription() != null;
			case 6:
				return getElement() != null;
			case 7:
				return getLink() != null;
			case 8:
				return getStringAnnotation() != null;
			case 9:
				return getTitledElement() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	protected Object[] eVirtualValues() {
		// EMF calls this hook to reach the virtual value array. It must return the same array that
		// was last stored.
		return eVirtualValues;
	}

	@Override
	protected void eSetVirtualValues(Object[] newValues) {
		eVirtualValues = newValues;
	}

	@Override
	protected int eVirtualIndexBits(int offset) {
		// Only offset 0 exists because the ten features fit in one int. Any other offset throws
		// IndexOutOfBoundsException.
		switch (offset) {
			case 0:
				return eVirtualIndexBits0;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
			case 0:
				eVirtualIndexBits0 = newIndexBits;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public String toString() {
		// Proxies print only the superclass form, which avoids reading unresolved state.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// Only the mixed map is printed. The containment references show up inside it.
		result.append(eVirtualGet(0));
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
