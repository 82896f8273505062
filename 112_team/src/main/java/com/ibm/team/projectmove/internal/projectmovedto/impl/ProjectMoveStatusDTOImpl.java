/*
 * Holds the status record of a project move as an EMF model object with ten features: an int id, a
 * status item UUID, a state, source and target repository strings, an end point, a list of moved
 * project area handles, a phase, a stack trace and a move type. Each scalar attribute keeps a
 * cached value, a default and one bit in ALL_FLAGS that says whether it has been set; the list
 * keeps its own set state. Typed setters and unsetters change value and bit together and then
 * notify listeners. The reflective eGet, eSet, eUnset and eIsSet subtract EOFFSET_CORRECTION from
 * a feature ID to get a local index from 1 to 10 and dispatch to the typed methods, passing any
 * other ID to HelperImpl.
 */
package com.ibm.team.projectmove.internal.projectmovedto.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoPackage;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Project Move Status DTO</b></em>'.
 */
public class ProjectMoveStatusDTOImpl extends HelperImpl implements ProjectMoveStatusDTO {
	/**
	 * Bit flags recording which attributes have been set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * 
	 */
	protected static final int ID_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * 
	 */
	protected int id = 0;

	/**
	 * The flag representing whether the id attribute has been set or not.
	 */
	protected static final int ID_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getStatusItemId() <em>Status Item Id</em>}' attribute.
	 * 
	 */
	protected static final UUID STATUS_ITEM_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStatusItemId() <em>Status Item Id</em>}' attribute.
	 * 
	 */
	protected UUID statusItemId = STATUS_ITEM_ID_EDEFAULT;

	/**
	 * The flag representing whether the statusItemId attribute has been set or not.
	 */
	protected static final int STATUS_ITEM_ID_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * 
	 */
	protected static final ProjectMoveState STATE_EDEFAULT = ProjectMoveState.NOT_STARTED_LITERAL;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * 
	 */
	protected ProjectMoveState state = STATE_EDEFAULT;

	/**
	 * The flag representing whether the state attribute has been set or not.
	 */
	protected static final int STATE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getSourceRepository() <em>Source Repository</em>}' attribute.
	 * 
	 */
	protected static final String SOURCE_REPOSITORY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSourceRepository() <em>Source Repository</em>}' attribute.
	 * 
	 */
	protected String sourceRepository = SOURCE_REPOSITORY_EDEFAULT;

	/**
	 * The flag representing whether the sourceRepository attribute has been set or not.
	 */
	protected static final int SOURCE_REPOSITORY_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getTargetRepository() <em>Target Repository</em>}' attribute.
	 * 
	 */
	protected static final String TARGET_REPOSITORY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTargetRepository() <em>Target Repository</em>}' attribute.
	 * 
	 */
	protected String targetRepository = TARGET_REPOSITORY_EDEFAULT;

	/**
	 * The flag representing whether the targetRepository attribute has been set or not.
	 */
	protected static final int TARGET_REPOSITORY_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getEndPoint() <em>End Point</em>}' attribute.
	 * 
	 */
	protected static final ProjectMoveEndPoint END_POINT_EDEFAULT = ProjectMoveEndPoint.SOURCE_REPO_LITERAL;

	/**
	 * The cached value of the '{@link #getEndPoint() <em>End Point</em>}' attribute.
	 * 
	 */
	protected ProjectMoveEndPoint endPoint = END_POINT_EDEFAULT;

	/**
	 * The flag representing whether the endPoint attribute has been set or not.
	 */
	protected static final int END_POINT_ESETFLAG = 1 << 6;

	/**
	 * The cached value of the '{@link #getProjectAreasMoved() <em>Project Areas Moved</em>}' reference list.
	 */
	protected EList projectAreasMoved;

	/**
	 * The default value of the '{@link #getPhase() <em>Phase</em>}' attribute.
	 * 
	 */
	protected static final ProjectMovePhase PHASE_EDEFAULT = ProjectMovePhase.INIITALIZE_MOVE_IN_SOURCE_LITERAL;

	/**
	 * The cached value of the '{@link #getPhase() <em>Phase</em>}' attribute.
	 * 
	 */
	protected ProjectMovePhase phase = PHASE_EDEFAULT;

	/**
	 * The flag representing whether the phase attribute has been set or not.
	 */
	protected static final int PHASE_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #getStackTrace() <em>Stack Trace</em>}' attribute.
	 * 
	 */
	protected static final String STACK_TRACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStackTrace() <em>Stack Trace</em>}' attribute.
	 * 
	 */
	protected String stackTrace = STACK_TRACE_EDEFAULT;

	/**
	 * The flag representing whether the stackTrace attribute has been set or not.
	 */
	protected static final int STACK_TRACE_ESETFLAG = 1 << 8;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * 
	 */
	protected static final ProjectMoveType TYPE_EDEFAULT = ProjectMoveType.ANALYZE_ONLY_LITERAL;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * 
	 */
	protected ProjectMoveType type = TYPE_EDEFAULT;

	/**
	 * The flag representing whether the type attribute has been set or not.
	 */
	protected static final int TYPE_ESETFLAG = 1 << 9;
	
	/**
	 * A correction factor for static initialization due to eFeature offsets
	 */
	private static final int EOFFSET_CORRECTION = ProjectmovedtoPackage.Literals.PROJECT_MOVE_STATUS_DTO.getFeatureID(ProjectmovedtoPackage.Literals.PROJECT_MOVE_STATUS_DTO__ID) - 1;

	/**
	 * Constructs a new Project Move Status DTO object.
	 * 
	 */
	protected ProjectMoveStatusDTOImpl() {
		// Every field starts at its default and ALL_FLAGS starts at 0, so every is-set query
		// returns false and the moved-areas list stays null until getProjectAreasMoved first runs.
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// The ID feature's position in this EClass is what EOFFSET_CORRECTION is computed from, so
		// all feature numbers in the reflective methods are relative to this class.
		return ProjectmovedtoPackage.Literals.PROJECT_MOVE_STATUS_DTO;
	}

	public int getId() {
		return id;
	}

	/**
	 * Stores the value, marks the id bit in ALL_FLAGS and, if anyone listens, sends a SET
	 * notification for feature 1 + EOFFSET_CORRECTION with the old and new values.
	 */
	public void setId(int newId) {
		int oldId = id;
		id = newId;
		// The old set state is read before the bit is turned on; read afterwards it would always
		// be true and the notification could not report a first-time set.
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		ALL_FLAGS |= ID_ESETFLAG;
		// The last argument is true only when the attribute goes from unset to set, for example on
		// the first setId(5) after construction, and false when an already set id is overwritten.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
	}

	/**
	 * Restores the default 0 and clears the bit, so isSetId returns false even though getId still
	 * returns a value.
	 */
	public void unsetId() {
		int oldId = id;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS &= ~ID_ESETFLAG;
		// Here the set-change argument is the old set state itself: true when a set value is
		// removed, false when unsetId is called on an attribute that was already unset.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
	}

	/**
	 * Reads only the bit, not the value: after setId(0) this returns true although id equals the
	 * default.
	 */
	public boolean isSetId() {
		if ((ALL_FLAGS & ID_ESETFLAG) != 0)
			return true;
		return false;
	}

	public UUID getStatusItemId() {
		return statusItemId;
	}

	/**
	 * A null argument is stored as it is and still marks the attribute as set, so
	 * isSetStatusItemId can be true while getStatusItemId returns null.
	 */
	public void setStatusItemId(UUID newStatusItemId) {
		UUID oldStatusItemId = statusItemId;
		statusItemId = newStatusItemId;
		boolean oldStatusItemIdESet = (ALL_FLAGS & STATUS_ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= STATUS_ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldStatusItemId, statusItemId, !oldStatusItemIdESet));
	}

	/**
	 * Restores the null default and clears the bit, then reports the removal for feature 2 +
	 * EOFFSET_CORRECTION.
	 */
	public void unsetStatusItemId() {
		UUID oldStatusItemId = statusItemId;
		boolean oldStatusItemIdESet = (ALL_FLAGS & STATUS_ITEM_ID_ESETFLAG) != 0;
		statusItemId = STATUS_ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~STATUS_ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldStatusItemId, STATUS_ITEM_ID_EDEFAULT, oldStatusItemIdESet));
	}

	public boolean isSetStatusItemId() {
		if ((ALL_FLAGS & STATUS_ITEM_ID_ESETFLAG) != 0)
			return true;
		return false;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	/**
	 * A null argument is stored and still counts as set. Its feature index is 9 although it comes
	 * after the type in neither field order nor method order; the index must match case 9 in the
	 * reflective switches.
	 */
	public void setStackTrace(String newStackTrace) {
		String oldStackTrace = stackTrace;
		stackTrace = newStackTrace;
		boolean oldStackTraceESet = (ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0;
		ALL_FLAGS |= STACK_TRACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9 + EOFFSET_CORRECTION, oldStackTrace, stackTrace, !oldStackTraceESet));
	}

	public void unsetStackTrace() {
		String oldStackTrace = stackTrace;
		boolean oldStackTraceESet = (ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0;
		stackTrace = STACK_TRACE_EDEFAULT;
		ALL_FLAGS &= ~STACK_TRACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 9 + EOFFSET_CORRECTION, oldStackTrace, STACK_TRACE_EDEFAULT, oldStackTraceESet));
	}

	public boolean isSetStackTrace() {
		if ((ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0)
			return true;
		return false;
	}

	public ProjectMoveType getType() {
		return type;
	}

	/**
	 * Unlike the String and UUID setters, a null argument is replaced by the default, so the type
	 * is never null, yet the call still marks the attribute as set.
	 */
	public void setType(ProjectMoveType newType) {
		ProjectMoveType oldType = type;
		// setType(null) leaves type as ANALYZE_ONLY_LITERAL with TYPE_ESETFLAG on, which isSetType
		// reports as true and toString prints as a value instead of <unset>.
		type = newType == null ? TYPE_EDEFAULT : newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10 + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
	}

	/**
	 * Resets to ANALYZE_ONLY_LITERAL and clears the type bit; the notification uses feature 10 +
	 * EOFFSET_CORRECTION.
	 */
	public void unsetType() {
		ProjectMoveType oldType = type;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		type = TYPE_EDEFAULT;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 10 + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
	}

	public boolean isSetType() {
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0)
			return true;
		return false;
	}

	public ProjectMoveState getState() {
		return state;
	}

	/**
	 * A null state is turned into NOT_STARTED_LITERAL, so getState never returns null; the
	 * attribute still counts as set afterwards.
	 */
	public void setState(ProjectMoveState newState) {
		ProjectMoveState oldState = state;
		state = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldState, state, !oldStateESet));
	}

	/**
	 * Resets to NOT_STARTED_LITERAL and clears the state bit, reporting feature 3 +
	 * EOFFSET_CORRECTION.
	 */
	public void unsetState() {
		ProjectMoveState oldState = state;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		state = STATE_EDEFAULT;
		ALL_FLAGS &= ~STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldState, STATE_EDEFAULT, oldStateESet));
	}

	public boolean isSetState() {
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0)
			return true;
		return false;
	}

	public String getSourceRepository() {
		return sourceRepository;
	}

	/**
	 * Stores the string as given, null included, and marks the source repository bit; the feature
	 * index is 4.
	 */
	public void setSourceRepository(String newSourceRepository) {
		String oldSourceRepository = sourceRepository;
		sourceRepository = newSourceRepository;
		boolean oldSourceRepositoryESet = (ALL_FLAGS & SOURCE_REPOSITORY_ESETFLAG) != 0;
		ALL_FLAGS |= SOURCE_REPOSITORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldSourceRepository, sourceRepository, !oldSourceRepositoryESet));
	}

	public void unsetSourceRepository() {
		String oldSourceRepository = sourceRepository;
		boolean oldSourceRepositoryESet = (ALL_FLAGS & SOURCE_REPOSITORY_ESETFLAG) != 0;
		sourceRepository = SOURCE_REPOSITORY_EDEFAULT;
		ALL_FLAGS &= ~SOURCE_REPOSITORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldSourceRepository, SOURCE_REPOSITORY_EDEFAULT, oldSourceRepositoryESet));
	}

	public boolean isSetSourceRepository() {
		if ((ALL_FLAGS & SOURCE_REPOSITORY_ESETFLAG) != 0)
			return true;
		return false;
	}

	public String getTargetRepository() {
		return targetRepository;
	}

	/**
	 * Same pattern as the source repository with feature index 5 and its own bit, so the two
	 * repositories are set and unset independently.
	 */
	public void setTargetRepository(String newTargetRepository) {
		String oldTargetRepository = targetRepository;
		targetRepository = newTargetRepository;
		boolean oldTargetRepositoryESet = (ALL_FLAGS & TARGET_REPOSITORY_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_REPOSITORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldTargetRepository, targetRepository, !oldTargetRepositoryESet));
	}

	public void unsetTargetRepository() {
		String oldTargetRepository = targetRepository;
		boolean oldTargetRepositoryESet = (ALL_FLAGS & TARGET_REPOSITORY_ESETFLAG) != 0;
		targetRepository = TARGET_REPOSITORY_EDEFAULT;
		ALL_FLAGS &= ~TARGET_REPOSITORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldTargetRepository, TARGET_REPOSITORY_EDEFAULT, oldTargetRepositoryESet));
	}

	public boolean isSetTargetRepository() {
		if ((ALL_FLAGS & TARGET_REPOSITORY_ESETFLAG) != 0)
			return true;
		return false;
	}

	public ProjectMoveEndPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * A null end point becomes SOURCE_REPO_LITERAL; the set bit is turned on either way.
	 */
	public void setEndPoint(ProjectMoveEndPoint newEndPoint) {
		ProjectMoveEndPoint oldEndPoint = endPoint;
		endPoint = newEndPoint == null ? END_POINT_EDEFAULT : newEndPoint;
		boolean oldEndPointESet = (ALL_FLAGS & END_POINT_ESETFLAG) != 0;
		ALL_FLAGS |= END_POINT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldEndPoint, endPoint, !oldEndPointESet));
	}

	public void unsetEndPoint() {
		ProjectMoveEndPoint oldEndPoint = endPoint;
		boolean oldEndPointESet = (ALL_FLAGS & END_POINT_ESETFLAG) != 0;
		endPoint = END_POINT_EDEFAULT;
		ALL_FLAGS &= ~END_POINT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldEndPoint, END_POINT_EDEFAULT, oldEndPointESet));
	}

	public boolean isSetEndPoint() {
		if ((ALL_FLAGS & END_POINT_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
	 * Creates the list on first call, typed to IItemHandle and bound to this object under feature
	 * 7 + EOFFSET_CORRECTION, so changes to it notify through this object. Later calls return the
	 * same instance.
	 */
	public List getProjectAreasMoved() {
		if (projectAreasMoved == null) {
			projectAreasMoved = new EObjectResolvingEList.Unsettable(IItemHandle.class, this, 7 + EOFFSET_CORRECTION);
		}
		return projectAreasMoved;
	}

	/**
	 * When the list was never created there is nothing to clear and no notification is sent;
	 * otherwise the Unsettable list empties itself and marks itself unset.
	 */
	public void unsetProjectAreasMoved() {
		if (projectAreasMoved != null)
			((InternalEList.Unsettable) projectAreasMoved).unset();
	}

	/**
	 * Has no bit in ALL_FLAGS; the set state lives in the list, and a list that was never created
	 * counts as unset.
	 */
	public boolean isSetProjectAreasMoved() {
		if (projectAreasMoved != null && ((InternalEList.Unsettable) projectAreasMoved).isSet())
			return true;
		return false;
	}

	public ProjectMovePhase getPhase() {
		return phase;
	}

	/**
	 * A null phase becomes INIITALIZE_MOVE_IN_SOURCE_LITERAL, and the phase bit is set either way;
	 * the feature index is 8.
	 */
	public void setPhase(ProjectMovePhase newPhase) {
		ProjectMovePhase oldPhase = phase;
		phase = newPhase == null ? PHASE_EDEFAULT : newPhase;
		boolean oldPhaseESet = (ALL_FLAGS & PHASE_ESETFLAG) != 0;
		ALL_FLAGS |= PHASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldPhase, phase, !oldPhaseESet));
	}

	/**
	 * Resets the phase to its default and clears its bit, reporting feature 8 +
	 * EOFFSET_CORRECTION.
	 */
	public void unsetPhase() {
		ProjectMovePhase oldPhase = phase;
		boolean oldPhaseESet = (ALL_FLAGS & PHASE_ESETFLAG) != 0;
		phase = PHASE_EDEFAULT;
		ALL_FLAGS &= ~PHASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 8 + EOFFSET_CORRECTION, oldPhase, PHASE_EDEFAULT, oldPhaseESet));
	}

	public boolean isSetPhase() {
		if ((ALL_FLAGS & PHASE_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
	 * Converts the absolute feature ID to a local index; for example, if ID is feature 5 of the
	 * EClass the correction is 4, so 5 gives case 1 and 14 gives case 10. The resolve and coreType
	 * flags do not affect this class's own features.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				// The primitive id is boxed because the reflective API returns an Object.
				return new Integer(getId());
			case 2:
				return getStatusItemId();
			case 3:
				return getState();
			case 4:
				return getSourceRepository();
			case 5:
				return getTargetRepository();
			case 6:
				return getEndPoint();
			case 7:
				return getProjectAreasMoved();
			case 8:
				return getPhase();
			case 9:
				return getStackTrace();
			case 10:
				return getType();
		}
		// IDs outside 1 to 10 after correction belong to the superclass and are answered there.
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Casts the value to the type of the chosen feature, so a value of the wrong type throws
	 * ClassCastException before any state changes.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				// A null value throws NullPointerException on unboxing, since an int attribute
				// cannot hold null.
				setId(((Integer) newValue).intValue());
				return;
			case 2:
				setStatusItemId((UUID) newValue);
				return;
			case 3:
				setState((ProjectMoveState) newValue);
				return;
			case 4:
				setSourceRepository((String) newValue);
				return;
			case 5:
				setTargetRepository((String) newValue);
				return;
			case 6:
				setEndPoint((ProjectMoveEndPoint) newValue);
				return;
			case 7:
				// Replaces the whole list content: the list is cleared and then filled from the
				// collection, and getProjectAreasMoved creates the list first if needed. A null
				// collection throws after the clear has already happened.
				getProjectAreasMoved().clear();
				getProjectAreasMoved().addAll((Collection) newValue);
				return;
			case 8:
				setPhase((ProjectMovePhase) newValue);
				return;
			case 9:
				setStackTrace((String) newValue);
				return;
			case 10:
				setType((ProjectMoveType) newValue);
				return;
		}
		// Unknown IDs are passed to the superclass unchanged, so the correction is applied only to
		// this class's own features.
		super.eSet(featureID, newValue);
	}

	/**
	 * Each case calls the matching unset method, which restores the default and clears the set
	 * state; unknown IDs go to the superclass.
	 */
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				unsetId();
				return;
			case 2:
				unsetStatusItemId();
				return;
			case 3:
				unsetState();
				return;
			case 4:
				unsetSourceRepository();
				return;
			case 5:
				unsetTargetRepository();
				return;
			case 6:
				unsetEndPoint();
				return;
			case 7:
				unsetProjectAreasMoved();
				return;
			case 8:
				unsetPhase();
				return;
			case 9:
				unsetStackTrace();
				return;
			case 10:
				unsetType();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Reports the per-feature set state, not whether the value differs from its default.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isSetId();
			case 2:
				return isSetStatusItemId();
			case 3:
				return isSetState();
			case 4:
				return isSetSourceRepository();
			case 5:
				return isSetTargetRepository();
			case 6:
				return isSetEndPoint();
			case 7:
				return isSetProjectAreasMoved();
			case 8:
				return isSetPhase();
			case 9:
				return isSetStackTrace();
			case 10:
				return isSetType();
		}
		return super.eIsSet(featureID);
	}

    /**
     * Maps a feature ID seen from the ProjectMoveStatusDTO interface to this class's ID. The two
     * numberings match, so each local index 1 to 10 maps to itself plus the correction.
     */
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == ProjectMoveStatusDTO.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1:
                    return 1 + EOFFSET_CORRECTION;
                case 2:
                    return 2 + EOFFSET_CORRECTION;
                case 3:
                    return 3 + EOFFSET_CORRECTION;
                case 4:
                    return 4 + EOFFSET_CORRECTION;
                case 5:
                    return 5 + EOFFSET_CORRECTION;
                case 6:
                    return 6 + EOFFSET_CORRECTION;
                case 7:
                    return 7 + EOFFSET_CORRECTION;
                case 8:
                    return 8 + EOFFSET_CORRECTION;
                case 9:
                    return 9 + EOFFSET_CORRECTION;
                case 10:
                    return 10 + EOFFSET_CORRECTION;
                // Any other ID asked for against this interface gets -1, meaning no matching
                // feature, instead of a superclass answer.
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

	/**
	 * Lists every scalar attribute in a fixed order, printing the value when its bit is set and
	 * <unset> otherwise; the project area list is not included.
	 */
	public String toString() {
		// A proxy gets only the superclass text, without attribute values.
		if (eIsProxy())
			return super.toString();

		// Starts from the superclass text and appends a parenthesized part, for example " (id: 3,
		// statusItemId: <unset>, state: ..., type: <unset>)".
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (id: ");
		// Checks the bit and not the value, so an id explicitly set to 0 prints 0 while an unset
		// id prints <unset>.
		if ((ALL_FLAGS & ID_ESETFLAG) != 0)
			result.append(id);
		else
			result.append("<unset>");
		result.append(", statusItemId: ");
		if ((ALL_FLAGS & STATUS_ITEM_ID_ESETFLAG) != 0)
			result.append(statusItemId);
		else
			result.append("<unset>");
		result.append(", state: ");
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0)
			result.append(state);
		else
			result.append("<unset>");
		result.append(", sourceRepository: ");
		if ((ALL_FLAGS & SOURCE_REPOSITORY_ESETFLAG) != 0)
			result.append(sourceRepository);
		else
			result.append("<unset>");
		result.append(", targetRepository: ");
		if ((ALL_FLAGS & TARGET_REPOSITORY_ESETFLAG) != 0)
			result.append(targetRepository);
		else
			result.append("<unset>");
		result.append(", endPoint: ");
		if ((ALL_FLAGS & END_POINT_ESETFLAG) != 0)
			result.append(endPoint);
		else
			result.append("<unset>");
		result.append(", phase: ");
		if ((ALL_FLAGS & PHASE_ESETFLAG) != 0)
			result.append(phase);
		else
			result.append("<unset>");
		result.append(", stackTrace: ");
		// A stack trace set to null prints as "null", because only the bit decides between value
		// and <unset>.
		if ((ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0)
			result.append(stackTrace);
		else
			result.append("<unset>");
		result.append(", type: ");
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0)
			result.append(type);
		else
			result.append("<unset>");
		// Closes the parenthesis opened after the superclass text.
		result.append(')');
		return result.toString();
	}

}
