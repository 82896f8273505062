/*
 * Creates model objects for the extensions package. init returns the factory registered under the
 * package's namespace URI, or a fresh one if there is none. create maps a class's classifier ID to
 * its constructor.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class ExtensionsFactoryImpl extends EFactoryImpl implements ExtensionsFactory {

    public static final String copyright = "Licensed Materials - Property of Example Corp\r\n" + 
            "Copyright Example Corp. 2008.  All Rights Reserved.\r\n" + 
            "\r\n" + 
            "US Government Users Restricted Rights - Use, duplication or disclosure\r\n" + 
            "restricted by GSA ADP Schedule Contract with Example Corp.\r\n" + 
            "";

    /**
     * A failed lookup, such as a registered factory that is not an ExtensionsFactory, is logged
     * and falls back to a new instance, exactly as a missing registration does.
     */
    public static ExtensionsFactory init() {
		try {
			ExtensionsFactory theExtensionsFactory = (ExtensionsFactory)EPackage.Registry.INSTANCE.getEFactory("http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1");
			if (theExtensionsFactory != null) {
				return theExtensionsFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ExtensionsFactoryImpl();
	}

    public ExtensionsFactoryImpl() {
        super();
    }

    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
            // ID 1 is AnnotationElement, matching createEClass(1) in ExtensionsPackageImpl. ID 0,
            // Extensions, is abstract and an interface, so it has no case and, like any unknown
            // ID, throws.
            case 1: return createAnnotationElement();
            default:
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    public AnnotationElement createAnnotationElement() {
        AnnotationElementImpl annotationElement = new AnnotationElementImpl();
        return annotationElement;
    }

    public ExtensionsPackage getExtensionsPackage() {
        return (ExtensionsPackage)getEPackage();
    }

    /**
     * Static route to the ExtensionsPackage.eINSTANCE singleton; getExtensionsPackage reaches the
     * package through this factory's own link instead.
     */
    @Deprecated
    public static ExtensionsPackage getPackage() {
        return ExtensionsPackage.eINSTANCE;
    }

}
