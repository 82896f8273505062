/*
 * Creates instances of this package's model classes, both through typed methods and by classifier
 * ID for reflective EMF code. init looks for a factory already registered for the package
 * namespace in the global registry and returns it when found. It builds a new factory only when
 * none is registered or the lookup throws.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.AttributeGroup;
import com.ibm.rdm.collection.rrm.DocumentRoot;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.collection.rrm.Link;
import com.ibm.rdm.collection.rrm.RrmFactory;
import com.ibm.rdm.collection.rrm.RrmPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class RrmFactoryImpl extends EFactoryImpl implements RrmFactory {
	public static RrmFactory init() {
		try {
			RrmFactory theRrmFactory = (RrmFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/xmlns/rrm/1.0/"); 
			if (theRrmFactory != null) {
				return theRrmFactory;
			}
		}
		catch (Exception exception) {
			// A failed lookup is logged, not rethrown, so init still returns a working factory.
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RrmFactoryImpl();
	}

	public RrmFactoryImpl() {
		super();
	}

	public EObject create(EClass eClass) {
		// Classifier IDs 0 to 6 map to the seven concrete classes; any other ID raises
		// IllegalArgumentException naming the class.
		switch (eClass.getClassifierID()) {
			case 0: return createAttribute();
			case 1: return createAttributeGroup();
			case 2: return createDocumentRoot();
			case 3: return createHasAttribute();
			case 4: return createHasAttributeGroup();
			case 5: return createHasLink();
			case 6: return createLink();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public Attribute createAttribute() {
		AttributeImpl attribute = new AttributeImpl();
		return attribute;
	}

	public AttributeGroup createAttributeGroup() {
		AttributeGroupImpl attributeGroup = new AttributeGroupImpl();
		return attributeGroup;
	}

	/**
	 * HasLinkImpl and LinkImpl have protected constructors, so code outside this package, other
	 * than subclasses, obtains them through these methods.
	 */
	public HasLink createHasLink() {
		HasLinkImpl hasLink = new HasLinkImpl();
		return hasLink;
	}

	public Link createLink() {
		LinkImpl link = new LinkImpl();
		return link;
	}

	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	public HasAttribute createHasAttribute() {
		HasAttributeImpl hasAttribute = new HasAttributeImpl();
		return hasAttribute;
	}

	public HasAttributeGroup createHasAttributeGroup() {
		HasAttributeGroupImpl hasAttributeGroup = new HasAttributeGroupImpl();
		return hasAttributeGroup;
	}

	/**
	 * Casts the package this factory is attached to, relying on it being an RrmPackage.
	 */
	public RrmPackage getRrmPackage() {
		return (RrmPackage)getEPackage();
	}

	/**
	 * Returns the package singleton statically; getRrmPackage gives the instance-bound equivalent.
	 */
	@Deprecated
	public static RrmPackage getPackage() {
		return RrmPackage.eINSTANCE;
	}

} //RrmFactoryImpl
