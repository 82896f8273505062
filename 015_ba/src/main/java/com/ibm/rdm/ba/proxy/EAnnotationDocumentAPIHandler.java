/*
 * Keeps a document's notation as the first content object of an EAnnotation on the delegate, found
 * by a fixed diagram source string, and treats the proxy itself as the semantic model. Features,
 * IDs and names map one to one onto the Base package literals, and the media type is left to
 * subclasses.
 */
package com.ibm.rdm.ba.proxy;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;

public abstract class EAnnotationDocumentAPIHandler extends AbstractDocumentAPIHandler {
	
	/**
	 * Identity mapping, so a feature requested on the proxy is used unchanged on the delegate.
	 */
	protected EStructuralFeature getMappedFeature(EStructuralFeature feature, EObject delegate) {
		// the features are the same as the BA representation
		return feature;
	}	
	
	public EStructuralFeature getElementFeature(InternalEObject proxy, Notification e) {
		return (EStructuralFeature)e.getFeature();
	}
	
	protected EAttribute getIDAttribute(EObject object) {
		return BasePackage.Literals.ELEMENT_WITH_ID__ID;
	}
	protected EAttribute getNameAttribute(EObject object) {
		return BasePackage.Literals.ELEMENT__NAME;
	}
	/**
	 * A read creates and attaches the annotation when it is absent, so calling getNotation changes
	 * the delegate; it returns the first content object, null when the annotation is empty, and
	 * null for a delegate that is not an EModelElement.
	 */
	protected <T extends EObject> T getNotation(Document proxy, EObject delegate) {
		if (delegate instanceof EModelElement) {
                        EModelElement delegateEModelElement = (EModelElement)delegate;
			EAnnotation elementEAnnotation = delegateEModelElement.getEAnnotation("http://galbenia.net/xmlns/alm/rm/Base/v0.1/Diagram");
			if (elementEAnnotation == null) {
			    elementEAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			    elementEAnnotation.setSource("http://galbenia.net/xmlns/alm/rm/Base/v0.1/Diagram");
			    delegateEModelElement.getEAnnotations().add(elementEAnnotation);
			}
			T delegateElement = elementEAnnotation.getContents().isEmpty() ? null : (T) elementEAnnotation.getContents().get(0);
			return delegateElement;
		}
		return null;
	}	
	protected <T extends EObject> T getSemantic(Document proxy, EObject delegate) {
		// the proxy provides the semantics as well
		return (T)proxy;
	}		
	/**
	 * Clearing before adding keeps exactly one notation in the annotation; a null or non-EObject
	 * value, or a delegate that is not an EModelElement, leaves the existing notation untouched.
	 */
	protected void setNotation(Document proxy, EObject delegate, Object newValue) {
		if (delegate instanceof EModelElement && newValue instanceof EObject) {
		        EModelElement delegateEModelElement = (EModelElement)delegate;
                          EAnnotation elementEAnnotation = delegateEModelElement.getEAnnotation("http://galbenia.net/xmlns/alm/rm/Base/v0.1/Diagram");
			if (elementEAnnotation == null) {
			    elementEAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			    elementEAnnotation.setSource("http://galbenia.net/xmlns/alm/rm/Base/v0.1/Diagram");
			    delegateEModelElement.getEAnnotations().add(elementEAnnotation);
			}
			elementEAnnotation.getContents().clear();
			elementEAnnotation.getContents().add((EObject)newValue);
		}
	}
	/**
	 * getSemantic returns the proxy itself, so there is no separate semantic value to store.
	 */
	protected void setSemantic(Document proxy, EObject delegate, Object newValue) {
		// intentionally left blank
	}
	
}
