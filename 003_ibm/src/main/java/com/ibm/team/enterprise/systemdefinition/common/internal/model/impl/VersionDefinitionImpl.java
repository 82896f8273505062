/*
 * Holds the state of one version definition item as an EMF object and turns edits to it into
 * change-log records. Plain attributes live in fields, while boolean values and each attribute's
 * set-state are packed into the two int words ALL_FLAGS and ALL_FLAGS1. Each setter or unsetter
 * updates the field and flag, then, when listeners are attached, emits an EMF notification whose
 * feature ID is the case number plus EOFFSET_CORRECTION. The reflective eGet, eSet, eUnset and
 * eIsSet methods subtract that same correction and dispatch to the typed accessors, so case
 * numbers and notification numbers must stay in step. copy fills this object from another
 * definition under a new item id, and generateChangeLogDTO compares this object with an earlier
 * state, attribute by attribute and then per fmid item, to build a ChangeLogDTO.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.model.impl;

import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDelta;
import com.ibm.team.enterprise.systemdefinition.common.dto.DTOFactory;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.VersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.VersionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.LevelStatus;
import com.ibm.team.enterprise.systemdefinition.common.model.LevelType;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelFactory;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelPackage;
import com.ibm.team.enterprise.systemdefinition.common.util.ChangeLogUtil;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionDtoString;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Inherits item identity, context id and origin from AuditableImpl, which copy sets through
 * setItemId, setContextId and setOrigin. The features declared here use case numbers 20 to 55 in
 * the reflective switches below, and any ID outside that span is passed on to the superclass.
 */
public class VersionDefinitionImpl extends AuditableImpl implements VersionDefinition {
	// Bit flags holding boolean attribute values and the "is set" state of attributes.
	protected int               ALL_FLAGS                       = 0;
	protected static final boolean ARCHIVED_EDEFAULT            = false;
	/**
	 * Archived keeps its value in bit 14 (16384) and its set-state in bit 15 (32768) of ALL_FLAGS.
	 * On a fresh object setArchived(true) turns ALL_FLAGS from 0 into 49152, and unsetArchived
	 * clears both bits again. Across the class, ALL_FLAGS uses bits 14 through 31, each one once.
	 */
	protected static final int  ARCHIVED_EFLAG                  = 1 << 14;
	protected static final int  ARCHIVED_ESETFLAG               = 1 << 15;
	/**
	 * Every string attribute here defaults to the empty string, so getters on a fresh object
	 * return "" rather than null. The string setters store whatever they receive, null included,
	 * so null can still appear after a set.
	 */
	protected static final String DESCRIPTION_EDEFAULT          = ""; //$NON-NLS-1$
	protected String            description                     = DESCRIPTION_EDEFAULT;
	protected static final int  DESCRIPTION_ESETFLAG            = 1 << 16;
	protected static final boolean IGNORED_ONCE_FOR_BUILD_EDEFAULT= false;
	protected static final int  IGNORED_ONCE_FOR_BUILD_EFLAG    = 1 << 17;
	protected static final int  IGNORED_ONCE_FOR_BUILD_ESETFLAG = 1 << 18;
	protected static final String MIGRATED_ITEM_ID_EDEFAULT     = ""; //$NON-NLS-1$
	protected String            migratedItemId                  = MIGRATED_ITEM_ID_EDEFAULT;
	protected static final int  MIGRATED_ITEM_ID_ESETFLAG       = 1 << 19;
	protected static final String MIGRATED_STATE_ID_EDEFAULT    = ""; //$NON-NLS-1$
	protected String            migratedStateId                 = MIGRATED_STATE_ID_EDEFAULT;
	protected static final int  MIGRATED_STATE_ID_ESETFLAG      = 1 << 20;
	protected static final String NAME_EDEFAULT                 = ""; //$NON-NLS-1$
	protected String            name                            = NAME_EDEFAULT;
	protected static final int  NAME_ESETFLAG                   = 1 << 21;
	protected static final boolean NON_IMPACTING_EDEFAULT       = false;
	protected static final int  NON_IMPACTING_EFLAG             = 1 << 22;
	protected static final int  NON_IMPACTING_ESETFLAG          = 1 << 23;
	/**
	 * Reference to a project area, held as a handle that may be an unresolved proxy until
	 * getProjectArea resolves it; unsetProjectArea puts it back to null.
	 */
	protected IProjectAreaHandle projectArea;
	protected static final int  PROJECT_AREA_ESETFLAG           = 1 << 24;
	/**
	 * Created on the first call to getProperties; while it is null, isSetProperties reports false
	 * and unsetProperties does nothing.
	 */
	protected EMap              properties;
	protected IFmidItemDefinitionHandle baseFmid;
	protected static final int  BASE_FMID_ESETFLAG              = 1 << 25;
	protected IFunctionDefinitionHandle baseFunction;
	protected static final int  BASE_FUNCTION_ESETFLAG          = 1 << 26;
	protected static final String CHANGE_TEAM_EDEFAULT          = ""; //$NON-NLS-1$
	protected String            changeTeam                      = CHANGE_TEAM_EDEFAULT;
	protected static final int  CHANGE_TEAM_ESETFLAG            = 1 << 27;
	protected static final String COMPONENT_ID_EDEFAULT         = ""; //$NON-NLS-1$
	protected String            componentId                     = COMPONENT_ID_EDEFAULT;
	protected static final int  COMPONENT_ID_ESETFLAG           = 1 << 28;
	protected static final String COMPONENT_PREFIX_EDEFAULT     = ""; //$NON-NLS-1$
	protected String            componentPrefix                 = COMPONENT_PREFIX_EDEFAULT;
	protected static final int  COMPONENT_PREFIX_ESETFLAG       = 1 << 29;
	protected static final String COPYRIGHT_EDEFAULT            = ""; //$NON-NLS-1$
	protected String            copyright                       = COPYRIGHT_EDEFAULT;
	protected static final int  COPYRIGHT_ESETFLAG              = 1 << 30;
	protected IFunctionDefinitionHandle defaultFunction;
	/**
	 * 1 << 31 is the sign bit, so this mask equals Integer.MIN_VALUE. The code only tests it with
	 * (ALL_FLAGS & mask) != 0, which works for a negative mask just as for any other bit.
	 */
	protected static final int  DEFAULT_FUNCTION_ESETFLAG       = 1 << 31;
	protected static final boolean EXTENDED_SERVICE_EDEFAULT    = false;
	/**
	 * Kept in its own boolean rather than in the flag words; setFullyResolved and
	 * unsetFullyResolved change it and its set-state silently, with no EMF notification.
	 */
	protected boolean           fullyResolved                   = FULLY_RESOLVED_EDEFAULT;
	private static final boolean ISSET_FULLY_RESOLVED_EDEFAULT  = false;
	private boolean      isSetFullyResolved              = ISSET_FULLY_RESOLVED_EDEFAULT;
	/**
	 * Second flag word for the remaining attributes, using bits 0 through 19. Example: on a fresh
	 * object setExtendedService(false) leaves the value bit 0 clear and sets bit 1, so ALL_FLAGS1
	 * becomes 2.
	 */
	protected int               ALL_FLAGS1                      = 0;
	protected static final int  EXTENDED_SERVICE_EFLAG          = 1 << 0;
	protected static final int  EXTENDED_SERVICE_ESETFLAG       = 1 << 1;
	protected static final boolean FULLY_RESOLVED_EDEFAULT      = false;
	protected static final boolean GENERALLY_AVAILABLE_EDEFAULT = false;
	
	protected static final int  GENERALLY_AVAILABLE_EFLAG       = 1 << 2;
	protected static final int  GENERALLY_AVAILABLE_ESETFLAG    = 1 << 3;
	protected static final String ID_EDEFAULT                   = ""; //$NON-NLS-1$
	protected String            id                              = ID_EDEFAULT;
	protected static final int  ID_ESETFLAG                     = 1 << 4;
	/**
	 * The level creation time defaults to null, unlike the string attributes; unsetLevelCreated
	 * restores that null.
	 */
	protected static final Timestamp LEVEL_CREATED_EDEFAULT     = null;
	protected Timestamp         levelCreated                    = LEVEL_CREATED_EDEFAULT;
	protected static final int  LEVEL_CREATED_ESETFLAG          = 1 << 5;
	protected IContributorHandle levelCreatedBy;
	protected static final int  LEVEL_CREATED_BY_ESETFLAG       = 1 << 6;
	/**
	 * Level status and level type take their defaults from IPackagingElements, and their setters
	 * substitute these defaults when handed null.
	 */
	protected static final LevelStatus LEVEL_STATUS_EDEFAULT    = IPackagingElements.EDEFAULT_VERSION_LEVELSTATUS;
	protected LevelStatus       levelStatus                     = LEVEL_STATUS_EDEFAULT;
	protected static final int  LEVEL_STATUS_ESETFLAG           = 1 << 7;
	protected static final String LEVEL_SUP_FILE_EDEFAULT       = ""; //$NON-NLS-1$
	protected String            levelSupFile                    = LEVEL_SUP_FILE_EDEFAULT;
	protected static final int  LEVEL_SUP_FILE_ESETFLAG         = 1 << 8;
	protected static final String LEVEL_SUP_LIST_EDEFAULT       = ""; //$NON-NLS-1$
	protected String            levelSupList                    = LEVEL_SUP_LIST_EDEFAULT;
	protected static final int  LEVEL_SUP_LIST_ESETFLAG         = 1 << 9;
	protected static final LevelType LEVEL_TYPE_EDEFAULT        = IPackagingElements.EDEFAULT_VERSION_LEVELTYPE;
	protected LevelType         levelType                       = LEVEL_TYPE_EDEFAULT;
	protected static final int  LEVEL_TYPE_ESETFLAG             = 1 << 10;
	protected static final boolean NEVER_SUP_EDEFAULT           = false;
	protected static final int  NEVER_SUP_EFLAG                 = 1 << 11;
	protected static final int  NEVER_SUP_ESETFLAG              = 1 << 12;
	protected static final boolean OUT_OF_SERVICE_EDEFAULT      = false;
	protected static final int  OUT_OF_SERVICE_EFLAG            = 1 << 13;
	protected static final int  OUT_OF_SERVICE_ESETFLAG         = 1 << 14;
	protected static final String RELEASE_ID_EDEFAULT           = ""; //$NON-NLS-1$
	protected String            releaseId                       = RELEASE_ID_EDEFAULT;
	protected static final int  RELEASE_ID_ESETFLAG             = 1 << 15;
	protected static final boolean SINGLE_FUNCTION_EDEFAULT     = false;
	protected static final int  SINGLE_FUNCTION_EFLAG           = 1 << 16;
	protected static final int  SINGLE_FUNCTION_ESETFLAG        = 1 << 17;
	protected static final boolean SAVE_REQUIRED_EDEFAULT           = false;
	/**
	 * Like fullyResolved, kept in plain booleans outside the flag words and changed with no
	 * notification.
	 */
	protected boolean           saveRequired                        = SAVE_REQUIRED_EDEFAULT;
	private static final boolean ISSET_SAVE_REQUIRED_EDEFAULT                = false;
	private boolean      isSetSaveRequired                       = ISSET_SAVE_REQUIRED_EDEFAULT;
	protected static final String SYSTEM_RELEASE_EDEFAULT       = ""; //$NON-NLS-1$
	protected String            systemRelease                   = SYSTEM_RELEASE_EDEFAULT;
	protected static final int  SYSTEM_RELEASE_ESETFLAG         = 1 << 18;
	protected static final String USERMOD_PREFIX_EDEFAULT       = ""; //$NON-NLS-1$
	protected String            usermodPrefix                   = USERMOD_PREFIX_EDEFAULT;
	protected static final int  USERMOD_PREFIX_ESETFLAG         = 1 << 19;
	/**
	 * Resolving, non-containment list: it refers to fmid item definitions without owning them, and
	 * its elements may be bare handles or fully loaded items. Created lazily by
	 * getFmidItemDefinitions.
	 */
	protected EList             fmidItemDefinitions;
	/**
	 * Lazily created map from string keys to UUID values; copy clears it instead of copying it,
	 * and generateChangeLogDTO does not compare it.
	 */
	protected EMap              fmidItemStates;
	/**
	 * Containment list of IScopedProperty objects, created lazily; objects added here become owned
	 * by this definition.
	 */
	protected EList             scopedProperties;
	/**
	 * Turns the fixed case numbers 20 to 55 into the feature IDs the EClass really uses. It asks
	 * the package for the archived feature's ID and subtracts 20, the case number given to
	 * archived. Example: if the EClass reports archived at 20 the correction is 0; if it reports
	 * 23, the correction is 3 and name, case 25, becomes feature 28. Every notification adds this
	 * constant and every reflective switch subtracts it, so both sides must keep using the same
	 * value.
	 */
	private static final int    EOFFSET_CORRECTION              = ModelPackage.eINSTANCE.getVersionDefinition()
	                                                                .getFeatureID(ModelPackage.eINSTANCE
	                                                                    .getVersionDefinition_Archived()) - 20 /*ModelPackage.VERSION_DEFINITION__ARCHIVED*/;
	
	/**
	 * Protected, so only subclasses or code in this package can construct instances. Fields start
	 * at the defaults declared above, with all flag bits clear.
	 */
	protected VersionDefinitionImpl() {
		super();
	}
	
	/**
	 * Tells EMF which EClass describes this object; EOFFSET_CORRECTION is computed from the
	 * archived feature of this same class.
	 */
	@Override
	protected EClass eStaticClass() {
		return ModelPackage.eINSTANCE.getVersionDefinition();
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Reads the old value and old set-state before changing anything, because the notification
	 * needs both. The last argument, !oldNameESet, tells listeners whether this call moved name
	 * from unset to set. The eNotificationRequired check skips building the ENotificationImpl when
	 * no adapter listens.
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}
	
	/**
	 * Resets to "" and clears bit 21 of ALL_FLAGS. The notification's last argument is true only
	 * if name had been set, so a second unsetName still notifies but reports no set-state change.
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}
	
	/**
	 * Answers whether a setter has run since construction or the last unset, not whether the value
	 * differs from the default: after setName("") this still returns true.
	 */
	public boolean isSetName() {
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Id keeps its set-state in ALL_FLAGS1 bit 4, not in ALL_FLAGS, and notifies as feature 39
	 * plus the correction, matching case 39 in the reflective methods.
	 */
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		boolean oldIdESet = (ALL_FLAGS1 & ID_ESETFLAG) != 0;
		ALL_FLAGS1 |= ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 39 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
	}
	
	/**
	 * Resets id to "" and passes, as the notification's last argument, whether it had been set
	 * before.
	 */
	public void unsetId() {
		String oldId = id;
		boolean oldIdESet = (ALL_FLAGS1 & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS1 &= ~ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 39 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
	}
	
	public boolean isSetId() {
		if ((ALL_FLAGS1 & ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public Timestamp getLevelCreated() {
		return levelCreated;
	}
	
	/**
	 * Stores the Timestamp reference as given. Because Timestamp is mutable, a caller that later
	 * changes that object changes this attribute without any notification.
	 */
	public void setLevelCreated(Timestamp newLevelCreated) {
		Timestamp oldLevelCreated = levelCreated;
		levelCreated = newLevelCreated;
		boolean oldLevelCreatedESet = (ALL_FLAGS1 & LEVEL_CREATED_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_CREATED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 40 + EOFFSET_CORRECTION, oldLevelCreated, levelCreated, !oldLevelCreatedESet));
	}
	
	/**
	 * Restores null and clears ALL_FLAGS1 bit 5.
	 */
	public void unsetLevelCreated() {
		Timestamp oldLevelCreated = levelCreated;
		boolean oldLevelCreatedESet = (ALL_FLAGS1 & LEVEL_CREATED_ESETFLAG) != 0;
		levelCreated = LEVEL_CREATED_EDEFAULT;
		ALL_FLAGS1 &= ~LEVEL_CREATED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 40 + EOFFSET_CORRECTION, oldLevelCreated, LEVEL_CREATED_EDEFAULT,
			oldLevelCreatedESet));
	}
	
	public boolean isSetLevelCreated() {
		if ((ALL_FLAGS1 & LEVEL_CREATED_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * If the stored handle is an EMF proxy, eResolveProxy tries to swap it for the real object. On
	 * success the field is replaced and a RESOLVE notification is sent, so later calls return the
	 * resolved object directly. If resolution gives back the same proxy, nothing changes and no
	 * event is sent.
	 */
	public IContributorHandle getLevelCreatedBy() {
		if (levelCreatedBy != null && ((EObject) levelCreatedBy).eIsProxy()) {
			InternalEObject oldLevelCreatedBy = (InternalEObject) levelCreatedBy;
			levelCreatedBy = (IContributorHandle) eResolveProxy(oldLevelCreatedBy);
			if (levelCreatedBy != oldLevelCreatedBy) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 41 + EOFFSET_CORRECTION, oldLevelCreatedBy, levelCreatedBy));
			}
		}
		return levelCreatedBy;
	}
	
	/**
	 * Returns the stored handle as is, proxy or not; eGet uses it when asked not to resolve.
	 */
	public IContributorHandle basicGetLevelCreatedBy() {
		return levelCreatedBy;
	}
	
	/**
	 * Accepts null. A null set still marks the reference as set, so isSetLevelCreatedBy becomes
	 * true even though the field holds null.
	 */
	public void setLevelCreatedBy(IContributorHandle newLevelCreatedBy) {
		IContributorHandle oldLevelCreatedBy = levelCreatedBy;
		levelCreatedBy = newLevelCreatedBy;
		boolean oldLevelCreatedByESet = (ALL_FLAGS1 & LEVEL_CREATED_BY_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_CREATED_BY_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 41 + EOFFSET_CORRECTION, oldLevelCreatedBy, levelCreatedBy, !oldLevelCreatedByESet));
	}
	
	/**
	 * Unsetting stores null, the same value a null set stores; only the set bit, ALL_FLAGS1 bit 6,
	 * tells the two states apart.
	 */
	public void unsetLevelCreatedBy() {
		IContributorHandle oldLevelCreatedBy = levelCreatedBy;
		boolean oldLevelCreatedByESet = (ALL_FLAGS1 & LEVEL_CREATED_BY_ESETFLAG) != 0;
		levelCreatedBy = null;
		ALL_FLAGS1 &= ~LEVEL_CREATED_BY_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 41 + EOFFSET_CORRECTION, oldLevelCreatedBy, null,
			oldLevelCreatedByESet));
	}
	
	public boolean isSetLevelCreatedBy() {
		if ((ALL_FLAGS1 & LEVEL_CREATED_BY_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public LevelStatus getLevelStatus() {
		return levelStatus;
	}
	
	/**
	 * A null argument is replaced by LEVEL_STATUS_EDEFAULT but still marks the attribute set:
	 * after setLevelStatus(null) the default value is stored and isSetLevelStatus() is true. The
	 * notification reports the stored value, not the null argument.
	 */
	public void setLevelStatus(LevelStatus newLevelStatus) {
		LevelStatus oldLevelStatus = levelStatus;
		levelStatus = newLevelStatus == null
			? LEVEL_STATUS_EDEFAULT
			: newLevelStatus;
		boolean oldLevelStatusESet = (ALL_FLAGS1 & LEVEL_STATUS_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_STATUS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 42 + EOFFSET_CORRECTION, oldLevelStatus, levelStatus, !oldLevelStatusESet));
	}
	
	/**
	 * Restores the default status and clears ALL_FLAGS1 bit 7.
	 */
	public void unsetLevelStatus() {
		LevelStatus oldLevelStatus = levelStatus;
		boolean oldLevelStatusESet = (ALL_FLAGS1 & LEVEL_STATUS_ESETFLAG) != 0;
		levelStatus = LEVEL_STATUS_EDEFAULT;
		ALL_FLAGS1 &= ~LEVEL_STATUS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 42 + EOFFSET_CORRECTION, oldLevelStatus, LEVEL_STATUS_EDEFAULT,
			oldLevelStatusESet));
	}
	
	public boolean isSetLevelStatus() {
		if ((ALL_FLAGS1 & LEVEL_STATUS_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getLevelSupFile() {
		return levelSupFile;
	}
	
	/**
	 * Level sup file uses ALL_FLAGS1 bit 8 and feature 43; null is stored as given.
	 */
	public void setLevelSupFile(String newLevelSupFile) {
		String oldLevelSupFile = levelSupFile;
		levelSupFile = newLevelSupFile;
		boolean oldLevelSupFileESet = (ALL_FLAGS1 & LEVEL_SUP_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_SUP_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 43 + EOFFSET_CORRECTION, oldLevelSupFile, levelSupFile,
			!oldLevelSupFileESet));
	}
	
	/**
	 * Resets to "" and clears bit 8, reporting the earlier set-state to listeners.
	 */
	public void unsetLevelSupFile() {
		String oldLevelSupFile = levelSupFile;
		boolean oldLevelSupFileESet = (ALL_FLAGS1 & LEVEL_SUP_FILE_ESETFLAG) != 0;
		levelSupFile = LEVEL_SUP_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~LEVEL_SUP_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 43 + EOFFSET_CORRECTION, oldLevelSupFile, LEVEL_SUP_FILE_EDEFAULT, oldLevelSupFileESet));
	}
	
	public boolean isSetLevelSupFile() {
		if ((ALL_FLAGS1 & LEVEL_SUP_FILE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getLevelSupList() {
		return levelSupList;
	}
	
	/**
	 * Level sup list uses ALL_FLAGS1 bit 9 and feature 44; like the other strings, null is stored
	 * as given.
	 */
	public void setLevelSupList(String newLevelSupList) {
		String oldLevelSupList = levelSupList;
		levelSupList = newLevelSupList;
		boolean oldLevelSupListESet = (ALL_FLAGS1 & LEVEL_SUP_LIST_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_SUP_LIST_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 44 + EOFFSET_CORRECTION, oldLevelSupList, levelSupList,
			!oldLevelSupListESet));
	}
	
	public void unsetLevelSupList() {
		String oldLevelSupList = levelSupList;
		boolean oldLevelSupListESet = (ALL_FLAGS1 & LEVEL_SUP_LIST_ESETFLAG) != 0;
		levelSupList = LEVEL_SUP_LIST_EDEFAULT;
		ALL_FLAGS1 &= ~LEVEL_SUP_LIST_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 44 + EOFFSET_CORRECTION, oldLevelSupList, LEVEL_SUP_LIST_EDEFAULT,
			oldLevelSupListESet));
	}
	
	public boolean isSetLevelSupList() {
		if ((ALL_FLAGS1 & LEVEL_SUP_LIST_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public LevelType getLevelType() {
		return levelType;
	}
	
	/**
	 * Same null handling as setLevelStatus: null becomes LEVEL_TYPE_EDEFAULT, the attribute is
	 * still marked set, and the notification carries the stored value.
	 */
	public void setLevelType(LevelType newLevelType) {
		LevelType oldLevelType = levelType;
		levelType = newLevelType == null
			? LEVEL_TYPE_EDEFAULT
			: newLevelType;
		boolean oldLevelTypeESet = (ALL_FLAGS1 & LEVEL_TYPE_ESETFLAG) != 0;
		ALL_FLAGS1 |= LEVEL_TYPE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 45 + EOFFSET_CORRECTION, oldLevelType, levelType, !oldLevelTypeESet));
	}
	
	/**
	 * Restores the default type and clears ALL_FLAGS1 bit 10.
	 */
	public void unsetLevelType() {
		LevelType oldLevelType = levelType;
		boolean oldLevelTypeESet = (ALL_FLAGS1 & LEVEL_TYPE_ESETFLAG) != 0;
		levelType = LEVEL_TYPE_EDEFAULT;
		ALL_FLAGS1 &= ~LEVEL_TYPE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 45 + EOFFSET_CORRECTION, oldLevelType, LEVEL_TYPE_EDEFAULT,
			oldLevelTypeESet));
	}
	
	public boolean isSetLevelType() {
		if ((ALL_FLAGS1 & LEVEL_TYPE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the value bit, ALL_FLAGS1 bit 11. While the set bit is clear this is false, the
	 * declared default.
	 */
	public boolean isNeverSup() {
		if ((ALL_FLAGS1 & NEVER_SUP_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Never sup uses ALL_FLAGS1 bit 11 (2048) for its value and bit 12 (4096) for its set-state.
	 * The old value is read before the value bit is written. Example: from 0, setNeverSup(true)
	 * gives 6144; a following setNeverSup(false) leaves 4096, still marked set.
	 */
	public void setNeverSup(boolean newNeverSup) {
		boolean oldNeverSup = (ALL_FLAGS1 & NEVER_SUP_EFLAG) != 0;
		if (newNeverSup) ALL_FLAGS1 |= NEVER_SUP_EFLAG;
		else ALL_FLAGS1 &= ~NEVER_SUP_EFLAG;
		boolean oldNeverSupESet = (ALL_FLAGS1 & NEVER_SUP_ESETFLAG) != 0;
		ALL_FLAGS1 |= NEVER_SUP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 46 + EOFFSET_CORRECTION, oldNeverSup, newNeverSup, !oldNeverSupESet));
	}
	
	/**
	 * Clears both the value and set bits, which returns the value to false, the declared default,
	 * and reports the old set-state.
	 */
	public void unsetNeverSup() {
		boolean oldNeverSup = (ALL_FLAGS1 & NEVER_SUP_EFLAG) != 0;
		boolean oldNeverSupESet = (ALL_FLAGS1 & NEVER_SUP_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~NEVER_SUP_EFLAG;
		ALL_FLAGS1 &= ~NEVER_SUP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 46 + EOFFSET_CORRECTION, oldNeverSup, NEVER_SUP_EDEFAULT,
			oldNeverSupESet));
	}
	
	public boolean isSetNeverSup() {
		if ((ALL_FLAGS1 & NEVER_SUP_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Description uses ALL_FLAGS bit 16 and feature 21.
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldDescription, description,
			!oldDescriptionESet));
	}
	
	/**
	 * Resets to "" and clears bit 16.
	 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT,
			oldDescriptionESet));
	}
	
	public boolean isSetDescription() {
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Created on the first call with feature 55 plus the correction, so the list can notify and
	 * knows its feature. As a containment list, adding a property that belongs to another
	 * container moves it out of that container, which is why copy adds copies instead.
	 */
	public List getScopedProperties() {
		if (scopedProperties == null) {
			scopedProperties = new EObjectContainmentEList.Unsettable(IScopedProperty.class, this, 55 + EOFFSET_CORRECTION);
		}
		return scopedProperties;
	}
	
	/**
	 * Unset empties the list and marks it unset; if the list was never created there is nothing to
	 * clear and the call does nothing.
	 */
	public void unsetScopedProperties() {
		if (scopedProperties != null) ((InternalEList.Unsettable) scopedProperties).unset();
	}
	
	/**
	 * A list that was never created counts as unset; once created, this reports the list's own
	 * set-state.
	 */
	public boolean isSetScopedProperties() {
		if (scopedProperties != null && ((InternalEList.Unsettable) scopedProperties).isSet()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads ALL_FLAGS1 bit 2.
	 */
	public boolean isGenerallyAvailable() {
		if ((ALL_FLAGS1 & GENERALLY_AVAILABLE_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Generally available uses ALL_FLAGS1 bit 2 for its value and bit 3 for its set-state,
	 * notifying as feature 38.
	 */
	public void setGenerallyAvailable(boolean newGenerallyAvailable) {
		boolean oldGenerallyAvailable = (ALL_FLAGS1 & GENERALLY_AVAILABLE_EFLAG) != 0;
		if (newGenerallyAvailable) ALL_FLAGS1 |= GENERALLY_AVAILABLE_EFLAG;
		else ALL_FLAGS1 &= ~GENERALLY_AVAILABLE_EFLAG;
		boolean oldGenerallyAvailableESet = (ALL_FLAGS1 & GENERALLY_AVAILABLE_ESETFLAG) != 0;
		ALL_FLAGS1 |= GENERALLY_AVAILABLE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 38 + EOFFSET_CORRECTION, oldGenerallyAvailable, newGenerallyAvailable,
			!oldGenerallyAvailableESet));
	}
	
	/**
	 * Clears both bits, so the value falls back to false and the attribute reads as never set.
	 */
	public void unsetGenerallyAvailable() {
		boolean oldGenerallyAvailable = (ALL_FLAGS1 & GENERALLY_AVAILABLE_EFLAG) != 0;
		boolean oldGenerallyAvailableESet = (ALL_FLAGS1 & GENERALLY_AVAILABLE_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~GENERALLY_AVAILABLE_EFLAG;
		ALL_FLAGS1 &= ~GENERALLY_AVAILABLE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 38 + EOFFSET_CORRECTION, oldGenerallyAvailable, GENERALLY_AVAILABLE_EDEFAULT,
			oldGenerallyAvailableESet));
	}
	
	public boolean isSetGenerallyAvailable() {
		if ((ALL_FLAGS1 & GENERALLY_AVAILABLE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isOutOfService() {
		if ((ALL_FLAGS1 & OUT_OF_SERVICE_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Out of service uses ALL_FLAGS1 bits 13 and 14. Bit 14 is also ARCHIVED_EFLAG's position, but
	 * archived lives in ALL_FLAGS, so the two never collide.
	 */
	public void setOutOfService(boolean newOutOfService) {
		boolean oldOutOfService = (ALL_FLAGS1 & OUT_OF_SERVICE_EFLAG) != 0;
		if (newOutOfService) ALL_FLAGS1 |= OUT_OF_SERVICE_EFLAG;
		else ALL_FLAGS1 &= ~OUT_OF_SERVICE_EFLAG;
		boolean oldOutOfServiceESet = (ALL_FLAGS1 & OUT_OF_SERVICE_ESETFLAG) != 0;
		ALL_FLAGS1 |= OUT_OF_SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 47 + EOFFSET_CORRECTION, oldOutOfService, newOutOfService, !oldOutOfServiceESet));
	}
	
	/**
	 * Clears both out-of-service bits and reports the previous value and set-state.
	 */
	public void unsetOutOfService() {
		boolean oldOutOfService = (ALL_FLAGS1 & OUT_OF_SERVICE_EFLAG) != 0;
		boolean oldOutOfServiceESet = (ALL_FLAGS1 & OUT_OF_SERVICE_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~OUT_OF_SERVICE_EFLAG;
		ALL_FLAGS1 &= ~OUT_OF_SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 47 + EOFFSET_CORRECTION, oldOutOfService, OUT_OF_SERVICE_EDEFAULT,
			oldOutOfServiceESet));
	}
	
	public boolean isSetOutOfService() {
		if ((ALL_FLAGS1 & OUT_OF_SERVICE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getReleaseId() {
		return releaseId;
	}
	
	/**
	 * Release id uses ALL_FLAGS1 bit 15 and feature 48; ARCHIVED_ESETFLAG uses bit 15 of the other
	 * word.
	 */
	public void setReleaseId(String newReleaseId) {
		String oldReleaseId = releaseId;
		releaseId = newReleaseId;
		boolean oldReleaseIdESet = (ALL_FLAGS1 & RELEASE_ID_ESETFLAG) != 0;
		ALL_FLAGS1 |= RELEASE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 48 + EOFFSET_CORRECTION, oldReleaseId, releaseId, !oldReleaseIdESet));
	}
	
	public void unsetReleaseId() {
		String oldReleaseId = releaseId;
		boolean oldReleaseIdESet = (ALL_FLAGS1 & RELEASE_ID_ESETFLAG) != 0;
		releaseId = RELEASE_ID_EDEFAULT;
		ALL_FLAGS1 &= ~RELEASE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 48 + EOFFSET_CORRECTION, oldReleaseId, RELEASE_ID_EDEFAULT, oldReleaseIdESet));
	}
	
	public boolean isSetReleaseId() {
		if ((ALL_FLAGS1 & RELEASE_ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isSingleFunction() {
		if ((ALL_FLAGS1 & SINGLE_FUNCTION_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Single function uses ALL_FLAGS1 bit 16 for its value and bit 17 for its set-state, notifying
	 * as feature 49.
	 */
	public void setSingleFunction(boolean newSingleFunction) {
		boolean oldSingleFunction = (ALL_FLAGS1 & SINGLE_FUNCTION_EFLAG) != 0;
		if (newSingleFunction) ALL_FLAGS1 |= SINGLE_FUNCTION_EFLAG;
		else ALL_FLAGS1 &= ~SINGLE_FUNCTION_EFLAG;
		boolean oldSingleFunctionESet = (ALL_FLAGS1 & SINGLE_FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS1 |= SINGLE_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 49 + EOFFSET_CORRECTION, oldSingleFunction, newSingleFunction,
			!oldSingleFunctionESet));
	}
	
	/**
	 * Clears both single-function bits, returning the value to false.
	 */
	public void unsetSingleFunction() {
		boolean oldSingleFunction = (ALL_FLAGS1 & SINGLE_FUNCTION_EFLAG) != 0;
		boolean oldSingleFunctionESet = (ALL_FLAGS1 & SINGLE_FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~SINGLE_FUNCTION_EFLAG;
		ALL_FLAGS1 &= ~SINGLE_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 49 + EOFFSET_CORRECTION, oldSingleFunction,
			SINGLE_FUNCTION_EDEFAULT, oldSingleFunctionESet));
	}
	
	public boolean isSetSingleFunction() {
		if ((ALL_FLAGS1 & SINGLE_FUNCTION_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Plain field read; this value is not part of the flag words.
	 */
	public boolean isSaveRequired() {
		return saveRequired;
	}
	
	/**
	 * Sets the value and its set-state with no notification, so EMF listeners never see changes to
	 * this attribute.
	 */
	public void setSaveRequired(boolean newSaveRequired) {
		saveRequired = newSaveRequired;
		isSetSaveRequired = true;
	}
	
	/**
	 * Restores false and marks the attribute unset, again without notifying.
	 */
	public void unsetSaveRequired() {
		saveRequired = SAVE_REQUIRED_EDEFAULT;
		isSetSaveRequired = false;
	}
	
	public boolean isSetSaveRequired() {
		return isSetSaveRequired;
	}
	
	public boolean isNonImpacting() {
		if ((ALL_FLAGS & NON_IMPACTING_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Non impacting uses ALL_FLAGS bit 22 for its value and bit 23 for its set-state, notifying as
	 * feature 26.
	 */
	public void setNonImpacting(boolean newNonImpacting) {
		boolean oldNonImpacting = (ALL_FLAGS & NON_IMPACTING_EFLAG) != 0;
		if (newNonImpacting) ALL_FLAGS |= NON_IMPACTING_EFLAG;
		else ALL_FLAGS &= ~NON_IMPACTING_EFLAG;
		boolean oldNonImpactingESet = (ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0;
		ALL_FLAGS |= NON_IMPACTING_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldNonImpacting, newNonImpacting, !oldNonImpactingESet));
	}
	
	/**
	 * Clears both non-impacting bits, returning the value to false.
	 */
	public void unsetNonImpacting() {
		boolean oldNonImpacting = (ALL_FLAGS & NON_IMPACTING_EFLAG) != 0;
		boolean oldNonImpactingESet = (ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0;
		ALL_FLAGS &= ~NON_IMPACTING_EFLAG;
		ALL_FLAGS &= ~NON_IMPACTING_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldNonImpacting, NON_IMPACTING_EDEFAULT,
			oldNonImpactingESet));
	}
	
	public boolean isSetNonImpacting() {
		if ((ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isArchived() {
		if ((ALL_FLAGS & ARCHIVED_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Archived is feature 20, the feature EOFFSET_CORRECTION is computed from; it uses ALL_FLAGS
	 * bits 14 and 15.
	 */
	public void setArchived(boolean newArchived) {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG;
		else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
	}
	
	/**
	 * Clears both archived bits, returning the value to false.
	 */
	public void unsetArchived() {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS &= ~ARCHIVED_EFLAG;
		ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
	}
	
	public boolean isSetArchived() {
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isIgnoredOnceForBuild() {
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Ignored once for build uses ALL_FLAGS bit 17 for its value and bit 18 for its set-state,
	 * notifying as feature 22.
	 */
	public void setIgnoredOnceForBuild(boolean newIgnoredOnceForBuild) {
		boolean oldIgnoredOnceForBuild = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0;
		if (newIgnoredOnceForBuild) ALL_FLAGS |= IGNORED_ONCE_FOR_BUILD_EFLAG;
		else ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_EFLAG;
		boolean oldIgnoredOnceForBuildESet = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORED_ONCE_FOR_BUILD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldIgnoredOnceForBuild, newIgnoredOnceForBuild,
			!oldIgnoredOnceForBuildESet));
	}
	
	/**
	 * Clears both bits; the notification reports false as the new value.
	 */
	public void unsetIgnoredOnceForBuild() {
		boolean oldIgnoredOnceForBuild = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0;
		boolean oldIgnoredOnceForBuildESet = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0;
		ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_EFLAG;
		ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldIgnoredOnceForBuild, ARCHIVED_EDEFAULT,
			oldIgnoredOnceForBuildESet));
	}
	
	public boolean isSetIgnoredOnceForBuild() {
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Created on the first call as an unsettable EcoreEMap of string-to-string entries owned by
	 * this object, feature 28 plus the correction. Callers get the java.util.Map view; eGet hands
	 * out the underlying EMap instead when coreType is true.
	 */
	public Map getProperties() {
		if (properties == null) {
			properties = new EcoreEMap.Unsettable(ModelPackage.eINSTANCE.getStringToStringMapEntry(), StringToStringMapEntryImpl.class, this, 28 + EOFFSET_CORRECTION);
		}
		return properties.map();
	}
	
	/**
	 * Empties the entry list and marks it unset; a map that was never created is left alone.
	 */
	public void unsetProperties() {
		if (properties != null) ((InternalEList.Unsettable) properties).unset();
	}
	
	/**
	 * A map that was never created counts as unset.
	 */
	public boolean isSetProperties() {
		if (properties != null && ((InternalEList.Unsettable) properties).isSet()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves a proxy base fmid on demand and, if the resolved object differs, stores it and
	 * sends a RESOLVE notification for feature 29.
	 */
	public IFmidItemDefinitionHandle getBaseFmid() {
		if (baseFmid != null && ((EObject) baseFmid).eIsProxy()) {
			InternalEObject oldBaseFmid = (InternalEObject) baseFmid;
			baseFmid = (IFmidItemDefinitionHandle) eResolveProxy(oldBaseFmid);
			if (baseFmid != oldBaseFmid) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 29 + EOFFSET_CORRECTION, oldBaseFmid, baseFmid));
			}
		}
		return baseFmid;
	}
	
	/**
	 * Raw field access with no proxy resolution.
	 */
	public IFmidItemDefinitionHandle basicGetBaseFmid() {
		return baseFmid;
	}
	
	/**
	 * Base fmid uses ALL_FLAGS bit 25; null is allowed and still marks the reference set.
	 */
	public void setBaseFmid(IFmidItemDefinitionHandle newBaseFmid) {
		IFmidItemDefinitionHandle oldBaseFmid = baseFmid;
		baseFmid = newBaseFmid;
		boolean oldBaseFmidESet = (ALL_FLAGS & BASE_FMID_ESETFLAG) != 0;
		ALL_FLAGS |= BASE_FMID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 29 + EOFFSET_CORRECTION, oldBaseFmid, baseFmid, !oldBaseFmidESet));
	}
	
	/**
	 * Stores null and clears bit 25.
	 */
	public void unsetBaseFmid() {
		IFmidItemDefinitionHandle oldBaseFmid = baseFmid;
		boolean oldBaseFmidESet = (ALL_FLAGS & BASE_FMID_ESETFLAG) != 0;
		baseFmid = null;
		ALL_FLAGS &= ~BASE_FMID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 29 + EOFFSET_CORRECTION, oldBaseFmid, null, oldBaseFmidESet));
	}
	
	public boolean isSetBaseFmid() {
		if ((ALL_FLAGS & BASE_FMID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same proxy handling as getBaseFmid, for feature 30.
	 */
	public IFunctionDefinitionHandle getBaseFunction() {
		if (baseFunction != null && ((EObject) baseFunction).eIsProxy()) {
			InternalEObject oldBaseFunction = (InternalEObject) baseFunction;
			baseFunction = (IFunctionDefinitionHandle) eResolveProxy(oldBaseFunction);
			if (baseFunction != oldBaseFunction) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 30 + EOFFSET_CORRECTION, oldBaseFunction, baseFunction));
			}
		}
		return baseFunction;
	}
	
	public IFunctionDefinitionHandle basicGetBaseFunction() {
		return baseFunction;
	}
	
	/**
	 * Base function uses ALL_FLAGS bit 26; a null value still counts as set.
	 */
	public void setBaseFunction(IFunctionDefinitionHandle newBaseFunction) {
		IFunctionDefinitionHandle oldBaseFunction = baseFunction;
		baseFunction = newBaseFunction;
		boolean oldBaseFunctionESet = (ALL_FLAGS & BASE_FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS |= BASE_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 30 + EOFFSET_CORRECTION, oldBaseFunction, baseFunction, !oldBaseFunctionESet));
	}
	
	/**
	 * Stores null and clears bit 26.
	 */
	public void unsetBaseFunction() {
		IFunctionDefinitionHandle oldBaseFunction = baseFunction;
		boolean oldBaseFunctionESet = (ALL_FLAGS & BASE_FUNCTION_ESETFLAG) != 0;
		baseFunction = null;
		ALL_FLAGS &= ~BASE_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 30 + EOFFSET_CORRECTION, oldBaseFunction, null, oldBaseFunctionESet));
	}
	
	public boolean isSetBaseFunction() {
		if ((ALL_FLAGS & BASE_FUNCTION_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getChangeTeam() {
		return changeTeam;
	}
	
	/**
	 * Change team uses ALL_FLAGS bit 27 and feature 31.
	 */
	public void setChangeTeam(String newChangeTeam) {
		String oldChangeTeam = changeTeam;
		changeTeam = newChangeTeam;
		boolean oldChangeTeamESet = (ALL_FLAGS & CHANGE_TEAM_ESETFLAG) != 0;
		ALL_FLAGS |= CHANGE_TEAM_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 31 + EOFFSET_CORRECTION, oldChangeTeam, changeTeam, !oldChangeTeamESet));
	}
	
	public void unsetChangeTeam() {
		String oldChangeTeam = changeTeam;
		boolean oldChangeTeamESet = (ALL_FLAGS & CHANGE_TEAM_ESETFLAG) != 0;
		changeTeam = CHANGE_TEAM_EDEFAULT;
		ALL_FLAGS &= ~CHANGE_TEAM_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 31 + EOFFSET_CORRECTION, oldChangeTeam, CHANGE_TEAM_EDEFAULT, oldChangeTeamESet));
	}
	
	public boolean isSetChangeTeam() {
		if ((ALL_FLAGS & CHANGE_TEAM_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves a proxy project area on first access and sends a RESOLVE notification for feature
	 * 27 when the stored object changes.
	 */
	public IProjectAreaHandle getProjectArea() {
		if (projectArea != null && ((EObject) projectArea).eIsProxy()) {
			InternalEObject oldProjectArea = (InternalEObject) projectArea;
			projectArea = (IProjectAreaHandle) eResolveProxy(oldProjectArea);
			if (projectArea != oldProjectArea) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 27 + EOFFSET_CORRECTION, oldProjectArea, projectArea));
			}
		}
		return projectArea;
	}
	
	public IProjectAreaHandle basicGetProjectArea() {
		return projectArea;
	}
	
	/**
	 * Project area uses ALL_FLAGS bit 24; null still marks it set.
	 */
	public void setProjectArea(IProjectAreaHandle newProjectArea) {
		IProjectAreaHandle oldProjectArea = projectArea;
		projectArea = newProjectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		ALL_FLAGS |= PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 27 + EOFFSET_CORRECTION, oldProjectArea, projectArea, !oldProjectAreaESet));
	}
	
	/**
	 * Stores null and clears bit 24.
	 */
	public void unsetProjectArea() {
		IProjectAreaHandle oldProjectArea = projectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		projectArea = null;
		ALL_FLAGS &= ~PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 27 + EOFFSET_CORRECTION, oldProjectArea, null, oldProjectAreaESet));
	}
	
	public boolean isSetProjectArea() {
		if ((ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getComponentId() {
		return componentId;
	}
	
	/**
	 * Component id uses ALL_FLAGS bit 28 and feature 32.
	 */
	public void setComponentId(String newComponentId) {
		String oldComponentId = componentId;
		componentId = newComponentId;
		boolean oldComponentIdESet = (ALL_FLAGS & COMPONENT_ID_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 32 + EOFFSET_CORRECTION, oldComponentId, componentId, !oldComponentIdESet));
	}
	
	public void unsetComponentId() {
		String oldComponentId = componentId;
		boolean oldComponentIdESet = (ALL_FLAGS & COMPONENT_ID_ESETFLAG) != 0;
		componentId = COMPONENT_ID_EDEFAULT;
		ALL_FLAGS &= ~COMPONENT_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 32 + EOFFSET_CORRECTION, oldComponentId, COMPONENT_ID_EDEFAULT, oldComponentIdESet));
	}
	
	public boolean isSetComponentId() {
		if ((ALL_FLAGS & COMPONENT_ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getSystemRelease() {
		return systemRelease;
	}
	
	/**
	 * System release uses ALL_FLAGS1 bit 18 and feature 51.
	 */
	public void setSystemRelease(String newSystemRelease) {
		String oldSystemRelease = systemRelease;
		systemRelease = newSystemRelease;
		boolean oldSystemReleaseESet = (ALL_FLAGS1 & SYSTEM_RELEASE_ESETFLAG) != 0;
		ALL_FLAGS1 |= SYSTEM_RELEASE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 51 + EOFFSET_CORRECTION, oldSystemRelease, systemRelease, !oldSystemReleaseESet));
	}
	
	public void unsetSystemRelease() {
		String oldSystemRelease = systemRelease;
		boolean oldSystemReleaseESet = (ALL_FLAGS1 & SYSTEM_RELEASE_ESETFLAG) != 0;
		systemRelease = SYSTEM_RELEASE_EDEFAULT;
		ALL_FLAGS1 &= ~SYSTEM_RELEASE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 51 + EOFFSET_CORRECTION, oldSystemRelease, SYSTEM_RELEASE_EDEFAULT,
			oldSystemReleaseESet));
	}
	
	public boolean isSetSystemRelease() {
		if ((ALL_FLAGS1 & SYSTEM_RELEASE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getUsermodPrefix() {
		return usermodPrefix;
	}
	
	/**
	 * Usermod prefix uses ALL_FLAGS1 bit 19, the highest bit this class uses in that word, and
	 * feature 52.
	 */
	public void setUsermodPrefix(String newUsermodPrefix) {
		String oldUsermodPrefix = usermodPrefix;
		usermodPrefix = newUsermodPrefix;
		boolean oldUsermodPrefixESet = (ALL_FLAGS1 & USERMOD_PREFIX_ESETFLAG) != 0;
		ALL_FLAGS1 |= USERMOD_PREFIX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 52 + EOFFSET_CORRECTION, oldUsermodPrefix, usermodPrefix, !oldUsermodPrefixESet));
	}
	
	public void unsetUsermodPrefix() {
		String oldUsermodPrefix = usermodPrefix;
		boolean oldUsermodPrefixESet = (ALL_FLAGS1 & USERMOD_PREFIX_ESETFLAG) != 0;
		usermodPrefix = USERMOD_PREFIX_EDEFAULT;
		ALL_FLAGS1 &= ~USERMOD_PREFIX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 52 + EOFFSET_CORRECTION, oldUsermodPrefix, USERMOD_PREFIX_EDEFAULT,
			oldUsermodPrefixESet));
	}
	
	public boolean isSetUsermodPrefix() {
		if ((ALL_FLAGS1 & USERMOD_PREFIX_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Look for a loaded Fmid item with the same item id as the given handle.
	 * 
	 * @param handle The handle of the item to search for.
	 * @return The FmidItemDefinition if one is found, otherwise null.
	 */
	public IFmidItemDefinition getFmidItem(IFmidItemDefinitionHandle handle){
		// Walks the live list in order and returns the first match. The instanceof test skips
		// elements that are only handles, so an item that is referenced but not loaded is never
		// returned.
		for( Object item : getFmidItemDefinitions() ){
			if( item instanceof IFmidItemDefinition && (((IFmidItemDefinition)item).sameItemId(handle))){
				return (IFmidItemDefinition) item;
			}
		}
		return null;
	}
	
	/**
	 * Look for a loaded Fmid item whose function is the given function.
	 * 
	 * @param handle The handle of the function to search for.
	 * @return The FmidItemDefinition if one is found, otherwise null.
	 */
	public IFmidItemDefinition getFmidItem(IFunctionDefinitionHandle handle){
		for( Object item : getFmidItemDefinitions() ){
			// Asks each loaded item for its function and compares that function's item id with the
			// handle; the first match in list order wins.
			if( item instanceof IFmidItemDefinition && (((IFmidItemDefinition)item).getFunction().sameItemId(handle))){
				return (IFmidItemDefinition) item;
			}
		}
		return null;
	}

	/**
	 * Look for a Saved Fmid item given its uuid.
	 * 
	 * @param uuid The uuid of the item to search for.
	 * @return The FmidItemDefinition if one is found, otherwise null.
	 */
	public IFmidItemDefinition getFmidItem(String uuid) {
		
		for(Object item : getFmidItemDefinitions()){
			// Compares the string form of each loaded item's UUID with equals, so the argument
			// must use the same form getUuidValue produces; a null argument matches nothing.
			if(item instanceof IFmidItemDefinition && ((IItem)item).getItemId().getUuidValue().equals(uuid)){
				return (IFmidItemDefinition)item;
			}
		}
		return null;
	}

	/**
	 * Returns the same live list as getFmidItemDefinitions, not a copy, so changes made through it
	 * change this definition.
	 */
	public List<?> getFmidItems(){
		return getFmidItemDefinitions();
	}
		
	/**
	 * Created on the first call with feature 53 plus the correction; it holds
	 * IFmidItemDefinitionHandle elements, some of which may be full items.
	 */
	public List getFmidItemDefinitions() {
		if (fmidItemDefinitions == null) {
			fmidItemDefinitions = new EObjectResolvingEList.Unsettable(IFmidItemDefinitionHandle.class, this, 53 + EOFFSET_CORRECTION);
		}
		return fmidItemDefinitions;
	}
	
	/**
	 * Empties the list and marks it unset; does nothing if the list was never created.
	 */
	public void unsetFmidItemDefinitions() {
		if (fmidItemDefinitions != null) ((InternalEList.Unsettable) fmidItemDefinitions).unset();
	}
	
	public boolean isSetFmidItemDefinitions() {
		if (fmidItemDefinitions != null && ((InternalEList.Unsettable) fmidItemDefinitions).isSet()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Created on the first call as an unsettable EcoreEMap of string-to-UUID entries, feature 54
	 * plus the correction; callers get the Map view.
	 */
	public Map getFmidItemStates() {
		if (fmidItemStates == null) {
			fmidItemStates = new EcoreEMap.Unsettable(ModelPackage.eINSTANCE.getStringToUuidMapEntry(), StringToUuidMapEntryImpl.class, this, 54 + EOFFSET_CORRECTION);
		}
		return fmidItemStates.map();
	}
	
	public void unsetFmidItemStates() {
		if (fmidItemStates != null) ((InternalEList.Unsettable) fmidItemStates).unset();
	}
	
	public boolean isSetFmidItemStates() {
		if (fmidItemStates != null && ((InternalEList.Unsettable) fmidItemStates).isSet()) {
			return true;
		}
		return false;
	}
	
	public String getCopyright() {
		return copyright;
	}
	
	public void setCopyright(String newCopyright) {
		String oldCopyright = copyright;
		copyright = newCopyright;
		boolean oldCopyrightESet = (ALL_FLAGS & COPYRIGHT_ESETFLAG) != 0;
		ALL_FLAGS |= COPYRIGHT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 34 + EOFFSET_CORRECTION, oldCopyright, copyright, !oldCopyrightESet));
	}
	
	public void unsetCopyright() {
		String oldCopyright = copyright;
		boolean oldCopyrightESet = (ALL_FLAGS & COPYRIGHT_ESETFLAG) != 0;
		copyright = COPYRIGHT_EDEFAULT;
		ALL_FLAGS &= ~COPYRIGHT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 34 + EOFFSET_CORRECTION, oldCopyright, COPYRIGHT_EDEFAULT, oldCopyrightESet));
	}
	
	public boolean isSetCopyright() {
		if ((ALL_FLAGS & COPYRIGHT_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves a proxy default function and sends a RESOLVE notification for feature 35 when the
	 * stored object changes.
	 */
	public IFunctionDefinitionHandle getDefaultFunction() {
		if (defaultFunction != null && ((EObject) defaultFunction).eIsProxy()) {
			InternalEObject oldDefaultFunction = (InternalEObject) defaultFunction;
			defaultFunction = (IFunctionDefinitionHandle) eResolveProxy(oldDefaultFunction);
			if (defaultFunction != oldDefaultFunction) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 35 + EOFFSET_CORRECTION, oldDefaultFunction, defaultFunction));
			}
		}
		return defaultFunction;
	}
	
	public IFunctionDefinitionHandle basicGetDefaultFunction() {
		return defaultFunction;
	}
	
	/**
	 * Default function uses ALL_FLAGS bit 31, the sign bit, for its set-state.
	 */
	public void setDefaultFunction(IFunctionDefinitionHandle newDefaultFunction) {
		IFunctionDefinitionHandle oldDefaultFunction = defaultFunction;
		defaultFunction = newDefaultFunction;
		boolean oldDefaultFunctionESet = (ALL_FLAGS & DEFAULT_FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS |= DEFAULT_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 35 + EOFFSET_CORRECTION, oldDefaultFunction, defaultFunction, !oldDefaultFunctionESet));
	}
	
	public void unsetDefaultFunction() {
		IFunctionDefinitionHandle oldDefaultFunction = defaultFunction;
		boolean oldDefaultFunctionESet = (ALL_FLAGS & DEFAULT_FUNCTION_ESETFLAG) != 0;
		defaultFunction = null;
		ALL_FLAGS &= ~DEFAULT_FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 35 + EOFFSET_CORRECTION, oldDefaultFunction, null, oldDefaultFunctionESet));
	}
	
	public boolean isSetDefaultFunction() {
		if ((ALL_FLAGS & DEFAULT_FUNCTION_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isExtendedService() {
		if ((ALL_FLAGS1 & EXTENDED_SERVICE_EFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Extended service uses ALL_FLAGS1 bit 0 for its value and bit 1 for its set-state, notifying
	 * as feature 36.
	 */
	public void setExtendedService(boolean newExtendedService) {
		boolean oldExtendedService = (ALL_FLAGS1 & EXTENDED_SERVICE_EFLAG) != 0;
		if (newExtendedService) ALL_FLAGS1 |= EXTENDED_SERVICE_EFLAG;
		else ALL_FLAGS1 &= ~EXTENDED_SERVICE_EFLAG;
		boolean oldExtendedServiceESet = (ALL_FLAGS1 & EXTENDED_SERVICE_ESETFLAG) != 0;
		ALL_FLAGS1 |= EXTENDED_SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 36 + EOFFSET_CORRECTION, oldExtendedService, newExtendedService, !oldExtendedServiceESet));
	}
	
	/**
	 * Clears both extended-service bits, returning the value to false.
	 */
	public void unsetExtendedService() {
		boolean oldExtendedService = (ALL_FLAGS1 & EXTENDED_SERVICE_EFLAG) != 0;
		boolean oldExtendedServiceESet = (ALL_FLAGS1 & EXTENDED_SERVICE_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~EXTENDED_SERVICE_EFLAG;
		ALL_FLAGS1 &= ~EXTENDED_SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 36 + EOFFSET_CORRECTION, oldExtendedService, EXTENDED_SERVICE_EDEFAULT,
			oldExtendedServiceESet));
	}
	
	public boolean isSetExtendedService() {
		if ((ALL_FLAGS1 & EXTENDED_SERVICE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public boolean isFullyResolved() {
		return fullyResolved;
	}
	
	/**
	 * Updates the plain fields only, with no notification, so adapters are not told when this flag
	 * changes.
	 */
	public void setFullyResolved(boolean newFullyResolved) {
		fullyResolved = newFullyResolved;
		isSetFullyResolved = true;
	}
	
	/**
	 * Restores false and marks the attribute unset, silently.
	 */
	public void unsetFullyResolved() {
		fullyResolved = FULLY_RESOLVED_EDEFAULT;
		isSetFullyResolved = false;
	}
	
	public boolean isSetFullyResolved() {
		return isSetFullyResolved;
	}
	
	public String getMigratedItemId() {
		return migratedItemId;
	}
	
	/**
	 * Migrated item id uses ALL_FLAGS bit 19 and feature 23; copy does not carry it over.
	 */
	public void setMigratedItemId(String newMigratedItemId) {
		String oldMigratedItemId = migratedItemId;
		migratedItemId = newMigratedItemId;
		boolean oldMigratedItemIdESet = (ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= MIGRATED_ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldMigratedItemId, migratedItemId,
			!oldMigratedItemIdESet));
	}
	
	public void unsetMigratedItemId() {
		String oldMigratedItemId = migratedItemId;
		boolean oldMigratedItemIdESet = (ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0;
		migratedItemId = MIGRATED_ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~MIGRATED_ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldMigratedItemId, MIGRATED_ITEM_ID_EDEFAULT,
			oldMigratedItemIdESet));
	}
	
	public boolean isSetMigratedItemId() {
		if ((ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getMigratedStateId() {
		return migratedStateId;
	}
	
	/**
	 * Migrated state id uses ALL_FLAGS bit 20 and feature 24; copy does not carry it over either.
	 */
	public void setMigratedStateId(String newMigratedStateId) {
		String oldMigratedStateId = migratedStateId;
		migratedStateId = newMigratedStateId;
		boolean oldMigratedStateIdESet = (ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= MIGRATED_STATE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 24 + EOFFSET_CORRECTION, oldMigratedStateId, migratedStateId,
			!oldMigratedStateIdESet));
	}
	
	public void unsetMigratedStateId() {
		String oldMigratedStateId = migratedStateId;
		boolean oldMigratedStateIdESet = (ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0;
		migratedStateId = MIGRATED_STATE_ID_EDEFAULT;
		ALL_FLAGS &= ~MIGRATED_STATE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 24 + EOFFSET_CORRECTION, oldMigratedStateId, MIGRATED_STATE_ID_EDEFAULT,
			oldMigratedStateIdESet));
	}
	
	public boolean isSetMigratedStateId() {
		if ((ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	public String getComponentPrefix() {
		return componentPrefix;
	}
	
	/**
	 * Component prefix uses ALL_FLAGS bit 29 and feature 33.
	 */
	public void setComponentPrefix(String newComponentPrefix) {
		String oldComponentPrefix = componentPrefix;
		componentPrefix = newComponentPrefix;
		boolean oldComponentPrefixESet = (ALL_FLAGS & COMPONENT_PREFIX_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_PREFIX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 33 + EOFFSET_CORRECTION, oldComponentPrefix, componentPrefix,
			!oldComponentPrefixESet));
	}
	
	public void unsetComponentPrefix() {
		String oldComponentPrefix = componentPrefix;
		boolean oldComponentPrefixESet = (ALL_FLAGS & COMPONENT_PREFIX_ESETFLAG) != 0;
		componentPrefix = COMPONENT_PREFIX_EDEFAULT;
		ALL_FLAGS &= ~COMPONENT_PREFIX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 33 + EOFFSET_CORRECTION, oldComponentPrefix, COMPONENT_PREFIX_EDEFAULT,
			oldComponentPrefixESet));
	}
	
	public boolean isSetComponentPrefix() {
		if ((ALL_FLAGS & COMPONENT_PREFIX_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * EMF calls this when an object owned through one of this definition's features is removed
	 * from the other side. Only features 28, 54 and 55 own objects here. For the two maps the
	 * entry is removed from the EMap reached through the Map view, and for scoped properties it is
	 * removed from the list. basicRemove detaches the object without making the inverse call
	 * again, so the removal does not loop.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Subtracting the correction turns the incoming feature ID back into the fixed case
		// numbers.
		switch (featureID - EOFFSET_CORRECTION) {
			case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
				return ((InternalEList) ((EMap.InternalMapView) getProperties()).eMap()).basicRemove(otherEnd, msgs);
			case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
				return ((InternalEList) ((EMap.InternalMapView) getFmidItemStates()).eMap()).basicRemove(otherEnd, msgs);
			case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
				return ((InternalEList) getScopedProperties()).basicRemove(otherEnd, msgs);
		}
		// Any other feature, including those of AuditableImpl, is handled by the superclass.
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}
	
	/**
	 * Reflective getter: the feature ID minus EOFFSET_CORRECTION selects a typed getter, and
	 * boolean attributes are boxed. For references, resolve chooses between the proxy-resolving
	 * getter and the basicGet form. For the two maps, coreType chooses between the EMap and the
	 * Map view.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20 : //ModelPackage.VERSION_DEFINITION__ARCHIVED
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
			case 21 : //ModelPackage.VERSION_DEFINITION__DESCRIPTION
				return getDescription();
			case 22 : //ModelPackage.VERSION_DEFINITION__IGNORED_ONCE_FOR_BUILD
				return isIgnoredOnceForBuild() ? Boolean.TRUE : Boolean.FALSE;
			case 23 : //ModelPackage.VERSION_DEFINITION__MIGRATED_ITEM_ID
				return getMigratedItemId();
			case 24 : //ModelPackage.VERSION_DEFINITION__MIGRATED_STATE_ID
				return getMigratedStateId();
			case 25 : //ModelPackage.VERSION_DEFINITION__NAME
				return getName();
			case 26 : //ModelPackage.VERSION_DEFINITION__NON_IMPACTING
				return isNonImpacting() ? Boolean.TRUE : Boolean.FALSE;
			case 27 : //ModelPackage.VERSION_DEFINITION__PROJECT_AREA
				// With resolve false the raw handle is returned, possibly still a proxy, and no
				// RESOLVE notification is sent.
				if (resolve) return getProjectArea();
				return basicGetProjectArea();
			case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
				// coreType true returns the EMap of entries behind the Map view; false returns the
				// Map view itself.
				if (coreType) return ((EMap.InternalMapView) getProperties()).eMap();
				else return getProperties();
			case 29 : //ModelPackage.VERSION_DEFINITION__BASE_FMID
				if (resolve) return getBaseFmid();
				return basicGetBaseFmid();
			case 30 : //ModelPackage.VERSION_DEFINITION__BASE_FUNCTION
				if (resolve) return getBaseFunction();
				return basicGetBaseFunction();
			case 31 : //ModelPackage.VERSION_DEFINITION__CHANGE_TEAM
				return getChangeTeam();
			case 32 : //ModelPackage.VERSION_DEFINITION__COMPONENT_ID
				return getComponentId();
			case 33 : //ModelPackage.VERSION_DEFINITION__COMPONENT_PREFIX
				return getComponentPrefix();
			case 34 : //ModelPackage.VERSION_DEFINITION__COPYRIGHT
				return getCopyright();
			case 35 : //ModelPackage.VERSION_DEFINITION__DEFAULT_FUNCTION
				if (resolve) return getDefaultFunction();
				return basicGetDefaultFunction();
			case 36 : //ModelPackage.VERSION_DEFINITION__EXTENDED_SERVICE
				return isExtendedService() ? Boolean.TRUE : Boolean.FALSE;
			case 37 : //ModelPackage.VERSION_DEFINITION__FULLY_RESOLVED
				// Read from the plain field, since fullyResolved is not in the flag words.
				return isFullyResolved() ? Boolean.TRUE : Boolean.FALSE;
			case 38 : //ModelPackage.VERSION_DEFINITION__GENERALLY_AVAILABLE
				return isGenerallyAvailable() ? Boolean.TRUE : Boolean.FALSE;
			case 39 : //ModelPackage.VERSION_DEFINITION__ID
				return getId();
			case 40 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED
				return getLevelCreated();
			case 41 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED_BY
				if (resolve) return getLevelCreatedBy();
				return basicGetLevelCreatedBy();
			case 42 : //ModelPackage.VERSION_DEFINITION__LEVEL_STATUS
				return getLevelStatus();
			case 43 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_FILE
				return getLevelSupFile();
			case 44 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_LIST
				return getLevelSupList();
			case 45 : //ModelPackage.VERSION_DEFINITION__LEVEL_TYPE
				return getLevelType();
			case 46 : //ModelPackage.VERSION_DEFINITION__NEVER_SUP
				return isNeverSup() ? Boolean.TRUE : Boolean.FALSE;
			case 47 : //ModelPackage.VERSION_DEFINITION__OUT_OF_SERVICE
				return isOutOfService() ? Boolean.TRUE : Boolean.FALSE;
			case 48 : //ModelPackage.VERSION_DEFINITION__RELEASE_ID
				return getReleaseId();
			case 49 : //ModelPackage.VERSION_DEFINITION__SINGLE_FUNCTION
				return isSingleFunction() ? Boolean.TRUE : Boolean.FALSE;
			case 50 : //ModelPackage.VERSION_DEFINITION__SAVE_REQUIRED
				return isSaveRequired() ? Boolean.TRUE : Boolean.FALSE;
			case 51 : //ModelPackage.VERSION_DEFINITION__SYSTEM_RELEASE
				return getSystemRelease();
			case 52 : //ModelPackage.VERSION_DEFINITION__USERMOD_PREFIX
				return getUsermodPrefix();
			case 53 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_DEFINITIONS
				return getFmidItemDefinitions();
			case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
				if (coreType) return ((EMap.InternalMapView) getFmidItemStates()).eMap();
				else return getFmidItemStates();
			case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
				return getScopedProperties();
		}
		// IDs outside 20 to 55 after correction belong to inherited features.
		return super.eGet(featureID, resolve, coreType);
	}
	
	/**
	 * Reflective setter that dispatches, after subtracting the offset, to the typed setters, so
	 * each branch gets the same set-state and notification handling as a direct call. Boolean
	 * features need a non-null Boolean, because the cast and booleanValue throw for anything else.
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20 : //ModelPackage.VERSION_DEFINITION__ARCHIVED
				setArchived(((Boolean) newValue).booleanValue());
				return;
			case 21 : //ModelPackage.VERSION_DEFINITION__DESCRIPTION
				setDescription((String) newValue);
				return;
			case 22 : //ModelPackage.VERSION_DEFINITION__IGNORED_ONCE_FOR_BUILD
				setIgnoredOnceForBuild(((Boolean) newValue).booleanValue());
				return;
			case 23 : //ModelPackage.VERSION_DEFINITION__MIGRATED_ITEM_ID
				setMigratedItemId((String) newValue);
				return;
			case 24 : //ModelPackage.VERSION_DEFINITION__MIGRATED_STATE_ID
				setMigratedStateId((String) newValue);
				return;
			case 25 : //ModelPackage.VERSION_DEFINITION__NAME
				setName((String) newValue);
				return;
			case 26 : //ModelPackage.VERSION_DEFINITION__NON_IMPACTING
				setNonImpacting(((Boolean) newValue).booleanValue());
				return;
			case 27 : //ModelPackage.VERSION_DEFINITION__PROJECT_AREA
				setProjectArea((IProjectAreaHandle) newValue);
				return;
			// For the maps, newValue is handed to the EMap's Setting.set, which replaces the
			// entries; the Map view is only the route to that EMap.
			case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
				((EStructuralFeature.Setting) ((EMap.InternalMapView) getProperties()).eMap()).set(newValue);
				return;
			case 29 : //ModelPackage.VERSION_DEFINITION__BASE_FMID
				setBaseFmid((IFmidItemDefinitionHandle) newValue);
				return;
			case 30 : //ModelPackage.VERSION_DEFINITION__BASE_FUNCTION
				setBaseFunction((IFunctionDefinitionHandle) newValue);
				return;
			case 31 : //ModelPackage.VERSION_DEFINITION__CHANGE_TEAM
				setChangeTeam((String) newValue);
				return;
			case 32 : //ModelPackage.VERSION_DEFINITION__COMPONENT_ID
				setComponentId((String) newValue);
				return;
			case 33 : //ModelPackage.VERSION_DEFINITION__COMPONENT_PREFIX
				setComponentPrefix((String) newValue);
				return;
			case 34 : //ModelPackage.VERSION_DEFINITION__COPYRIGHT
				setCopyright((String) newValue);
				return;
			case 35 : //ModelPackage.VERSION_DEFINITION__DEFAULT_FUNCTION
				setDefaultFunction((IFunctionDefinitionHandle) newValue);
				return;
			case 36 : //ModelPackage.VERSION_DEFINITION__EXTENDED_SERVICE
				setExtendedService(((Boolean) newValue).booleanValue());
				return;
			case 37 : //ModelPackage.VERSION_DEFINITION__FULLY_RESOLVED
				setFullyResolved(((Boolean) newValue).booleanValue());
				return;
			case 38 : //ModelPackage.VERSION_DEFINITION__GENERALLY_AVAILABLE
				setGenerallyAvailable(((Boolean) newValue).booleanValue());
				return;
			case 39 : //ModelPackage.VERSION_DEFINITION__ID
				setId((String) newValue);
				return;
			case 40 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED
				setLevelCreated((Timestamp) newValue);
				return;
			case 41 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED_BY
				setLevelCreatedBy((IContributorHandle) newValue);
				return;
			case 42 : //ModelPackage.VERSION_DEFINITION__LEVEL_STATUS
				setLevelStatus((LevelStatus) newValue);
				return;
			case 43 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_FILE
				setLevelSupFile((String) newValue);
				return;
			case 44 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_LIST
				setLevelSupList((String) newValue);
				return;
			case 45 : //ModelPackage.VERSION_DEFINITION__LEVEL_TYPE
				setLevelType((LevelType) newValue);
				return;
			case 46 : //ModelPackage.VERSION_DEFINITION__NEVER_SUP
				setNeverSup(((Boolean) newValue).booleanValue());
				return;
			case 47 : //ModelPackage.VERSION_DEFINITION__OUT_OF_SERVICE
				setOutOfService(((Boolean) newValue).booleanValue());
				return;
			case 48 : //ModelPackage.VERSION_DEFINITION__RELEASE_ID
				setReleaseId((String) newValue);
				return;
			case 49 : //ModelPackage.VERSION_DEFINITION__SINGLE_FUNCTION
				setSingleFunction(((Boolean) newValue).booleanValue());
				return;
			case 50 : //ModelPackage.VERSION_DEFINITION__SAVE_REQUIRED
				setSaveRequired(((Boolean) newValue).booleanValue());
				return;
			case 51 : //ModelPackage.VERSION_DEFINITION__SYSTEM_RELEASE
				setSystemRelease((String) newValue);
				return;
			case 52 : //ModelPackage.VERSION_DEFINITION__USERMOD_PREFIX
				setUsermodPrefix((String) newValue);
				return;
			case 53 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_DEFINITIONS
				// List features are replaced wholesale: clear, then addAll of newValue, which must
				// be a Collection. The list is cleared, not unset, so it stays marked as set.
				getFmidItemDefinitions().clear();
				getFmidItemDefinitions().addAll((Collection) newValue);
				return;
			case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
				((EStructuralFeature.Setting) ((EMap.InternalMapView) getFmidItemStates()).eMap()).set(newValue);
				return;
			case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
				// Scoped properties are replaced the same way; because this is a containment list,
				// the added properties leave their former container.
				getScopedProperties().clear();
				getScopedProperties().addAll((Collection) newValue);
				return;
		}
		// Inherited features go to AuditableImpl.
		super.eSet(featureID, newValue);
	}
	
	/**
	 * Reflective unset that dispatches to the typed unset method, which clears the value and its
	 * set-state; for lists and maps that means emptying them.
	 */
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20 : //ModelPackage.VERSION_DEFINITION__ARCHIVED
				unsetArchived();
				return;
			case 21 : //ModelPackage.VERSION_DEFINITION__DESCRIPTION
				unsetDescription();
				return;
			case 22 : //ModelPackage.VERSION_DEFINITION__IGNORED_ONCE_FOR_BUILD
				unsetIgnoredOnceForBuild();
				return;
			case 23 : //ModelPackage.VERSION_DEFINITION__MIGRATED_ITEM_ID
				unsetMigratedItemId();
				return;
			case 24 : //ModelPackage.VERSION_DEFINITION__MIGRATED_STATE_ID
				unsetMigratedStateId();
				return;
			case 25 : //ModelPackage.VERSION_DEFINITION__NAME
				unsetName();
				return;
			case 26 : //ModelPackage.VERSION_DEFINITION__NON_IMPACTING
				unsetNonImpacting();
				return;
			case 27 : //ModelPackage.VERSION_DEFINITION__PROJECT_AREA
				unsetProjectArea();
				return;
			case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
				unsetProperties();
				return;
			case 29 : //ModelPackage.VERSION_DEFINITION__BASE_FMID
				unsetBaseFmid();
				return;
			case 30 : //ModelPackage.VERSION_DEFINITION__BASE_FUNCTION
				unsetBaseFunction();
				return;
			case 31 : //ModelPackage.VERSION_DEFINITION__CHANGE_TEAM
				unsetChangeTeam();
				return;
			case 32 : //ModelPackage.VERSION_DEFINITION__COMPONENT_ID
				unsetComponentId();
				return;
			case 33 : //ModelPackage.VERSION_DEFINITION__COMPONENT_PREFIX
				unsetComponentPrefix();
				return;
			case 34 : //ModelPackage.VERSION_DEFINITION__COPYRIGHT
				unsetCopyright();
				return;
			case 35 : //ModelPackage.VERSION_DEFINITION__DEFAULT_FUNCTION
				unsetDefaultFunction();
				return;
			case 36 : //ModelPackage.VERSION_DEFINITION__EXTENDED_SERVICE
				unsetExtendedService();
				return;
			case 37 : //ModelPackage.VERSION_DEFINITION__FULLY_RESOLVED
				unsetFullyResolved();
				return;
			case 38 : //ModelPackage.VERSION_DEFINITION__GENERALLY_AVAILABLE
				unsetGenerallyAvailable();
				return;
			case 39 : //ModelPackage.VERSION_DEFINITION__ID
				unsetId();
				return;
			case 40 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED
				unsetLevelCreated();
				return;
			case 41 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED_BY
				unsetLevelCreatedBy();
				return;
			case 42 : //ModelPackage.VERSION_DEFINITION__LEVEL_STATUS
				unsetLevelStatus();
				return;
			case 43 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_FILE
				unsetLevelSupFile();
				return;
			case 44 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_LIST
				unsetLevelSupList();
				return;
			case 45 : //ModelPackage.VERSION_DEFINITION__LEVEL_TYPE
				unsetLevelType();
				return;
			case 46 : //ModelPackage.VERSION_DEFINITION__NEVER_SUP
				unsetNeverSup();
				return;
			case 47 : //ModelPackage.VERSION_DEFINITION__OUT_OF_SERVICE
				unsetOutOfService();
				return;
			case 48 : //ModelPackage.VERSION_DEFINITION__RELEASE_ID
				unsetReleaseId();
				return;
			case 49 : //ModelPackage.VERSION_DEFINITION__SINGLE_FUNCTION
				unsetSingleFunction();
				return;
			case 50 : //ModelPackage.VERSION_DEFINITION__SAVE_REQUIRED
				unsetSaveRequired();
				return;
			case 51 : //ModelPackage.VERSION_DEFINITION__SYSTEM_RELEASE
				unsetSystemRelease();
				return;
			case 52 : //ModelPackage.VERSION_DEFINITION__USERMOD_PREFIX
				unsetUsermodPrefix();
				return;
			case 53 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_DEFINITIONS
				unsetFmidItemDefinitions();
				return;
			case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
				unsetFmidItemStates();
				return;
			case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
				unsetScopedProperties();
				return;
		}
		// Inherited features are unset by the superclass.
		super.eUnset(featureID);
	}
	
	/**
	 * Reflective set-state check. Each branch returns whatever the matching isSet method reads: a
	 * flag bit, a plain boolean, or the set-state of a list or map.
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20 : //ModelPackage.VERSION_DEFINITION__ARCHIVED
				return isSetArchived();
			case 21 : //ModelPackage.VERSION_DEFINITION__DESCRIPTION
				return isSetDescription();
			case 22 : //ModelPackage.VERSION_DEFINITION__IGNORED_ONCE_FOR_BUILD
				return isSetIgnoredOnceForBuild();
			case 23 : //ModelPackage.VERSION_DEFINITION__MIGRATED_ITEM_ID
				return isSetMigratedItemId();
			case 24 : //ModelPackage.VERSION_DEFINITION__MIGRATED_STATE_ID
				return isSetMigratedStateId();
			case 25 : //ModelPackage.VERSION_DEFINITION__NAME
				return isSetName();
			case 26 : //ModelPackage.VERSION_DEFINITION__NON_IMPACTING
				return isSetNonImpacting();
			case 27 : //ModelPackage.VERSION_DEFINITION__PROJECT_AREA
				return isSetProjectArea();
			case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
				return isSetProperties();
			case 29 : //ModelPackage.VERSION_DEFINITION__BASE_FMID
				return isSetBaseFmid();
			case 30 : //ModelPackage.VERSION_DEFINITION__BASE_FUNCTION
				return isSetBaseFunction();
			case 31 : //ModelPackage.VERSION_DEFINITION__CHANGE_TEAM
				return isSetChangeTeam();
			case 32 : //ModelPackage.VERSION_DEFINITION__COMPONENT_ID
				return isSetComponentId();
			case 33 : //ModelPackage.VERSION_DEFINITION__COMPONENT_PREFIX
				return isSetComponentPrefix();
			case 34 : //ModelPackage.VERSION_DEFINITION__COPYRIGHT
				return isSetCopyright();
			case 35 : //ModelPackage.VERSION_DEFINITION__DEFAULT_FUNCTION
				return isSetDefaultFunction();
			case 36 : //ModelPackage.VERSION_DEFINITION__EXTENDED_SERVICE
				return isSetExtendedService();
			case 37 : //ModelPackage.VERSION_DEFINITION__FULLY_RESOLVED
				return isSetFullyResolved();
			case 38 : //ModelPackage.VERSION_DEFINITION__GENERALLY_AVAILABLE
				return isSetGenerallyAvailable();
			case 39 : //ModelPackage.VERSION_DEFINITION__ID
				return isSetId();
			case 40 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED
				return isSetLevelCreated();
			case 41 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED_BY
				return isSetLevelCreatedBy();
			case 42 : //ModelPackage.VERSION_DEFINITION__LEVEL_STATUS
				return isSetLevelStatus();
			case 43 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_FILE
				return isSetLevelSupFile();
			case 44 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_LIST
				return isSetLevelSupList();
			case 45 : //ModelPackage.VERSION_DEFINITION__LEVEL_TYPE
				return isSetLevelType();
			case 46 : //ModelPackage.VERSION_DEFINITION__NEVER_SUP
				return isSetNeverSup();
			case 47 : //ModelPackage.VERSION_DEFINITION__OUT_OF_SERVICE
				return isSetOutOfService();
			case 48 : //ModelPackage.VERSION_DEFINITION__RELEASE_ID
				return isSetReleaseId();
			case 49 : //ModelPackage.VERSION_DEFINITION__SINGLE_FUNCTION
				return isSetSingleFunction();
			case 50 : //ModelPackage.VERSION_DEFINITION__SAVE_REQUIRED
				return isSetSaveRequired();
			case 51 : //ModelPackage.VERSION_DEFINITION__SYSTEM_RELEASE
				return isSetSystemRelease();
			case 52 : //ModelPackage.VERSION_DEFINITION__USERMOD_PREFIX
				return isSetUsermodPrefix();
			case 53 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_DEFINITIONS
				return isSetFmidItemDefinitions();
			case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
				return isSetFmidItemStates();
			case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
				return isSetScopedProperties();
		}
		// Inherited features are checked by the superclass.
		return super.eIsSet(featureID);
	}
	
	/**
	 * Maps a feature ID numbered as in one of the types this class implements to this class's own
	 * ID. IVersionDefinitionHandle, VersionDefinitionHandle and IVersionDefinition contribute no
	 * features here, so any ID from them gives -1. For VersionDefinition each ID in the corrected
	 * range 20 to 55 maps to itself, and other classes go to the superclass.
	 */
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IVersionDefinitionHandle.class) {
			switch (baseFeatureID) {
				default :
					return -1;
			}
		}
		if (baseClass == VersionDefinitionHandle.class) {
			switch (baseFeatureID) {
				default :
					return -1;
			}
		}
		if (baseClass == IVersionDefinition.class) {
			switch (baseFeatureID) {
				default :
					return -1;
			}
		}
		if (baseClass == VersionDefinition.class) {
			// Example: with a correction of 3, baseFeatureID 28 gives case 25 and 28 is returned
			// unchanged.
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20 : //ModelPackage.VERSION_DEFINITION__ARCHIVED
					return 20 + EOFFSET_CORRECTION;
				case 21 : //ModelPackage.VERSION_DEFINITION__DESCRIPTION
					return 21 + EOFFSET_CORRECTION;
				case 22 : //ModelPackage.VERSION_DEFINITION__IGNORED_ONCE_FOR_BUILD
					return 22 + EOFFSET_CORRECTION;
				case 23 : //ModelPackage.VERSION_DEFINITION__MIGRATED_ITEM_ID
					return 23 + EOFFSET_CORRECTION;
				case 24 : //ModelPackage.VERSION_DEFINITION__MIGRATED_STATE_ID
					return 24 + EOFFSET_CORRECTION;
				case 25 : //ModelPackage.VERSION_DEFINITION__NAME
					return 25 + EOFFSET_CORRECTION;
				case 26 : //ModelPackage.VERSION_DEFINITION__NON_IMPACTING
					return 26 + EOFFSET_CORRECTION;
				case 27 : //ModelPackage.VERSION_DEFINITION__PROJECT_AREA
					return 27 + EOFFSET_CORRECTION;
				case 28 : //ModelPackage.VERSION_DEFINITION__PROPERTIES
					return 28 + EOFFSET_CORRECTION;
				case 29 : //ModelPackage.VERSION_DEFINITION__BASE_FMID
					return 29 + EOFFSET_CORRECTION;
				case 30 : //ModelPackage.VERSION_DEFINITION__BASE_FUNCTION
					return 30 + EOFFSET_CORRECTION;
				case 31 : //ModelPackage.VERSION_DEFINITION__CHANGE_TEAM
					return 31 + EOFFSET_CORRECTION;
				case 32 : //ModelPackage.VERSION_DEFINITION__COMPONENT_ID
					return 32 + EOFFSET_CORRECTION;
				case 33 : //ModelPackage.VERSION_DEFINITION__COMPONENT_PREFIX
					return 33 + EOFFSET_CORRECTION;
				case 34 : //ModelPackage.VERSION_DEFINITION__COPYRIGHT
					return 34 + EOFFSET_CORRECTION;
				case 35 : //ModelPackage.VERSION_DEFINITION__DEFAULT_FUNCTION
					return 35 + EOFFSET_CORRECTION;
				case 36 : //ModelPackage.VERSION_DEFINITION__EXTENDED_SERVICE
					return 36 + EOFFSET_CORRECTION;
				case 37 : //ModelPackage.VERSION_DEFINITION__FULLY_RESOLVED
					return 37 + EOFFSET_CORRECTION;
				case 38 : //ModelPackage.VERSION_DEFINITION__GENERALLY_AVAILABLE
					return 38 + EOFFSET_CORRECTION;
				case 39 : //ModelPackage.VERSION_DEFINITION__ID
					return 39 + EOFFSET_CORRECTION;
				case 40 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED
					return 40 + EOFFSET_CORRECTION;
				case 41 : //ModelPackage.VERSION_DEFINITION__LEVEL_CREATED_BY
					return 41 + EOFFSET_CORRECTION;
				case 42 : //ModelPackage.VERSION_DEFINITION__LEVEL_STATUS
					return 42 + EOFFSET_CORRECTION;
				case 43 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_FILE
					return 43 + EOFFSET_CORRECTION;
				case 44 : //ModelPackage.VERSION_DEFINITION__LEVEL_SUP_LIST
					return 44 + EOFFSET_CORRECTION;
				case 45 : //ModelPackage.VERSION_DEFINITION__LEVEL_TYPE
					return 45 + EOFFSET_CORRECTION;
				case 46 : //ModelPackage.VERSION_DEFINITION__NEVER_SUP
					return 46 + EOFFSET_CORRECTION;
				case 47 : //ModelPackage.VERSION_DEFINITION__OUT_OF_SERVICE
					return 47 + EOFFSET_CORRECTION;
				case 48 : //ModelPackage.VERSION_DEFINITION__RELEASE_ID
					return 48 + EOFFSET_CORRECTION;
				case 49 : //ModelPackage.VERSION_DEFINITION__SINGLE_FUNCTION
					return 49 + EOFFSET_CORRECTION;
				case 50 : //ModelPackage.VERSION_DEFINITION__SAVE_REQUIRED
					return 50 + EOFFSET_CORRECTION;
				case 51 : //ModelPackage.VERSION_DEFINITION__SYSTEM_RELEASE
					return 51 + EOFFSET_CORRECTION;
				case 52 : //ModelPackage.VERSION_DEFINITION__USERMOD_PREFIX
					return 52 + EOFFSET_CORRECTION;
				case 53 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_DEFINITIONS
					return 53 + EOFFSET_CORRECTION;
				case 54 : //ModelPackage.VERSION_DEFINITION__FMID_ITEM_STATES
					return 54 + EOFFSET_CORRECTION;
				case 55 : //ModelPackage.VERSION_DEFINITION__SCOPED_PROPERTIES
					return 55 + EOFFSET_CORRECTION;
				default :
					return -1;
			}
		}
		// Classes not listed above are resolved by the superclass.
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
	
	/**
	 * Builds a debug string of the attributes in declaration order, printing <unset> for any
	 * attribute whose set bit is clear. References, maps, lists and the two plain-boolean
	 * attributes, fullyResolved and saveRequired, are left out.
	 */
	public String toString() {
		// For a proxy only the superclass text is returned, without the attribute list.
		if (eIsProxy()) return super.toString();
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (archived: "); //$NON-NLS-1$
		// Booleans print their value bit only when the set bit is on: archived set to false prints
		// false, while archived never set prints <unset>.
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", description: "); //$NON-NLS-1$
		// Strings print as stored, so a string set to null prints "null", while an unset one
		// prints <unset>.
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", ignoredOnceForBuild: "); //$NON-NLS-1$
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", migratedItemId: "); //$NON-NLS-1$
		if ((ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0) result.append(migratedItemId);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", migratedStateId: "); //$NON-NLS-1$
		if ((ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0) result.append(migratedStateId);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", name: "); //$NON-NLS-1$
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", nonImpacting: "); //$NON-NLS-1$
		if ((ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0) result.append((ALL_FLAGS & NON_IMPACTING_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", changeTeam: "); //$NON-NLS-1$
		if ((ALL_FLAGS & CHANGE_TEAM_ESETFLAG) != 0) result.append(changeTeam);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", componentId: "); //$NON-NLS-1$
		if ((ALL_FLAGS & COMPONENT_ID_ESETFLAG) != 0) result.append(componentId);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", componentPrefix: "); //$NON-NLS-1$
		if ((ALL_FLAGS & COMPONENT_PREFIX_ESETFLAG) != 0) result.append(componentPrefix);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", copyright: "); //$NON-NLS-1$
		if ((ALL_FLAGS & COPYRIGHT_ESETFLAG) != 0) result.append(copyright);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", extendedService: "); //$NON-NLS-1$
		// From here on the attributes live in the second flag word, ALL_FLAGS1.
		if ((ALL_FLAGS1 & EXTENDED_SERVICE_ESETFLAG) != 0) result.append((ALL_FLAGS1 & EXTENDED_SERVICE_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", generallyAvailable: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & GENERALLY_AVAILABLE_ESETFLAG) != 0) result.append((ALL_FLAGS1 & GENERALLY_AVAILABLE_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", id: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & ID_ESETFLAG) != 0) result.append(id);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", levelCreated: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & LEVEL_CREATED_ESETFLAG) != 0) result.append(levelCreated);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", levelStatus: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & LEVEL_STATUS_ESETFLAG) != 0) result.append(levelStatus);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", levelSupFile: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & LEVEL_SUP_FILE_ESETFLAG) != 0) result.append(levelSupFile);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", levelSupList: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & LEVEL_SUP_LIST_ESETFLAG) != 0) result.append(levelSupList);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", levelType: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & LEVEL_TYPE_ESETFLAG) != 0) result.append(levelType);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", neverSup: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & NEVER_SUP_ESETFLAG) != 0) result.append((ALL_FLAGS1 & NEVER_SUP_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", outOfService: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & OUT_OF_SERVICE_ESETFLAG) != 0) result.append((ALL_FLAGS1 & OUT_OF_SERVICE_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", releaseId: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & RELEASE_ID_ESETFLAG) != 0) result.append(releaseId);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", singleFunction: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & SINGLE_FUNCTION_ESETFLAG) != 0) result.append((ALL_FLAGS1 & SINGLE_FUNCTION_EFLAG) != 0);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", systemRelease: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & SYSTEM_RELEASE_ESETFLAG) != 0) result.append(systemRelease);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", usermodPrefix: "); //$NON-NLS-1$
		if ((ALL_FLAGS1 & USERMOD_PREFIX_ESETFLAG) != 0) result.append(usermodPrefix);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}
	
	/**
	 * Return the base fmid item if its state is loaded.
	 * 
	 * @return IFmidItemDefinition
	 */
	public IFmidItemDefinition getBaseFmidItem() {
		// Reads the field directly, without proxy resolution, and casts only when hasFullState
		// reports loaded state; a handle without full state, or a null field, gives null.
		return (IFmidItemDefinition) ((baseFmid != null && baseFmid.hasFullState()) ? baseFmid : null);
	}
	
	/**
	 * Return the base function item if its state is loaded.
	 * 
	 * @return IFunctionDefinition
	 */
	public IFunctionDefinition getBaseFunctionItem() {
		// Same rule for the base function.
		return (IFunctionDefinition) ((baseFunction != null && baseFunction.hasFullState()) ? baseFunction : null);
	}
	
	/**
	 * Return the contributor who created the level if its state is loaded.
	 * 
	 * @return IContributor
	 */
	public IContributor getLevelCreatedByItem() {
		// Same rule for the level creator.
		return (IContributor) ((levelCreatedBy != null && levelCreatedBy.hasFullState()) ? levelCreatedBy : null);
	}
	
	/**
	 * Return the default function item if its state is loaded.
	 * 
	 * @return IFunctionDefinition
	 */
	public IFunctionDefinition getDefaultFunctionItem() {
		// Same rule for the default function.
		return (IFunctionDefinition) ((defaultFunction != null && defaultFunction.hasFullState()) ? defaultFunction : null);
	}
	
	/**
	 * String form of this item's UUID, the same form getFmidItem(String) compares against.
	 */
	public String getUuid() {
		return getItemId().getUuidValue();
	}
	
	/**
	 * Copy the attributes, fully loaded fmid items and scoped properties of the original into this
	 * version definition, which gets a new item id.
	 * 
	 * @param original The version definition to copy from.
	 * @return This version definition.
	 */
	public IVersionDefinition copy(IVersionDefinition original) {
		// Each attribute goes through its public setter, so each one fires its notification and
		// ends up marked set, even when the original had it unset; isSet results can therefore
		// differ between the copy and the original.
		setArchived(original.isArchived());
		setContextId(original.getContextId());
		setDescription(original.getDescription());
		setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
		// A freshly generated UUID gives the copy its own item identity instead of the original's.
		setItemId(UUID.generate());
		setName(original.getName());
		setNonImpacting(original.isNonImpacting());
		setOrigin(original.getOrigin());
		// References are passed through as the handles the original's getters return; no new
		// handle objects are made here.
		setProjectArea(original.getProjectArea());
		setBaseFmid(original.getBaseFmid());
		setBaseFunction(original.getBaseFunction());
		setChangeTeam(original.getChangeTeam());
		setComponentId(original.getComponentId());
		setComponentPrefix(original.getComponentPrefix());
		setCopyright(original.getCopyright());
		setDefaultFunction(original.getDefaultFunction());
		setExtendedService(original.isExtendedService());
		// fullyResolved, and saveRequired below, are copied through their silent setters, so they
		// change without notification.
		setFullyResolved(original.isFullyResolved());
		setGenerallyAvailable(original.isGenerallyAvailable());
		setId(original.getId());
		setLevelCreated(original.getLevelCreated());
		setLevelCreatedBy(original.getLevelCreatedBy());
		setLevelStatus(original.getLevelStatus());
		setLevelSupFile(original.getLevelSupFile());
		setLevelSupList(original.getLevelSupList());
		setLevelType(original.getLevelType());
		setNeverSup(original.isNeverSup());
		setOutOfService(original.isOutOfService());
		setReleaseId(original.getReleaseId());
		setSaveRequired(original.isSaveRequired());
		setSingleFunction(original.isSingleFunction());
		setSystemRelease(original.getSystemRelease());
		setUsermodPrefix(original.getUsermodPrefix());
		
		// When this item is protected, ItemUtil.unprotect lifts the protection before the list
		// contents are replaced, and protect() restores it afterwards. The else branch runs the
		// same list steps without that pair.
		if (ItemUtil.isProtected(this)) {
			ItemUtil.unprotect(this);
			
			// Replaces the fmid items. Only items the original holds with full state are copied,
			// each into a new FmidItemDefinition, and bare handles are dropped: an original with 3
			// items, 2 of them loaded, gives a copy with 2.
			getFmidItemDefinitions().clear();
			for (Iterator<IFmidItemDefinitionHandle> iterator = original.getFmidItemDefinitions().iterator(); iterator.hasNext();) {
				IFmidItemDefinitionHandle fmidItemDefinitionHandle = iterator.next();
				if (fmidItemDefinitionHandle.hasFullState()) {
					FmidItemDefinition definition = ModelFactory.eINSTANCE.createFmidItemDefinition();
					// If the factory returns null the item is skipped instead of stopping the
					// copy.
					if (definition == null) continue;
					IFmidItemDefinition fmidItemDefinition = (IFmidItemDefinition) fmidItemDefinitionHandle;
					IFmidItemDefinition newFmidItemDefinition = (IFmidItemDefinition) definition;
					// The new item is filled from the original's item by its own copy method and
					// then added to this definition's list.
					newFmidItemDefinition.copy(fmidItemDefinition);
					getFmidItemDefinitions().add(newFmidItemDefinition);
				}
			}
			// Fmid item states are cleared and not copied from the original.
			getFmidItemStates().clear();
			getScopedProperties().clear();
			// EcoreUtil.Copier makes deep copies of the scoped properties; adding the original
			// objects to this containment list would move them out of the original definition.
			getScopedProperties().addAll(new EcoreUtil.Copier().copyAll(original.getScopedProperties()));
			// Restores the protection lifted above.
			protect();
		} else {
			
			// Same list steps as the protected branch, without unprotect and protect.
			getFmidItemDefinitions().clear();
			for (Iterator<IFmidItemDefinitionHandle> iterator = original.getFmidItemDefinitions().iterator(); iterator.hasNext();) {
				IFmidItemDefinitionHandle fmidItemDefinitionHandle = iterator.next();
				if (fmidItemDefinitionHandle.hasFullState()) {
					FmidItemDefinition definition = ModelFactory.eINSTANCE.createFmidItemDefinition();
					if (definition == null) continue;
					IFmidItemDefinition fmidItemDefinition = (IFmidItemDefinition) fmidItemDefinitionHandle;
					IFmidItemDefinition newFmidItemDefinition = (IFmidItemDefinition) definition;
					newFmidItemDefinition.copy(fmidItemDefinition);
					getFmidItemDefinitions().add(newFmidItemDefinition);
				}
			}
			getFmidItemStates().clear();
			getScopedProperties().clear();
			getScopedProperties().addAll(new EcoreUtil.Copier().copyAll(original.getScopedProperties()));
		}
		
		// Returns this for chaining; properties and the migrated ids keep whatever values they had
		// before the call.
		return this;
	}
	
	/**
	 * Generate changelog dto for the version definition.
	 * 
	 * @param old The previous state of the definition, or null if it is new.
	 * @param modifier The contributor who made the change.
	 * @param modifiedDate The date of the change, may be null.
	 * @return ChangeLogDTO
	 */
	public ChangeLogDTO generateChangeLogDTO(ISystemDefinition old, IContributorHandle modifier, Date modifiedDate) {
		
		// Builds one ChangeLogDTO whose change list gets a delta for each compared attribute, then
		// one for scoped properties, then the entries produced by each fmid item.
		ChangeLogDTO result = DTOFactory.eINSTANCE.createChangeLogDTO();
		
		result.setModifiedBy(modifier);                              
		// A null modifiedDate leaves the DTO's date unset; otherwise the Date is turned into a
		// Timestamp with the same millisecond value.
		if (modifiedDate != null) {
			result.setModifiedDate(new Timestamp(modifiedDate.getTime()));
		}
		
		VersionDefinition oldThis = null;
		// isNew depends only on old being null. If old is some other ISystemDefinition, isNew is
		// false yet every old value below stays null, so each attribute is compared against null.
		boolean isNew = old == null;
		Object archived = null, 
		       ignoreOnce = null, 
		       migratedItemId = null, 
		       migratedStateId = null, 
		       nonImpacting = null, 
		       platform = null, 
		       projectArea = null, 
		       baseFmid = null, 
		       baseFunction = null,
		       changeTeam = null,
		       componentId = null,
		       componentPrefix = null,
		       copyright = null,
		       defaultFunction = null,
		       extendedService = null,
		       generallyAvailable = null,
		       id = null,			       
		       levelCreated = null,			       
		       levelCreatedBy = null,			       
		       levelStatus = null,			       
		       levelSupFile = null,			       
		       levelSupList = null,			       
		       levelType = null,			       
		       neverSup = null,			       
		       outOfService = null,			       
		       releaseId = null,			       
		       singleFunction = null,
		       systemRelease = null,
		       usermodPrefix = null;
		
		List<IFmidItemDefinition> fmidItemDefinitions = null;
		List<IScopedProperty> scopedProperties = null;
		
		// The instanceof test already excludes null. Reference-valued old attributes are converted
		// by SystemDefinitionDtoString.valueOf, the same conversion applied to this object's
		// values in the calls below, so both sides of each comparison have the same form.
		if ((old != null) && (old instanceof VersionDefinition)) {
			oldThis = (VersionDefinition) old;
			
			archived = oldThis.isArchived();
			ignoreOnce = oldThis.isIgnoredOnceForBuild();
			migratedItemId = oldThis.getMigratedItemId();
			migratedStateId = oldThis.getMigratedStateId();
			nonImpacting = oldThis.isNonImpacting();
			// Platform is not a field of this class; SystemDefinitionDtoString.getPlatform derives
			// it from the whole definition, for the old state and for this one.
			platform = SystemDefinitionDtoString.getPlatform(oldThis);
			projectArea = SystemDefinitionDtoString.valueOf(oldThis.getProjectArea());                
			baseFmid = SystemDefinitionDtoString.valueOf(oldThis.getBaseFmid());                  
			baseFunction = SystemDefinitionDtoString.valueOf(oldThis.getBaseFunction());              
			changeTeam = oldThis.getChangeTeam();
			componentId = oldThis.getComponentId();
			componentPrefix = oldThis.getComponentPrefix();
			copyright = oldThis.getCopyright();
			defaultFunction = SystemDefinitionDtoString.valueOf(oldThis.getDefaultFunction());                  
			extendedService = oldThis.isExtendedService();
			generallyAvailable = oldThis.isGenerallyAvailable();
			id = oldThis.getId();
			levelCreated = oldThis.getLevelCreated();			       
			levelCreatedBy = SystemDefinitionDtoString.valueOf(oldThis.getLevelCreatedBy());			       
			levelStatus = oldThis.getLevelStatus();			       
			levelSupFile = oldThis.getLevelSupFile();			       
			levelSupList = oldThis.getLevelSupList();			       
			levelType = oldThis.getLevelType();			       
			neverSup = oldThis.isNeverSup();			       
			outOfService = oldThis.isOutOfService();			       
			releaseId = oldThis.getReleaseId();			       
			singleFunction = oldThis.isSingleFunction();			       
			systemRelease = oldThis.getSystemRelease();			       
			usermodPrefix = oldThis.getUsermodPrefix();
			
			// Keeps the old lists themselves; the fmid list is searched below to pair items by
			// item id.
			fmidItemDefinitions = oldThis.getFmidItemDefinitions();
			scopedProperties = oldThis.getScopedProperties();
		}
		
		// Generate changelog delta between old and new VersionDefinition
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_ARCHIVED_TAG.getWholeTagName(), archived, this.isArchived(), false, isNew);
		// Each call passes the result's change list, the tag name, the old value, the current
		// value, a flag and isNew. Name, description, fullyResolved, saveRequired, properties and
		// fmid item states are not compared here.
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_IGNOREONCE_TAG.getWholeTagName(), ignoreOnce, this.isIgnoredOnceForBuild(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_MIGRATEDITEMID_TAG.getWholeTagName(), migratedItemId, this.getMigratedItemId(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_MIGRATEDSTATEID_TAG.getWholeTagName(), migratedStateId, this.getMigratedStateId(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_NON_IMPACTING_TAG.getWholeTagName(), nonImpacting, this.isNonImpacting(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_PLATFORM_TAG.getWholeTagName(), platform, SystemDefinitionDtoString.getPlatform(this), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), SystemDefinitionUtil.SYSTEM_DEF_PROJECT_AREA_UUID_TAG.getWholeTagName(), projectArea, SystemDefinitionDtoString.valueOf(this.getProjectArea()), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_BASEFMID_TAG.getWholeTagName(), baseFmid, SystemDefinitionDtoString.valueOf(this.getBaseFmid()), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_BASEFUNCTION_TAG.getWholeTagName(), baseFunction, SystemDefinitionDtoString.valueOf(this.getBaseFunction()), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_CHANGETEAM_TAG.getWholeTagName(), changeTeam, this.getChangeTeam(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_COMPONENTID_TAG.getWholeTagName(), componentId, this.getComponentId(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_COMPONENTPREFIX_TAG.getWholeTagName(), componentPrefix, this.getComponentPrefix(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_COPYRIGHT_TAG.getWholeTagName(), copyright, this.getCopyright(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_DEFAULTFUNCTION_TAG.getWholeTagName(), defaultFunction, SystemDefinitionDtoString.valueOf(this.getDefaultFunction()), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_EXTENDEDSERVICE_TAG.getWholeTagName(), extendedService, this.isExtendedService(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_GENERALLYAVAILABLE_TAG.getWholeTagName(), generallyAvailable, this.isGenerallyAvailable(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_ID_TAG.getWholeTagName(), id, this.getId(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELCREATED_TAG.getWholeTagName(), levelCreated, this.getLevelCreated(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELCREATEDBY_TAG.getWholeTagName(), levelCreatedBy, SystemDefinitionDtoString.valueOf(this.getLevelCreatedBy()), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELSTATUS_TAG.getWholeTagName(), levelStatus, this.getLevelStatus(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELSUPFILE_TAG.getWholeTagName(), levelSupFile, this.getLevelSupFile(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELSUPLIST_TAG.getWholeTagName(), levelSupList, this.getLevelSupList(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_LEVELTYPE_TAG.getWholeTagName(), levelType, this.getLevelType(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_NEVERSUP_TAG.getWholeTagName(), neverSup, this.isNeverSup(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_OUTOFSERVICE_TAG.getWholeTagName(), outOfService, this.isOutOfService(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_RELEASEID_TAG.getWholeTagName(), releaseId, this.getReleaseId(), false, isNew);			       
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_SINGLEFUNCTION_TAG.getWholeTagName(), singleFunction, this.isSingleFunction(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_SYSTEMRELEASE_TAG.getWholeTagName(), systemRelease, this.getSystemRelease(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(), IPackagingElements.ELEMENT_VERSION_USERMODPREFIX_TAG.getWholeTagName(), usermodPrefix, this.getUsermodPrefix(), true, isNew);
		// Scoped properties are compared as whole lists; the old list is null when there was no
		// earlier VersionDefinition.
		ChangeLogUtil.generateScopedPropertyListChangeLogDelta(result, IPackagingElements.ELEMENT_VERSION_SCOPEDPROPERTIES_TAG.getWholeTagName(), scopedProperties, this.getScopedProperties(), isNew);     
		        
		// The fmid pass runs only when this definition has at least one fmid item; items present
		// only in the old state get no entry from this loop.
		if (Verification.isNonEmpty(this.getFmidItemDefinitions())) {
			IFmidItemDefinition thisFmidItemDefinition;
			IFmidItemDefinition oldFmidItemDefinition;
			int changeLogIndex;
	
			// Each element is cast to IFmidItemDefinition, so every fmid item in this definition
			// is expected to be loaded with full state when this runs.
			for (int i = 0; i < this.getFmidItemDefinitions().size(); i++) {
				thisFmidItemDefinition = (IFmidItemDefinition) this.getFmidItemDefinitions().get(i);
				
				// find the matching old FMIDItem if any.  null otherwise
				oldFmidItemDefinition = null;

				// Linear search of the old list for the item with the same item id; the first
				// match is used, and if none matches oldFmidItemDefinition stays null, which is
				// what the item's own generateChangeLogDTO receives.
				if (fmidItemDefinitions != null) {			
					for (Iterator iterator = fmidItemDefinitions.iterator(); iterator.hasNext();) {
						IFmidItemDefinition fid = (IFmidItemDefinition)iterator.next();
						if (fid.sameItemId(thisFmidItemDefinition)) {
							oldFmidItemDefinition = fid;
							break;
						}
					}		
				}
				
				// Records where this item's entries will start, so a label can be inserted before
				// them.
				changeLogIndex = result.getChanges().size();
				
				// The item appends its deltas directly to result's change list rather than
				// returning a separate DTO.
				thisFmidItemDefinition.generateChangeLogDTO(oldFmidItemDefinition, modifier, modifiedDate, result, true);
				// If changeLogDelta has something, that means there is change under FmidItem
				if (result.getChanges().size() > changeLogIndex) {
					// Add a label with the FmidItem name to the change logs
					ChangeLogDelta changeLogDelta = ChangeLogUtil.generateValuesChangeLogDelta(IPackagingElements.ELEMENT_FMIDITEM_LABEL_TAG.getWholeTagName(), null, LogString.valueOf(thisFmidItemDefinition.getName()), null, false, false);
					// Inserts the label at the recorded index so it precedes the item's entries.
					// Example: with 30 entries before the call and 2 added by the item, the label
					// goes to index 30 and the item's entries shift to 31 and 32. An item that
					// adds nothing gets no label.
					result.getChanges().add(changeLogIndex, changeLogDelta);  // insert the label right before the change for that FmidItem
				}
			}
		}		
		
		// The same DTO is returned, carrying every attribute delta and the labelled fmid item
		// entries.
		return result;
	}
	
} //VersionDefinitionImpl
