package com.ibm.rdm.base.util;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.DocumentRoot;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.ElementWithID;
import com.ibm.rdm.base.StringAnnotation;
import com.ibm.rdm.base.TitledElement;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.base.BasePackage
 * @generated
 */
public class BaseSwitch<T> {
	/**
	 * The cached model package
	 * @generated
	 */
	protected static BasePackage modelPackage;

	/**
	 * Creates an instance of the switch.
	 * @generated
	 */
	public BaseSwitch() {
		if (modelPackage == null) {
			modelPackage = BasePackage.eINSTANCE;
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	public T doSwitch(EObject theEObject) {
		return doSwitch(theEObject.eClass(), theEObject);
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected T doSwitch(EClass theEClass, EObject theEObject) {
		if (theEClass.eContainer() == modelPackage) {
			return doSwitch(theEClass.getClassifierID(), theEObject);
		}
		else {
			List<EClass> eSuperTypes = theEClass.getESuperTypes();
			return
				eSuperTypes.isEmpty() ?
					defaultCase(theEObject) :
					doSwitch(eSuperTypes.get(0), theEObject);
		}
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected T doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			case BasePackage.ANNOTATION: {
				Annotation annotation = (Annotation)theEObject;
				T result = caseAnnotation(annotation);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.ARTIFACT_ROOT: {
				ArtifactRoot artifactRoot = (ArtifactRoot)theEObject;
				T result = caseArtifactRoot(artifactRoot);
				if (result == null) result = caseTitledElement(artifactRoot);
				if (result == null) result = caseElement(artifactRoot);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.DOCUMENT_ROOT: {
				DocumentRoot documentRoot = (DocumentRoot)theEObject;
				T result = caseDocumentRoot(documentRoot);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.ELEMENT: {
				Element element = (Element)theEObject;
				T result = caseElement(element);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.ELEMENT_WITH_ID: {
				ElementWithID elementWithID = (ElementWithID)theEObject;
				T result = caseElementWithID(elementWithID);
				if (result == null) result = caseElement(elementWithID);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.STRING_ANNOTATION: {
				StringAnnotation stringAnnotation = (StringAnnotation)theEObject;
				T result = caseStringAnnotation(stringAnnotation);
				if (result == null) result = caseAnnotation(stringAnnotation);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case BasePackage.TITLED_ELEMENT: {
				TitledElement titledElement = (TitledElement)theEObject;
				T result = caseTitledElement(titledElement);
				if (result == null) result = caseElement(titledElement);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Annotation</em>'.
	 * @generated
	 */
	public T caseAnnotation(Annotation object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Artifact Root</em>'.
	 * @generated
	 */
	public T caseArtifactRoot(ArtifactRoot object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Document Root</em>'.
	 * @generated
	 */
	public T caseDocumentRoot(DocumentRoot object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Element</em>'.
	 * @generated
	 */
	public T caseElement(Element object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Element With ID</em>'.
	 * @generated
	 */
	public T caseElementWithID(ElementWithID object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String Annotation</em>'.
	 * @generated
	 */
	public T caseStringAnnotation(StringAnnotation object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Titled Element</em>'.
	 * @generated
	 */
	public T caseTitledElement(TitledElement object) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * This implementation returns null; returning a non-null result will terminate the switch,
	 * but this is the last case anyway.
	 * @generated
	 */
	public T defaultCase(EObject object) {
		return null;
	}

} //BaseSwitch
