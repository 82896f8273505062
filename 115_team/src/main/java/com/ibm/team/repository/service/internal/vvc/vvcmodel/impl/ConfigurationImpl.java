package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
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
 * An implementation of the model object '<em><b>Configuration</b></em>'.
 * @generated
 */
public class ConfigurationImpl extends SimpleItemImpl implements Configuration {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.CONFIGURATION.getFeatureID(VvcmodelPackage.Literals.CONFIGURATION__ID) - 17;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String id = ID_EDEFAULT;

	/**
	 * The flag representing whether the Id attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ID_ESETFLAG = 1 << 0;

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
	protected static final int NAME_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The flag representing whether the Description attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DESCRIPTION_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getParent() <em>Parent</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IConfigurationHandle parent;

	/**
	 * The flag representing whether the Parent reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PARENT_ESETFLAG = 1 << 3;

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
	protected static final int CREATION_TIME_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ConfigurationType TYPE_EDEFAULT = ConfigurationType.STREAM_LITERAL;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ConfigurationType type = TYPE_EDEFAULT;

	/**
	 * The flag representing whether the Type attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TYPE_ESETFLAG = 1 << 5;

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
	protected static final int ARCHIVED_EFLAG = 1 << 6;

	/**
	 * The flag representing whether the Archived attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 7;

	/**
	 * The cached value of the '{@link #getDependents() <em>Dependents</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList dependents;

	/**
	 * The default value of the '{@link #getContext() <em>Context</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID CONTEXT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContext() <em>Context</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID context = CONTEXT_EDEFAULT;

	/**
	 * The flag representing whether the Context attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTEXT_ESETFLAG = 1 << 8;

	/**
	 * The cached value of the '{@link #getComponent() <em>Component</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IComponentHandle component;

	/**
	 * The flag representing whether the Component reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COMPONENT_ESETFLAG = 1 << 9;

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
	protected static final int CREATOR_ESETFLAG = 1 << 10;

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
	protected static final int CHANGE_SET_ESETFLAG = 1 << 11;

	/**
	 * The cached value of the '{@link #getSubconfigurations() <em>Subconfigurations</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList subconfigurations;

	/**
	 * @generated
	 */
	protected ConfigurationImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.CONFIGURATION;
	}

	/**
	 * @generated
	 */
	public String getId() {
		return id;
	}

	/**
	 * @generated
	 */
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		ALL_FLAGS |= ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetId() {
		String oldId = id;
		boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
		id = ID_EDEFAULT;
		ALL_FLAGS &= ~ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetId() {
		return (ALL_FLAGS & ID_ESETFLAG) != 0;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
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
	public String getDescription() {
		return description;
	}

	/**
	 * @generated
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDescription() {
		return (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle getParent() {
		if (parent != null && ((EObject)parent).eIsProxy()) {
			InternalEObject oldParent = (InternalEObject)parent;
			parent = (IConfigurationHandle)eResolveProxy(oldParent);
			if (parent != oldParent) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20 + EOFFSET_CORRECTION, oldParent, parent));
			}
		}
		return parent;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle basicGetParent() {
		return parent;
	}

	/**
	 * @generated
	 */
	public void setParent(IConfigurationHandle newParent) {
		IConfigurationHandle oldParent = parent;
		parent = newParent;
		boolean oldParentESet = (ALL_FLAGS & PARENT_ESETFLAG) != 0;
		ALL_FLAGS |= PARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldParent, parent, !oldParentESet));
	}

	/**
	 * @generated
	 */
	public void unsetParent() {
		IConfigurationHandle oldParent = parent;
		boolean oldParentESet = (ALL_FLAGS & PARENT_ESETFLAG) != 0;
		parent = null;
		ALL_FLAGS &= ~PARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldParent, null, oldParentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetParent() {
		return (ALL_FLAGS & PARENT_ESETFLAG) != 0;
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
	public ConfigurationType getType() {
		return type;
	}

	/**
	 * @generated
	 */
	public void setType(ConfigurationType newType) {
		ConfigurationType oldType = type;
		type = newType == null ? TYPE_EDEFAULT : newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetType() {
		ConfigurationType oldType = type;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		type = TYPE_EDEFAULT;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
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
	public List getDependents() {
		if (dependents == null) {
			dependents = new EObjectResolvingEList.Unsettable(IConfigurationHandle.class, this, 24 + EOFFSET_CORRECTION);
		}
		return dependents;
	}

	/**
	 * @generated
	 */
	public void unsetDependents() {
		if (dependents != null) ((InternalEList.Unsettable)dependents).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetDependents() {
		return dependents != null && ((InternalEList.Unsettable)dependents).isSet();
	}

	/**
	 * @generated
	 */
	public UUID getContext() {
		return context;
	}

	/**
	 * @generated
	 */
	public void setContext(UUID newContext) {
		UUID oldContext = context;
		context = newContext;
		boolean oldContextESet = (ALL_FLAGS & CONTEXT_ESETFLAG) != 0;
		ALL_FLAGS |= CONTEXT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldContext, context, !oldContextESet));
	}

	/**
	 * @generated
	 */
	public void unsetContext() {
		UUID oldContext = context;
		boolean oldContextESet = (ALL_FLAGS & CONTEXT_ESETFLAG) != 0;
		context = CONTEXT_EDEFAULT;
		ALL_FLAGS &= ~CONTEXT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldContext, CONTEXT_EDEFAULT, oldContextESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContext() {
		return (ALL_FLAGS & CONTEXT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IComponentHandle getComponent() {
		if (component != null && ((EObject)component).eIsProxy()) {
			InternalEObject oldComponent = (InternalEObject)component;
			component = (IComponentHandle)eResolveProxy(oldComponent);
			if (component != oldComponent) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 26 + EOFFSET_CORRECTION, oldComponent, component));
			}
		}
		return component;
	}

	/**
	 * @generated
	 */
	public IComponentHandle basicGetComponent() {
		return component;
	}

	/**
	 * @generated
	 */
	public void setComponent(IComponentHandle newComponent) {
		IComponentHandle oldComponent = component;
		component = newComponent;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldComponent, component, !oldComponentESet));
	}

	/**
	 * @generated
	 */
	public void unsetComponent() {
		IComponentHandle oldComponent = component;
		boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
		component = null;
		ALL_FLAGS &= ~COMPONENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldComponent, null, oldComponentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetComponent() {
		return (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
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
	public IChangeSetHandle getChangeSet() {
		if (changeSet != null && ((EObject)changeSet).eIsProxy()) {
			InternalEObject oldChangeSet = (InternalEObject)changeSet;
			changeSet = (IChangeSetHandle)eResolveProxy(oldChangeSet);
			if (changeSet != oldChangeSet) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 28 + EOFFSET_CORRECTION, oldChangeSet, changeSet));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 28 + EOFFSET_CORRECTION, oldChangeSet, changeSet, !oldChangeSetESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 28 + EOFFSET_CORRECTION, oldChangeSet, null, oldChangeSetESet));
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
	public List getSubconfigurations() {
		if (subconfigurations == null) {
			subconfigurations = new EObjectResolvingEList.Unsettable(IConfigurationHandle.class, this, 29 + EOFFSET_CORRECTION);
		}
		return subconfigurations;
	}

	/**
	 * @generated
	 */
	public void unsetSubconfigurations() {
		if (subconfigurations != null) ((InternalEList.Unsettable)subconfigurations).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetSubconfigurations() {
		return subconfigurations != null && ((InternalEList.Unsettable)subconfigurations).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getId();
			case 18:
				return getName();
			case 19:
				return getDescription();
			case 20:
				if (resolve) return getParent();
				return basicGetParent();
			case 21:
				return getCreationTime();
			case 22:
				return getType();
			case 23:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
			case 24:
				return getDependents();
			case 25:
				return getContext();
			case 26:
				if (resolve) return getComponent();
				return basicGetComponent();
			case 27:
				if (resolve) return getCreator();
				return basicGetCreator();
			case 28:
				if (resolve) return getChangeSet();
				return basicGetChangeSet();
			case 29:
				return getSubconfigurations();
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
				setId((String)newValue);
				return;
			case 18:
				setName((String)newValue);
				return;
			case 19:
				setDescription((String)newValue);
				return;
			case 20:
				setParent((IConfigurationHandle)newValue);
				return;
			case 21:
				setCreationTime((Timestamp)newValue);
				return;
			case 22:
				setType((ConfigurationType)newValue);
				return;
			case 23:
				setArchived(((Boolean)newValue).booleanValue());
				return;
			case 24:
				getDependents().clear();
				getDependents().addAll((Collection)newValue);
				return;
			case 25:
				setContext((UUID)newValue);
				return;
			case 26:
				setComponent((IComponentHandle)newValue);
				return;
			case 27:
				setCreator((IContributorHandle)newValue);
				return;
			case 28:
				setChangeSet((IChangeSetHandle)newValue);
				return;
			case 29:
				getSubconfigurations().clear();
				getSubconfigurations().addAll((Collection)newValue);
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
				unsetId();
				return;
			case 18:
				unsetName();
				return;
			case 19:
				unsetDescription();
				return;
			case 20:
				unsetParent();
				return;
			case 21:
				unsetCreationTime();
				return;
			case 22:
				unsetType();
				return;
			case 23:
				unsetArchived();
				return;
			case 24:
				unsetDependents();
				return;
			case 25:
				unsetContext();
				return;
			case 26:
				unsetComponent();
				return;
			case 27:
				unsetCreator();
				return;
			case 28:
				unsetChangeSet();
				return;
			case 29:
				unsetSubconfigurations();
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
				return isSetId();
			case 18:
				return isSetName();
			case 19:
				return isSetDescription();
			case 20:
				return isSetParent();
			case 21:
				return isSetCreationTime();
			case 22:
				return isSetType();
			case 23:
				return isSetArchived();
			case 24:
				return isSetDependents();
			case 25:
				return isSetContext();
			case 26:
				return isSetComponent();
			case 27:
				return isSetCreator();
			case 28:
				return isSetChangeSet();
			case 29:
				return isSetSubconfigurations();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ConfigurationHandle.class) {
			return -1;
		}
		if (baseClass == IConfiguration.class) {
			return -1;
		}
		if (baseClass == Configuration.class) {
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
		result.append(" (id: ");
		if ((ALL_FLAGS & ID_ESETFLAG) != 0) result.append(id); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", description: ");
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
		result.append(", creationTime: ");
		if ((ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0) result.append(creationTime); else result.append("<unset>");
		result.append(", type: ");
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0) result.append(type); else result.append("<unset>");
		result.append(", archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(", context: ");
		if ((ALL_FLAGS & CONTEXT_ESETFLAG) != 0) result.append(context); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
	/**
	 * @generated NOT
	 */
	private boolean isOfType(int type) {
		return getType() != null && getType().getValue() == type;
	}

	/**
	 * @generated NOT
	 */
	public boolean isStream() {
		return isOfType(ConfigurationType.STREAM);
	}

	/**
	 * @generated NOT
	 */
	public boolean isBaseline() {
		return isOfType(ConfigurationType.BASELINE);
	}

	/**
	 * @generated NOT
	 */
	public boolean isChangeSet() {
		return isOfType(ConfigurationType.CHANGE_SET) || isOfType(ConfigurationType.CHANGE_SET_IMMUTABLE);
	}

	/**
	 * @generated NOT
	 */
	public boolean isMutableChangeSet() {
		return isOfType(ConfigurationType.CHANGE_SET);
	}

	/**
	 * @generated NOT
	 */
	public boolean isAggregateStream() {
		return isOfType(ConfigurationType.AGGREGATE_STREAM);
	}

	/**
	 * @generated NOT
	 */
	public boolean isAggregateBaseline() {
		return isOfType(ConfigurationType.AGGREGATE_BASELINE);
	}

	/**
	 * @generated NOT
	 */
	public boolean isBaselineOrAggregateBaseline() {
		return isBaseline() || isAggregateBaseline();
	}

	/**
	 * @generated NOT
	 */
	public boolean isImmutableConfiguration() {
		return isBaselineOrAggregateBaseline() || isOfType(ConfigurationType.CHANGE_SET_IMMUTABLE);
	}

	/**
	 * @generated NOT
	 */
	public ConfigurationHandle getFullParent() {
		return (ConfigurationHandle) getParent();
	}

} //ConfigurationImpl
