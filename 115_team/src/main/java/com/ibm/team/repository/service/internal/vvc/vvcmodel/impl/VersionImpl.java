package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Version</b></em>'.
 * @generated
 */
public class VersionImpl extends SimpleItemImpl implements Version {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.VERSION.getFeatureID(VvcmodelPackage.Literals.VERSION__CONFIGURATION) - 17;

	/**
	 * The cached value of the '{@link #getConfiguration() <em>Configuration</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IConfigurationHandle configuration;

	/**
	 * The flag representing whether the Configuration reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONFIGURATION_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getConcept() <em>Concept</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CONCEPT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getConcept() <em>Concept</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String concept = CONCEPT_EDEFAULT;

	/**
	 * The flag representing whether the Concept attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONCEPT_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String version = VERSION_EDEFAULT;

	/**
	 * The flag representing whether the Version attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERSION_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getStorage() <em>Storage</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String STORAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStorage() <em>Storage</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String storage = STORAGE_EDEFAULT;

	/**
	 * The flag representing whether the Storage attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STORAGE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean CURRENT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_EFLAG = 1 << 4;

	/**
	 * The flag representing whether the Current attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #isDeleted() <em>Deleted</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean DELETED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isDeleted() <em>Deleted</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DELETED_EFLAG = 1 << 6;

	/**
	 * The flag representing whether the Deleted attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DELETED_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #isUnreferenced() <em>Unreferenced</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean UNREFERENCED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isUnreferenced() <em>Unreferenced</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int UNREFERENCED_EFLAG = 1 << 8;

	/**
	 * The flag representing whether the Unreferenced attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int UNREFERENCED_ESETFLAG = 1 << 9;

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
	protected static final int CREATION_TIME_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean INTERNAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_EFLAG = 1 << 11;

	/**
	 * The flag representing whether the Internal attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_ESETFLAG = 1 << 12;

	/**
	 * The cached value of the '{@link #getChangeSet() <em>ChangeSet</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IChangeSetHandle changeSet;

	/**
	 * The flag representing whether the ChangeSet reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHANGE_SET_ESETFLAG = 1 << 13;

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
	 * The cached value of the '{@link #getPreviousVersion() <em>PreviousVersion</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected VersionHandle previousVersion;

	/**
	 * The flag representing whether the PreviousVersion reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PREVIOUS_VERSION_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #isIgnored() <em>Ignored</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean IGNORED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isIgnored() <em>Ignored</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORED_EFLAG = 1 << 16;

	/**
	 * The flag representing whether the Ignored attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORED_ESETFLAG = 1 << 17;

	/**
	 * The cached value of the '{@link #getPreviousMergeVersion() <em>PreviousMergeVersion</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected VersionHandle previousMergeVersion;

	/**
	 * The flag representing whether the PreviousMergeVersion reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PREVIOUS_MERGE_VERSION_ESETFLAG = 1 << 18;

	/**
	 * The default value of the '{@link #getCurrentUuid() <em>CurrentUuid</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CURRENT_UUID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCurrentUuid() <em>CurrentUuid</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String currentUuid = CURRENT_UUID_EDEFAULT;

	/**
	 * The flag representing whether the CurrentUuid attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_UUID_ESETFLAG = 1 << 19;

	/**
	 * @generated
	 */
	protected VersionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.VERSION;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle getConfiguration() {
		if (configuration != null && ((EObject)configuration).eIsProxy()) {
			InternalEObject oldConfiguration = (InternalEObject)configuration;
			configuration = (IConfigurationHandle)eResolveProxy(oldConfiguration);
			if (configuration != oldConfiguration) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 17 + EOFFSET_CORRECTION, oldConfiguration, configuration));
			}
		}
		return configuration;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle basicGetConfiguration() {
		return configuration;
	}

	/**
	 * @generated
	 */
	public void setConfiguration(IConfigurationHandle newConfiguration) {
		IConfigurationHandle oldConfiguration = configuration;
		configuration = newConfiguration;
		boolean oldConfigurationESet = (ALL_FLAGS & CONFIGURATION_ESETFLAG) != 0;
		ALL_FLAGS |= CONFIGURATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldConfiguration, configuration, !oldConfigurationESet));
	}

	/**
	 * @generated
	 */
	public void unsetConfiguration() {
		IConfigurationHandle oldConfiguration = configuration;
		boolean oldConfigurationESet = (ALL_FLAGS & CONFIGURATION_ESETFLAG) != 0;
		configuration = null;
		ALL_FLAGS &= ~CONFIGURATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldConfiguration, null, oldConfigurationESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetConfiguration() {
		return (ALL_FLAGS & CONFIGURATION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getConcept() {
		return concept;
	}

	/**
	 * @generated
	 */
	public void setConcept(String newConcept) {
		String oldConcept = concept;
		concept = newConcept;
		boolean oldConceptESet = (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
		ALL_FLAGS |= CONCEPT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldConcept, concept, !oldConceptESet));
	}

	/**
	 * @generated
	 */
	public void unsetConcept() {
		String oldConcept = concept;
		boolean oldConceptESet = (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
		concept = CONCEPT_EDEFAULT;
		ALL_FLAGS &= ~CONCEPT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldConcept, CONCEPT_EDEFAULT, oldConceptESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetConcept() {
		return (ALL_FLAGS & CONCEPT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @generated
	 */
	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldVersion, version, !oldVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetVersion() {
		String oldVersion = version;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		version = VERSION_EDEFAULT;
		ALL_FLAGS &= ~VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldVersion, VERSION_EDEFAULT, oldVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVersion() {
		return (ALL_FLAGS & VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getStorage() {
		return storage;
	}

	/**
	 * @generated
	 */
	public void setStorage(String newStorage) {
		String oldStorage = storage;
		storage = newStorage;
		boolean oldStorageESet = (ALL_FLAGS & STORAGE_ESETFLAG) != 0;
		ALL_FLAGS |= STORAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldStorage, storage, !oldStorageESet));
	}

	/**
	 * @generated
	 */
	public void unsetStorage() {
		String oldStorage = storage;
		boolean oldStorageESet = (ALL_FLAGS & STORAGE_ESETFLAG) != 0;
		storage = STORAGE_EDEFAULT;
		ALL_FLAGS &= ~STORAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldStorage, STORAGE_EDEFAULT, oldStorageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStorage() {
		return (ALL_FLAGS & STORAGE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isCurrent() {
		return (ALL_FLAGS & CURRENT_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setCurrent(boolean newCurrent) {
		boolean oldCurrent = (ALL_FLAGS & CURRENT_EFLAG) != 0;
		if (newCurrent) ALL_FLAGS |= CURRENT_EFLAG; else ALL_FLAGS &= ~CURRENT_EFLAG;
		boolean oldCurrentESet = (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
		ALL_FLAGS |= CURRENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldCurrent, newCurrent, !oldCurrentESet));
	}

	/**
	 * @generated
	 */
	public void unsetCurrent() {
		boolean oldCurrent = (ALL_FLAGS & CURRENT_EFLAG) != 0;
		boolean oldCurrentESet = (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
		if (CURRENT_EDEFAULT) ALL_FLAGS |= CURRENT_EFLAG; else ALL_FLAGS &= ~CURRENT_EFLAG;
		ALL_FLAGS &= ~CURRENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldCurrent, CURRENT_EDEFAULT, oldCurrentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCurrent() {
		return (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isDeleted() {
		return (ALL_FLAGS & DELETED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setDeleted(boolean newDeleted) {
		boolean oldDeleted = (ALL_FLAGS & DELETED_EFLAG) != 0;
		if (newDeleted) ALL_FLAGS |= DELETED_EFLAG; else ALL_FLAGS &= ~DELETED_EFLAG;
		boolean oldDeletedESet = (ALL_FLAGS & DELETED_ESETFLAG) != 0;
		ALL_FLAGS |= DELETED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldDeleted, newDeleted, !oldDeletedESet));
	}

	/**
	 * @generated
	 */
	public void unsetDeleted() {
		boolean oldDeleted = (ALL_FLAGS & DELETED_EFLAG) != 0;
		boolean oldDeletedESet = (ALL_FLAGS & DELETED_ESETFLAG) != 0;
		if (DELETED_EDEFAULT) ALL_FLAGS |= DELETED_EFLAG; else ALL_FLAGS &= ~DELETED_EFLAG;
		ALL_FLAGS &= ~DELETED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldDeleted, DELETED_EDEFAULT, oldDeletedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDeleted() {
		return (ALL_FLAGS & DELETED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isUnreferenced() {
		return (ALL_FLAGS & UNREFERENCED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setUnreferenced(boolean newUnreferenced) {
		boolean oldUnreferenced = (ALL_FLAGS & UNREFERENCED_EFLAG) != 0;
		if (newUnreferenced) ALL_FLAGS |= UNREFERENCED_EFLAG; else ALL_FLAGS &= ~UNREFERENCED_EFLAG;
		boolean oldUnreferencedESet = (ALL_FLAGS & UNREFERENCED_ESETFLAG) != 0;
		ALL_FLAGS |= UNREFERENCED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldUnreferenced, newUnreferenced, !oldUnreferencedESet));
	}

	/**
	 * @generated
	 */
	public void unsetUnreferenced() {
		boolean oldUnreferenced = (ALL_FLAGS & UNREFERENCED_EFLAG) != 0;
		boolean oldUnreferencedESet = (ALL_FLAGS & UNREFERENCED_ESETFLAG) != 0;
		if (UNREFERENCED_EDEFAULT) ALL_FLAGS |= UNREFERENCED_EFLAG; else ALL_FLAGS &= ~UNREFERENCED_EFLAG;
		ALL_FLAGS &= ~UNREFERENCED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldUnreferenced, UNREFERENCED_EDEFAULT, oldUnreferencedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUnreferenced() {
		return (ALL_FLAGS & UNREFERENCED_ESETFLAG) != 0;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 24 + EOFFSET_CORRECTION, oldCreationTime, creationTime, !oldCreationTimeESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 24 + EOFFSET_CORRECTION, oldCreationTime, CREATION_TIME_EDEFAULT, oldCreationTimeESet));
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
	public boolean isInternal() {
		return (ALL_FLAGS & INTERNAL_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setInternal(boolean newInternal) {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		if (newInternal) ALL_FLAGS |= INTERNAL_EFLAG; else ALL_FLAGS &= ~INTERNAL_EFLAG;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		ALL_FLAGS |= INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldInternal, newInternal, !oldInternalESet));
	}

	/**
	 * @generated
	 */
	public void unsetInternal() {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		if (INTERNAL_EDEFAULT) ALL_FLAGS |= INTERNAL_EFLAG; else ALL_FLAGS &= ~INTERNAL_EFLAG;
		ALL_FLAGS &= ~INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldInternal, INTERNAL_EDEFAULT, oldInternalESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInternal() {
		return (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle getChangeSet() {
		if (changeSet != null && ((EObject)changeSet).eIsProxy()) {
			InternalEObject oldChangeSet = (InternalEObject)changeSet;
			changeSet = (IChangeSetHandle)eResolveProxy(oldChangeSet);
			if (changeSet != oldChangeSet) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 26 + EOFFSET_CORRECTION, oldChangeSet, changeSet));
			}
		}
		return changeSet;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle basicGetChangeSet() {
		return changeSet;
	}

	/**
	 * @generated
	 */
	public void setChangeSet(IChangeSetHandle newChangeSet) {
		IChangeSetHandle oldChangeSet = changeSet;
		changeSet = newChangeSet;
		boolean oldChangeSetESet = (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
		ALL_FLAGS |= CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldChangeSet, changeSet, !oldChangeSetESet));
	}

	/**
	 * @generated
	 */
	public void unsetChangeSet() {
		IChangeSetHandle oldChangeSet = changeSet;
		boolean oldChangeSetESet = (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
		changeSet = null;
		ALL_FLAGS &= ~CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldChangeSet, null, oldChangeSetESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChangeSet() {
		return (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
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
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 27 + EOFFSET_CORRECTION, oldCreator, creator));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 27 + EOFFSET_CORRECTION, oldCreator, creator, !oldCreatorESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 27 + EOFFSET_CORRECTION, oldCreator, null, oldCreatorESet));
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
	public VersionHandle getPreviousVersion() {
		if (previousVersion != null && ((EObject)previousVersion).eIsProxy()) {
			InternalEObject oldPreviousVersion = (InternalEObject)previousVersion;
			previousVersion = (VersionHandle)eResolveProxy(oldPreviousVersion);
			if (previousVersion != oldPreviousVersion) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 28 + EOFFSET_CORRECTION, oldPreviousVersion, previousVersion));
			}
		}
		return previousVersion;
	}

	/**
	 * @generated
	 */
	public VersionHandle basicGetPreviousVersion() {
		return previousVersion;
	}

	/**
	 * @generated
	 */
	public void setPreviousVersion(VersionHandle newPreviousVersion) {
		VersionHandle oldPreviousVersion = previousVersion;
		previousVersion = newPreviousVersion;
		boolean oldPreviousVersionESet = (ALL_FLAGS & PREVIOUS_VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= PREVIOUS_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28 + EOFFSET_CORRECTION, oldPreviousVersion, previousVersion, !oldPreviousVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetPreviousVersion() {
		VersionHandle oldPreviousVersion = previousVersion;
		boolean oldPreviousVersionESet = (ALL_FLAGS & PREVIOUS_VERSION_ESETFLAG) != 0;
		previousVersion = null;
		ALL_FLAGS &= ~PREVIOUS_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 28 + EOFFSET_CORRECTION, oldPreviousVersion, null, oldPreviousVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPreviousVersion() {
		return (ALL_FLAGS & PREVIOUS_VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isIgnored() {
		return (ALL_FLAGS & IGNORED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setIgnored(boolean newIgnored) {
		boolean oldIgnored = (ALL_FLAGS & IGNORED_EFLAG) != 0;
		if (newIgnored) ALL_FLAGS |= IGNORED_EFLAG; else ALL_FLAGS &= ~IGNORED_EFLAG;
		boolean oldIgnoredESet = (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 29 + EOFFSET_CORRECTION, oldIgnored, newIgnored, !oldIgnoredESet));
	}

	/**
	 * @generated
	 */
	public void unsetIgnored() {
		boolean oldIgnored = (ALL_FLAGS & IGNORED_EFLAG) != 0;
		boolean oldIgnoredESet = (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
		if (IGNORED_EDEFAULT) ALL_FLAGS |= IGNORED_EFLAG; else ALL_FLAGS &= ~IGNORED_EFLAG;
		ALL_FLAGS &= ~IGNORED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 29 + EOFFSET_CORRECTION, oldIgnored, IGNORED_EDEFAULT, oldIgnoredESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetIgnored() {
		return (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public VersionHandle getPreviousMergeVersion() {
		if (previousMergeVersion != null && ((EObject)previousMergeVersion).eIsProxy()) {
			InternalEObject oldPreviousMergeVersion = (InternalEObject)previousMergeVersion;
			previousMergeVersion = (VersionHandle)eResolveProxy(oldPreviousMergeVersion);
			if (previousMergeVersion != oldPreviousMergeVersion) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 30 + EOFFSET_CORRECTION, oldPreviousMergeVersion, previousMergeVersion));
			}
		}
		return previousMergeVersion;
	}

	/**
	 * @generated
	 */
	public VersionHandle basicGetPreviousMergeVersion() {
		return previousMergeVersion;
	}

	/**
	 * @generated
	 */
	public void setPreviousMergeVersion(VersionHandle newPreviousMergeVersion) {
		VersionHandle oldPreviousMergeVersion = previousMergeVersion;
		previousMergeVersion = newPreviousMergeVersion;
		boolean oldPreviousMergeVersionESet = (ALL_FLAGS & PREVIOUS_MERGE_VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= PREVIOUS_MERGE_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 30 + EOFFSET_CORRECTION, oldPreviousMergeVersion, previousMergeVersion, !oldPreviousMergeVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetPreviousMergeVersion() {
		VersionHandle oldPreviousMergeVersion = previousMergeVersion;
		boolean oldPreviousMergeVersionESet = (ALL_FLAGS & PREVIOUS_MERGE_VERSION_ESETFLAG) != 0;
		previousMergeVersion = null;
		ALL_FLAGS &= ~PREVIOUS_MERGE_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 30 + EOFFSET_CORRECTION, oldPreviousMergeVersion, null, oldPreviousMergeVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPreviousMergeVersion() {
		return (ALL_FLAGS & PREVIOUS_MERGE_VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getCurrentUuid() {
		return currentUuid;
	}

	/**
	 * @generated
	 */
	public void setCurrentUuid(String newCurrentUuid) {
		String oldCurrentUuid = currentUuid;
		currentUuid = newCurrentUuid;
		boolean oldCurrentUuidESet = (ALL_FLAGS & CURRENT_UUID_ESETFLAG) != 0;
		ALL_FLAGS |= CURRENT_UUID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 31 + EOFFSET_CORRECTION, oldCurrentUuid, currentUuid, !oldCurrentUuidESet));
	}

	/**
	 * @generated
	 */
	public void unsetCurrentUuid() {
		String oldCurrentUuid = currentUuid;
		boolean oldCurrentUuidESet = (ALL_FLAGS & CURRENT_UUID_ESETFLAG) != 0;
		currentUuid = CURRENT_UUID_EDEFAULT;
		ALL_FLAGS &= ~CURRENT_UUID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 31 + EOFFSET_CORRECTION, oldCurrentUuid, CURRENT_UUID_EDEFAULT, oldCurrentUuidESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCurrentUuid() {
		return (ALL_FLAGS & CURRENT_UUID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				if (resolve) return getConfiguration();
				return basicGetConfiguration();
			case 18:
				return getConcept();
			case 19:
				return getVersion();
			case 20:
				return getStorage();
			case 21:
				return isCurrent() ? Boolean.TRUE : Boolean.FALSE;
			case 22:
				return isDeleted() ? Boolean.TRUE : Boolean.FALSE;
			case 23:
				return isUnreferenced() ? Boolean.TRUE : Boolean.FALSE;
			case 24:
				return getCreationTime();
			case 25:
				return isInternal() ? Boolean.TRUE : Boolean.FALSE;
			case 26:
				if (resolve) return getChangeSet();
				return basicGetChangeSet();
			case 27:
				if (resolve) return getCreator();
				return basicGetCreator();
			case 28:
				if (resolve) return getPreviousVersion();
				return basicGetPreviousVersion();
			case 29:
				return isIgnored() ? Boolean.TRUE : Boolean.FALSE;
			case 30:
				if (resolve) return getPreviousMergeVersion();
				return basicGetPreviousMergeVersion();
			case 31:
				return getCurrentUuid();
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
				setConfiguration((IConfigurationHandle)newValue);
				return;
			case 18:
				setConcept((String)newValue);
				return;
			case 19:
				setVersion((String)newValue);
				return;
			case 20:
				setStorage((String)newValue);
				return;
			case 21:
				setCurrent(((Boolean)newValue).booleanValue());
				return;
			case 22:
				setDeleted(((Boolean)newValue).booleanValue());
				return;
			case 23:
				setUnreferenced(((Boolean)newValue).booleanValue());
				return;
			case 24:
				setCreationTime((Timestamp)newValue);
				return;
			case 25:
				setInternal(((Boolean)newValue).booleanValue());
				return;
			case 26:
				setChangeSet((IChangeSetHandle)newValue);
				return;
			case 27:
				setCreator((IContributorHandle)newValue);
				return;
			case 28:
				setPreviousVersion((VersionHandle)newValue);
				return;
			case 29:
				setIgnored(((Boolean)newValue).booleanValue());
				return;
			case 30:
				setPreviousMergeVersion((VersionHandle)newValue);
				return;
			case 31:
				setCurrentUuid((String)newValue);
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
				unsetConfiguration();
				return;
			case 18:
				unsetConcept();
				return;
			case 19:
				unsetVersion();
				return;
			case 20:
				unsetStorage();
				return;
			case 21:
				unsetCurrent();
				return;
			case 22:
				unsetDeleted();
				return;
			case 23:
				unsetUnreferenced();
				return;
			case 24:
				unsetCreationTime();
				return;
			case 25:
				unsetInternal();
				return;
			case 26:
				unsetChangeSet();
				return;
			case 27:
				unsetCreator();
				return;
			case 28:
				unsetPreviousVersion();
				return;
			case 29:
				unsetIgnored();
				return;
			case 30:
				unsetPreviousMergeVersion();
				return;
			case 31:
				unsetCurrentUuid();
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
				return isSetConfiguration();
			case 18:
				return isSetConcept();
			case 19:
				return isSetVersion();
			case 20:
				return isSetStorage();
			case 21:
				return isSetCurrent();
			case 22:
				return isSetDeleted();
			case 23:
				return isSetUnreferenced();
			case 24:
				return isSetCreationTime();
			case 25:
				return isSetInternal();
			case 26:
				return isSetChangeSet();
			case 27:
				return isSetCreator();
			case 28:
				return isSetPreviousVersion();
			case 29:
				return isSetIgnored();
			case 30:
				return isSetPreviousMergeVersion();
			case 31:
				return isSetCurrentUuid();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == VersionHandle.class) {
			return -1;
		}
		if (baseClass == Version.class) {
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
				case 27: return 27 + EOFFSET_CORRECTION;
				case 28: return 28 + EOFFSET_CORRECTION;
				case 29: return 29 + EOFFSET_CORRECTION;
				case 30: return 30 + EOFFSET_CORRECTION;
				case 31: return 31 + EOFFSET_CORRECTION;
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
		result.append(" (concept: ");
		if ((ALL_FLAGS & CONCEPT_ESETFLAG) != 0) result.append(concept); else result.append("<unset>");
		result.append(", version: ");
		if ((ALL_FLAGS & VERSION_ESETFLAG) != 0) result.append(version); else result.append("<unset>");
		result.append(", storage: ");
		if ((ALL_FLAGS & STORAGE_ESETFLAG) != 0) result.append(storage); else result.append("<unset>");
		result.append(", current: ");
		if ((ALL_FLAGS & CURRENT_ESETFLAG) != 0) result.append((ALL_FLAGS & CURRENT_EFLAG) != 0); else result.append("<unset>");
		result.append(", deleted: ");
		if ((ALL_FLAGS & DELETED_ESETFLAG) != 0) result.append((ALL_FLAGS & DELETED_EFLAG) != 0); else result.append("<unset>");
		result.append(", unreferenced: ");
		if ((ALL_FLAGS & UNREFERENCED_ESETFLAG) != 0) result.append((ALL_FLAGS & UNREFERENCED_EFLAG) != 0); else result.append("<unset>");
		result.append(", creationTime: ");
		if ((ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0) result.append(creationTime); else result.append("<unset>");
		result.append(", internal: ");
		if ((ALL_FLAGS & INTERNAL_ESETFLAG) != 0) result.append((ALL_FLAGS & INTERNAL_EFLAG) != 0); else result.append("<unset>");
		result.append(", ignored: ");
		if ((ALL_FLAGS & IGNORED_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORED_EFLAG) != 0); else result.append("<unset>");
		result.append(", currentUuid: ");
		if ((ALL_FLAGS & CURRENT_UUID_ESETFLAG) != 0) result.append(currentUuid); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
	/**
	 * @generated NOT
	 */
	public void setCurrentUuid() {
		if (isCurrent()) {
			setCurrentUuid(CURRENT_UUID_MARKER.getUuidValue());
		} else {
			setCurrentUuid(getItemId() == null ? null : getItemId().getUuidValue());
		}
	}

	/**
	 * The current uuid of every current version: together with configuration and concept it is
	 * unique, so a configuration cannot hold two current versions of a concept.
	 * @generated NOT
	 */
	public static final UUID CURRENT_UUID_MARKER = UUID.valueOf("_uvhbUCnZEeeRE6hC_eK-Bg"); //$NON-NLS-1$

	/**
	 * The current uuid of versions stored before it was kept (replaced when the values are
	 * initialized).
	 * @generated NOT
	 */
	public static final UUID CURRENT_UUID_DEFAULT = UUID.valueOf("_7M-rhiuPEeeNw4QcfmNsSg"); //$NON-NLS-1$

} //VersionImpl
