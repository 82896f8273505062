package com.ibm.team.projectmove.internal.projectmovedto.impl;

import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class ProjectmovedtoPackageImpl extends EPackageImpl implements ProjectmovedtoPackage
{
    private EClass itemCopyStatusEClass = null;

    private EClass projectMoveStatusDTOEClass = null;

    private EClass linkCopyStatusEClass = null;

    private EEnum itemCopyStatusCodeEEnum = null;

    private EEnum linkCopyStatusCodeEEnum = null;

    /**
     * Creates an instance of the model <b>Package</b>, registered with
     * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
     * package URI value.
     * <p>Note: the correct way to create the package is via the static
     * factory method {@link #init init()}, which also performs
     * initialization of the package, or returns the registered package,
     * if one already exists.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @see #init()
     * @generated
     */
    private ProjectmovedtoPackageImpl()
    {
        super("com.ibm.team.projectmove.projectmovedto", ProjectmovedtoFactory.eINSTANCE);
    }

    private static boolean isInited = false;

    /**
     * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
     * 
     * <p>This method is used to initialize {@link ProjectmovedtoPackage#eINSTANCE} when that field is accessed.
     * Clients should not invoke it directly. Instead, they should simply access that field to obtain the package.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #createPackageContents()
     * @see #initializePackageContents()
     * @generated
     */
    public static ProjectmovedtoPackage init()
    {
        if (isInited) return (ProjectmovedtoPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.projectmove.projectmovedto");

        // Obtain or create package
        ProjectmovedtoPackageImpl theProjectmovedtoPackage = (ProjectmovedtoPackageImpl)(EPackage.Registry.INSTANCE.get("com.ibm.team.projectmove.projectmovedto") instanceof ProjectmovedtoPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.team.projectmove.projectmovedto") : new ProjectmovedtoPackageImpl());

        isInited = true;

        // Initialize simple dependencies
        ProjectmovePackage.eINSTANCE.eClass();
        LinksPackage.eINSTANCE.eClass();

        // Create package meta-data objects
        theProjectmovedtoPackage.createPackageContents();

        // Initialize created meta-data
        theProjectmovedtoPackage.initializePackageContents();

        // Mark meta-data to indicate it can't be changed
        theProjectmovedtoPackage.freeze();

  
        // Update the registry and return the package
        EPackage.Registry.INSTANCE.put("com.ibm.team.projectmove.projectmovedto", theProjectmovedtoPackage);
        return theProjectmovedtoPackage;
    }

    @Override
    public EClass getItemCopyStatus()
    {
        return itemCopyStatusEClass;
    }

    @Override
    public EAttribute getItemCopyStatus_CopyStatus()
    {
        return (EAttribute)itemCopyStatusEClass.getEStructuralFeatures().get(0);
    }

    @Override
    public EReference getItemCopyStatus_CopiedItem()
    {
        return (EReference)itemCopyStatusEClass.getEStructuralFeatures().get(1);
    }

    @Override
    public EClass getProjectMoveStatusDTO()
    {
        return projectMoveStatusDTOEClass;
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_Id()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(0);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_StatusItemId()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(1);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_StackTrace()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(8);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_Type()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(9);
    }

    @Override
    public EClass getLinkCopyStatus()
    {
        return linkCopyStatusEClass;
    }

    @Override
    public EReference getLinkCopyStatus_LinkToCopy()
    {
        return (EReference)linkCopyStatusEClass.getEStructuralFeatures().get(0);
    }

    @Override
    public EAttribute getLinkCopyStatus_StatusCode()
    {
        return (EAttribute)linkCopyStatusEClass.getEStructuralFeatures().get(1);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_State()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(2);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_SourceRepository()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(3);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_TargetRepository()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(4);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_EndPoint()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(5);
    }

    @Override
    public EReference getProjectMoveStatusDTO_ProjectAreasMoved()
    {
        return (EReference)projectMoveStatusDTOEClass.getEStructuralFeatures().get(6);
    }

    @Override
    public EAttribute getProjectMoveStatusDTO_Phase()
    {
        return (EAttribute)projectMoveStatusDTOEClass.getEStructuralFeatures().get(7);
    }

    @Override
    public EEnum getItemCopyStatusCode()
    {
        return itemCopyStatusCodeEEnum;
    }

    @Override
    public EEnum getLinkCopyStatusCode()
    {
        return linkCopyStatusCodeEEnum;
    }

    @Override
    public ProjectmovedtoFactory getProjectmovedtoFactory()
    {
        return (ProjectmovedtoFactory)getEFactoryInstance();
    }

    private boolean isCreated = false;

    /**
     * Creates the meta-model objects for the package.  This method is
     * guarded to have no affect on any invocation but its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void createPackageContents()
    {
        if (isCreated) return;
        isCreated = true;

        // Create classes and their features
        itemCopyStatusEClass = createEClass(0);
        createEAttribute(itemCopyStatusEClass, 1);
        createEReference(itemCopyStatusEClass, 2);

        projectMoveStatusDTOEClass = createEClass(1);
        createEAttribute(projectMoveStatusDTOEClass, 1);
        createEAttribute(projectMoveStatusDTOEClass, 2);
        createEAttribute(projectMoveStatusDTOEClass, 3);
        createEAttribute(projectMoveStatusDTOEClass, 4);
        createEAttribute(projectMoveStatusDTOEClass, 5);
        createEAttribute(projectMoveStatusDTOEClass, 6);
        createEReference(projectMoveStatusDTOEClass, 7);
        createEAttribute(projectMoveStatusDTOEClass, 8);
        createEAttribute(projectMoveStatusDTOEClass, 9);
        createEAttribute(projectMoveStatusDTOEClass, 10);

        linkCopyStatusEClass = createEClass(2);
        createEReference(linkCopyStatusEClass, 1);
        createEAttribute(linkCopyStatusEClass, 2);

        // Create enums
        itemCopyStatusCodeEEnum = createEEnum(3);
        linkCopyStatusCodeEEnum = createEEnum(4);
    }

    private boolean isInitialized = false;

    /**
     * Complete the initialization of the package and its meta-model.  This
     * method is guarded to have no affect on any invocation but its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void initializePackageContents()
    {
        if (isInitialized) return;
        isInitialized = true;

        // Initialize package
        setName("projectmovedto");
        setNsPrefix("projectmovedto");
        setNsURI("com.ibm.team.projectmove.projectmovedto");

        // Obtain other dependent packages
        RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");
        ProjectmovePackage theProjectmovePackage = (ProjectmovePackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.projectmove");
        LinksPackage theLinksPackage = (LinksPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.links");

        // Add supertypes to classes
        itemCopyStatusEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
        projectMoveStatusDTOEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
        linkCopyStatusEClass.getESuperTypes().add(theRepositoryPackage.getHelper());

        // Initialize classes and features; add operations and parameters
        initEClass(itemCopyStatusEClass, ItemCopyStatus.class, "ItemCopyStatus", 
      !IS_ABSTRACT, !IS_INTERFACE, 
      IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getItemCopyStatus_CopyStatus(), this.getItemCopyStatusCode(), "copyStatus", null, 0, 1, ItemCopyStatus.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEReference(getItemCopyStatus_CopiedItem(), theRepositoryPackage.getItemHandleFacade(), null, "copiedItem", null, 0, 1, ItemCopyStatus.class, 
      !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, 
      !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);

        initEClass(projectMoveStatusDTOEClass, ProjectMoveStatusDTO.class, "ProjectMoveStatusDTO", 
      !IS_ABSTRACT, !IS_INTERFACE, 
      IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getProjectMoveStatusDTO_Id(), ecorePackage.getEInt(), "id", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_StatusItemId(), theRepositoryPackage.getUUID(), "statusItemId", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_State(), theProjectmovePackage.getProjectMoveState(), "state", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_SourceRepository(), ecorePackage.getEString(), "sourceRepository", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_TargetRepository(), ecorePackage.getEString(), "targetRepository", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_EndPoint(), theProjectmovePackage.getProjectMoveEndPoint(), "endPoint", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEReference(getProjectMoveStatusDTO_ProjectAreasMoved(), theRepositoryPackage.getItemHandleFacade(), null, "projectAreasMoved", null, 0, -1, ProjectMoveStatusDTO.class, 
      !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, 
      !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_Phase(), theProjectmovePackage.getProjectMovePhase(), "phase", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_StackTrace(), ecorePackage.getEString(), "stackTrace", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getProjectMoveStatusDTO_Type(), theProjectmovePackage.getProjectMoveType(), "type", null, 0, 1, ProjectMoveStatusDTO.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);

        initEClass(linkCopyStatusEClass, LinkCopyStatus.class, "LinkCopyStatus", 
      !IS_ABSTRACT, !IS_INTERFACE, 
      IS_GENERATED_INSTANCE_CLASS);
        initEReference(getLinkCopyStatus_LinkToCopy(), theLinksPackage.getAuditableLinkHandleFacade(), null, "linkToCopy", null, 0, 1, LinkCopyStatus.class, 
      !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, 
      !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);
        initEAttribute(getLinkCopyStatus_StatusCode(), this.getLinkCopyStatusCode(), "statusCode", null, 0, 1, LinkCopyStatus.class, !IS_TRANSIENT, 
      !IS_VOLATILE, IS_CHANGEABLE, 
      IS_UNSETTABLE, !IS_ID, IS_UNIQUE, 
      !IS_DERIVED, IS_ORDERED);

        // Initialize enums and add enum literals
        initEEnum(itemCopyStatusCodeEEnum, ItemCopyStatusCode.class, "ItemCopyStatusCode");
        addEEnumLiteral(itemCopyStatusCodeEEnum, ItemCopyStatusCode.ITEM_COPIED_SUCCESSFULLY_LITERAL);
        addEEnumLiteral(itemCopyStatusCodeEEnum, ItemCopyStatusCode.ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL);
        addEEnumLiteral(itemCopyStatusCodeEEnum, ItemCopyStatusCode.ITEM_ALREADY_EXISTS_LITERAL);
        addEEnumLiteral(itemCopyStatusCodeEEnum, ItemCopyStatusCode.ERROR_COPYING_ITEM_LITERAL);

        initEEnum(linkCopyStatusCodeEEnum, LinkCopyStatusCode.class, "LinkCopyStatusCode");
        addEEnumLiteral(linkCopyStatusCodeEEnum, LinkCopyStatusCode.COPY_LINK_LITERAL);
        addEEnumLiteral(linkCopyStatusCodeEEnum, LinkCopyStatusCode.COPY_LINK_AND_FIX_SOURCE_LITERAL);
        addEEnumLiteral(linkCopyStatusCodeEEnum, LinkCopyStatusCode.MOVE_LINK_LITERAL);
        addEEnumLiteral(linkCopyStatusCodeEEnum, LinkCopyStatusCode.IGNORE_LINK_LITERAL);

        // Create resource
        createResource("com.ibm.team.projectmove.projectmovedto");

        // Create annotations
        // teamPackage
        createTeamPackageAnnotations();
        // com.ibm.team.codegen.helperTypeMarker
        createComAnnotations();
        // teamClass
        createTeamClassAnnotations();
        // teamAttribute
        createTeamAttributeAnnotations();
        // http:///com/ibm/team/core/marshal
        createMarshalAnnotations();
        // teamReference
        createTeamReferenceAnnotations();
    }

    /**
     * Initializes the annotations for <b>teamPackage</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createTeamPackageAnnotations()
    {
        String source = "teamPackage";   
        addAnnotation
          (this, 
           source, 
           new String[] 
           {
            "clientBasePackage", "com.ibm.team.projectmove.internal",
            "dbMapQueryablePropertiesOnly", "false"
           });
    }

    /**
     * Initializes the annotations for <b>com.ibm.team.codegen.helperTypeMarker</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createComAnnotations()
    {
        String source = "com.ibm.team.codegen.helperTypeMarker";   
        addAnnotation
          (itemCopyStatusEClass, 
           source, 
           new String[] 
           {
           });  
        addAnnotation
          (projectMoveStatusDTOEClass, 
           source, 
           new String[] 
           {
           });  
        addAnnotation
          (linkCopyStatusEClass, 
           source, 
           new String[] 
           {
           });
    }

    /**
     * Initializes the annotations for <b>teamClass</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createTeamClassAnnotations()
    {
        String source = "teamClass";   
        addAnnotation
          (itemCopyStatusEClass, 
           source, 
           new String[] 
           {
            "allowsStateExtensions", "false",
            "dbPersistable", "true",
            "hasHandle", "false",
            "indices", "",
            "queryModelVisibility", "DEFAULT",
            "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"
           });  
        addAnnotation
          (projectMoveStatusDTOEClass, 
           source, 
           new String[] 
           {
            "allowsStateExtensions", "false",
            "dbPersistable", "true",
            "hasHandle", "false",
            "indices", "",
            "queryModelVisibility", "DEFAULT",
            "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"
           });  
        addAnnotation
          (linkCopyStatusEClass, 
           source, 
           new String[] 
           {
            "allowsStateExtensions", "false",
            "dbPersistable", "true",
            "hasHandle", "false",
            "indices", "",
            "queryModelVisibility", "DEFAULT",
            "readAccessPolicy", "USE_READ_ACCESS_POLICY_OF_PACKAGE"
           });
    }

    /**
     * Initializes the annotations for <b>teamAttribute</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createTeamAttributeAnnotations()
    {
        String source = "teamAttribute";   
        addAnnotation
          (getItemCopyStatus_CopyStatus(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_Id(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_StatusItemId(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_State(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_SourceRepository(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_TargetRepository(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_EndPoint(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_Phase(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_StackTrace(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_Type(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getLinkCopyStatus_StatusCode(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL",
            "id", "false",
            "minRetrievalProfile", "LARGE"
           });
    }

    /**
     * Initializes the annotations for <b>http:///com/ibm/team/core/marshal</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createMarshalAnnotations()
    {
        String source = "http:///com/ibm/team/core/marshal";   
        addAnnotation
          (getItemCopyStatus_CopiedItem(), 
           source, 
           new String[] 
           {
            "containment", "true"
           });  
        addAnnotation
          (getLinkCopyStatus_LinkToCopy(), 
           source, 
           new String[] 
           {
            "containment", "true"
           });
    }

    /**
     * Initializes the annotations for <b>teamReference</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    protected void createTeamReferenceAnnotations()
    {
        String source = "teamReference";   
        addAnnotation
          (getItemCopyStatus_CopiedItem(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "forceNonHandleType", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getProjectMoveStatusDTO_ProjectAreasMoved(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "forceNonHandleType", "false",
            "minRetrievalProfile", "LARGE"
           });  
        addAnnotation
          (getLinkCopyStatus_LinkToCopy(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "forceNonHandleType", "false",
            "minRetrievalProfile", "LARGE"
           });
    }

} //ProjectmovedtoPackageImpl
