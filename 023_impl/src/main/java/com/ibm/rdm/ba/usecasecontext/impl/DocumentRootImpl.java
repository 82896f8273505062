/*
 * Serves as the XML document root of the use case context model. A mixed feature map records the
 * top-level content in order, and two string-to-string maps hold the XML namespace prefixes and
 * the schema locations. None of the seven element features (actorref, end, association, diagram,
 * systemboundary, usecasecontext, usecaseref) has a field of its own. The getter, basicSet and
 * setter for each one read or write that feature's entry inside the mixed map. Feature IDs run
 * from 0 to 9: 0 is mixed, 1 and 2 are the maps, and 3 to 9 are the elements in that order, which
 * the reflective methods switch on.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.DocumentRoot;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.ElementWithID;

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
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Document Root</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getActorref <em>Actorref</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getEnd <em>End</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getAssociation <em>Association</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getDiagram <em>Diagram</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getSystemboundary <em>Systemboundary</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getUsecasecontext <em>Usecasecontext</em>}</li>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.DocumentRootImpl#getUsecaseref <em>Usecaseref</em>}</li>
 * </ul>
 * </p>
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

	protected DocumentRootImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.DOCUMENT_ROOT;
	}

	/**
	 * Created on first use under feature ID 0; every element accessor below goes through this
	 * getter, so calling any of them creates the map.
	 */
	public FeatureMap getMixed() {
		if (mixed == null) {
			mixed = new BasicFeatureMap(this, 0);
		}
		return mixed;
	}

	/**
	 * Entries are EStringToStringMapEntryImpl objects owned by this root under feature ID 1;
	 * getXSISchemaLocation builds the same kind of map under ID 2.
	 */
	public EMap<String, String> getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			xMLNSPrefixMap = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 1);
		}
		return xMLNSPrefixMap;
	}

	public EMap<String, String> getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			xSISchemaLocation = new EcoreEMap<String,String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 2);
		}
		return xSISchemaLocation;
	}

	/**
	 * Looks up the ACTORREF entry in the mixed map with resolve set to true, so a proxy stored
	 * there is resolved before it is returned; the other element getters follow the same pattern,
	 * each with its own feature literal.
	 */
	public ActorRef getActorref() {
		return (ActorRef)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ACTORREF, true);
	}

	/**
	 * basicAdd writes the value into the mixed map under this feature and appends any notification
	 * to msgs instead of sending it, so the caller must dispatch the returned chain;
	 * eInverseRemove calls this with null.
	 */
	public NotificationChain basicSetActorref(ActorRef newActorref, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ACTORREF, newActorref, msgs);
	}

	/**
	 * Unlike basicSetActorref, FeatureMap.Internal.set replaces the entry for this feature and
	 * sends its own notifications.
	 */
	public void setActorref(ActorRef newActorref) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ACTORREF, newActorref);
	}

	public ElementWithID getEnd() {
		return (ElementWithID)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__END, true);
	}

	public NotificationChain basicSetEnd(ElementWithID newEnd, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__END, newEnd, msgs);
	}

	public void setEnd(ElementWithID newEnd) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__END, newEnd);
	}

	public Association getAssociation() {
		return (Association)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ASSOCIATION, true);
	}

	public NotificationChain basicSetAssociation(Association newAssociation, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ASSOCIATION, newAssociation, msgs);
	}

	public void setAssociation(Association newAssociation) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__ASSOCIATION, newAssociation);
	}

	public Diagram getDiagram() {
		return (Diagram)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__DIAGRAM, true);
	}

	public NotificationChain basicSetDiagram(Diagram newDiagram, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__DIAGRAM, newDiagram, msgs);
	}

	public void setDiagram(Diagram newDiagram) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__DIAGRAM, newDiagram);
	}

	public SystemBoundary getSystemboundary() {
		return (SystemBoundary)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__SYSTEMBOUNDARY, true);
	}

	public NotificationChain basicSetSystemboundary(SystemBoundary newSystemboundary, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__SYSTEMBOUNDARY, newSystemboundary, msgs);
	}

	public void setSystemboundary(SystemBoundary newSystemboundary) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__SYSTEMBOUNDARY, newSystemboundary);
	}

	public UseCaseContext getUsecasecontext() {
		return (UseCaseContext)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASECONTEXT, true);
	}

	public NotificationChain basicSetUsecasecontext(UseCaseContext newUsecasecontext, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASECONTEXT, newUsecasecontext, msgs);
	}

	public void setUsecasecontext(UseCaseContext newUsecasecontext) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASECONTEXT, newUsecasecontext);
	}

	public UsecaseRef getUsecaseref() {
		return (UsecaseRef)getMixed().get(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASEREF, true);
	}

	public NotificationChain basicSetUsecaseref(UsecaseRef newUsecaseref, NotificationChain msgs) {
		return ((FeatureMap.Internal)getMixed()).basicAdd(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASEREF, newUsecaseref, msgs);
	}

	public void setUsecaseref(UsecaseRef newUsecaseref) {
		((FeatureMap.Internal)getMixed()).set(UsecasecontextPackage.Literals.DOCUMENT_ROOT__USECASEREF, newUsecaseref);
	}

	/**
	 * Called back when an object held under one of these IDs is detached elsewhere; IDs 0 to 2
	 * take it out of the matching list or map without calling back into it, and IDs 3 to 9 pass
	 * null to that element's basicSet so the change is recorded in the mixed map.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				return ((InternalEList)getMixed()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case 2:
				return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case 3:
				return basicSetActorref(null, msgs);
			case 4:
				return basicSetEnd(null, msgs);
			case 5:
				return basicSetAssociation(null, msgs);
			case 6:
				return basicSetDiagram(null, msgs);
			case 7:
				return basicSetSystemboundary(null, msgs);
			case 8:
				return basicSetUsecasecontext(null, msgs);
			case 9:
				return basicSetUsecaseref(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// With coreType the FeatureMap itself is returned; otherwise getWrapper returns a
				// list view over the same entries.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			// For the two maps, coreType returns the EMap of entry objects; otherwise map()
			// returns a java.util.Map view keyed by string.
			case 1:
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case 2:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case 3:
				return getActorref();
			case 4:
				return getEnd();
			case 5:
				return getAssociation();
			case 6:
				return getDiagram();
			case 7:
				return getSystemboundary();
			case 8:
				return getUsecasecontext();
			case 9:
				return getUsecaseref();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// Mixed and the maps are replaced whole by passing newValue to their set method; IDs 3
			// to 9 go through the typed setters, so newValue must have that element's type.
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
				setActorref((ActorRef)newValue);
				return;
			case 4:
				setEnd((ElementWithID)newValue);
				return;
			case 5:
				setAssociation((Association)newValue);
				return;
			case 6:
				setDiagram((Diagram)newValue);
				return;
			case 7:
				setSystemboundary((SystemBoundary)newValue);
				return;
			case 8:
				setUsecasecontext((UseCaseContext)newValue);
				return;
			case 9:
				setUsecaseref((UsecaseRef)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			// Clearing the mixed map also removes every element entry, because they all live
			// there, so the getters for IDs 3 to 9 return null afterwards.
			case 0:
				getMixed().clear();
				return;
			case 1:
				getXMLNSPrefixMap().clear();
				return;
			case 2:
				getXSISchemaLocation().clear();
				return;
			// Element features are unset by writing null for them through the feature map, using
			// the same setters as eSet.
			case 3:
				setActorref((ActorRef)null);
				return;
			case 4:
				setEnd((ElementWithID)null);
				return;
			case 5:
				setAssociation((Association)null);
				return;
			case 6:
				setDiagram((Diagram)null);
				return;
			case 7:
				setSystemboundary((SystemBoundary)null);
				return;
			case 8:
				setUsecasecontext((UseCaseContext)null);
				return;
			case 9:
				setUsecaseref((UsecaseRef)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// The fields are checked directly, so this query never creates the list or maps; a
				// list or map that exists but is empty counts as unset.
				return mixed != null && !mixed.isEmpty();
			case 1:
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case 2:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			// Element features have no field, so "set" means the mixed map holds a non-null value
			// for that feature; unlike the checks above, this read creates the mixed map if it
			// does not exist yet.
			case 3:
				return getActorref() != null;
			case 4:
				return getEnd() != null;
			case 5:
				return getAssociation() != null;
			case 6:
				return getDiagram() != null;
			case 7:
				return getSystemboundary() != null;
			case 8:
				return getUsecasecontext() != null;
			case 9:
				return getUsecaseref() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies print only the inherited form; otherwise the mixed contents are appended, and
		// this shows every element because they all live there.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (mixed: ");
		// If the mixed map was never created, StringBuffer appends the text null, giving a tail of
		// " (mixed: null)".
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
