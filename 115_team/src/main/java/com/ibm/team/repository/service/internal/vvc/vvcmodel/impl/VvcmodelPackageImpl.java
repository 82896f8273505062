package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class VvcmodelPackageImpl extends EPackageImpl implements VvcmodelPackage {
	private EClass configurationEClass = null;

	private EClass configurationHandleEClass = null;

	private EClass configurationHandleFacadeEClass = null;

	private EClass configurationFacadeEClass = null;

	private EClass versionEClass = null;

	private EClass versionHandleEClass = null;

	private EClass componentEClass = null;

	private EClass componentHandleEClass = null;

	private EClass componentHandleFacadeEClass = null;

	private EClass componentFacadeEClass = null;

	private EClass changeSetEClass = null;

	private EClass changeSetHandleEClass = null;

	private EClass changeSetHandleFacadeEClass = null;

	private EClass changeSetFacadeEClass = null;

	private EClass deliveredChangeEClass = null;

	private EClass deliveredChangeHandleEClass = null;

	private EClass deliverSessionVersionInfoEClass = null;

	private EClass deliverSessionVersionInfoHandleEClass = null;

	private EClass deliverSessionEClass = null;

	private EClass deliverSessionHandleEClass = null;

	private EClass pleEnabledProjectAreaIdEClass = null;

	private EClass pleEnabledProjectAreaIdHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass implicitArchiveEClass = null;

	/**
	 * @generated
	 */
	private EClass implicitArchiveHandleEClass = null;

	private EEnum configurationTypeEEnum = null;

	private EEnum changeSetStateEEnum = null;

	private EEnum deliverOperationTypeEEnum = null;

	private EEnum deliverSessionStateEEnum = null;

	/**
	 * Creates an instance of the model <b>Package</b>.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see #init()
	 */
	private VvcmodelPackageImpl() {
		// The namespace URI given here must match the string used by init() for the registry and
		// the URI set in initializePackageContents.
		super("com.ibm.team.vvc", VvcmodelFactory.eINSTANCE);
	}

	/**
	 * Static and never reset, so the build sequence in init() runs at most once per class loader.
	 */
	private static boolean isInited = false;

	/**
	 * @generated
	 */
	public EReference getConfiguration_ChangeSet() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(11);
	}

	/**
	 * @generated
	 */
	public EReference getConfiguration_Subconfigurations() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(12);
	}

	/**
	 * @generated
	 */
	public EReference getVersion_PreviousMergeVersion() {
		return (EReference)versionEClass.getEStructuralFeatures().get(13);
	}

	/**
	 * @generated
	 */
	public EAttribute getVersion_CurrentUuid() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(14);
	}

	/**
	 * @generated
	 */
	public EAttribute getComponent_Archived() {
		return (EAttribute)componentEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EReference getComponent_FirstRootStream() {
		return (EReference)componentEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EReference getChangeSet_Configuration() {
		return (EReference)changeSetEClass.getEStructuralFeatures().get(10);
	}

	/**
	 * @generated
	 */
	public EAttribute getPLEEnabledProjectAreaId_EnablementState() {
		return (EAttribute)pleEnabledProjectAreaIdEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getImplicitArchive() {
		return implicitArchiveEClass;
	}

	/**
	 * @generated
	 */
	public EReference getImplicitArchive_ArchivedItem() {
		return (EReference)implicitArchiveEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getImplicitArchive_ImplicitlyArchivedItems() {
		return (EReference)implicitArchiveEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getImplicitArchiveHandle() {
		return implicitArchiveHandleEClass;
	}

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model, and for any others upon which it depends.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static VvcmodelPackage init() {
		// On every call after the first, the instance comes from the registry, not from a field.
		// Replacing the registry entry for this URI changes what later calls return.
		if (isInited) return (VvcmodelPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.vvc");

		// Obtain or create and register package
		VvcmodelPackageImpl theVvcmodelPackage = (VvcmodelPackageImpl)(EPackage.Registry.INSTANCE.get("com.ibm.team.vvc") instanceof VvcmodelPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.team.vvc") : new VvcmodelPackageImpl());

		// Set before the dependency and content steps, so a re-entrant call to init() during those
		// steps returns through the registry check above instead of building a second package.
		isInited = true;

		// Initialize simple dependencies
		RepositoryPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theVvcmodelPackage.createPackageContents();

		// Initialize created meta-data
		theVvcmodelPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theVvcmodelPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("com.ibm.team.vvc", theVvcmodelPackage);
		return theVvcmodelPackage;
	}


	public EClass getConfiguration() {
		return configurationEClass;
	}


	public EAttribute getConfiguration_Id() {
		// The index counts only the features declared on this class, in the order
		// createPackageContents creates them. Configuration's first own feature is id 17 and is
		// local index 0. Reordering the create calls without updating these indexes returns the
		// wrong feature or fails the cast.
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(0);
	}


	public EAttribute getConfiguration_Name() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(1);
	}


	public EAttribute getConfiguration_Description() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(2);
	}


	public EReference getConfiguration_Parent() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(3);
	}


	public EAttribute getConfiguration_CreationTime() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(4);
	}


	public EAttribute getConfiguration_Type() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(5);
	}


	public EAttribute getConfiguration_Archived() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(6);
	}


	public EReference getConfiguration_Dependents() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(7);
	}


	public EAttribute getConfiguration_Context() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(8);
	}


	public EReference getConfiguration_Component() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(9);
	}


	public EReference getConfiguration_Creator() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(10);
	}


	public EClass getConfigurationHandle() {
		return configurationHandleEClass;
	}


	public EClass getConfigurationHandleFacade() {
		return configurationHandleFacadeEClass;
	}


	public EClass getConfigurationFacade() {
		return configurationFacadeEClass;
	}


	public EClass getVersion() {
		return versionEClass;
	}


	public EReference getVersion_Configuration() {
		return (EReference)versionEClass.getEStructuralFeatures().get(0);
	}


	public EAttribute getVersion_Concept() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(1);
	}


	public EAttribute getVersion_Version() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(2);
	}


	public EAttribute getVersion_Storage() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(3);
	}


	public EAttribute getVersion_Current() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(4);
	}


	public EAttribute getVersion_Deleted() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(5);
	}


	public EAttribute getVersion_Unreferenced() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(6);
	}


	public EAttribute getVersion_CreationTime() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(7);
	}


	public EAttribute getVersion_Internal() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(8);
	}


	public EReference getVersion_ChangeSet() {
		return (EReference)versionEClass.getEStructuralFeatures().get(9);
	}


	public EReference getVersion_Creator() {
		return (EReference)versionEClass.getEStructuralFeatures().get(10);
	}


	public EReference getVersion_PreviousVersion() {
		return (EReference)versionEClass.getEStructuralFeatures().get(11);
	}


	public EAttribute getVersion_Ignored() {
		return (EAttribute)versionEClass.getEStructuralFeatures().get(12);
	}


	public EClass getVersionHandle() {
		return versionHandleEClass;
	}


	public EClass getComponent() {
		return componentEClass;
	}


	public EAttribute getComponent_Id() {
		return (EAttribute)componentEClass.getEStructuralFeatures().get(0);
	}


	public EAttribute getComponent_Name() {
		return (EAttribute)componentEClass.getEStructuralFeatures().get(1);
	}


	public EAttribute getComponent_Description() {
		return (EAttribute)componentEClass.getEStructuralFeatures().get(2);
	}


	public EAttribute getComponent_ProjectAreaId() {
		return (EAttribute)componentEClass.getEStructuralFeatures().get(3);
	}


	public EClass getComponentHandle() {
		return componentHandleEClass;
	}


	public EClass getComponentHandleFacade() {
		return componentHandleFacadeEClass;
	}


	public EClass getComponentFacade() {
		return componentFacadeEClass;
	}


	public EClass getChangeSet() {
		return changeSetEClass;
	}


	public EAttribute getChangeSet_Id() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(0);
	}


	public EAttribute getChangeSet_State() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(1);
	}


	public EAttribute getChangeSet_Name() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(2);
	}


	public EReference getChangeSet_ParentStream() {
		return (EReference)changeSetEClass.getEStructuralFeatures().get(3);
	}


	public EReference getChangeSet_Dependents() {
		return (EReference)changeSetEClass.getEStructuralFeatures().get(4);
	}


	public EReference getChangeSet_MergedFrom() {
		return (EReference)changeSetEClass.getEStructuralFeatures().get(5);
	}


	public EAttribute getChangeSet_UserCreated() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(6);
	}


	public EAttribute getChangeSet_CreationTime() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(7);
	}


	public EReference getChangeSet_Creator() {
		return (EReference)changeSetEClass.getEStructuralFeatures().get(8);
	}


	public EAttribute getChangeSet_DependenciesComputed() {
		return (EAttribute)changeSetEClass.getEStructuralFeatures().get(9);
	}


	public EClass getChangeSetHandle() {
		return changeSetHandleEClass;
	}


	public EClass getChangeSetHandleFacade() {
		return changeSetHandleFacadeEClass;
	}


	public EClass getChangeSetFacade() {
		return changeSetFacadeEClass;
	}


	public EClass getDeliveredChange() {
		return deliveredChangeEClass;
	}


	public EAttribute getDeliveredChange_CreationTime() {
		return (EAttribute)deliveredChangeEClass.getEStructuralFeatures().get(0);
	}


	public EReference getDeliveredChange_TargetStream() {
		return (EReference)deliveredChangeEClass.getEStructuralFeatures().get(1);
	}


	public EReference getDeliveredChange_ChangeSet() {
		return (EReference)deliveredChangeEClass.getEStructuralFeatures().get(2);
	}


	public EClass getDeliveredChangeHandle() {
		return deliveredChangeHandleEClass;
	}


	public EClass getDeliverSessionVersionInfo() {
		return deliverSessionVersionInfoEClass;
	}


	public EReference getDeliverSessionVersionInfo_DeliverSession() {
		return (EReference)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(0);
	}


	public EAttribute getDeliverSessionVersionInfo_Concept() {
		return (EAttribute)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(1);
	}


	public EAttribute getDeliverSessionVersionInfo_Version() {
		return (EAttribute)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(2);
	}


	public EAttribute getDeliverSessionVersionInfo_Accepted() {
		return (EAttribute)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(3);
	}


	public EAttribute getDeliverSessionVersionInfo_Rejected() {
		return (EAttribute)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(4);
	}


	public EAttribute getDeliverSessionVersionInfo_Merged() {
		return (EAttribute)deliverSessionVersionInfoEClass.getEStructuralFeatures().get(5);
	}


	public EClass getDeliverSessionVersionInfoHandle() {
		return deliverSessionVersionInfoHandleEClass;
	}


	public EClass getDeliverSession() {
		return deliverSessionEClass;
	}


	public EAttribute getDeliverSession_State() {
		return (EAttribute)deliverSessionEClass.getEStructuralFeatures().get(0);
	}


	public EReference getDeliverSession_Source() {
		return (EReference)deliverSessionEClass.getEStructuralFeatures().get(1);
	}


	public EReference getDeliverSession_SelectedChangeSets() {
		return (EReference)deliverSessionEClass.getEStructuralFeatures().get(2);
	}


	public EReference getDeliverSession_Target() {
		return (EReference)deliverSessionEClass.getEStructuralFeatures().get(3);
	}


	public EAttribute getDeliverSession_CreationTime() {
		return (EAttribute)deliverSessionEClass.getEStructuralFeatures().get(4);
	}


	public EReference getDeliverSession_Creator() {
		return (EReference)deliverSessionEClass.getEStructuralFeatures().get(5);
	}


	public EAttribute getDeliverSession_Type() {
		return (EAttribute)deliverSessionEClass.getEStructuralFeatures().get(6);
	}


	public EAttribute getDeliverSession_ChangeId() {
		return (EAttribute)deliverSessionEClass.getEStructuralFeatures().get(7);
	}


	public EAttribute getDeliverSession_Title() {
		return (EAttribute)deliverSessionEClass.getEStructuralFeatures().get(8);
	}


	public EReference getDeliverSession_TargetChangeSet() {
		return (EReference)deliverSessionEClass.getEStructuralFeatures().get(9);
	}


	public EClass getDeliverSessionHandle() {
		return deliverSessionHandleEClass;
	}


	public EClass getPLEEnabledProjectAreaId() {
		return pleEnabledProjectAreaIdEClass;
	}


	public EAttribute getPLEEnabledProjectAreaId_ProjectAreaId() {
		return (EAttribute)pleEnabledProjectAreaIdEClass.getEStructuralFeatures().get(0);
	}


	public EClass getPLEEnabledProjectAreaIdHandle() {
		return pleEnabledProjectAreaIdHandleEClass;
	}


	public EEnum getConfigurationType() {
		return configurationTypeEEnum;
	}


	public EEnum getChangeSetState() {
		return changeSetStateEEnum;
	}


	public EEnum getDeliverOperationType() {
		return deliverOperationTypeEEnum;
	}


	public EEnum getDeliverSessionState() {
		return deliverSessionStateEEnum;
	}


	public VvcmodelFactory getVvcmodelFactory() {
		// The cast holds because the constructor passes the Vvcmodel factory instance as this
		// package's factory.
		return (VvcmodelFactory)getEFactoryInstance();
	}

	/**
	 * Read only by createPackageContents.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// Guarded so that repeated calls cannot create the classifiers twice. Without the guard
		// the ids and the indexes used by the getters would no longer match.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		configurationEClass = createEClass(0);
		// Feature ids continue the numbering after the features the class inherits from its
		// supertypes. Every class whose supertype is SimpleItem starts its own features at 17,
		// while Component, built on Auditable, starts at 20. If a supertype gains or loses
		// features, every number here must shift with it.
		createEAttribute(configurationEClass, 17);
		createEAttribute(configurationEClass, 18);
		createEAttribute(configurationEClass, 19);
		createEReference(configurationEClass, 20);
		createEAttribute(configurationEClass, 21);
		createEAttribute(configurationEClass, 22);
		createEAttribute(configurationEClass, 23);
		createEReference(configurationEClass, 24);
		createEAttribute(configurationEClass, 25);
		createEReference(configurationEClass, 26);
		createEReference(configurationEClass, 27);
		createEReference(configurationEClass, 28);
		createEReference(configurationEClass, 29);

		configurationHandleEClass = createEClass(1);

		configurationHandleFacadeEClass = createEClass(2);

		configurationFacadeEClass = createEClass(3);

		versionEClass = createEClass(4);
		createEReference(versionEClass, 17);
		createEAttribute(versionEClass, 18);
		createEAttribute(versionEClass, 19);
		createEAttribute(versionEClass, 20);
		createEAttribute(versionEClass, 21);
		createEAttribute(versionEClass, 22);
		createEAttribute(versionEClass, 23);
		createEAttribute(versionEClass, 24);
		createEAttribute(versionEClass, 25);
		createEReference(versionEClass, 26);
		createEReference(versionEClass, 27);
		createEReference(versionEClass, 28);
		createEAttribute(versionEClass, 29);
		createEReference(versionEClass, 30);
		createEAttribute(versionEClass, 31);

		versionHandleEClass = createEClass(5);

		componentEClass = createEClass(6);
		// The feature count here is 4, ids 20 to 23, matching local indexes 0 to 3 in the
		// Component getters.
		createEAttribute(componentEClass, 20);
		createEAttribute(componentEClass, 21);
		createEAttribute(componentEClass, 22);
		createEAttribute(componentEClass, 23);
		createEAttribute(componentEClass, 24);
		createEReference(componentEClass, 25);

		componentHandleEClass = createEClass(7);

		componentHandleFacadeEClass = createEClass(8);

		componentFacadeEClass = createEClass(9);

		changeSetEClass = createEClass(10);
		createEAttribute(changeSetEClass, 17);
		createEAttribute(changeSetEClass, 18);
		createEAttribute(changeSetEClass, 19);
		createEReference(changeSetEClass, 20);
		createEReference(changeSetEClass, 21);
		createEReference(changeSetEClass, 22);
		createEAttribute(changeSetEClass, 23);
		createEAttribute(changeSetEClass, 24);
		createEReference(changeSetEClass, 25);
		createEAttribute(changeSetEClass, 26);
		createEReference(changeSetEClass, 27);

		changeSetHandleEClass = createEClass(11);

		changeSetHandleFacadeEClass = createEClass(12);

		changeSetFacadeEClass = createEClass(13);

		deliveredChangeEClass = createEClass(14);
		createEAttribute(deliveredChangeEClass, 17);
		createEReference(deliveredChangeEClass, 18);
		createEReference(deliveredChangeEClass, 19);

		deliveredChangeHandleEClass = createEClass(15);

		deliverSessionVersionInfoEClass = createEClass(16);
		createEReference(deliverSessionVersionInfoEClass, 17);
		createEAttribute(deliverSessionVersionInfoEClass, 18);
		createEAttribute(deliverSessionVersionInfoEClass, 19);
		createEAttribute(deliverSessionVersionInfoEClass, 20);
		createEAttribute(deliverSessionVersionInfoEClass, 21);
		createEAttribute(deliverSessionVersionInfoEClass, 22);

		deliverSessionVersionInfoHandleEClass = createEClass(17);

		deliverSessionEClass = createEClass(18);
		createEAttribute(deliverSessionEClass, 17);
		createEReference(deliverSessionEClass, 18);
		createEReference(deliverSessionEClass, 19);
		createEReference(deliverSessionEClass, 20);
		createEAttribute(deliverSessionEClass, 21);
		createEReference(deliverSessionEClass, 22);
		createEAttribute(deliverSessionEClass, 23);
		createEAttribute(deliverSessionEClass, 24);
		createEAttribute(deliverSessionEClass, 25);
		createEReference(deliverSessionEClass, 26);

		deliverSessionHandleEClass = createEClass(19);

		pleEnabledProjectAreaIdEClass = createEClass(20);
		createEAttribute(pleEnabledProjectAreaIdEClass, 17);
		createEAttribute(pleEnabledProjectAreaIdEClass, 18);

		pleEnabledProjectAreaIdHandleEClass = createEClass(21);

		implicitArchiveEClass = createEClass(22);
		createEReference(implicitArchiveEClass, 17);
		createEReference(implicitArchiveEClass, 18);

		implicitArchiveHandleEClass = createEClass(23);

		// Create enums
		configurationTypeEEnum = createEEnum(24);
		changeSetStateEEnum = createEEnum(25);
		deliverOperationTypeEEnum = createEEnum(26);
		deliverSessionStateEEnum = createEEnum(27);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Same single-run guard. A second run would add duplicate supertypes, literals and
		// annotations.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("vvcmodel");
		setNsPrefix("vvcmodel");
		setNsURI("com.ibm.team.vvc");

		// Obtain other dependent packages
		RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");

		// Add supertypes to classes
		configurationEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		configurationEClass.getESuperTypes().add(this.getConfigurationHandle());
		configurationEClass.getESuperTypes().add(this.getConfigurationFacade());
		configurationHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		configurationHandleEClass.getESuperTypes().add(this.getConfigurationHandleFacade());
		versionEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		versionEClass.getESuperTypes().add(this.getVersionHandle());
		versionHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		componentEClass.getESuperTypes().add(theRepositoryPackage.getAuditable());
		componentEClass.getESuperTypes().add(this.getComponentHandle());
		componentEClass.getESuperTypes().add(this.getComponentFacade());
		componentHandleEClass.getESuperTypes().add(theRepositoryPackage.getAuditableHandle());
		componentHandleEClass.getESuperTypes().add(this.getComponentHandleFacade());
		changeSetEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		changeSetEClass.getESuperTypes().add(this.getChangeSetHandle());
		changeSetEClass.getESuperTypes().add(this.getChangeSetFacade());
		changeSetHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		changeSetHandleEClass.getESuperTypes().add(this.getChangeSetHandleFacade());
		deliveredChangeEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		deliveredChangeEClass.getESuperTypes().add(this.getDeliveredChangeHandle());
		deliveredChangeHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		deliverSessionVersionInfoEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		deliverSessionVersionInfoEClass.getESuperTypes().add(this.getDeliverSessionVersionInfoHandle());
		deliverSessionVersionInfoHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		deliverSessionEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		deliverSessionEClass.getESuperTypes().add(this.getDeliverSessionHandle());
		deliverSessionHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		pleEnabledProjectAreaIdEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		pleEnabledProjectAreaIdEClass.getESuperTypes().add(this.getPLEEnabledProjectAreaIdHandle());
		pleEnabledProjectAreaIdHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		implicitArchiveEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		implicitArchiveEClass.getESuperTypes().add(this.getImplicitArchiveHandle());
		implicitArchiveHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());

		// Initialize classes and features; add operations and parameters
		initEClass(configurationEClass, Configuration.class, "Configuration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getConfiguration_Id(), ecorePackage.getEString(), "id", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_Name(), ecorePackage.getEString(), "name", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_Description(), ecorePackage.getEString(), "description", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The parent reference targets the handle facade, not Configuration itself. It is a
		// non-containment, proxy-resolving reference, so a parent is stored as a handle.
		initEReference(getConfiguration_Parent(), this.getConfigurationHandleFacade(), null, "parent", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_CreationTime(), theRepositoryPackage.getTimestamp(), "creationTime", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A lower bound of 1 makes type required, and no default literal is given here.
		initEAttribute(getConfiguration_Type(), this.getConfigurationType(), "type", null, 1, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The literal "false" is the default. Combined with the lower bound of 1, archived always
		// holds a value.
		initEAttribute(getConfiguration_Archived(), ecorePackage.getEBoolean(), "archived", "false", 1, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// An upper bound of -1 marks an unbounded multi-valued reference. Dependents, mergedFrom
		// and selectedChangeSets are therefore lists, not single values.
		initEReference(getConfiguration_Dependents(), this.getConfigurationHandleFacade(), null, "dependents", null, 0, -1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_Context(), theRepositoryPackage.getUUID(), "context", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConfiguration_Component(), this.getComponentHandleFacade(), null, "component", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConfiguration_Creator(), theRepositoryPackage.getContributorHandleFacade(), null, "creator", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConfiguration_ChangeSet(), this.getChangeSetHandleFacade(), null, "changeSet", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConfiguration_Subconfigurations(), this.getConfigurationHandleFacade(), null, "subconfigurations", null, 0, -1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(configurationHandleEClass, ConfigurationHandle.class, "ConfigurationHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Facade classes are abstract interfaces backed by the public API types, not by generated
		// classes. They serve as reference targets so that references point at the API interfaces
		// rather than the internal implementations.
		initEClass(configurationHandleFacadeEClass, IConfigurationHandle.class, "ConfigurationHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(configurationFacadeEClass, IConfiguration.class, "ConfigurationFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(versionEClass, Version.class, "Version", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Every Version must name exactly one configuration.
		initEReference(getVersion_Configuration(), this.getConfigurationHandleFacade(), null, "configuration", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Concept(), ecorePackage.getEString(), "concept", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Version(), ecorePackage.getEString(), "version", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Storage(), ecorePackage.getEString(), "storage", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Current(), ecorePackage.getEBoolean(), "current", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Deleted(), ecorePackage.getEBoolean(), "deleted", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Unreferenced(), ecorePackage.getEBoolean(), "unreferenced", "false", 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_CreationTime(), theRepositoryPackage.getTimestamp(), "creationTime", null, 1, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Internal(), ecorePackage.getEBoolean(), "internal", "false", 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getVersion_ChangeSet(), this.getChangeSetHandleFacade(), null, "changeSet", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getVersion_Creator(), theRepositoryPackage.getContributorHandleFacade(), null, "creator", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A version links to its predecessor through a handle. Following the chain means resolving
		// one handle at each step.
		initEReference(getVersion_PreviousVersion(), this.getVersionHandle(), null, "previousVersion", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_Ignored(), ecorePackage.getEBoolean(), "ignored", "false", 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getVersion_PreviousMergeVersion(), this.getVersionHandle(), null, "previousMergeVersion", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVersion_CurrentUuid(), ecorePackage.getEString(), "currentUuid", null, 0, 1, Version.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(versionHandleEClass, VersionHandle.class, "VersionHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentEClass, Component.class, "Component", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getComponent_Id(), ecorePackage.getEString(), "id", null, 1, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponent_Name(), ecorePackage.getEString(), "name", null, 0, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponent_Description(), ecorePackage.getEString(), "description", null, 0, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponent_ProjectAreaId(), theRepositoryPackage.getUUID(), "projectAreaId", null, 0, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getComponent_Archived(), ecorePackage.getEBoolean(), "archived", "false", 1, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getComponent_FirstRootStream(), this.getConfigurationHandleFacade(), null, "firstRootStream", null, 0, 1, Component.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentHandleEClass, ComponentHandle.class, "ComponentHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentHandleFacadeEClass, IComponentHandle.class, "ComponentHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentFacadeEClass, IComponent.class, "ComponentFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(changeSetEClass, ChangeSet.class, "ChangeSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getChangeSet_Id(), ecorePackage.getEString(), "id", null, 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeSet_State(), this.getChangeSetState(), "state", null, 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeSet_Name(), ecorePackage.getEString(), "name", null, 0, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Every change set must have exactly one parent stream.
		initEReference(getChangeSet_ParentStream(), this.getConfigurationHandleFacade(), null, "parentStream", null, 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeSet_Dependents(), this.getChangeSetHandleFacade(), null, "dependents", null, 0, -1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeSet_MergedFrom(), this.getChangeSetHandleFacade(), null, "mergedFrom", null, 0, -1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeSet_UserCreated(), ecorePackage.getEBoolean(), "userCreated", "false", 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeSet_CreationTime(), theRepositoryPackage.getTimestamp(), "creationTime", null, 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeSet_Creator(), theRepositoryPackage.getContributorHandleFacade(), null, "creator", null, 0, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getChangeSet_DependenciesComputed(), ecorePackage.getEBoolean(), "dependenciesComputed", "false", 1, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getChangeSet_Configuration(), this.getConfigurationHandleFacade(), null, "configuration", null, 0, 1, ChangeSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(changeSetHandleEClass, ChangeSetHandle.class, "ChangeSetHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(changeSetHandleFacadeEClass, IChangeSetHandle.class, "ChangeSetHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(changeSetFacadeEClass, IChangeSet.class, "ChangeSetFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(deliveredChangeEClass, DeliveredChange.class, "DeliveredChange", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDeliveredChange_CreationTime(), theRepositoryPackage.getTimestamp(), "creationTime", null, 0, 1, DeliveredChange.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliveredChange_TargetStream(), this.getConfigurationHandleFacade(), null, "targetStream", null, 1, 1, DeliveredChange.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliveredChange_ChangeSet(), this.getChangeSetHandleFacade(), null, "changeSet", null, 1, 1, DeliveredChange.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(deliveredChangeHandleEClass, DeliveredChangeHandle.class, "DeliveredChangeHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(deliverSessionVersionInfoEClass, DeliverSessionVersionInfo.class, "DeliverSessionVersionInfo", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Each version info belongs to exactly one deliver session, held as a handle.
		initEReference(getDeliverSessionVersionInfo_DeliverSession(), this.getDeliverSessionHandle(), null, "deliverSession", null, 1, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSessionVersionInfo_Concept(), ecorePackage.getEString(), "concept", null, 1, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSessionVersionInfo_Version(), ecorePackage.getEString(), "version", null, 0, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSessionVersionInfo_Accepted(), ecorePackage.getEBoolean(), "accepted", null, 1, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSessionVersionInfo_Rejected(), ecorePackage.getEBoolean(), "rejected", null, 1, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSessionVersionInfo_Merged(), ecorePackage.getEBoolean(), "merged", "false", 1, 1, DeliverSessionVersionInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(deliverSessionVersionInfoHandleEClass, DeliverSessionVersionInfoHandle.class, "DeliverSessionVersionInfoHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(deliverSessionEClass, DeliverSession.class, "DeliverSession", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDeliverSession_State(), this.getDeliverSessionState(), "state", null, 1, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliverSession_Source(), this.getConfigurationHandleFacade(), null, "source", null, 1, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliverSession_SelectedChangeSets(), this.getChangeSetHandleFacade(), null, "selectedChangeSets", null, 0, -1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliverSession_Target(), this.getConfigurationHandleFacade(), null, "target", null, 1, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSession_CreationTime(), theRepositoryPackage.getTimestamp(), "creationTime", null, 1, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliverSession_Creator(), theRepositoryPackage.getContributorHandleFacade(), null, "creator", null, 0, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSession_Type(), this.getDeliverOperationType(), "type", null, 1, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSession_ChangeId(), ecorePackage.getEString(), "changeId", null, 0, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDeliverSession_Title(), ecorePackage.getEString(), "title", null, 0, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDeliverSession_TargetChangeSet(), this.getChangeSetHandleFacade(), null, "targetChangeSet", null, 0, 1, DeliverSession.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(deliverSessionHandleEClass, DeliverSessionHandle.class, "DeliverSessionHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(pleEnabledProjectAreaIdEClass, PLEEnabledProjectAreaId.class, "PLEEnabledProjectAreaId", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPLEEnabledProjectAreaId_ProjectAreaId(), theRepositoryPackage.getUUID(), "projectAreaId", null, 1, 1, PLEEnabledProjectAreaId.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPLEEnabledProjectAreaId_EnablementState(), theRepositoryPackage.getPLEEnablementState(), "enablementState", "OPT_OUT", 0, 1, PLEEnabledProjectAreaId.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(pleEnabledProjectAreaIdHandleEClass, PLEEnabledProjectAreaIdHandle.class, "PLEEnabledProjectAreaIdHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(implicitArchiveEClass, ImplicitArchive.class, "ImplicitArchive", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getImplicitArchive_ArchivedItem(), theRepositoryPackage.getItemHandle(), null, "archivedItem", null, 1, 1, ImplicitArchive.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getImplicitArchive_ImplicitlyArchivedItems(), theRepositoryPackage.getItemHandle(), null, "implicitlyArchivedItems", null, 0, -1, ImplicitArchive.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(implicitArchiveHandleEClass, ImplicitArchiveHandle.class, "ImplicitArchiveHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Initialize enums and add enum literals
		initEEnum(configurationTypeEEnum, ConfigurationType.class, "ConfigurationType");
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.STREAM_LITERAL);
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.BASELINE_LITERAL);
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.CHANGE_SET_LITERAL);
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.AGGREGATE_STREAM_LITERAL);
		addEEnumLiteral(configurationTypeEEnum, ConfigurationType.AGGREGATE_BASELINE_LITERAL);

		initEEnum(changeSetStateEEnum, ChangeSetState.class, "ChangeSetState");
		addEEnumLiteral(changeSetStateEEnum, ChangeSetState.OPEN_LITERAL);
		addEEnumLiteral(changeSetStateEEnum, ChangeSetState.COMPLETED_LITERAL);
		addEEnumLiteral(changeSetStateEEnum, ChangeSetState.COMMITTED_LITERAL);
		addEEnumLiteral(changeSetStateEEnum, ChangeSetState.DISCARDED_LITERAL);

		initEEnum(deliverOperationTypeEEnum, DeliverOperationType.class, "DeliverOperationType");
		addEEnumLiteral(deliverOperationTypeEEnum, DeliverOperationType.REBASE_LITERAL);
		addEEnumLiteral(deliverOperationTypeEEnum, DeliverOperationType.DELIVER_LITERAL);

		initEEnum(deliverSessionStateEEnum, DeliverSessionState.class, "DeliverSessionState");
		// The four session states are registered in this sequence. Insert new ones deliberately,
		// because the position in the list changes with them.
		addEEnumLiteral(deliverSessionStateEEnum, DeliverSessionState.INITIALIZED_LITERAL);
		addEEnumLiteral(deliverSessionStateEEnum, DeliverSessionState.SCOPED_LITERAL);
		addEEnumLiteral(deliverSessionStateEEnum, DeliverSessionState.RESOLVING_LITERAL);
		addEEnumLiteral(deliverSessionStateEEnum, DeliverSessionState.DELIVERED_LITERAL);

		// Create resource
		createResource("com.ibm.team.vvc");

		// Create annotations
		// teamPackage
		createTeamPackageAnnotations();
		// queryableProperty
		createQueryablePropertyAnnotations();
		// teamAttribute
		createTeamAttributeAnnotations();
		// teamReference
		createTeamReferenceAnnotations();
		// teamClass
		createTeamClassAnnotations();
	}

	/**
	 * Initializes the annotations for <b>teamPackage</b>.
	 */
	protected void createTeamPackageAnnotations() {
		String source = "teamPackage";
		// These entries name the client base package and the query facade package for this model.
		addAnnotation
		  (this, 
		   source, 
		   new String[] {
			 "clientBasePackage", "com.ibm.team.repository.service.internal.vvc",
			 "queryFacadePackage", "com.ibm.team.repository.service.vvc.query"
		   });
	}

	/**
	 * Initializes the annotations for <b>queryableProperty</b>.
	 */
	protected void createQueryablePropertyAnnotations() {
		String source = "queryableProperty";
		// Each annotation is given as a flat array of alternating keys and values, so an
		// odd-length array would misalign every pair after it.
		addAnnotation
		  (getConfiguration_Id(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_Name(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_Parent(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_CreationTime(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_Type(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		// Properties without a "visibility" entry are still queryable, but they are not marked for
		// the facade.
		addAnnotation
		  (getConfiguration_Archived(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getConfiguration_Dependents(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getConfiguration_Context(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_Component(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getConfiguration_Creator(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Configuration(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Concept(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Version(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Storage(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Current(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Deleted(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Unreferenced(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_CreationTime(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Internal(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_ChangeSet(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Creator(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_PreviousVersion(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_Ignored(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		// Component id is declared unique for queries, while most other queryable properties are
		// not.
		addAnnotation
		  (getComponent_Id(), 
		   source, 
		   new String[] {
			 "unique", "true",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getComponent_Name(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getComponent_ProjectAreaId(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getComponent_Archived(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getVersion_PreviousMergeVersion(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getPLEEnabledProjectAreaId_EnablementState(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getImplicitArchive_ArchivedItem(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		// Change set ids are declared unique for queries but carry no facade visibility entry.
		addAnnotation
		  (getChangeSet_Id(), 
		   source, 
		   new String[] {
			 "unique", "true"
		   });
		addAnnotation
		  (getChangeSet_State(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getChangeSet_Name(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_ParentStream(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getChangeSet_Dependents(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_MergedFrom(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_UserCreated(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_CreationTime(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_Creator(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getChangeSet_DependenciesComputed(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliveredChange_CreationTime(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliveredChange_TargetStream(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliveredChange_ChangeSet(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_DeliverSession(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Concept(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Version(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Accepted(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Rejected(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Merged(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSession_State(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSession_Source(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSession_SelectedChangeSets(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSession_Target(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSession_CreationTime(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSession_Creator(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		addAnnotation
		  (getDeliverSession_Type(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSession_ChangeId(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSession_Title(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "facade"
		   });
		addAnnotation
		  (getDeliverSession_TargetChangeSet(), 
		   source, 
		   new String[] {
			 "unique", "false"
		   });
		// Each project area id is queryable as unique.
		addAnnotation
		  (getPLEEnabledProjectAreaId_ProjectAreaId(), 
		   source, 
		   new String[] {
			 "unique", "true"
		   });
	}

	/**
	 * Initializes the annotations for <b>teamAttribute</b>.
	 */
	protected void createTeamAttributeAnnotations() {
		String source = "teamAttribute";
		// Strings marked URLString use a MEDIUM column size here. Names and descriptions use
		// SHORT, MEDIUM or LARGE according to their entry.
		addAnnotation
		  (getConfiguration_Id(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getConfiguration_Name(), 
		   source, 
		   new String[] {
			 "dbStringSize", "SHORT"
		   });
		addAnnotation
		  (getConfiguration_Description(), 
		   source, 
		   new String[] {
			 "dbStringSize", "LARGE"
		   });
		addAnnotation
		  (getVersion_Concept(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getVersion_Version(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getVersion_Storage(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getComponent_Id(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getComponent_Name(), 
		   source, 
		   new String[] {
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getComponent_Description(), 
		   source, 
		   new String[] {
			 "dbStringSize", "LARGE"
		   });
		addAnnotation
		  (getChangeSet_Id(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getChangeSet_Name(), 
		   source, 
		   new String[] {
			 "dbStringSize", "MEDIUM" 
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Concept(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getDeliverSessionVersionInfo_Version(), 
		   source, 
		   new String[] {
			 "URLString", "true",
			 "dbStringSize", "MEDIUM"
		   });
		addAnnotation
		  (getDeliverSession_ChangeId(), 
		   source, 
		   new String[] {
			 "dbStringSize", "MEDIUM" 
		   });
		addAnnotation
		  (getDeliverSession_Title(), 
		   source, 
		   new String[] { 
			 "dbStringSize", "SHORT"
		   });
	}

	/**
	 * Initializes the annotations for <b>teamReference</b>.
	 */
	protected void createTeamReferenceAnnotations() {
		String source = "teamReference";
		// This is the only teamReference annotation. It asks for the configuration's component to
		// be retrieved with at least the LARGE profile.
		addAnnotation
		  (getConfiguration_Component(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "forceNonHandleType", "false",
			 "minRetrievalProfile", "LARGE"
		   });
	}

	/**
	 * Initializes the annotations for <b>teamClass</b>.
	 */
	protected void createTeamClassAnnotations() {
		String source = "teamClass";
		// Each facade class is linked to the model class it stands for by name. Renaming a model
		// class breaks this link unless the string is updated too.
		addAnnotation
		  (configurationHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "ConfigurationHandle"
		   });
		addAnnotation
		  (configurationFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "Configuration"
		   });
		addAnnotation
		  (componentHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "ComponentHandle"
		   });
		addAnnotation
		  (componentFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "Component"
		   });
		addAnnotation
		  (changeSetHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "ChangeSetHandle"
		   });
		addAnnotation
		  (changeSetFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "ChangeSet"
		   });
	}

}
