package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>DeliverSession</b></em>'.
 * @generated
 */
public class DeliverSessionImpl extends SimpleItemImpl implements DeliverSession {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.DELIVER_SESSION.getFeatureID(VvcmodelPackage.Literals.DELIVER_SESSION__STATE) - 17;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final DeliverSessionState STATE_EDEFAULT = DeliverSessionState.INITIALIZED_LITERAL;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected DeliverSessionState state = STATE_EDEFAULT;

	/**
	 * The flag representing whether the State attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STATE_ESETFLAG = 1 << 10;

	/**
	 * The cached value of the '{@link #getSource() <em>Source</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IConfigurationHandle source;

	/**
	 * The flag representing whether the Source reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SOURCE_ESETFLAG = 1 << 11;

	/**
	 * The cached value of the '{@link #getSelectedChangeSets() <em>SelectedChangeSets</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList selectedChangeSets;

	/**
	 * The cached value of the '{@link #getTarget() <em>Target</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IConfigurationHandle target;

	/**
	 * The flag representing whether the Target reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TARGET_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getCreationTime() <em>CreationTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp CREATION_TIME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCreationTime() <em>CreationTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp creationTime = CREATION_TIME_EDEFAULT;

	/**
	 * The flag representing whether the CreationTime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CREATION_TIME_ESETFLAG = 1 << 13;

	/**
	 * The cached value of the '{@link #getCreator() <em>Creator</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IContributorHandle creator;

	/**
	 * The flag representing whether the Creator reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CREATOR_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final DeliverOperationType TYPE_EDEFAULT = DeliverOperationType.REBASE_LITERAL;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected DeliverOperationType type = TYPE_EDEFAULT;

	/**
	 * The flag representing whether the Type attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TYPE_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getChangeId() <em>ChangeId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CHANGE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChangeId() <em>ChangeId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String changeId = CHANGE_ID_EDEFAULT;

	/**
	 * The flag representing whether the ChangeId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHANGE_ID_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getTitle() <em>Title</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TITLE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTitle() <em>Title</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String title = TITLE_EDEFAULT;

	/**
	 * The flag representing whether the Title attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TITLE_ESETFLAG = 1 << 17;

	/**
	 * The cached value of the '{@link #getTargetChangeSet() <em>TargetChangeSet</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IChangeSetHandle targetChangeSet;

	/**
	 * The flag representing whether the TargetChangeSet reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TARGET_CHANGE_SET_ESETFLAG = 1 << 18;

	/**
	 * @generated
	 */
	protected DeliverSessionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVER_SESSION;
	}

	/**
	 * @generated
	 */
	public DeliverSessionState getState() {
		return state;
	}

	/**
	 * @generated
	 */
	public void setState(DeliverSessionState newState) {
		DeliverSessionState oldState = state;
		state = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldState, state, !oldStateESet));
	}

	/**
	 * @generated
	 */
	public void unsetState() {
		DeliverSessionState oldState = state;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		state = STATE_EDEFAULT;
		ALL_FLAGS &= ~STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldState, STATE_EDEFAULT, oldStateESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetState() {
		return (ALL_FLAGS & STATE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle getSource() {
		if (source != null && ((EObject)source).eIsProxy()) {
			InternalEObject oldSource = (InternalEObject)source;
			source = (IConfigurationHandle)eResolveProxy(oldSource);
			if (source != oldSource) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 18 + EOFFSET_CORRECTION, oldSource, source));
			}
		}
		return source;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle basicGetSource() {
		return source;
	}

	/**
	 * @generated
	 */
	public void setSource(IConfigurationHandle newSource) {
		IConfigurationHandle oldSource = source;
		source = newSource;
		boolean oldSourceESet = (ALL_FLAGS & SOURCE_ESETFLAG) != 0;
		ALL_FLAGS |= SOURCE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldSource, source, !oldSourceESet));
	}

	/**
	 * @generated
	 */
	public void unsetSource() {
		IConfigurationHandle oldSource = source;
		boolean oldSourceESet = (ALL_FLAGS & SOURCE_ESETFLAG) != 0;
		source = null;
		ALL_FLAGS &= ~SOURCE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldSource, null, oldSourceESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSource() {
		return (ALL_FLAGS & SOURCE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getSelectedChangeSets() {
		if (selectedChangeSets == null) {
			selectedChangeSets = new EObjectResolvingEList.Unsettable(IChangeSetHandle.class, this, 19 + EOFFSET_CORRECTION);
		}
		return selectedChangeSets;
	}

	/**
	 * @generated
	 */
	public void unsetSelectedChangeSets() {
		if (selectedChangeSets != null) ((InternalEList.Unsettable)selectedChangeSets).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetSelectedChangeSets() {
		return selectedChangeSets != null && ((InternalEList.Unsettable)selectedChangeSets).isSet();
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle getTarget() {
		if (target != null && ((EObject)target).eIsProxy()) {
			InternalEObject oldTarget = (InternalEObject)target;
			target = (IConfigurationHandle)eResolveProxy(oldTarget);
			if (target != oldTarget) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20 + EOFFSET_CORRECTION, oldTarget, target));
			}
		}
		return target;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle basicGetTarget() {
		return target;
	}

	/**
	 * @generated
	 */
	public void setTarget(IConfigurationHandle newTarget) {
		IConfigurationHandle oldTarget = target;
		target = newTarget;
		boolean oldTargetESet = (ALL_FLAGS & TARGET_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldTarget, target, !oldTargetESet));
	}

	/**
	 * @generated
	 */
	public void unsetTarget() {
		IConfigurationHandle oldTarget = target;
		boolean oldTargetESet = (ALL_FLAGS & TARGET_ESETFLAG) != 0;
		target = null;
		ALL_FLAGS &= ~TARGET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldTarget, null, oldTargetESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTarget() {
		return (ALL_FLAGS & TARGET_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Timestamp getCreationTime() {
		return creationTime;
	}

	/**
	 * @generated
	 */
	public void setCreationTime(Timestamp newCreationTime) {
		Timestamp oldCreationTime = creationTime;
		creationTime = newCreationTime;
		boolean oldCreationTimeESet = (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= CREATION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldCreationTime, creationTime, !oldCreationTimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetCreationTime() {
		Timestamp oldCreationTime = creationTime;
		boolean oldCreationTimeESet = (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
		creationTime = CREATION_TIME_EDEFAULT;
		ALL_FLAGS &= ~CREATION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldCreationTime, CREATION_TIME_EDEFAULT, oldCreationTimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCreationTime() {
		return (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IContributorHandle getCreator() {
		if (creator != null && ((EObject)creator).eIsProxy()) {
			InternalEObject oldCreator = (InternalEObject)creator;
			creator = (IContributorHandle)eResolveProxy(oldCreator);
			if (creator != oldCreator) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 22 + EOFFSET_CORRECTION, oldCreator, creator));
			}
		}
		return creator;
	}

	/**
	 * @generated
	 */
	public IContributorHandle basicGetCreator() {
		return creator;
	}

	/**
	 * @generated
	 */
	public void setCreator(IContributorHandle newCreator) {
		IContributorHandle oldCreator = creator;
		creator = newCreator;
		boolean oldCreatorESet = (ALL_FLAGS & CREATOR_ESETFLAG) != 0;
		ALL_FLAGS |= CREATOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldCreator, creator, !oldCreatorESet));
	}

	/**
	 * @generated
	 */
	public void unsetCreator() {
		IContributorHandle oldCreator = creator;
		boolean oldCreatorESet = (ALL_FLAGS & CREATOR_ESETFLAG) != 0;
		creator = null;
		ALL_FLAGS &= ~CREATOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldCreator, null, oldCreatorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCreator() {
		return (ALL_FLAGS & CREATOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public DeliverOperationType getType() {
		return type;
	}

	/**
	 * @generated
	 */
	public void setType(DeliverOperationType newType) {
		DeliverOperationType oldType = type;
		type = newType == null ? TYPE_EDEFAULT : newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetType() {
		DeliverOperationType oldType = type;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		type = TYPE_EDEFAULT;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetType() {
		return (ALL_FLAGS & TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getChangeId() {
		return changeId;
	}

	/**
	 * @generated
	 */
	public void setChangeId(String newChangeId) {
		String oldChangeId = changeId;
		changeId = newChangeId;
		boolean oldChangeIdESet = (ALL_FLAGS & CHANGE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= CHANGE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24 + EOFFSET_CORRECTION, oldChangeId, changeId, !oldChangeIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetChangeId() {
		String oldChangeId = changeId;
		boolean oldChangeIdESet = (ALL_FLAGS & CHANGE_ID_ESETFLAG) != 0;
		changeId = CHANGE_ID_EDEFAULT;
		ALL_FLAGS &= ~CHANGE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 24 + EOFFSET_CORRECTION, oldChangeId, CHANGE_ID_EDEFAULT, oldChangeIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChangeId() {
		return (ALL_FLAGS & CHANGE_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @generated
	 */
	public void setTitle(String newTitle) {
		String oldTitle = title;
		title = newTitle;
		boolean oldTitleESet = (ALL_FLAGS & TITLE_ESETFLAG) != 0;
		ALL_FLAGS |= TITLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldTitle, title, !oldTitleESet));
	}

	/**
	 * @generated
	 */
	public void unsetTitle() {
		String oldTitle = title;
		boolean oldTitleESet = (ALL_FLAGS & TITLE_ESETFLAG) != 0;
		title = TITLE_EDEFAULT;
		ALL_FLAGS &= ~TITLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldTitle, TITLE_EDEFAULT, oldTitleESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTitle() {
		return (ALL_FLAGS & TITLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle getTargetChangeSet() {
		if (targetChangeSet != null && ((EObject)targetChangeSet).eIsProxy()) {
			InternalEObject oldTargetChangeSet = (InternalEObject)targetChangeSet;
			targetChangeSet = (IChangeSetHandle)eResolveProxy(oldTargetChangeSet);
			if (targetChangeSet != oldTargetChangeSet) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 26 + EOFFSET_CORRECTION, oldTargetChangeSet, targetChangeSet));
			}
		}
		return targetChangeSet;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle basicGetTargetChangeSet() {
		return targetChangeSet;
	}

	/**
	 * @generated
	 */
	public void setTargetChangeSet(IChangeSetHandle newTargetChangeSet) {
		IChangeSetHandle oldTargetChangeSet = targetChangeSet;
		targetChangeSet = newTargetChangeSet;
		boolean oldTargetChangeSetESet = (ALL_FLAGS & TARGET_CHANGE_SET_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldTargetChangeSet, targetChangeSet, !oldTargetChangeSetESet));
	}

	/**
	 * @generated
	 */
	public void unsetTargetChangeSet() {
		IChangeSetHandle oldTargetChangeSet = targetChangeSet;
		boolean oldTargetChangeSetESet = (ALL_FLAGS & TARGET_CHANGE_SET_ESETFLAG) != 0;
		targetChangeSet = null;
		ALL_FLAGS &= ~TARGET_CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldTargetChangeSet, null, oldTargetChangeSetESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTargetChangeSet() {
		return (ALL_FLAGS & TARGET_CHANGE_SET_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getState();
			case 18:
				if (resolve) return getSource();
				return basicGetSource();
			case 19:
				return getSelectedChangeSets();
			case 20:
				if (resolve) return getTarget();
				return basicGetTarget();
			case 21:
				return getCreationTime();
			case 22:
				if (resolve) return getCreator();
				return basicGetCreator();
			case 23:
				return getType();
			case 24:
				return getChangeId();
			case 25:
				return getTitle();
			case 26:
				if (resolve) return getTargetChangeSet();
				return basicGetTargetChangeSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setState((DeliverSessionState)newValue);
				return;
			case 18:
				setSource((IConfigurationHandle)newValue);
				return;
			case 19:
				getSelectedChangeSets().clear();
				getSelectedChangeSets().addAll((Collection)newValue);
				return;
			case 20:
				setTarget((IConfigurationHandle)newValue);
				return;
			case 21:
				setCreationTime((Timestamp)newValue);
				return;
			case 22:
				setCreator((IContributorHandle)newValue);
				return;
			case 23:
				setType((DeliverOperationType)newValue);
				return;
			case 24:
				setChangeId((String)newValue);
				return;
			case 25:
				setTitle((String)newValue);
				return;
			case 26:
				setTargetChangeSet((IChangeSetHandle)newValue);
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
			case 17:
				unsetState();
				return;
			case 18:
				unsetSource();
				return;
			case 19:
				unsetSelectedChangeSets();
				return;
			case 20:
				unsetTarget();
				return;
			case 21:
				unsetCreationTime();
				return;
			case 22:
				unsetCreator();
				return;
			case 23:
				unsetType();
				return;
			case 24:
				unsetChangeId();
				return;
			case 25:
				unsetTitle();
				return;
			case 26:
				unsetTargetChangeSet();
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
			case 17:
				return isSetState();
			case 18:
				return isSetSource();
			case 19:
				return isSetSelectedChangeSets();
			case 20:
				return isSetTarget();
			case 21:
				return isSetCreationTime();
			case 22:
				return isSetCreator();
			case 23:
				return isSetType();
			case 24:
				return isSetChangeId();
			case 25:
				return isSetTitle();
			case 26:
				return isSetTargetChangeSet();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DeliverSessionHandle.class) {
			return -1;
		}
		if (baseClass == DeliverSession.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				case 24: return 24 + EOFFSET_CORRECTION;
				case 25: return 25 + EOFFSET_CORRECTION;
				case 26: return 26 + EOFFSET_CORRECTION;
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
		result.append(" (state: ");
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0) result.append(state); else result.append("<unset>");
		result.append(", creationTime: ");
		if ((ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0) result.append(creationTime); else result.append("<unset>");
		result.append(", type: ");
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0) result.append(type); else result.append("<unset>");
		result.append(", changeId: ");
		if ((ALL_FLAGS & CHANGE_ID_ESETFLAG) != 0) result.append(changeId); else result.append("<unset>");
		result.append(", title: ");
		if ((ALL_FLAGS & TITLE_ESETFLAG) != 0) result.append(title); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //DeliverSessionImpl
