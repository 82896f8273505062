package com.ibm.team.dashboard.service.markers.impl;

import com.ibm.team.dashboard.service.markers.Marker;
import com.ibm.team.dashboard.service.markers.MarkerHandle;
import com.ibm.team.dashboard.service.markers.MarkersFactory;
import com.ibm.team.dashboard.service.markers.MarkersPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class MarkersPackageImpl extends EPackageImpl implements MarkersPackage
{
    /**
     * The meta object for the '<em>Marker</em>' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getMarker()
     * @generated
     * @ordered
     */
    private EClass markerEClass = null;

    /**
     * The meta object for the '<em>Marker Handle</em>' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getMarkerHandle()
     * @generated
     * @ordered
     */
    private EClass markerHandleEClass = null;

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
     * @see com.ibm.team.dashboard.service.markers.MarkersPackage#eNS_URI
     * @see #init()
     * @generated
     */
    private MarkersPackageImpl()
    {
        super("com.ibm.team.markers", MarkersFactory.eINSTANCE);
    }

    /**
     * Boolean flag indicating whether this package has been initialized via the {@link #init init()} method.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #init()
     * @generated
     */
	private static boolean isInited = false;

    /**
     * Creates, registers, and initializes the <b>Package</b> for this
     * model, and for any others upon which it depends.
     *
     * <p>This method is used to initialize {@link MarkersPackage#eINSTANCE} when that field is accessed.
     * Clients should not invoke it directly. Instead, they should simply
     * access that field to obtain the package.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #eNS_URI
     * @see #createPackageContents()
     * @see #initializePackageContents()
     * @see com.ibm.team.dashboard.service.markers.MarkersPackage#eINSTANCE
     * @generated
     */
	public static MarkersPackage init()
    {
        if (isInited)
        {
            return (MarkersPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.markers");
        }

        // Obtain or create and register package
        MarkersPackageImpl theMarkersPackage = (MarkersPackageImpl)(EPackage.Registry.INSTANCE.get("com.ibm.team.markers") instanceof MarkersPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.team.markers") : new MarkersPackageImpl());

        isInited = true;

        // Obtain or create and register interdependencies
        RepositoryPackage.eINSTANCE.eClass();

        // Create package meta-data objects
        theMarkersPackage.createPackageContents();

        // Initialize created meta-data
        theMarkersPackage.initializePackageContents();

        // Mark meta-data to indicate it can't be changed
        theMarkersPackage.freeze();

        // Update the registry and return the package
        EPackage.Registry.INSTANCE.put("com.ibm.team.markers", theMarkersPackage);
        return theMarkersPackage;
    }

    /**
     * Returns the meta object for class '{@link com.ibm.team.dashboard.service.markers.Marker <em>Marker</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Marker</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker
     * @generated
     */
	public EClass getMarker()
    {
        return markerEClass;
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getLabel <em>Label</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Label</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getLabel()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Label()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(0);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getIconUri <em>Icon Uri</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Icon Uri</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getIconUri()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_IconUri()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(1);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getUri <em>Uri</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Uri</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getUri()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Uri()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(2);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getApplication <em>Application</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Application</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getApplication()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Application()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(3);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getData <em>Data</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Data</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getData()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Data()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(4);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getType <em>Type</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Type</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getType()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Type()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(5);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getUser <em>User</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>User</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getUser()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_User()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(6);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getProject <em>Project</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Project</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getProject()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Project()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(7);
    }

    /**
     * Returns the meta object for the attribute '{@link com.ibm.team.dashboard.service.markers.Marker#getTimestamp <em>Timestamp</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Timestamp</em>'.
     * @see com.ibm.team.dashboard.service.markers.Marker#getTimestamp()
     * @see #getMarker()
     * @generated
     */
	public EAttribute getMarker_Timestamp()
    {
        return (EAttribute)markerEClass.getEStructuralFeatures().get(8);
    }

    /**
     * Returns the meta object for class '{@link com.ibm.team.dashboard.service.markers.MarkerHandle <em>Marker Handle</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Marker Handle</em>'.
     * @see com.ibm.team.dashboard.service.markers.MarkerHandle
     * @generated
     */
	public EClass getMarkerHandle()
    {
        return markerHandleEClass;
    }

    /**
     * Returns the factory that creates the instances of the model.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the factory that creates the instances of the model.
     * @generated
     */
	public MarkersFactory getMarkersFactory()
    {
        return (MarkersFactory)getEFactoryInstance();
    }

    /**
     * Boolean flag indicating whether this package has been created via the {@link #createPackageContents createPackageContents()} method.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #createPackageContents()
     * @generated
     */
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
        if (isCreated)
        {
            return;
        }
        isCreated = true;

        markerEClass = createEClass(0);
        createEAttribute(markerEClass, 17);
        createEAttribute(markerEClass, 18);
        createEAttribute(markerEClass, 19);
        createEAttribute(markerEClass, 20);
        createEAttribute(markerEClass, 21);
        createEAttribute(markerEClass, 22);
        createEAttribute(markerEClass, 23);
        createEAttribute(markerEClass, 24);
        createEAttribute(markerEClass, 25);

        markerHandleEClass = createEClass(1);
   }

    /**
     * Boolean flag indicating whether this package has been initialized via the {@link #initializePackageContents initializePackageContents()} method.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #initializePackageContents()
     * @generated
     */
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
        if (isInitialized)
        {
            return;
        }
        isInitialized = true;

        // Set package name and prefix
        setName("markers");
        setNsPrefix("markers");
        setNsURI("com.ibm.team.markers");

        // Obtain other dependent packages
        RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");

        // Add supertypes to classes
        markerEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
        markerEClass.getESuperTypes().add(this.getMarkerHandle());
        markerHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());

        // Initialize classes and features; add operations and parameters
        initEClass(markerEClass, Marker.class, "Marker", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getMarker_Label(), ecorePackage.getEString(), "label", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_IconUri(), ecorePackage.getEString(), "iconUri", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Uri(), ecorePackage.getEString(), "uri", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Application(), ecorePackage.getEString(), "application", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Data(), ecorePackage.getEString(), "data", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Type(), ecorePackage.getEString(), "type", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_User(), ecorePackage.getEString(), "user", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Project(), ecorePackage.getEString(), "project", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getMarker_Timestamp(), theRepositoryPackage.getTimestamp(), "timestamp", null, 0, 1, Marker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        initEClass(markerHandleEClass, MarkerHandle.class, "MarkerHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

        // Create resource
		createResource("com.ibm.team.markers"); //$NON-NLS-1$
		
        // Create annotations
        // teamPackage
        createTeamPackageAnnotations();
        // teamClass
        createTeamClassAnnotations();
        // queryableProperty
        createQueryablePropertyAnnotations();
        // teamAttribute
        createTeamAttributeAnnotations();
    }

    /**
     * Initializes the annotations for <b>teamPackage</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
	protected void createTeamPackageAnnotations() {
        String source = "teamPackage";                  
        addAnnotation
          (this, 
           source, 
           new String[] 
           {
            "clientBasePackage", "com.ibm.team.dashboard.service",
            "version", "0.1"
           });
    }

    /**
     * Initializes the annotations for <b>teamClass</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
	protected void createTeamClassAnnotations() {
        String source = "teamClass";                  
        addAnnotation
          (markerEClass, 
           source, 
           new String[] 
           {
            "indices", "uniqueMarker:UNIQUE {uri,user}"
           });                  
        addAnnotation
          (markerHandleEClass, 
           source, 
           new String[] 
           {
            "indices", "uniqueMarker:UNIQUE {uri,user}" 
           });
    }

    /**
     * Initializes the annotations for <b>queryableProperty</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
	protected void createQueryablePropertyAnnotations() {
        String source = "queryableProperty";        
        addAnnotation
          (getMarker_Label(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_IconUri(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_Uri(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT" 
           });              
        addAnnotation
          (getMarker_Application(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_Type(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_User(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_Project(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });              
        addAnnotation
          (getMarker_Timestamp(), 
           source, 
           new String[] 
           {
            "unique", "false",
            "visibility", "DEFAULT"
           });
    }

    /**
     * Initializes the annotations for <b>teamAttribute</b>.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
	protected void createTeamAttributeAnnotations() {
        String source = "teamAttribute";              
        addAnnotation
          (getMarker_Label(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL"
           });              
        addAnnotation
          (getMarker_IconUri(), 
           source, 
           new String[] 
           {
            "URLString", "true",
            "belongsToHandle", "false",
            "dbStringSize", "MEDIUM"
           });              
        addAnnotation
          (getMarker_Uri(), 
           source, 
           new String[] 
           {
            "URLString", "true",
            "belongsToHandle", "false",
            "dbStringSize", "MEDIUM"
           });              
        addAnnotation
          (getMarker_Application(), 
           source, 
           new String[] 
           {
            "URLString", "true",
            "belongsToHandle", "false",
            "dbStringSize", "SMALL"
           });              
        addAnnotation
          (getMarker_Data(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "LARGE"
           });              
        addAnnotation
          (getMarker_Type(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL"
           });              
        addAnnotation
          (getMarker_User(), 
           source, 
           new String[] 
           {
            "belongsToHandle", "false",
            "dbStringSize", "SMALL" 
           });              
        addAnnotation
          (getMarker_Project(), 
           source, 
           new String[] 
           {
            "URLString", "true",
            "belongsToHandle", "false",
            "dbStringSize", "SMALL"
           });
    }

} //MarkersPackageImpl
