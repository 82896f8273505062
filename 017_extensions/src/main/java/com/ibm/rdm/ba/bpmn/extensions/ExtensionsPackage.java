package com.ibm.rdm.ba.bpmn.extensions;

import com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * 
 * The <b>Package</b> for the model. It contains accessors for the meta objects
 * to represent
 * <ul>
 * <li>Each class,</li>
 * <li>Each feature of each class,</li>
 * <li>Each operation of each class,</li>
 * <li>Each enum,</li>
 * <li>Each data type</li>
 * </ul>
 * @see com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory
 * 
 */
public interface ExtensionsPackage
	extends EPackage {

	/**
	 * The feature ids below are positions in each class's feature list and must match the order of
	 * features in the registered EClass. For Annotation Element, ids 0-4 come first, and the
	 * EAnnotation features follow as 5-10 (EAnnotations 5 through References 10). That makes
	 * ANNOTATION_ELEMENT_FEATURE_COUNT 11, just as Extensions' ids 0-2 make
	 * EXTENSIONS_FEATURE_COUNT 3. Inserting or reordering a feature means renumbering every id
	 * after it and the count. The Literals constants read eINSTANCE when Literals is first
	 * initialized, so the package must already be initialized by then.
	 */
	String copyright = "Licensed Materials - Property of Example Vendor\r\nCopyright Example Vendor 2008.  All Rights Reserved.\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure\r\nrestricted by GSA ADP Schedule Contract with Example Vendor.\r\n";

	/**
	 * The package name.
	 */
	String eNAME = "extensions";

	/**
	 * The package namespace URI.
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1";

	/**
	 * The package namespace name.
	 */
	String eNS_PREFIX = "extensions";

	/**
	 * The singleton instance of the package.
	 */
	ExtensionsPackage eINSTANCE = ExtensionsPackageImpl
		.init();

	/**
	 * The meta object id for the '<em>Extensions</em>' class.
	 * @see com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsPackageImpl#getExtensions()
	 */
	int EXTENSIONS = 0;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' containment reference
	 * list.
	 */
	int EXTENSIONS__DIAGRAM = 0;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 */
	int EXTENSIONS__NAME = 1;

	/**
	 * The feature id for the '<em><b>ID</b></em>' attribute.
	 */
	int EXTENSIONS__ID = 2;

	/**
	 * The number of structural features of the '<em>Extensions</em>' class.
	 */
	int EXTENSIONS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.AnnotationElement
	 * <em>Annotation Element</em>}' class.
	 * 
	 * @see com.ibm.rdm.ba.bpmn.extensions.AnnotationElement
	 * @see com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsPackageImpl#getAnnotationElement()
	 */
	int ANNOTATION_ELEMENT = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment
	 * reference list.
	 */
	int ANNOTATION_ELEMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference list.
	 */
	int ANNOTATION_ELEMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 */
	int ANNOTATION_ELEMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 */
	int ANNOTATION_ELEMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>ID</b></em>' attribute.
	 */
	int ANNOTATION_ELEMENT__ID = 4;

	/**
	 * The feature id for the '<em><b>EAnnotations</b></em>' containment
	 * reference list.
	 */
	int ANNOTATION_ELEMENT__EANNOTATIONS = 5;

	/**
	 * The feature id for the '<em><b>Source</b></em>' attribute.
	 */
	int ANNOTATION_ELEMENT__SOURCE = 6;

	/**
	 * The feature id for the '<em><b>Details</b></em>' map.
	 */
	int ANNOTATION_ELEMENT__DETAILS = 7;

	/**
	 * The feature id for the '<em><b>EModel Element</b></em>' container
	 * reference.
	 */
	int ANNOTATION_ELEMENT__EMODEL_ELEMENT = 8;

	/**
	 * The feature id for the '<em><b>Contents</b></em>' containment reference
	 * list.
	 */
	int ANNOTATION_ELEMENT__CONTENTS = 9;

	/**
	 * The feature id for the '<em><b>References</b></em>' reference list.
	 */
	int ANNOTATION_ELEMENT__REFERENCES = 10;

	/**
	 * The number of structural features of the '<em>Annotation Element</em>'
	 * class.
	 */
	int ANNOTATION_ELEMENT_FEATURE_COUNT = 11;

	/**
	 * Returns the meta object for class '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.Extensions <em>Extensions</em>}'.
	 * 
	 * @return the meta object for class '<em>Extensions</em>'.
	 * @see com.ibm.rdm.ba.bpmn.extensions.Extensions
	 */
	EClass getExtensions();

	/**
	 * Returns the meta object for the containment reference list '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.Extensions#getDiagram
	 * <em>Diagram</em>}'.
	 * 
	 * @return the meta object for the containment reference list '
	 *         <em>Diagram</em>'.
	 * @see com.ibm.rdm.ba.bpmn.extensions.Extensions#getDiagram()
	 * @see #getExtensions()
	 */
	EReference getExtensions_Diagram();

	/**
	 * Returns the meta object for the attribute ' {@link
	 * com.ibm.rdm.ba.bpmn.extensions.Extensions#getName <em>Name</em>}'.
	 * 
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.ibm.rdm.ba.bpmn.extensions.Extensions#getName()
	 * @see #getExtensions()
	 */
	EAttribute getExtensions_Name();

	/**
	 * Returns the meta object for the attribute ' {@link
	 * com.ibm.rdm.ba.bpmn.extensions.Extensions#getID <em>ID</em>}'.
	 * 
	 * @return the meta object for the attribute '<em>ID</em>'.
	 * @see com.ibm.rdm.ba.bpmn.extensions.Extensions#getID()
	 * @see #getExtensions()
	 */
	EAttribute getExtensions_ID();

	/**
	 * Returns the meta object for class '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.AnnotationElement
	 * <em>Annotation Element</em>}'.
	 * 
	 * @return the meta object for class '<em>Annotation Element</em>'.
	 * @see com.ibm.rdm.ba.bpmn.extensions.AnnotationElement
	 */
	EClass getAnnotationElement();

	/**
	 * Returns the factory that creates the instances of the model.
	 * 
	 * @return the factory that creates the instances of the model.
	 */
	ExtensionsFactory getExtensionsFactory();

	/**
	 * <p>
	 * Defines literals for the meta objects that represent
	 * <ul>
	 * <li>each class,</li>
	 * <li>each feature of each class,</li>
	 * <li>each operation of each class,</li>
	 * <li>each enum,</li>
	 * <li>each data type</li>
	 * </ul>
	 * </p>
	 */
	interface Literals {

		/**
		 * The meta object literal for the '<em>Extensions</em>' class.
		 * 
		 * @see com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsPackageImpl#getExtensions()
		 */
		EClass EXTENSIONS = eINSTANCE.getExtensions();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>'
		 * containment reference list feature.
		 */
		EReference EXTENSIONS__DIAGRAM = eINSTANCE.getExtensions_Diagram();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute
		 * feature.
		 */
		EAttribute EXTENSIONS__NAME = eINSTANCE.getExtensions_Name();

		/**
		 * The meta object literal for the '<em><b>ID</b></em>' attribute
		 * feature.
		 */
		EAttribute EXTENSIONS__ID = eINSTANCE.getExtensions_ID();

		/**
		 * The meta object literal for the '
		 * {@link com.ibm.rdm.ba.bpmn.extensions.impl.AnnotationElementImpl
		 * <em>Annotation Element</em>}' class.
		 * 
		 * @see com.ibm.rdm.ba.bpmn.extensions.AnnotationElement
		 * @see com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsPackageImpl#getAnnotationElement()
		 */
		EClass ANNOTATION_ELEMENT = eINSTANCE.getAnnotationElement();

	}

} //ExtensionsPackage
