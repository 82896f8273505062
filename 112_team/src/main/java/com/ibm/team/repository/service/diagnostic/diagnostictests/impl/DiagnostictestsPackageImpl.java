/*
 * Builds and registers the Ecore metadata for diagnostic test results: one concrete item class
 * with eight features, its handle class, and two abstract facade interfaces. The static init
 * obtains a single instance, forces the repository package to load first, then runs
 * createPackageContents to allocate classes and features, followed by initializePackageContents to
 * set names, types, bounds, supertypes and annotations. It then freezes the package and registers
 * it under its namespace URI. Each phase has its own flag, so repeated calls do nothing. The
 * feature getters read by list position, so they depend on the creation order in
 * createPackageContents.
 */
package com.ibm.team.repository.service.diagnostic.diagnostictests.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResultHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsFactory;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class DiagnostictestsPackageImpl extends EPackageImpl implements DiagnostictestsPackage {

    /**
     * These stay null until createPackageContents runs. Every getter below returns one of them or
     * indexes its feature list, so calling a getter earlier yields null or a NullPointerException.
     */
    private EClass diagnosticTestResultItemEClass = null;            // EClass DiagnosticTestResultItem
    private EClass diagnosticTestResultItemHandleEClass = null;      // EClass DiagnosticTestResultItemHandle
    private EClass diagnosticTestResultItemHandleFacadeEClass = null; // EClass DiagnosticTestResultItemHandleFacade
    private EClass diagnosticTestResultItemFacadeEClass = null;      // EClass DiagnosticTestResultItemFacade

    /**
     * Private, so instances come only from init. It passes the namespace URI and the factory
     * singleton to EPackageImpl.
     */
    private DiagnostictestsPackageImpl() {
        super("com.ibm.team.diagnostictests", DiagnostictestsFactory.eINSTANCE);
    }

    /**
     * Static, so it guards the whole class: after the first init, every call returns whatever the
     * global registry holds under the URI.
     */
    private static boolean isInited = false;

    public static DiagnostictestsPackage init() {
        if (isInited) return (DiagnostictestsPackage) EPackage.Registry.INSTANCE
                .getEPackage("com.ibm.team.diagnostictests");
        // Reuses an instance already placed in the global registry under this URI, and builds a
        // new one only if none is there.
        DiagnostictestsPackageImpl theDiagnostictestsPackage = (DiagnostictestsPackageImpl) (EPackage.Registry.INSTANCE
                .get("com.ibm.team.diagnostictests") instanceof DiagnostictestsPackageImpl
                ? EPackage.Registry.INSTANCE.get("com.ibm.team.diagnostictests")
                : new DiagnostictestsPackageImpl());
        // Set before the contents are built, so any init call reached during the steps below takes
        // the early return instead of building a second time.
        isInited = true;
        // Touching the repository package forces it to initialize and register.
        // initializePackageContents looks it up in the registry by URI to resolve supertypes and
        // data types, and without this step the lookup could return null.
        RepositoryPackage.eINSTANCE.eClass();
        // Creation must come before initialization, because the getters used there index into the
        // feature lists created here.
        theDiagnostictestsPackage.createPackageContents();
        theDiagnostictestsPackage.initializePackageContents();
        theDiagnostictestsPackage.freeze();
        // Registered under the same URI that the early return and the lookup above use.
        EPackage.Registry.INSTANCE.put("com.ibm.team.diagnostictests", theDiagnostictestsPackage);
        return theDiagnostictestsPackage;
    }

    public EClass getDiagnosticTestResultItem() {
        return diagnosticTestResultItemEClass;
    }

    public EAttribute getDiagnosticTestResultItem_NodeId() {
        // Created last in createPackageContents, after the seven features 17 to 23.
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(7);
    }

    /**
     * List positions follow the creation order in createPackageContents: 0 is testId, 1 status,
     * and so on up to 6 executionDuration. Reordering the create calls silently rebinds these
     * getters.
     */
    public EAttribute getDiagnosticTestResultItem_TestId() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(0);
    }

    public EAttribute getDiagnosticTestResultItem_Status() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(1);
    }

    public EAttribute getDiagnosticTestResultItem_ShortStatusDescription() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(2);
    }

    public EAttribute getDiagnosticTestResultItem_LongStatusDescription() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(3);
    }

    /**
     * Position 4 is the only reference created. Every other position is cast to EAttribute, so a
     * reordering would surface as a ClassCastException here or in a neighbouring getter.
     */
    public EReference getDiagnosticTestResultItem_ServiceFileOutput() {
        return (EReference) diagnosticTestResultItemEClass.getEStructuralFeatures().get(4);
    }

    public EAttribute getDiagnosticTestResultItem_ExecutionTime() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(5);
    }

    public EAttribute getDiagnosticTestResultItem_ExecutionDuration() {
        return (EAttribute) diagnosticTestResultItemEClass.getEStructuralFeatures().get(6);
    }

    public EClass getDiagnosticTestResultItemHandle() {
        return diagnosticTestResultItemHandleEClass;
    }

    public EClass getDiagnosticTestResultItemHandleFacade() {
        return diagnosticTestResultItemHandleFacadeEClass;
    }

    public EClass getDiagnosticTestResultItemFacade() {
        return diagnosticTestResultItemFacadeEClass;
    }

    public DiagnostictestsFactory getDiagnostictestsFactory() {
        return (DiagnostictestsFactory) getEFactoryInstance();
    }

    /**
     * Per instance, unlike isInited, so a second call on the same package returns without
     * allocating new classes.
     */
    private boolean isCreated = false;

    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;
        // The numbers passed in are used as given. Only the order of these calls decides the list
        // positions that the getters read.
        diagnosticTestResultItemEClass = createEClass(0);
        createEAttribute(diagnosticTestResultItemEClass, 17);
        createEAttribute(diagnosticTestResultItemEClass, 18);
        createEAttribute(diagnosticTestResultItemEClass,
            19);
        createEAttribute(diagnosticTestResultItemEClass,
            20);
        createEReference(diagnosticTestResultItemEClass,
            21);
        createEAttribute(diagnosticTestResultItemEClass, 22);
        createEAttribute(diagnosticTestResultItemEClass,
            23);
        createEAttribute(diagnosticTestResultItemEClass, 24);
        // The handle and both facade classes are created with no features of their own.
        diagnosticTestResultItemHandleEClass = createEClass(1);
        diagnosticTestResultItemHandleFacadeEClass = createEClass(2);
        diagnosticTestResultItemFacadeEClass = createEClass(3);
    }

    private boolean isInitialized = false;

    public void initializePackageContents() {
        // Guarded like createPackageContents, so supertypes and annotations are never added twice.
        if (isInitialized) return;
        isInitialized = true;
        setName("diagnostictests");
        setNsPrefix("diagnostictests");
        setNsURI("com.ibm.team.diagnostictests");
        // If the repository package were not registered yet, this would be null and the supertype
        // calls below would fail. That is why init touches RepositoryPackage.eINSTANCE first.
        RepositoryPackage theRepositoryPackage = (RepositoryPackage) EPackage.Registry.INSTANCE
                .getEPackage("com.ibm.team.repository");
        // The item gets three supertypes: the repository SimpleItem, its own handle class and the
        // item facade. The handle gets SimpleItemHandle and the handle facade.
        diagnosticTestResultItemEClass.getESuperTypes().add(
            theRepositoryPackage.getSimpleItem());
        diagnosticTestResultItemEClass.getESuperTypes().add(
            this.getDiagnosticTestResultItemHandle());
        diagnosticTestResultItemEClass.getESuperTypes().add(
            this.getDiagnosticTestResultItemFacade());
        diagnosticTestResultItemHandleEClass.getESuperTypes().add(
            theRepositoryPackage.getSimpleItemHandle());
        diagnosticTestResultItemHandleEClass.getESuperTypes().add(
            this.getDiagnosticTestResultItemHandleFacade());
        initEClass(diagnosticTestResultItemEClass, DiagnosticTestResultItem.class, "DiagnosticTestResultItem",
            !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // testId, status and shortStatusDescription are required strings with bounds 1..1, while
        // longStatusDescription and nodeId have bounds 0..1. All of them are unsettable, so an
        // unset value can be told apart from one that was explicitly set.
        initEAttribute(getDiagnosticTestResultItem_TestId(),
            ecorePackage.getEString(), "testId", null, 1, 1, DiagnosticTestResultItem.class, !IS_TRANSIENT,
            !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getDiagnosticTestResultItem_Status(),
            ecorePackage.getEString(), "status", null, 1, 1, DiagnosticTestResultItem.class, !IS_TRANSIENT,
            !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getDiagnosticTestResultItem_ShortStatusDescription(),
            ecorePackage.getEString(), "shortStatusDescription", null, 1, 1,
            DiagnosticTestResultItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
            !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getDiagnosticTestResultItem_LongStatusDescription(),
            ecorePackage.getEString(), "longStatusDescription", null, 0, 1,
            DiagnosticTestResultItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
            !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        // serviceFileOutput is an optional reference to a repository ContentFacade. It is
        // composite, so the result item contains that object. Proxies are not resolved, and the
        // reference is marked unordered.
        initEReference(getDiagnosticTestResultItem_ServiceFileOutput(),
            theRepositoryPackage.getContentFacade(), null, "serviceFileOutput", null, 0, 1,
            DiagnosticTestResultItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
            IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
        // executionTime uses the repository Timestamp data type and executionDuration a plain int.
        // Both are required.
        initEAttribute(getDiagnosticTestResultItem_ExecutionTime(),
            theRepositoryPackage.getTimestamp(), "executionTime", null, 1, 1,
            DiagnosticTestResultItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
            !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getDiagnosticTestResultItem_ExecutionDuration(),
            ecorePackage.getEInt(), "executionDuration", null, 1, 1,
            DiagnosticTestResultItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
            !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        // The server node the result was produced on (its human readable node id): each node of a
        // cluster keeps its own result of a test.
        initEAttribute(getDiagnosticTestResultItem_NodeId(),
            ecorePackage.getEString(), "nodeId", null, 0, 1, DiagnosticTestResultItem.class, !IS_TRANSIENT,
            !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEClass(diagnosticTestResultItemHandleEClass, DiagnosticTestResultItemHandle.class,
            "DiagnosticTestResultItemHandle", !IS_ABSTRACT, !IS_INTERFACE,
            IS_GENERATED_INSTANCE_CLASS);
        // Both facades are abstract interfaces bound to the IDiagnosticTestResult types, which are
        // marked as not generated, rather than to generated classes.
        initEClass(diagnosticTestResultItemHandleFacadeEClass, IDiagnosticTestResultHandle.class,
            "DiagnosticTestResultItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        initEClass(diagnosticTestResultItemFacadeEClass, IDiagnosticTestResult.class,
            "DiagnosticTestResultItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
        // The resource and annotations come last, because the annotations attach to the classes
        // and features initialized above.
        createResource("com.ibm.team.diagnostictests");
        createTeamPackageAnnotations();
        createTeamClassAnnotations();
        createQueryablePropertyAnnotations();
        createTeamAttributeAnnotations();
    }

    protected void createTeamPackageAnnotations() {
        String source = "teamPackage";
        // addAnnotation takes alternating key and value strings, so this adds one entry.
        addAnnotation(this, source, new String[] {
            "clientBasePackage", "com.ibm.team.repository.service.diagnostic"
        });
    }

    protected void createTeamClassAnnotations() {
        String source = "teamClass";
        addAnnotation(diagnosticTestResultItemEClass, source, new String[] {
            "allowsStateExtensions", "true",
            "readAccessPolicy", "PUBLIC"
        });
        addAnnotation(diagnosticTestResultItemHandleEClass, source, new String[] {
            "allowsStateExtensions", "true",
            "readAccessPolicy", "PUBLIC"
        });
        // Each facade names the class it stands for by that class's EClass name.
        addAnnotation(diagnosticTestResultItemHandleFacadeEClass, source, new String[] {
            "facadeForClass", "DiagnosticTestResultItemHandle"
        });
        addAnnotation(diagnosticTestResultItemFacadeEClass, source, new String[] {
            "facadeForClass", "DiagnosticTestResultItem"
        });
    }

    protected void createQueryablePropertyAnnotations() {
        String source = "queryableProperty";
        // Only testId, nodeId and status are marked queryable, and each is declared non-unique.
        // These match the three string fields of the query model.
        addAnnotation(getDiagnosticTestResultItem_TestId(), source, new String[] {
            "unique", "false"
        });
        addAnnotation(getDiagnosticTestResultItem_NodeId(), source, new String[] {
            "unique", "false"
        });
        addAnnotation(getDiagnosticTestResultItem_Status(), source, new String[] {
            "unique", "false"
        });
    }

    protected void createTeamAttributeAnnotations() {
        String source = "teamAttribute";
        addAnnotation(getDiagnosticTestResultItem_TestId(), source, new String[] {
            "dbStringSize", "SMALL"
        });
        addAnnotation(getDiagnosticTestResultItem_Status(), source, new String[] {
            "dbStringSize", "SMALL"
        });
        addAnnotation(getDiagnosticTestResultItem_ShortStatusDescription(), source, new String[] {
            "dbStringSize", "MEDIUM"
        });
        addAnnotation(getDiagnosticTestResultItem_LongStatusDescription(), source, new String[] {
            "dbStringSize", "LARGE"
        });
        // executionTime gets a teamAttribute annotation with no entries, while the string
        // attributes each carry a dbStringSize of SMALL, MEDIUM or LARGE.
        addAnnotation(getDiagnosticTestResultItem_ExecutionTime(), source, new String[] {});
        addAnnotation(getDiagnosticTestResultItem_NodeId(), source, new String[] {
            "dbStringSize", "SMALL"
        });
    }
}
