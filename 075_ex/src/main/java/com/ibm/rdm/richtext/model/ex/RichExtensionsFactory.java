package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.richtext.model.ex.impl.RichExtensionsFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage
 * @generated
 */
public interface RichExtensionsFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	RichExtensionsFactory eINSTANCE = RichExtensionsFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Document Root</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Document Root</em>'.
	 * @generated
	 */
 DocumentRoot createDocumentRoot();

	/**
	 * Returns a new object of class '<em>Embedded Collection</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Embedded Collection</em>'.
	 * @generated
	 */
 EmbeddedCollection createEmbeddedCollection();

	/**
	 * Returns a new object of class '<em>Embedded Diagram</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Embedded Diagram</em>'.
	 * @generated
	 */
 EmbeddedDiagram createEmbeddedDiagram();

	/**
	 * Returns a new object of class '<em>Embedded Richtext</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Embedded Richtext</em>'.
	 * @generated
	 */
 EmbeddedRichtext createEmbeddedRichtext();

	/**
	 * Returns a new object of class '<em>Embedded Story</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Embedded Story</em>'.
	 * @generated
	 */
 EmbeddedStory createEmbeddedStory();

	/**
	 * Returns a new object of class '<em>Text</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Text</em>'.
	 * @generated
	 */
 Text createText();

	/**
	 * Returns the package supported by this factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the package supported by this factory.
	 * @generated
	 */
 RichExtensionsPackage getRichExtensionsPackage();

} //RichExtensionsFactory
