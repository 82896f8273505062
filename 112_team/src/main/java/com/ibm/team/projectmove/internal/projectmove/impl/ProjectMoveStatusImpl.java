package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatus;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.common.IStackTrace;
import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Project Move Status</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getSourceRepositoryURL <em>Source Repository URL</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getTargetRepositoryURL <em>Target Repository URL</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getEndPoint <em>End Point</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getProjectsMoved <em>Projects Moved</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getPhase <em>Phase</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getState <em>State</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectMoveStatusImpl#getStackTraces <em>Stack Traces</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ProjectMoveStatusImpl extends SimpleItemImpl implements ProjectMoveStatus {
	/**
	 * Bit field recording which unsettable attributes have been set.
	 */
    protected int ALL_FLAGS = 0;

	/**
	 * This is true if the Source Repository URL attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int SOURCE_REPOSITORY_URL_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getSourceRepositoryURL() <em>Source Repository URL</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSourceRepositoryURL()
	 * @generated
	 * @ordered
	 */
    protected static final String SOURCE_REPOSITORY_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSourceRepositoryURL() <em>Source Repository URL</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSourceRepositoryURL()
	 * @generated
	 * @ordered
	 */
    protected String sourceRepositoryURL = SOURCE_REPOSITORY_URL_EDEFAULT;

	/**
	 * This is true if the Target Repository URL attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int TARGET_REPOSITORY_URL_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getTargetRepositoryURL() <em>Target Repository URL</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTargetRepositoryURL()
	 * @generated
	 * @ordered
	 */
    protected static final String TARGET_REPOSITORY_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTargetRepositoryURL() <em>Target Repository URL</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTargetRepositoryURL()
	 * @generated
	 * @ordered
	 */
    protected String targetRepositoryURL = TARGET_REPOSITORY_URL_EDEFAULT;

	/**
	 * This is true if the End Point attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int END_POINT_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getEndPoint() <em>End Point</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEndPoint()
	 * @generated
	 * @ordered
	 */
	protected static final ProjectMoveEndPoint END_POINT_EDEFAULT = ProjectMoveEndPoint.SOURCE_REPO_LITERAL;

	/**
	 * The cached value of the '{@link #getEndPoint() <em>End Point</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEndPoint()
	 * @generated
	 * @ordered
	 */
	protected ProjectMoveEndPoint endPoint = END_POINT_EDEFAULT;

	/**
	 * The cached value of the '{@link #getProjectsMoved() <em>Projects Moved</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getProjectsMoved()
	 * @generated
	 * @ordered
	 */
    protected EList projectsMoved;

	/**
	 * This is true if the Type attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int TYPE_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getType()
	 * @generated
	 * @ordered
	 */
    protected static final ProjectMoveType TYPE_EDEFAULT = ProjectMoveType.ANALYZE_ONLY_LITERAL;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getType()
	 * @generated
	 * @ordered
	 */
    protected ProjectMoveType type = TYPE_EDEFAULT;

	/**
	 * This is true if the Phase attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int PHASE_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getPhase() <em>Phase</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPhase()
	 * @generated
	 * @ordered
	 */
	protected static final ProjectMovePhase PHASE_EDEFAULT = ProjectMovePhase.INIITALIZE_MOVE_IN_SOURCE_LITERAL;

	/**
	 * The cached value of the '{@link #getPhase() <em>Phase</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPhase()
	 * @generated
	 * @ordered
	 */
	protected ProjectMovePhase phase = PHASE_EDEFAULT;

	/**
	 * This is true if the State attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    protected static final int STATE_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getState()
	 * @generated
	 * @ordered
	 */
    protected static final ProjectMoveState STATE_EDEFAULT = ProjectMoveState.NOT_STARTED_LITERAL;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getState()
	 * @generated
	 * @ordered
	 */
    protected ProjectMoveState state = STATE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getStackTraces() <em>Stack Traces</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getStackTraces()
	 * @generated
	 * @ordered
	 */
    protected EList stackTraces;

    // Shift between the feature ids used in this class and the ids assigned by the package.
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.PROJECT_MOVE_STATUS.getFeatureID(ProjectmovePackage.Literals.PROJECT_MOVE_STATUS__SOURCE_REPOSITORY_URL) - 17;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ProjectMoveStatusImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
    protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.PROJECT_MOVE_STATUS;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getSourceRepositoryURL() {
		return sourceRepositoryURL;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setSourceRepositoryURL(String newSourceRepositoryURL) {
		String oldSourceRepositoryURL = sourceRepositoryURL;
		sourceRepositoryURL = newSourceRepositoryURL;
		boolean oldSourceRepositoryURLESet = (ALL_FLAGS & SOURCE_REPOSITORY_URL_ESETFLAG) != 0;
		ALL_FLAGS |= SOURCE_REPOSITORY_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldSourceRepositoryURL, sourceRepositoryURL, !oldSourceRepositoryURLESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetSourceRepositoryURL() {
		String oldSourceRepositoryURL = sourceRepositoryURL;
		boolean oldSourceRepositoryURLESet = (ALL_FLAGS & SOURCE_REPOSITORY_URL_ESETFLAG) != 0;
		sourceRepositoryURL = SOURCE_REPOSITORY_URL_EDEFAULT;
		ALL_FLAGS &= ~SOURCE_REPOSITORY_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldSourceRepositoryURL, SOURCE_REPOSITORY_URL_EDEFAULT, oldSourceRepositoryURLESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetSourceRepositoryURL() {
		return (ALL_FLAGS & SOURCE_REPOSITORY_URL_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getTargetRepositoryURL() {
		return targetRepositoryURL;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTargetRepositoryURL(String newTargetRepositoryURL) {
		String oldTargetRepositoryURL = targetRepositoryURL;
		targetRepositoryURL = newTargetRepositoryURL;
		boolean oldTargetRepositoryURLESet = (ALL_FLAGS & TARGET_REPOSITORY_URL_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_REPOSITORY_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldTargetRepositoryURL, targetRepositoryURL, !oldTargetRepositoryURLESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetTargetRepositoryURL() {
		String oldTargetRepositoryURL = targetRepositoryURL;
		boolean oldTargetRepositoryURLESet = (ALL_FLAGS & TARGET_REPOSITORY_URL_ESETFLAG) != 0;
		targetRepositoryURL = TARGET_REPOSITORY_URL_EDEFAULT;
		ALL_FLAGS &= ~TARGET_REPOSITORY_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldTargetRepositoryURL, TARGET_REPOSITORY_URL_EDEFAULT, oldTargetRepositoryURLESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetTargetRepositoryURL() {
		return (ALL_FLAGS & TARGET_REPOSITORY_URL_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ProjectMoveEndPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setEndPoint(ProjectMoveEndPoint newEndPoint) {
		ProjectMoveEndPoint oldEndPoint = endPoint;
		endPoint = newEndPoint == null ? END_POINT_EDEFAULT : newEndPoint;
		boolean oldEndPointESet = (ALL_FLAGS & END_POINT_ESETFLAG) != 0;
		ALL_FLAGS |= END_POINT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldEndPoint, endPoint, !oldEndPointESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetEndPoint() {
		ProjectMoveEndPoint oldEndPoint = endPoint;
		boolean oldEndPointESet = (ALL_FLAGS & END_POINT_ESETFLAG) != 0;
		endPoint = END_POINT_EDEFAULT;
		ALL_FLAGS &= ~END_POINT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldEndPoint, END_POINT_EDEFAULT, oldEndPointESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetEndPoint() {
		return (ALL_FLAGS & END_POINT_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public List getProjectsMoved() {
		if (projectsMoved == null) {
		    projectsMoved = (EList)new EObjectContainmentEList.Unsettable(ProjectInfo.class, this, 20 + EOFFSET_CORRECTION);
		}
		return projectsMoved;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetProjectsMoved() {
		if (projectsMoved != null) ((InternalEList.Unsettable)projectsMoved).unset();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetProjectsMoved() {
		return projectsMoved != null && ((InternalEList.Unsettable)projectsMoved).isSet();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ProjectMoveType getType() {
		return type;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setType(ProjectMoveType newType) {
		ProjectMoveType oldType = type;
		type = newType == null ? TYPE_EDEFAULT : newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetType() {
		ProjectMoveType oldType = type;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		type = TYPE_EDEFAULT;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetType() {
		return (ALL_FLAGS & TYPE_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ProjectMovePhase getPhase() {
		return phase;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setPhase(ProjectMovePhase newPhase) {
		ProjectMovePhase oldPhase = phase;
		phase = newPhase == null ? PHASE_EDEFAULT : newPhase;
		boolean oldPhaseESet = (ALL_FLAGS & PHASE_ESETFLAG) != 0;
		ALL_FLAGS |= PHASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldPhase, phase, !oldPhaseESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetPhase() {
		ProjectMovePhase oldPhase = phase;
		boolean oldPhaseESet = (ALL_FLAGS & PHASE_ESETFLAG) != 0;
		phase = PHASE_EDEFAULT;
		ALL_FLAGS &= ~PHASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldPhase, PHASE_EDEFAULT, oldPhaseESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetPhase() {
		return (ALL_FLAGS & PHASE_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ProjectMoveState getState() {
		return state;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setState(ProjectMoveState newState) {
		ProjectMoveState oldState = state;
		state = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldState, state, !oldStateESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetState() {
		ProjectMoveState oldState = state;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		state = STATE_EDEFAULT;
		ALL_FLAGS &= ~STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldState, STATE_EDEFAULT, oldStateESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetState() {
		return (ALL_FLAGS & STATE_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public List getStackTraces() {
		if (stackTraces == null) {
		    stackTraces = (EList)new EObjectContainmentEList.Unsettable(IStackTrace.class, this, 24 + EOFFSET_CORRECTION);
		}
		return stackTraces;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetStackTraces() {
		if (stackTraces != null) ((InternalEList.Unsettable)stackTraces).unset();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetStackTraces() {
		return stackTraces != null && ((InternalEList.Unsettable)stackTraces).isSet();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return ((InternalEList)getProjectsMoved()).basicRemove(otherEnd, msgs);
			case 24:
				return ((InternalEList)getStackTraces()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getSourceRepositoryURL();
			case 18:
				return getTargetRepositoryURL();
			case 19:
				return getEndPoint();
			case 20:
				return getProjectsMoved();
			case 21:
				return getType();
			case 22:
				return getPhase();
			case 23:
				return getState();
			case 24:
				return getStackTraces();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setSourceRepositoryURL((String)newValue);
				return;
			case 18:
				setTargetRepositoryURL((String)newValue);
				return;
			case 19:
				setEndPoint((ProjectMoveEndPoint)newValue);
				return;
			case 20:
				getProjectsMoved().clear();
				getProjectsMoved().addAll((Collection)newValue);
				return;
			case 21:
				setType((ProjectMoveType)newValue);
				return;
			case 22:
				setPhase((ProjectMovePhase)newValue);
				return;
			case 23:
				setState((ProjectMoveState)newValue);
				return;
			case 24:
				getStackTraces().clear();
				getStackTraces().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				unsetSourceRepositoryURL();
				return;
			case 18:
				unsetTargetRepositoryURL();
				return;
			case 19:
				unsetEndPoint();
				return;
			case 20:
				unsetProjectsMoved();
				return;
			case 21:
				unsetType();
				return;
			case 22:
				unsetPhase();
				return;
			case 23:
				unsetState();
				return;
			case 24:
				unsetStackTraces();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return isSetSourceRepositoryURL();
			case 18:
				return isSetTargetRepositoryURL();
			case 19:
				return isSetEndPoint();
			case 20:
				return isSetProjectsMoved();
			case 21:
				return isSetType();
			case 22:
				return isSetPhase();
			case 23:
				return isSetState();
			case 24:
				return isSetStackTraces();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IProjectMoveStatusHandle.class)
			return -1;
		if (baseClass == ProjectMoveStatusHandle.class)
			return -1;
		if (baseClass == IProjectMoveStatus.class)
			return -1;
		if (baseClass == ProjectMoveStatus.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17:
					return 17 + EOFFSET_CORRECTION;
				case 18:
					return 18 + EOFFSET_CORRECTION;
				case 19:
					return 19 + EOFFSET_CORRECTION;
				case 20:
					return 20 + EOFFSET_CORRECTION;
				case 21:
					return 21 + EOFFSET_CORRECTION;
				case 22:
					return 22 + EOFFSET_CORRECTION;
				case 23:
					return 23 + EOFFSET_CORRECTION;
				case 24:
					return 24 + EOFFSET_CORRECTION;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (sourceRepositoryURL: ");
		if ((ALL_FLAGS & SOURCE_REPOSITORY_URL_ESETFLAG) != 0) result.append(sourceRepositoryURL); else result.append("<unset>");
		result.append(", targetRepositoryURL: ");
		if ((ALL_FLAGS & TARGET_REPOSITORY_URL_ESETFLAG) != 0) result.append(targetRepositoryURL); else result.append("<unset>");
		result.append(", endPoint: ");
		if ((ALL_FLAGS & END_POINT_ESETFLAG) != 0) result.append(endPoint); else result.append("<unset>");
		result.append(", type: ");
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0) result.append(type); else result.append("<unset>");
		result.append(", phase: ");
		if ((ALL_FLAGS & PHASE_ESETFLAG) != 0) result.append(phase); else result.append("<unset>");
		result.append(", state: ");
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0) result.append(state); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

}
