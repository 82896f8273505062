/*
 * Builds and serves the Ecore metamodel for a use case diagram: six metaclasses (ActorRef,
 * Association, DocumentRoot, SystemBoundary, UseCaseContext, UsecaseRef), their references, and
 * XML mapping annotations. init() makes one package instance, forces the Base and GMF notation
 * packages to load, then runs createPackageContents, initializePackageContents and freeze in that
 * order. createPackageContents fills the EClass fields and adds their features in a fixed order,
 * and every feature getter reads a feature back by its position in that order, so the two must
 * stay in step. initializePackageContents then sets names, types, bounds and flags on those
 * features and attaches the annotations.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.DocumentRoot;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextFactory;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class UsecasecontextPackageImpl extends EPackageImpl
		implements UsecasecontextPackage {
	
	
    /**
     * The EClass fields stay null until createPackageContents assigns them, and the class getters
     * below return them as they are, so a getter called earlier returns null.
     */
    private EClass actorRefEClass = null;

	
    private EClass associationEClass = null;

	
    private EClass documentRootEClass = null;

	
    private EClass systemBoundaryEClass = null;

	
    private EClass useCaseContextEClass = null;

	
    private EClass usecaseRefEClass = null;

	
    /**
     * Private, so only init() creates an instance; the namespace URI and the factory singleton go
     * to EPackageImpl here.
     */
    private UsecasecontextPackageImpl() {
        super("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1", UsecasecontextFactory.eINSTANCE);
    }

	/**
	 * Static, so it is shared by every call in the same class loader. Once it is set, init() no
	 * longer builds anything and only looks the package up in the global registry.
	 */
	private static boolean isInited = false;

	
    /**
     * Reuses a package already registered under the namespace URI if it is of this class;
     * otherwise it constructs a new one. The flag is set before the dependent packages are
     * touched, so a nested call to init() made while those packages load returns early instead of
     * building a second instance.
     */
    public static UsecasecontextPackage init() {
        if (isInited) return (UsecasecontextPackage)EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1");

				UsecasecontextPackageImpl theUsecasecontextPackage =
			(UsecasecontextPackageImpl)(EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1") instanceof UsecasecontextPackageImpl ? EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1") : new UsecasecontextPackageImpl());

		isInited = true;

				// Calling eClass() on each dependency's eINSTANCE forces those packages to
				// initialize. This lets the registry lookups in initializePackageContents find
				// them.
				BasePackage.eINSTANCE.eClass();
		NotationPackage.eINSTANCE.eClass();

					// Order matters: initializePackageContents reads features through the
					// positional getters, which only work after createPackageContents has added
					// them. freeze then marks the metadata as fixed.
					theUsecasecontextPackage.createPackageContents();


		
				theUsecasecontextPackage.initializePackageContents();
		
				theUsecasecontextPackage.freeze();

		
		return theUsecasecontextPackage;
	}

	
    public EClass getActorRef() {
        return actorRefEClass;
    }

    
    /**
     * Returns the first local feature of ActorRef. Like every feature getter here, it depends on
     * the order of the create calls, and it throws NullPointerException if createPackageContents
     * has not run yet, because the EClass field is still null.
     */
    public EReference getActorRef_Actor() {
		return (EReference)actorRefEClass.getEStructuralFeatures().get(0);
    }

    
    public EClass getAssociation() {
        return associationEClass;
    }

    
    public EReference getAssociation_End() {
		return (EReference)associationEClass.getEStructuralFeatures().get(0);
    }

    
    public EClass getDocumentRoot() {
        return documentRootEClass;
    }

    
    public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
    }

    
    /**
     * getEStructuralFeatures lists only the features this class declares, in creation order. Here,
     * index 0 is the mixed attribute, so the XML namespace prefix map is index 1.
     */
    public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
    }

    
    public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
    }

    
    public EReference getDocumentRoot_Actorref() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
    }

    
    public EReference getDocumentRoot_End() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(4);
    }

    
    public EReference getDocumentRoot_Association() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(5);
    }

    
    public EReference getDocumentRoot_Diagram() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(6);
    }

    
    public EReference getDocumentRoot_Systemboundary() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(7);
    }

    
    public EReference getDocumentRoot_Usecasecontext() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(8);
    }

    
    /**
     * Index 9 is the tenth feature created for DocumentRoot: one attribute followed by nine
     * references, and this is the last reference.
     */
    public EReference getDocumentRoot_Usecaseref() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(9);
    }

    
    public EClass getSystemBoundary() {
        return systemBoundaryEClass;
    }

    
    public EReference getSystemBoundary_Usecaseref() {
		return (EReference)systemBoundaryEClass.getEStructuralFeatures().get(0);
    }

    
    public EClass getUseCaseContext() {
        return useCaseContextEClass;
    }

    
    public EReference getUseCaseContext_Actorref() {
		return (EReference)useCaseContextEClass.getEStructuralFeatures().get(0);
    }

    
    public EReference getUseCaseContext_Usecaseref() {
		return (EReference)useCaseContextEClass.getEStructuralFeatures().get(1);
    }

    
    public EReference getUseCaseContext_Association() {
		return (EReference)useCaseContextEClass.getEStructuralFeatures().get(2);
    }

    
    public EReference getUseCaseContext_Diagram() {
		return (EReference)useCaseContextEClass.getEStructuralFeatures().get(3);
    }

    
    public EReference getUseCaseContext_Systemboundary() {
		return (EReference)useCaseContextEClass.getEStructuralFeatures().get(4);
    }

    
    public EClass getUsecaseRef() {
        return usecaseRefEClass;
    }

    
    public EReference getUsecaseRef_Usecase() {
		return (EReference)usecaseRefEClass.getEStructuralFeatures().get(0);
    }

    
    /**
     * This is the factory passed to the superclass constructor, cast back to its specific
     * interface.
     */
    public UsecasecontextFactory getUsecasecontextFactory() {
		return (UsecasecontextFactory)getEFactoryInstance();
    }

	/**
	 * Guards createPackageContents so that a second call does not add duplicate features.
	 */
	private boolean isCreated = false;

	
    /**
     * The first argument to createEClass and the second to createEReference/createEAttribute are
     * class and feature IDs. The getters do not use these IDs; they look features up by the order
     * of these calls within each class. Inserting a feature anywhere except at the end of a class
     * shifts the index every later getter of that class must use.
     */
    public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

				actorRefEClass = createEClass(0);
		createEReference(actorRefEClass, 5);

		associationEClass = createEClass(1);
		createEReference(associationEClass, 5);

		// DocumentRoot gets its mixed attribute first, then nine references, matching getter
		// indices 0 through 9.
		documentRootEClass = createEClass(2);
		createEAttribute(documentRootEClass, 0);
		createEReference(documentRootEClass, 1);
		createEReference(documentRootEClass, 2);
		createEReference(documentRootEClass, 3);
		createEReference(documentRootEClass, 4);
		createEReference(documentRootEClass, 5);
		createEReference(documentRootEClass, 6);
		createEReference(documentRootEClass, 7);
		createEReference(documentRootEClass, 8);
		createEReference(documentRootEClass, 9);

		systemBoundaryEClass = createEClass(3);
		createEReference(systemBoundaryEClass, 5);

		// UseCaseContext's five references, in order: actorref 0, usecaseref 1, association 2,
		// diagram 3, systemboundary 4.
		useCaseContextEClass = createEClass(4);
		createEReference(useCaseContextEClass, 9);
		createEReference(useCaseContextEClass, 10);
		createEReference(useCaseContextEClass, 11);
		createEReference(useCaseContextEClass, 12);
		createEReference(useCaseContextEClass, 13);

		usecaseRefEClass = createEClass(5);
		createEReference(usecaseRefEClass, 5);
	}

	/**
	 * Guards initializePackageContents so that supertypes and annotations are not added twice.
	 */
	private boolean isInitialized = false;

	
    public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

				setName("usecasecontext");
		setNsPrefix("usecasecontext");
		setNsURI("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1");

				// Each package must already be in the registry. A missing one gives null here, and
				// its first use below throws NullPointerException.
				BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/Base/v0.1");
		RichtextPackage theRichtextPackage = (RichtextPackage)EPackage.Registry.INSTANCE.getEPackage("http://www.w3.org/TR/REC-html40");
		NotationPackage theNotationPackage = (NotationPackage)EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/gmf/runtime/1.0.1/notation");
		EcorePackage theEcorePackage = (EcorePackage)EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/emf/2002/Ecore");

				// ActorRef, Association, SystemBoundary and UsecaseRef all extend ElementWithID.
				// This is why Association.end, which is typed ElementWithID, can point at any of
				// them.
				actorRefEClass.getESuperTypes().add(theBasePackage.getElementWithID());
		associationEClass.getESuperTypes().add(theBasePackage.getElementWithID());
		systemBoundaryEClass.getESuperTypes().add(theBasePackage.getElementWithID());
		// UseCaseContext has two supertypes, ArtifactRoot and EModelElement; the EModelElement
		// supertype is matched by the appinfo recorded in createNullAnnotations.
		useCaseContextEClass.getESuperTypes().add(theBasePackage.getArtifactRoot());
		useCaseContextEClass.getESuperTypes().add(theEcorePackage.getEModelElement());
		usecaseRefEClass.getESuperTypes().add(theBasePackage.getElementWithID());

		initEClass(actorRefEClass, com.ibm.rdm.ba.usecasecontext.ActorRef.class, "ActorRef", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Bounds 1,1 make the actor link required and single-valued. Being composite, the ActorRef
		// contains its link, so removing the ActorRef removes the link too.
		initEReference(getActorRef_Actor(), theRichtextPackage.getLink(), null, "actor", null, 1, 1, ActorRef.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(associationEClass, Association.class, "Association", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Bounds 1,-1 mean at least one end, with no upper limit (-1 is unbounded). This is the
		// only non-composite reference among the concrete classes, so an association points at
		// elements owned elsewhere instead of containing them.
		initEReference(getAssociation_End(), theBasePackage.getElementWithID(), null, "end", null, 1, -1, Association.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Entries in a feature map may repeat, which is why this attribute is not unique. It holds
		// the document's ordered mix of elements and text.
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The DocumentRoot element references use -2 as the upper bound, EMF's "unspecified"
		// multiplicity. They are transient, volatile and derived, so they have no storage of their
		// own; in EMF document roots they act as views onto the mixed feature map.
		initEReference(getDocumentRoot_Actorref(), this.getActorRef(), null, "actorref", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_End(), theBasePackage.getElementWithID(), null, "end", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Association(), this.getAssociation(), null, "association", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Diagram(), theNotationPackage.getDiagram(), null, "diagram", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Systemboundary(), this.getSystemBoundary(), null, "systemboundary", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Usecasecontext(), this.getUseCaseContext(), null, "usecasecontext", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Usecaseref(), this.getUsecaseRef(), null, "usecaseref", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(systemBoundaryEClass, SystemBoundary.class, "SystemBoundary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSystemBoundary_Usecaseref(), this.getUsecaseRef(), null, "usecaseref", null, 1, -1, SystemBoundary.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(useCaseContextEClass, UseCaseContext.class, "UseCaseContext", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Actor refs, use case refs and associations each require at least one entry. Diagram,
		// below, needs exactly one, and system boundaries may be empty (0,-1).
		initEReference(getUseCaseContext_Actorref(), this.getActorRef(), null, "actorref", null, 1, -1, UseCaseContext.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUseCaseContext_Usecaseref(), this.getUsecaseRef(), null, "usecaseref", null, 1, -1, UseCaseContext.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUseCaseContext_Association(), this.getAssociation(), null, "association", null, 1, -1, UseCaseContext.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUseCaseContext_Diagram(), theNotationPackage.getDiagram(), null, "diagram", null, 1, 1, UseCaseContext.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUseCaseContext_Systemboundary(), this.getSystemBoundary(), null, "systemboundary", null, 0, -1, UseCaseContext.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(usecaseRefEClass, UsecaseRef.class, "UsecaseRef", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getUsecaseRef_Usecase(), theRichtextPackage.getLink(), null, "usecase", null, 1, 1, UsecaseRef.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

				// Places the package in a resource under its namespace URI, so that models
				// referring to these metaclasses can be saved with references to it.
				createResource("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1");

		
				createExtendedMetaDataAnnotations();

		
				createNullAnnotations();
	}

	
    /**
     * Maps each class to an XML complex type and each feature to an XML element in the package's
     * namespace ("##targetNamespace"). "elementOnly" content allows child elements but no text,
     * while the document root is "mixed" and also accepts text.
     */
    protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";		
		addAnnotation
		  (actorRefEClass, 
		   source, 
		   new String[] {
			 "name", "ActorRef",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getActorRef_Actor(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "actor",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (associationEClass, 
		   source, 
		   new String[] {
			 "name", "Association",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getAssociation_End(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "end",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (documentRootEClass, 
		   source, 
		   new String[] {
			 "name", "",
			 "kind", "mixed"
		   });		
		addAnnotation
		  (getDocumentRoot_Mixed(), 
		   source, 
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });		
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xmlns:prefix"
		   });		
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xsi:schemaLocation"
		   });		
		// The "affiliation" of "end" puts actorref into the substitution group of the end element.
		// An actorref element can therefore stand wherever end is expected, as in an association's
		// end list.
		addAnnotation
		  (getDocumentRoot_Actorref(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "actorref",
			 "namespace", "##targetNamespace",
			 "affiliation", "end"
		   });		
		addAnnotation
		  (getDocumentRoot_End(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "end",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getDocumentRoot_Association(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "association",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getDocumentRoot_Diagram(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "diagram",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getDocumentRoot_Systemboundary(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "systemboundary",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getDocumentRoot_Usecasecontext(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usecasecontext",
			 "namespace", "##targetNamespace"
		   });		
		// Like actorref above, usecaseref joins the end substitution group, so use case refs can
		// also appear as association ends in XML.
		addAnnotation
		  (getDocumentRoot_Usecaseref(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usecaseref",
			 "namespace", "##targetNamespace",
			 "affiliation", "end"
		   });		
		addAnnotation
		  (systemBoundaryEClass, 
		   source, 
		   new String[] {
			 "name", "SystemBoundary",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getSystemBoundary_Usecaseref(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usecaseref",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (useCaseContextEClass, 
		   source, 
		   new String[] {
			 "name", "UseCaseContext",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getUseCaseContext_Actorref(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "actorref",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getUseCaseContext_Usecaseref(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usecaseref",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getUseCaseContext_Association(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "association",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getUseCaseContext_Diagram(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "diagram",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (getUseCaseContext_Systemboundary(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "systemboundary",
			 "namespace", "##targetNamespace"
		   });		
		addAnnotation
		  (usecaseRefEClass, 
		   source, 
		   new String[] {
			 "name", "UsecaseRef",
			 "kind", "elementOnly"
		   });		
		addAnnotation
		  (getUsecaseRef_Usecase(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "usecase",
			 "namespace", "##targetNamespace"
		   });
	}

	
    /**
     * Adds an annotation with no source to UseCaseContext. It keeps the schema appinfo text, which
     * declares an EModelElement and matches the extra supertype set in initializePackageContents.
     */
    protected void createNullAnnotations() {
		String source = null;		
		addAnnotation
		  (useCaseContextEClass, 
		   source, 
		   new String[] {
			 "appinfo", "\r\n\t\t\t\t<ecore:EModelElement xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\"/>\r\n\t\t\t"
		   });
	}

} //UsecasecontextPackageImpl
