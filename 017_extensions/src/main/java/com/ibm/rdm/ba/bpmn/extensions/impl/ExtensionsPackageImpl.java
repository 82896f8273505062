/*
 * Builds the Ecore metadata for the extensions package in two guarded phases.
 * createPackageContents makes the classes and numbered features; initializePackageContents names
 * them, sets types, multiplicities and supertypes, and adds XML mapping annotations. init runs
 * both phases once, after forcing the base, notation and XML type packages to load, then freezes
 * the result. The model has an abstract Extensions interface with diagram, name and iD features,
 * and a concrete AnnotationElement built on the base ID element and Ecore's EAnnotation.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.Extensions;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;
import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class ExtensionsPackageImpl extends EPackageImpl implements ExtensionsPackage {

    public static final String copyright = "Licensed Materials - Property of Example Corp\r\n" + 
            "Copyright Example Corp. 2008.  All Rights Reserved.\r\n" + 
            "\r\n" + 
            "US Government Users Restricted Rights - Use, duplication or disclosure\r\n" + 
            "restricted by GSA ADP Schedule Contract with Example Corp.\r\n" + 
            "";

    /**
     * Both EClass fields stay null until createPackageContents runs; the getters below return them
     * as they are, null included.
     */
    private EClass extensionsEClass = null;

    private EClass annotationElementEClass = null;

    /**
     * Private, so instances come from init; it pairs the package with the
     * ExtensionsFactory.eINSTANCE factory.
     */
    private ExtensionsPackageImpl() {
        super("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1", ExtensionsFactory.eINSTANCE);
    }

    private static boolean isInited = false;

    public static ExtensionsPackage init() {
        // After the first call, later calls skip all building and return whatever the global
        // registry holds for the namespace URI.
        if (isInited) return (ExtensionsPackage)EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1");

        // Reuses a registered object if it is already an ExtensionsPackageImpl; any other
        // registered value, or none at all, leads to a new instance.
        ExtensionsPackageImpl theExtensionsPackage = (ExtensionsPackageImpl)(EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1") instanceof ExtensionsPackageImpl ? EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1") : new ExtensionsPackageImpl());

        // Set before the contents are built, so a nested call to init made while dependencies load
        // takes the early return instead of building twice.
        isInited = true;

        // Touching each eINSTANCE makes those packages initialise and register.
        // initializePackageContents later looks them up in the registry by namespace URI and would
        // otherwise get null.
        BasePackage.eINSTANCE.eClass();
        NotationPackage.eINSTANCE.eClass();
        XMLTypePackage.eINSTANCE.eClass();

        theExtensionsPackage.createPackageContents();

        theExtensionsPackage.initializePackageContents();

        // Frozen only after both phases, so the metadata is complete before EMF treats it as
        // fixed.
        theExtensionsPackage.freeze();

        return theExtensionsPackage;
    }

    public EClass getExtensions() {
        return extensionsEClass;
    }

    public EReference getExtensions_Diagram() {
        // Indices 0, 1 and 2 follow the creation order in createPackageContents; reordering there
        // breaks these casts.
        return (EReference)extensionsEClass.getEStructuralFeatures().get(0);
    }

    public EAttribute getExtensions_Name() {
        return (EAttribute)extensionsEClass.getEStructuralFeatures().get(1);
    }

    public EAttribute getExtensions_ID() {
        return (EAttribute)extensionsEClass.getEStructuralFeatures().get(2);
    }

    public EClass getAnnotationElement() {
        return annotationElementEClass;
    }

    public ExtensionsFactory getExtensionsFactory() {
        return (ExtensionsFactory)getEFactoryInstance();
    }

    private boolean isCreated = false;

    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;

        // Feature IDs count per class: diagram 0, name 1 and iD 2 on Extensions. AnnotationElement
        // declares no features of its own here.
        extensionsEClass = createEClass(0);
        createEReference(extensionsEClass, 0);
        createEAttribute(extensionsEClass, 1);
        createEAttribute(extensionsEClass, 2);

        annotationElementEClass = createEClass(1);
    }

    private boolean isInitialized = false;

    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;

        setName("extensions");
        setNsPrefix("extensions");
        setNsURI("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1");

        NotationPackage theNotationPackage = (NotationPackage)EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/gmf/runtime/1.0.1/notation");
        XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);
        BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage("http://galbenia.net/xmlns/alm/rm/Base/v0.1");
        EcorePackage theEcorePackage = (EcorePackage)EPackage.Registry.INSTANCE.getEPackage(EcorePackage.eNS_URI);

        // AnnotationElement gets two supertypes, so it inherits the features of both the base ID
        // element and Ecore's EAnnotation.
        annotationElementEClass.getESuperTypes().add(theBasePackage.getElementWithID());
        annotationElementEClass.getESuperTypes().add(theEcorePackage.getEAnnotation());

        initEClass(extensionsEClass, Extensions.class, "Extensions", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        // diagram is a composite reference to notation diagrams with no upper bound (-1), marked
        // transient so it is not saved, and marked derived.
        initEReference(getExtensions_Diagram(), theNotationPackage.getDiagram(), null, "diagram", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        initEAttribute(getExtensions_Name(), ecorePackage.getEString(), "name", null, 0, 1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
        // iD uses the XML ID type and is flagged IS_ID, which makes it the ID attribute of
        // Extensions objects.
        initEAttribute(getExtensions_ID(), theXMLTypePackage.getID(), "iD", null, 0, 1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

        initEClass(annotationElementEClass, AnnotationElement.class, "AnnotationElement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

        // Puts the package in a resource named by its namespace URI, so references to the package
        // resolve through that URI.
        createResource("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1");

        createExtendedMetaDataAnnotations();
    }

    /**
     * Records how each Extensions feature maps to XML: diagram as an element, name and iD as
     * attributes, all in the package's target namespace.
     */
    protected void createExtendedMetaDataAnnotations() {
        String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";	
        addAnnotation
              (extensionsEClass, 
               source, 
               new String[] {
       "name", "",
       "namespace", "##targetNamespace"
       });	
        addAnnotation
              (getExtensions_Diagram(), 
               source, 
               new String[] {
       "kind", "element",
       "group", "#:1",
       "namespace", "##targetNamespace"
       });	
        addAnnotation
              (getExtensions_Name(), 
               source, 
               new String[] {
       "kind", "attribute",
       "group", "#:3",
       "namespace", "##targetNamespace"
       });	
        addAnnotation
              (getExtensions_ID(), 
               source, 
               new String[] {
       "kind", "attribute",
       "group", "#:3",
       "namespace", "##targetNamespace"
       });
    }

}
