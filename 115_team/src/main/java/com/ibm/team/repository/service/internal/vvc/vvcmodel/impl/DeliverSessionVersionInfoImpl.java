package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Deliver Session Version Info</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#getDeliverSession <em>Deliver Session</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#getConcept <em>Concept</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#getVersion <em>Version</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#isAccepted <em>Accepted</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#isRejected <em>Rejected</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.DeliverSessionVersionInfoImpl#isMerged <em>Merged</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DeliverSessionVersionInfoImpl extends SimpleItemImpl implements DeliverSessionVersionInfo {
	protected int ALL_FLAGS = 0;

	/**
	 * The cached value of the '{@link #getDeliverSession() <em>Deliver Session</em>}' reference.
	 * @see #getDeliverSession()
	 * @generated
	 * @ordered
	 */
	protected DeliverSessionHandle deliverSession;

	/**
	 * The flag representing whether the deliverSession reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DELIVER_SESSION_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getConcept() <em>Concept</em>}' attribute.
	 * @see #getConcept()
	 * @generated
	 * @ordered
	 */
	protected static final String CONCEPT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getConcept() <em>Concept</em>}' attribute.
	 * @see #getConcept()
	 * @generated
	 * @ordered
	 */
	protected String concept = CONCEPT_EDEFAULT;

	/**
	 * The flag representing whether the concept attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONCEPT_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @see #getVersion()
	 * @generated
	 * @ordered
	 */
	protected static final String VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @see #getVersion()
	 * @generated
	 * @ordered
	 */
	protected String version = VERSION_EDEFAULT;

	/**
	 * The flag representing whether the version attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERSION_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #isAccepted() <em>Accepted</em>}' attribute.
	 * @see #isAccepted()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ACCEPTED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isAccepted() <em>Accepted</em>}' attribute.
	 * @see #isAccepted()
	 * @generated
	 * @ordered
	 */
	protected static final int ACCEPTED_EFLAG = 1 << 14;

	/**
	 * The flag representing whether the accepted attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ACCEPTED_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #isRejected() <em>Rejected</em>}' attribute.
	 * @see #isRejected()
	 * @generated
	 * @ordered
	 */
	protected static final boolean REJECTED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isRejected() <em>Rejected</em>}' attribute.
	 * @see #isRejected()
	 * @generated
	 * @ordered
	 */
	protected static final int REJECTED_EFLAG = 1 << 16;

	/**
	 * The flag representing whether the rejected attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REJECTED_ESETFLAG = 1 << 17;

	/**
	 * The default value of the '{@link #isMerged() <em>Merged</em>}' attribute.
	 * @see #isMerged()
	 * @generated
	 * @ordered
	 */
	protected static final boolean MERGED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isMerged() <em>Merged</em>}' attribute.
	 * @see #isMerged()
	 * @generated
	 * @ordered
	 */
	protected static final int MERGED_EFLAG = 1 << 18;

	/**
	 * The flag representing whether the merged attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MERGED_ESETFLAG = 1 << 19;

	// Shift between the local feature numbers used below and the package's actual feature IDs.
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.DELIVER_SESSION_VERSION_INFO.getFeatureID(VvcmodelPackage.Literals.DELIVER_SESSION_VERSION_INFO__DELIVER_SESSION) - 17;

	protected DeliverSessionVersionInfoImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVER_SESSION_VERSION_INFO;
	}

	public DeliverSessionHandle getDeliverSession() {
		if (deliverSession != null && ((EObject)deliverSession).eIsProxy()) {
			InternalEObject oldDeliverSession = (InternalEObject)deliverSession;
			deliverSession = (DeliverSessionHandle)eResolveProxy(oldDeliverSession);
			if (deliverSession != oldDeliverSession) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 17 + EOFFSET_CORRECTION, oldDeliverSession, deliverSession));
			}
		}
		return deliverSession;
	}

	public DeliverSessionHandle basicGetDeliverSession() {
		return deliverSession;
	}

	public void setDeliverSession(DeliverSessionHandle newDeliverSession) {
		DeliverSessionHandle oldDeliverSession = deliverSession;
		deliverSession = newDeliverSession;
		boolean oldDeliverSessionESet = (ALL_FLAGS & DELIVER_SESSION_ESETFLAG) != 0;
		ALL_FLAGS |= DELIVER_SESSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldDeliverSession, deliverSession, !oldDeliverSessionESet));
	}

	public void unsetDeliverSession() {
		DeliverSessionHandle oldDeliverSession = deliverSession;
		boolean oldDeliverSessionESet = (ALL_FLAGS & DELIVER_SESSION_ESETFLAG) != 0;
		deliverSession = null;
		ALL_FLAGS &= ~DELIVER_SESSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldDeliverSession, null, oldDeliverSessionESet));
	}

	public boolean isSetDeliverSession() {
		return (ALL_FLAGS & DELIVER_SESSION_ESETFLAG) != 0;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String newConcept) {
		String oldConcept = concept;
		concept = newConcept;
		boolean oldConceptESet = (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
		ALL_FLAGS |= CONCEPT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldConcept, concept, !oldConceptESet));
	}

	public void unsetConcept() {
		String oldConcept = concept;
		boolean oldConceptESet = (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
		concept = CONCEPT_EDEFAULT;
		ALL_FLAGS &= ~CONCEPT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldConcept, CONCEPT_EDEFAULT, oldConceptESet));
	}

	public boolean isSetConcept() {
		return (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldVersion, version, !oldVersionESet));
	}

	public void unsetVersion() {
		String oldVersion = version;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		version = VERSION_EDEFAULT;
		ALL_FLAGS &= ~VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldVersion, VERSION_EDEFAULT, oldVersionESet));
	}

	public boolean isSetVersion() {
		return (ALL_FLAGS & VERSION_ESETFLAG) != 0;
	}

	public boolean isAccepted() {
		return (ALL_FLAGS & ACCEPTED_EFLAG) != 0;
	}

	public void setAccepted(boolean newAccepted) {
		boolean oldAccepted = (ALL_FLAGS & ACCEPTED_EFLAG) != 0;
		if (newAccepted) ALL_FLAGS |= ACCEPTED_EFLAG; else ALL_FLAGS &= ~ACCEPTED_EFLAG;
		boolean oldAcceptedESet = (ALL_FLAGS & ACCEPTED_ESETFLAG) != 0;
		ALL_FLAGS |= ACCEPTED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldAccepted, newAccepted, !oldAcceptedESet));
	}

	public void unsetAccepted() {
		boolean oldAccepted = (ALL_FLAGS & ACCEPTED_EFLAG) != 0;
		boolean oldAcceptedESet = (ALL_FLAGS & ACCEPTED_ESETFLAG) != 0;
		ALL_FLAGS &= ~ACCEPTED_EFLAG;
		ALL_FLAGS &= ~ACCEPTED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldAccepted, ACCEPTED_EDEFAULT, oldAcceptedESet));
	}

	public boolean isSetAccepted() {
		return (ALL_FLAGS & ACCEPTED_ESETFLAG) != 0;
	}

	public boolean isRejected() {
		return (ALL_FLAGS & REJECTED_EFLAG) != 0;
	}

	public void setRejected(boolean newRejected) {
		boolean oldRejected = (ALL_FLAGS & REJECTED_EFLAG) != 0;
		if (newRejected) ALL_FLAGS |= REJECTED_EFLAG; else ALL_FLAGS &= ~REJECTED_EFLAG;
		boolean oldRejectedESet = (ALL_FLAGS & REJECTED_ESETFLAG) != 0;
		ALL_FLAGS |= REJECTED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldRejected, newRejected, !oldRejectedESet));
	}

	public void unsetRejected() {
		boolean oldRejected = (ALL_FLAGS & REJECTED_EFLAG) != 0;
		boolean oldRejectedESet = (ALL_FLAGS & REJECTED_ESETFLAG) != 0;
		ALL_FLAGS &= ~REJECTED_EFLAG;
		ALL_FLAGS &= ~REJECTED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldRejected, REJECTED_EDEFAULT, oldRejectedESet));
	}

	public boolean isSetRejected() {
		return (ALL_FLAGS & REJECTED_ESETFLAG) != 0;
	}

	public boolean isMerged() {
		return (ALL_FLAGS & MERGED_EFLAG) != 0;
	}

	public void setMerged(boolean newMerged) {
		boolean oldMerged = (ALL_FLAGS & MERGED_EFLAG) != 0;
		if (newMerged) ALL_FLAGS |= MERGED_EFLAG; else ALL_FLAGS &= ~MERGED_EFLAG;
		boolean oldMergedESet = (ALL_FLAGS & MERGED_ESETFLAG) != 0;
		ALL_FLAGS |= MERGED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldMerged, newMerged, !oldMergedESet));
	}

	public void unsetMerged() {
		boolean oldMerged = (ALL_FLAGS & MERGED_EFLAG) != 0;
		boolean oldMergedESet = (ALL_FLAGS & MERGED_ESETFLAG) != 0;
		ALL_FLAGS &= ~MERGED_EFLAG;
		ALL_FLAGS &= ~MERGED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldMerged, MERGED_EDEFAULT, oldMergedESet));
	}

	public boolean isSetMerged() {
		return (ALL_FLAGS & MERGED_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				if (resolve) return getDeliverSession();
				return basicGetDeliverSession();
			case 18:
				return getConcept();
			case 19:
				return getVersion();
			case 20:
				return isAccepted() ? Boolean.TRUE : Boolean.FALSE;
			case 21:
				return isRejected() ? Boolean.TRUE : Boolean.FALSE;
			case 22:
				return isMerged() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setDeliverSession((DeliverSessionHandle)newValue);
				return;
			case 18:
				setConcept((String)newValue);
				return;
			case 19:
				setVersion((String)newValue);
				return;
			case 20:
				setAccepted(((Boolean)newValue).booleanValue());
				return;
			case 21:
				setRejected(((Boolean)newValue).booleanValue());
				return;
			case 22:
				setMerged(((Boolean)newValue).booleanValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				unsetDeliverSession();
				return;
			case 18:
				unsetConcept();
				return;
			case 19:
				unsetVersion();
				return;
			case 20:
				unsetAccepted();
				return;
			case 21:
				unsetRejected();
				return;
			case 22:
				unsetMerged();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return isSetDeliverSession();
			case 18:
				return isSetConcept();
			case 19:
				return isSetVersion();
			case 20:
				return isSetAccepted();
			case 21:
				return isSetRejected();
			case 22:
				return isSetMerged();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DeliverSessionVersionInfoHandle.class) {
			switch (baseFeatureID) {
				default: return -1;
			}
		}
		if (baseClass == DeliverSessionVersionInfo.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (concept: ");
		if ((ALL_FLAGS & CONCEPT_ESETFLAG) != 0) result.append(concept); else result.append("<unset>");
		result.append(", version: ");
		if ((ALL_FLAGS & VERSION_ESETFLAG) != 0) result.append(version); else result.append("<unset>");
		result.append(", accepted: ");
		if ((ALL_FLAGS & ACCEPTED_ESETFLAG) != 0) result.append((ALL_FLAGS & ACCEPTED_EFLAG) != 0); else result.append("<unset>");
		result.append(", rejected: ");
		if ((ALL_FLAGS & REJECTED_ESETFLAG) != 0) result.append((ALL_FLAGS & REJECTED_EFLAG) != 0); else result.append("<unset>");
		result.append(", merged: ");
		if ((ALL_FLAGS & MERGED_ESETFLAG) != 0) result.append((ALL_FLAGS & MERGED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //DeliverSessionVersionInfoImpl
