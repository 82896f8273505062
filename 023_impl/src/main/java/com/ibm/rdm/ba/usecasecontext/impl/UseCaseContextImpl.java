/*
 * Holds the content of a use case context model object in EMF: annotations, actor references, use
 * case references, associations, system boundaries and one diagram. Each child is held by
 * containment, so it has this object as its container. The five lists are created lazily on first
 * access. The diagram is a single slot, and each change to it detaches the old child and attaches
 * the new one. Reflective access dispatches on feature IDs 8 to 13, which must match the package
 * metadata, and any other ID falls through to ArtifactRootImpl.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.impl.ArtifactRootImpl;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * An implementation of the model object '<em><b>Use Case Context</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getEAnnotations <em>EAnnotations</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getActorref <em>Actorref</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getUsecaseref <em>Usecaseref</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getAssociation <em>Association</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getDiagram <em>Diagram</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UseCaseContextImpl#getSystemboundary <em>Systemboundary</em>}</li>
 * </ul>
 */
public class UseCaseContextImpl extends ArtifactRootImpl implements UseCaseContext {
	/**
	 * The cached value of the '{@link #getEAnnotations() <em>EAnnotations</em>}' containment reference list.
	 * @see #getEAnnotations()
	 */
	protected EList<EAnnotation> eAnnotations;

	/**
	 * The cached value of the '{@link #getActorref() <em>Actorref</em>}' containment reference list.
	 * @see #getActorref()
	 */
	protected EList<ActorRef> actorref;

	/**
	 * The cached value of the '{@link #getUsecaseref() <em>Usecaseref</em>}' containment reference list.
	 * @see #getUsecaseref()
	 */
	protected EList<UsecaseRef> usecaseref;

	/**
	 * The cached value of the '{@link #getAssociation() <em>Association</em>}' containment reference list.
	 * @see #getAssociation()
	 */
	protected EList<Association> association;

	/**
	 * The cached value of the '{@link #getDiagram() <em>Diagram</em>}' containment reference.
	 * @see #getDiagram()
	 */
	protected Diagram diagram;

	/**
	 * The cached value of the '{@link #getSystemboundary() <em>Systemboundary</em>}' containment reference list.
	 * @see #getSystemboundary()
	 */
	protected EList<SystemBoundary> systemboundary;

	protected UseCaseContextImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.USE_CASE_CONTEXT;
	}

	public EList<EAnnotation> getEAnnotations() {
		if (eAnnotations == null) {
			// The 8 is this object's feature ID for the list and the 3 is the feature on the
			// annotation that points back. Adding an annotation here therefore also sets its
			// owner, and removing it clears that link.
			eAnnotations = new EObjectContainmentWithInverseEList<EAnnotation>(EAnnotation.class, this, 8, 3);
		}
		return eAnnotations;
	}

	public EList<ActorRef> getActorref() {
		if (actorref == null) {
			// Plain containment list for feature 9: adding an actor reference makes this object
			// its container, with no opposite feature on the child beyond that container link;
			// features 10, 11 and 13 follow the same pattern.
			actorref = new EObjectContainmentEList<ActorRef>(ActorRef.class, this, 9);
		}
		return actorref;
	}

	public EList<UsecaseRef> getUsecaseref() {
		if (usecaseref == null) {
			usecaseref = new EObjectContainmentEList<UsecaseRef>(UsecaseRef.class, this, 10);
		}
		return usecaseref;
	}

	public EList<Association> getAssociation() {
		if (association == null) {
			association = new EObjectContainmentEList<Association>(Association.class, this, 11);
		}
		return association;
	}

	public Diagram getDiagram() {
		return diagram;
	}

	/**
	 * Swaps the field without touching the diagram's container link and appends a SET notification
	 * for feature 12, starting a chain when msgs is null. Callers either did the container work
	 * already or are undoing it, and must dispatch the returned chain.
	 */
	public NotificationChain basicSetDiagram(Diagram newDiagram, NotificationChain msgs) {
		Diagram oldDiagram = diagram;
		diagram = newDiagram;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 12, oldDiagram, newDiagram);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Replacing d1 with d2 detaches d1, attaches d2, stores d2 and then dispatches every collected
	 * notification once, so listeners see the finished state. Setting the same diagram again
	 * changes nothing but still emits a SET with equal old and new values.
	 */
	public void setDiagram(Diagram newDiagram) {
		if (newDiagram != diagram) {
			NotificationChain msgs = null;
			if (diagram != null)
				msgs = ((InternalEObject)diagram).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 12, null, msgs);
			if (newDiagram != null)
				msgs = ((InternalEObject)newDiagram).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 12, null, msgs);
			msgs = basicSetDiagram(newDiagram, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, newDiagram, newDiagram));
	}

	public EList<SystemBoundary> getSystemboundary() {
		if (systemboundary == null) {
			systemboundary = new EObjectContainmentEList<SystemBoundary>(SystemBoundary.class, this, 13);
		}
		return systemboundary;
	}

	/**
	 * Lookup of annotations by source is not supported.
	 */
	public EAnnotation getEAnnotation(String source) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the annotations list links back to this object, so it is the one feature handled here.
	 * basicAdd inserts without calling back into the annotation, which keeps the two sides from
	 * calling each other endlessly.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getEAnnotations()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * Runs when a child leaves this object, for example when it moves to another container. Each
	 * case drops the child with basicRemove, or empties the diagram slot, without calling back
	 * into the child.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return ((InternalEList<?>)getEAnnotations()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList<?>)getActorref()).basicRemove(otherEnd, msgs);
			case 10:
				return ((InternalEList<?>)getUsecaseref()).basicRemove(otherEnd, msgs);
			case 11:
				return ((InternalEList<?>)getAssociation()).basicRemove(otherEnd, msgs);
			case 12:
				return basicSetDiagram(null, msgs);
			case 13:
				return ((InternalEList<?>)getSystemboundary()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 8:
				return getEAnnotations();
			case 9:
				return getActorref();
			case 10:
				return getUsecaseref();
			case 11:
				return getAssociation();
			case 12:
				return getDiagram();
			case 13:
				return getSystemboundary();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Lists are replaced wholesale: the current contents are cleared, then every element of
	 * newValue, which must be a Collection, is added and becomes contained here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 8:
				getEAnnotations().clear();
				getEAnnotations().addAll((Collection<? extends EAnnotation>)newValue);
				return;
			case 9:
				getActorref().clear();
				getActorref().addAll((Collection<? extends ActorRef>)newValue);
				return;
			case 10:
				getUsecaseref().clear();
				getUsecaseref().addAll((Collection<? extends UsecaseRef>)newValue);
				return;
			case 11:
				getAssociation().clear();
				getAssociation().addAll((Collection<? extends Association>)newValue);
				return;
			case 12:
				setDiagram((Diagram)newValue);
				return;
			case 13:
				getSystemboundary().clear();
				getSystemboundary().addAll((Collection<? extends SystemBoundary>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting a list empties it but keeps the list object. Unsetting the diagram goes through
	 * setDiagram, so the old diagram is detached and listeners are notified.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 8:
				getEAnnotations().clear();
				return;
			case 9:
				getActorref().clear();
				return;
			case 10:
				getUsecaseref().clear();
				return;
			case 11:
				getAssociation().clear();
				return;
			case 12:
				setDiagram((Diagram)null);
				return;
			case 13:
				getSystemboundary().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A list counts as set only when it holds at least one element, so a list merely created by a
	 * getter still reports unset.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 8:
				return eAnnotations != null && !eAnnotations.isEmpty();
			case 9:
				return actorref != null && !actorref.isEmpty();
			case 10:
				return usecaseref != null && !usecaseref.isEmpty();
			case 11:
				return association != null && !association.isEmpty();
			case 12:
				return diagram != null;
			case 13:
				return systemboundary != null && !systemboundary.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * For EModelElement, feature 8 here is feature 0 there, the annotations list; nothing maps for
	 * EObject, and other base classes go to ArtifactRootImpl.
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == EObject.class) {
			return -1;
		}
		else if (baseClass == EModelElement.class) {
			switch (derivedFeatureID) {
				case 8: return 0;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	/**
	 * Reverse of the mapping above, so reflective calls made through the EModelElement view with
	 * feature 0 reach getEAnnotations.
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == EObject.class) {
			return -1;
		}
		else if (baseClass == EModelElement.class) {
			switch (baseFeatureID) {
				case 0: return 8;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //UseCaseContextImpl
