package com.ibm.team.links.internal.links.impl;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>AuditableLink</b></em>'.
 * @generated
 */
public class AuditableLinkImpl extends AuditableImpl implements AuditableLink {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = LinksPackage.Literals.AUDITABLE_LINK.getFeatureID(LinksPackage.Literals.AUDITABLE_LINK__NAME) - 20;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAME_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getSourceRef() <em>SourceRef</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Reference sourceRef;

	/**
	 * The flag representing whether the SourceRef reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SOURCE_REF_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getTargetRef() <em>TargetRef</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Reference targetRef;

	/**
	 * The flag representing whether the TargetRef reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TARGET_REF_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ARCHIVED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_EFLAG = 1 << 3;

	/**
	 * The flag representing whether the Archived attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected AuditableLinkImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return LinksPackage.Literals.AUDITABLE_LINK;
	}

	/**
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Reference getSourceRef() {
		return sourceRef;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetSourceRef(Reference newSourceRef, NotificationChain msgs) {
		Reference oldSourceRef = sourceRef;
		sourceRef = newSourceRef;
		boolean oldSourceRefESet = (ALL_FLAGS & SOURCE_REF_ESETFLAG) != 0;
		ALL_FLAGS |= SOURCE_REF_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldSourceRef, newSourceRef, !oldSourceRefESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setSourceRef(Reference newSourceRef) {
		if (newSourceRef != sourceRef) {
			NotificationChain msgs = null;
			if (sourceRef != null)
				msgs = ((InternalEObject)sourceRef).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (21 + EOFFSET_CORRECTION), null, msgs);
			if (newSourceRef != null)
				msgs = ((InternalEObject)newSourceRef).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (21 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetSourceRef(newSourceRef, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldSourceRefESet = (ALL_FLAGS & SOURCE_REF_ESETFLAG) != 0;
			ALL_FLAGS |= SOURCE_REF_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, newSourceRef, newSourceRef, !oldSourceRefESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetSourceRef(NotificationChain msgs) {
		Reference oldSourceRef = sourceRef;
		sourceRef = null;
		boolean oldSourceRefESet = (ALL_FLAGS & SOURCE_REF_ESETFLAG) != 0;
		ALL_FLAGS &= ~SOURCE_REF_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldSourceRef, null, oldSourceRefESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetSourceRef() {
		if (sourceRef != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)sourceRef).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (21 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetSourceRef(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldSourceRefESet = (ALL_FLAGS & SOURCE_REF_ESETFLAG) != 0;
			ALL_FLAGS &= ~SOURCE_REF_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, null, null, oldSourceRefESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetSourceRef() {
		return (ALL_FLAGS & SOURCE_REF_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Reference getTargetRef() {
		return targetRef;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetTargetRef(Reference newTargetRef, NotificationChain msgs) {
		Reference oldTargetRef = targetRef;
		targetRef = newTargetRef;
		boolean oldTargetRefESet = (ALL_FLAGS & TARGET_REF_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_REF_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldTargetRef, newTargetRef, !oldTargetRefESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setTargetRef(Reference newTargetRef) {
		if (newTargetRef != targetRef) {
			NotificationChain msgs = null;
			if (targetRef != null)
				msgs = ((InternalEObject)targetRef).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (22 + EOFFSET_CORRECTION), null, msgs);
			if (newTargetRef != null)
				msgs = ((InternalEObject)newTargetRef).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (22 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetTargetRef(newTargetRef, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTargetRefESet = (ALL_FLAGS & TARGET_REF_ESETFLAG) != 0;
			ALL_FLAGS |= TARGET_REF_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, newTargetRef, newTargetRef, !oldTargetRefESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetTargetRef(NotificationChain msgs) {
		Reference oldTargetRef = targetRef;
		targetRef = null;
		boolean oldTargetRefESet = (ALL_FLAGS & TARGET_REF_ESETFLAG) != 0;
		ALL_FLAGS &= ~TARGET_REF_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldTargetRef, null, oldTargetRefESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetTargetRef() {
		if (targetRef != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)targetRef).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (22 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetTargetRef(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTargetRefESet = (ALL_FLAGS & TARGET_REF_ESETFLAG) != 0;
			ALL_FLAGS &= ~TARGET_REF_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, null, null, oldTargetRefESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetTargetRef() {
		return (ALL_FLAGS & TARGET_REF_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isArchived() {
		return (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setArchived(boolean newArchived) {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
	}

	/**
	 * @generated
	 */
	public void unsetArchived() {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		if (ARCHIVED_EDEFAULT) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetArchived() {
		return (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 21:
				return basicUnsetSourceRef(msgs);
			case 22:
				return basicUnsetTargetRef(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getName();
			case 21:
				return getSourceRef();
			case 22:
				return getTargetRef();
			case 23:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setName((String)newValue);
				return;
			case 21:
				setSourceRef((Reference)newValue);
				return;
			case 22:
				setTargetRef((Reference)newValue);
				return;
			case 23:
				setArchived(((Boolean)newValue).booleanValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				unsetName();
				return;
			case 21:
				unsetSourceRef();
				return;
			case 22:
				unsetTargetRef();
				return;
			case 23:
				unsetArchived();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return isSetName();
			case 21:
				return isSetSourceRef();
			case 22:
				return isSetTargetRef();
			case 23:
				return isSetArchived();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == AuditableLinkHandle.class) {
			return -1;
		}
		if (baseClass == ILink.class) {
			return -1;
		}
		if (baseClass == AuditableLink.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public String getLinkTypeId() {
		return getName();
	}

	/**
	 * @generated NOT
	 */
	public com.ibm.team.links.common.registry.ILinkType getLinkType() {
		return com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.getLinkType(getName());
	}
} //AuditableLinkImpl
