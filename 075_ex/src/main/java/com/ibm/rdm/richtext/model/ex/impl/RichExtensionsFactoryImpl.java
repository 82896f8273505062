package com.ibm.rdm.richtext.model.ex.impl;

import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.richtext.model.ex.Text;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Factory</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class RichExtensionsFactoryImpl extends EFactoryImpl implements RichExtensionsFactory {
	/**
	 * Creates the default factory implementation.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static RichExtensionsFactory init() {
		try {
			RichExtensionsFactory theRichExtensionsFactory = (RichExtensionsFactory)EPackage.Registry.INSTANCE.getEFactory("http://galbenia.net/xmlns/alm/rm/RichText/v0.1"); 
			if (theRichExtensionsFactory != null) {
				return theRichExtensionsFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RichExtensionsFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RichExtensionsFactoryImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EObject create(EClass eClass) {
		// classifier ids of the package's concrete classes
		switch (eClass.getClassifierID()) {
			case 0: return createDocumentRoot();
			case 2: return createEmbeddedCollection();
			case 3: return createEmbeddedDiagram();
			case 4: return createEmbeddedRichtext();
			case 5: return createEmbeddedStory();
			case 6: return createText();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EmbeddedCollection createEmbeddedCollection() {
		EmbeddedCollectionImpl embeddedCollection = new EmbeddedCollectionImpl();
		return embeddedCollection;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EmbeddedDiagram createEmbeddedDiagram() {
		EmbeddedDiagramImpl embeddedDiagram = new EmbeddedDiagramImpl();
		return embeddedDiagram;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EmbeddedRichtext createEmbeddedRichtext() {
		EmbeddedRichtextImpl embeddedRichtext = new EmbeddedRichtextImpl();
		return embeddedRichtext;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EmbeddedStory createEmbeddedStory() {
		EmbeddedStoryImpl embeddedStory = new EmbeddedStoryImpl();
		return embeddedStory;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public Text createText() {
		TextImpl text = new TextImpl();
		return text;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RichExtensionsPackage getRichExtensionsPackage() {
		return (RichExtensionsPackage)getEPackage();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static RichExtensionsPackage getPackage() {
		return RichExtensionsPackage.eINSTANCE;
	}

} //RichExtensionsFactoryImpl
