/*
 * Builds and publishes the EMF metadata for the application-migration model: five classes (the
 * migration status item, its handle, two facade interfaces and a status transfer object) plus a
 * migration-state enumeration. The static init method is the entry point. It obtains one package
 * instance, fills it in two phases (createPackageContents, then initializePackageContents),
 * freezes it and registers it under its namespace URI. The first phase only allocates classifiers
 * and attributes. The second names and types them, links supertypes from the repository package,
 * adds the enum literals and attaches the team annotations.
 */
package com.ibm.team.repository.migration.internal.applicationmigration.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.migration.IApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationFactory;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationPackage;
import com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class ApplicationmigrationPackageImpl extends EPackageImpl implements ApplicationmigrationPackage {
	/**
	 * Each classifier field stays null until createPackageContents runs, and the getters below
	 * return these fields directly, so calling a getter before that phase yields null.
	 */
	private EClass applicationMigrationStatusEClass = null;

	private EClass applicationMigrationStatusHandleEClass = null;

	private EClass applicationMigrationStatusHandleFacadeEClass = null;

	private EClass applicationMigrationStatusFacadeEClass = null;

	private EClass migrationStatusDTOEClass = null;

	private EEnum migrationStateEEnum = null;

	/**
	 * Only init creates instances; the constructor binds the namespace URI and the factory that
	 * getApplicationmigrationFactory later casts back.
	 */
	private ApplicationmigrationPackageImpl() {
		super("com.ibm.team.applicationmigration", ApplicationmigrationFactory.eINSTANCE);
	}

	/**
	 * Static, so the build-and-register path below runs at most once per loaded class; later calls
	 * only read the registry.
	 */
	private static boolean isInited = false;

	public static ApplicationmigrationPackage init() {
	// After the first call, the caller gets whatever the global registry holds for this URI, which
	// is the instance put there at the end of the first call.
	if (isInited) return (ApplicationmigrationPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.applicationmigration");
	// Reuses an instance already registered under the URI if it has this exact type, otherwise
	// constructs a fresh one.
	ApplicationmigrationPackageImpl theApplicationmigrationPackage = (ApplicationmigrationPackageImpl) (EPackage.Registry.INSTANCE.get("com.ibm.team.applicationmigration") instanceof ApplicationmigrationPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.team.applicationmigration"):new ApplicationmigrationPackageImpl());
	// The flag is set before the package is built, so any later init call takes the early-return
	// path instead of building a second time.
	isInited = true;
	// Touching RepositoryPackage initializes it first, because initializePackageContents looks
	// that package up from the registry and adds its types as supertypes.
	RepositoryPackage.eINSTANCE.eClass();

	// The two phases must run in this order: the second phase reads the classifier fields and
	// indexed attributes that the first phase creates.
	theApplicationmigrationPackage.createPackageContents();
	theApplicationmigrationPackage.initializePackageContents();

	// Frozen before it is published, so every registry reader sees the completed metadata.
	theApplicationmigrationPackage.freeze();

	EPackage.Registry.INSTANCE.put("com.ibm.team.applicationmigration", theApplicationmigrationPackage);
	return theApplicationmigrationPackage;
	}

	public EClass getApplicationMigrationStatus() {
	return applicationMigrationStatusEClass;
	}

	/**
	 * Attribute getters read by position in the class's own feature list, which follows the order
	 * of the createEAttribute calls: applicationId 0, applicationName 1, migrationState 2, errors
	 * 3, startTime 4. Reordering those calls changes what each getter returns.
	 */
	public EAttribute getApplicationMigrationStatus_ApplicationId() {
	return (EAttribute)applicationMigrationStatusEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getApplicationMigrationStatus_ApplicationName() {
	return (EAttribute)applicationMigrationStatusEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getApplicationMigrationStatus_MigrationState() {
	return (EAttribute)applicationMigrationStatusEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getApplicationMigrationStatus_Errors() {
	return (EAttribute)applicationMigrationStatusEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getApplicationMigrationStatus_StartTime() {
	return (EAttribute)applicationMigrationStatusEClass.getEStructuralFeatures().get(4);
	}

	public EClass getApplicationMigrationStatusHandle() {
	return applicationMigrationStatusHandleEClass;
	}

	public EClass getApplicationMigrationStatusHandleFacade() {
	return applicationMigrationStatusHandleFacadeEClass;
	}

	public EClass getApplicationMigrationStatusFacade() {
	return applicationMigrationStatusFacadeEClass;
	}

	public EClass getMigrationStatusDTO() {
	return migrationStatusDTOEClass;
	}

	/**
	 * Same positional rule for the transfer object: applicationName 0, state 1, errors 2,
	 * startTime 3, matching its four createEAttribute calls.
	 */
	public EAttribute getMigrationStatusDTO_ApplicationName() {
	return (EAttribute)migrationStatusDTOEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getMigrationStatusDTO_State() {
	return (EAttribute)migrationStatusDTOEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getMigrationStatusDTO_Errors() {
	return (EAttribute)migrationStatusDTOEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getMigrationStatusDTO_StartTime() {
	return (EAttribute)migrationStatusDTOEClass.getEStructuralFeatures().get(3);
	}

	public EEnum getMigrationState() {
	return migrationStateEEnum;
	}

	/**
	 * The factory passed to the constructor is returned cast back to its model type.
	 */
	public ApplicationmigrationFactory getApplicationmigrationFactory() {
	return (ApplicationmigrationFactory)getEFactoryInstance();
	}

	/**
	 * Guard that makes createPackageContents idempotent; a second call would otherwise replace the
	 * classifier fields with new, empty objects.
	 */
	private boolean isCreated = false;

	public void createPackageContents() {
	if (isCreated) return;
	isCreated = true;

	// The integers are the IDs handed to EMF for each classifier and attribute. Only the call
	// order matters to the positional getters above.
	applicationMigrationStatusEClass = createEClass(0);
	createEAttribute(applicationMigrationStatusEClass, 17);
	createEAttribute(applicationMigrationStatusEClass, 18);
	createEAttribute(applicationMigrationStatusEClass, 19);
	createEAttribute(applicationMigrationStatusEClass, 20);
	createEAttribute(applicationMigrationStatusEClass, 21);

	applicationMigrationStatusHandleEClass = createEClass(1);

	applicationMigrationStatusHandleFacadeEClass = createEClass(2);

	applicationMigrationStatusFacadeEClass = createEClass(3);

	migrationStatusDTOEClass = createEClass(4);
	createEAttribute(migrationStatusDTOEClass, 1);
	createEAttribute(migrationStatusDTOEClass, 2);
	createEAttribute(migrationStatusDTOEClass, 3);
	createEAttribute(migrationStatusDTOEClass, 4);

	// The enumeration is only allocated here; its name, Java type and literals are set in
	// initializePackageContents.
	migrationStateEEnum = createEEnum(5);
	}

	/**
	 * Guard that makes initializePackageContents idempotent, so supertypes, attributes, literals
	 * and annotations are never added twice.
	 */
	private boolean isInitialized = false;

	public void initializePackageContents() {
	if (isInitialized) return;
	isInitialized = true;

	setName("applicationmigration");
	setNsPrefix("applicationmigration");
	setNsURI("com.ibm.team.applicationmigration");

	// The repository package is read from the registry, so it must already be initialized; the
	// RepositoryPackage access in init ensures this.
	RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");
	// The status item inherits from the repository simple item, from its own handle class and from
	// the status facade interface.
	applicationMigrationStatusEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
	applicationMigrationStatusEClass.getESuperTypes().add(getApplicationMigrationStatusHandle());
	applicationMigrationStatusEClass.getESuperTypes().add(getApplicationMigrationStatusFacade());
	// The handle class extends the repository's simple item handle plus the handle facade, which
	// mirrors the status item's structure.
	applicationMigrationStatusHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
	applicationMigrationStatusHandleEClass.getESuperTypes().add(getApplicationMigrationStatusHandleFacade());
	// The transfer object extends the repository helper type instead of an item type.
	migrationStatusDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());

	// The last three arguments are abstract, interface and generated-instance-class flags. The two
	// facades further down pass true, true, false, which makes them abstract interfaces.
	initEClass(applicationMigrationStatusEClass, ApplicationMigrationStatus.class, "ApplicationMigrationStatus", false, false, true);
	// applicationId has bounds 1..1, so it is required. The other status attributes are 0..1. All
	// of them are passed as changeable and unsettable.
	initEAttribute(getApplicationMigrationStatus_ApplicationId(), this.ecorePackage.getEString(), "applicationId", null, 1, 1, ApplicationMigrationStatus.class, false, false, true, true, false, true, false, true);
	initEAttribute(getApplicationMigrationStatus_ApplicationName(), this.ecorePackage.getEString(), "applicationName", null, 0, 1, ApplicationMigrationStatus.class, false, false, true, true, false, true, false, true);
	initEAttribute(getApplicationMigrationStatus_MigrationState(), getMigrationState(), "migrationState", null, 0, 1, ApplicationMigrationStatus.class, false, false, true, true, false, true, false, true);
	initEAttribute(getApplicationMigrationStatus_Errors(), this.ecorePackage.getEString(), "errors", null, 0, 1, ApplicationMigrationStatus.class, false, false, true, true, false, true, false, true);
	// startTime is typed with the repository timestamp type and has a default literal, which EMF
	// converts through that type. Like applicationId it is required (1..1).
	initEAttribute(getApplicationMigrationStatus_StartTime(), theRepositoryPackage.getTimestamp(), "startTime", "2000-01-01 12:00:00.000", 1, 1, ApplicationMigrationStatus.class, false, false, true, true, false, false, false, false);

	initEClass(applicationMigrationStatusHandleEClass, ApplicationMigrationStatusHandle.class, "ApplicationMigrationStatusHandle", false, false, true);

	initEClass(applicationMigrationStatusHandleFacadeEClass, IApplicationMigrationStatusHandle.class, "ApplicationMigrationStatusHandleFacade", true, true, false);

	initEClass(applicationMigrationStatusFacadeEClass, IApplicationMigrationStatus.class, "ApplicationMigrationStatusFacade", true, true, false);

	initEClass(migrationStatusDTOEClass, MigrationStatusDTO.class, "MigrationStatusDTO", false, false, true);
	initEAttribute(getMigrationStatusDTO_ApplicationName(), this.ecorePackage.getEString(), "applicationName", null, 0, 1, MigrationStatusDTO.class, false, false, true, true, false, true, false, true);
	initEAttribute(getMigrationStatusDTO_State(), this.ecorePackage.getEString(), "state", null, 0, 1, MigrationStatusDTO.class, false, false, true, true, false, true, false, true);
	initEAttribute(getMigrationStatusDTO_Errors(), this.ecorePackage.getEString(), "errors", null, 0, 1, MigrationStatusDTO.class, false, false, true, true, false, true, false, true);
	// On the transfer object startTime is optional (0..1), unlike on the status item. Its state is
	// a plain string, not the MigrationState enumeration.
	initEAttribute(getMigrationStatusDTO_StartTime(), theRepositoryPackage.getTimestamp(), "startTime", "2000-01-01 12:00:00.000", 0, 1, MigrationStatusDTO.class, false, false, true, true, false, false, false, false);

	initEEnum(migrationStateEEnum, MigrationState.class, "MigrationState");
	// Literals are added in this order, and that order is the order of the enumeration's literal
	// list.
	addEEnumLiteral(migrationStateEEnum, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);
	addEEnumLiteral(migrationStateEEnum, MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL);
	addEEnumLiteral(migrationStateEEnum, MigrationState.FINALIZATION_IN_PROGRESS_LITERAL);
	addEEnumLiteral(migrationStateEEnum, MigrationState.VERIFICATION_IN_PROGRESS_LITERAL);
	addEEnumLiteral(migrationStateEEnum, MigrationState.COMPLETED_SUCCESSFULLY_LITERAL);
	addEEnumLiteral(migrationStateEEnum, MigrationState.FAILED_LITERAL);

	// Creates a resource for the namespace URI and places the package in it.
	createResource("com.ibm.team.applicationmigration");

	// Annotations go on last because they attach to the attributes the steps above created and
	// typed.
	createTeamPackageAnnotations();
	createTeamClassAnnotations();
	createQueryablePropertyAnnotations();
	createTeamAttributeAnnotations();
	}

	protected void createTeamPackageAnnotations() {
	String source = "teamPackage";			
	// Each detail array is read as alternating key and value entries, so its length must stay
	// even.
	addAnnotation(this, source, new String[] {"clientBasePackage", "com.ibm.team.repository.migration.internal", "clientPackageSuffix", "", "dbMapQueryablePropertiesOnly", "false", "queryModelPackage", "", "readAccessPolicy", "PUBLIC"});
	}

	protected void createTeamClassAnnotations() {
	String source = "teamClass";			
	// The status item and its handle are marked database-persistable and allow state extensions.
	// The transfer object is marked neither.
	addAnnotation(applicationMigrationStatusEClass, source, new String[] {"allowsStateExtensions", "true", "dbPersistable", "true", "hasHandle", "false", "indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"});
	addAnnotation(applicationMigrationStatusHandleEClass, source, new String[] {"allowsStateExtensions", "true", "dbPersistable", "true", "hasHandle", "false", "indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"});
	// The facade annotations only name the class each interface fronts.
	addAnnotation(applicationMigrationStatusHandleFacadeEClass, source, new String[] {"facadeForClass", "ApplicationMigrationStatusHandle"});
	addAnnotation(applicationMigrationStatusFacadeEClass, source, new String[] {"facadeForClass", "ApplicationMigrationStatus"});
	addAnnotation(migrationStatusDTOEClass, source, new String[] {"allowsStateExtensions", "false", "dbPersistable", "false", "hasHandle", "false", "indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"});
	}

	protected void createQueryablePropertyAnnotations() {
	String source = "queryableProperty";			
	// Only four status attributes are marked queryable: errors is left out, and none of the
	// transfer object's attributes are marked.
	addAnnotation(getApplicationMigrationStatus_ApplicationId(), source, new String[] {"unique", "false", "visibility", "DEFAULT"});
	addAnnotation(getApplicationMigrationStatus_ApplicationName(), source, new String[] {"unique", "false", "visibility", "DEFAULT"});
	addAnnotation(getApplicationMigrationStatus_MigrationState(), source, new String[] {"unique", "false", "visibility", "DEFAULT"});
	addAnnotation(getApplicationMigrationStatus_StartTime(), source, new String[] {"unique", "false", "visibility", "DEFAULT"});
	}

	protected void createTeamAttributeAnnotations() {
	String source = "teamAttribute";			
	// dbStringSize ranges from SMALL (state and start time) through MEDIUM (identifiers and names)
	// to LARGE (error text), and the same sizes are repeated on the matching transfer-object
	// attributes.
	addAnnotation(getApplicationMigrationStatus_ApplicationId(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getApplicationMigrationStatus_ApplicationName(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getApplicationMigrationStatus_MigrationState(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getApplicationMigrationStatus_Errors(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "LARGE", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getApplicationMigrationStatus_StartTime(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getMigrationStatusDTO_ApplicationName(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getMigrationStatusDTO_State(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getMigrationStatusDTO_Errors(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "LARGE", "id", "false", "minRetrievalProfile", "LARGE"});
	addAnnotation(getMigrationStatusDTO_StartTime(), source, new String[] {"belongsToHandle", "false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE"});
	}

}
