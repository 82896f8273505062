/*
 * Gives a base implementation of the Element feature handling that a proxy forwards to. Each
 * feature access first maps the requested feature through the subclass's getMappedFeature, then
 * maps the object through getMappedObject (identity by default), and does nothing, returns false
 * or returns null when either result is null. Writes to name and description are trimmed to length
 * limits before being stored. handleElementAPI turns calls to Element getters and setters, found
 * by method name, into these same eGet and eSet paths, and builds a plain-text description from
 * the rich-text body.
 */
package com.ibm.rdm.emf.base.proxy;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * AbstractElementAPIHandler
 */
public abstract class AbstractElementAPIHandler implements IElementAPIHandler {

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#eIsSet(com.ibm.rdm.base.Element, org.eclipse.emf.ecore.EObject, org.eclipse.emf.ecore.EStructuralFeature)
   */
  public boolean eIsSet(Element proxy, EObject delegate,
      EStructuralFeature feature) {

    // The feature is mapped before the object, since getMappedObject receives the mapped feature
    // and may choose its target from it; a null from either step reads as unset.
    EStructuralFeature mappedFeature = getMappedFeature(feature, delegate);
    delegate = getMappedObject(delegate, mappedFeature);
    if (delegate == null || mappedFeature == null) {
      return false;
    }
    return delegate.eIsSet(mappedFeature);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#eSetting(org.eclipse.emf.ecore.InternalEObject, org.eclipse.emf.ecore.InternalEObject, org.eclipse.emf.ecore.EStructuralFeature)
   */
  public EStructuralFeature.Setting eSetting(InternalEObject proxy, InternalEObject delegate,
      EStructuralFeature feature) {

    EStructuralFeature mappedFeature = getMappedFeature(feature, delegate);
    delegate = getMappedObject(delegate, mappedFeature);
    if (delegate == null || mappedFeature == null) {
      return null;
    }
    return delegate.eSetting(mappedFeature);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#eUnset(com.ibm.rdm.base.Element, org.eclipse.emf.ecore.EObject, org.eclipse.emf.ecore.EStructuralFeature)
   */
  public void eUnset(Element proxy, EObject delegate, EStructuralFeature feature) {

    EStructuralFeature mappedFeature = getMappedFeature(feature, delegate);
    delegate = getMappedObject(delegate, mappedFeature);
    if (delegate == null || mappedFeature == null) {
      return;
    }
    delegate.eUnset(mappedFeature);
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#eSet(com.ibm.rdm.base.Element, org.eclipse.emf.ecore.EObject, org.eclipse.emf.ecore.EStructuralFeature, java.lang.Object)
   */
  public void eSet(Element proxy, EObject delegate, EStructuralFeature feature,
      Object newValue) {

    EStructuralFeature mappedFeature = getMappedFeature(feature, delegate);
    // A failed mapping makes the write a silent no-op rather than an error.
    delegate = getMappedObject(delegate, mappedFeature);
    if (delegate == null || mappedFeature == null) {
      return;
    }
    // Limits are chosen by the requested feature, not the mapped one, so they hold whatever the
    // subclass maps to; for example a 1200-character name is stored as its first 1000 characters.
    if (feature == BasePackage.Literals.ELEMENT__NAME) {
        String name = (String)newValue;
        if (name.length() > 1000) {
            name = name.substring(0, 1000);
        }
        newValue = name;
    } else if (feature == BasePackage.Literals.ELEMENT__DESCRIPTION) {
        // Description bodies longer than 800 characters of text are truncated through BodyUtil; a
        // null body is set as it is, clearing the description.
        Body body = (Body)newValue;
        if (body != null && body.getTextLength() > 800) {
            body = BodyUtil.truncateBody(body, 800);
        }
        newValue = body;
    }
    delegate.eSet(mappedFeature, newValue);
  }
  
    /*
     * (non-Javadoc)
     * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#eGet(com.ibm.rdm.base.Element, org.eclipse.emf.ecore.InternalEObject, org.eclipse.emf.ecore.EStructuralFeature, boolean, boolean)
     */
    public Object eGet(Element proxy, InternalEObject delegate,
            EStructuralFeature feature, boolean resolve, boolean coreType) {

      // Passes resolve and coreType through unchanged to the mapped object; a failed mapping reads
      // as null.
      EStructuralFeature mappedFeature = getMappedFeature(feature, delegate);
      delegate = getMappedObject(delegate, mappedFeature);
      if (delegate == null || mappedFeature == null) {
        return null;
      }
      return delegate.eGet(mappedFeature, resolve, coreType);
    }

  /**
   * Converts the provided object into the type that the 
   * implementation delegates to in order to fulfill the handler's
   * <code>mlElement</code> API requests. This is by default the
   * identity implementation.
   * @param delegate
   * @param mappedFeature 
   * @return mapped object
   */
  protected InternalEObject getMappedObject(EObject delegate,
      EStructuralFeature mappedFeature) {

    // Subclasses override this to redirect access to another object; the cast assumes the delegate
    // is an InternalEObject.
    return (InternalEObject) delegate;
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#getElementFeature(org.eclipse.emf.ecore.InternalEObject, org.eclipse.emf.common.notify.Notification)
   */
  public abstract EStructuralFeature getElementFeature(InternalEObject element,
      Notification notification);

  /**
   * Maps the feature provided by <code>getElementFeature</code> to the underlying core feature
   * representing the equivalent state. 
   * @param feature 
   * @param delegate 
   * @return mapped feature
   */
  protected abstract EStructuralFeature getMappedFeature(
      EStructuralFeature feature, EObject delegate);

  /*
   * (non-Javadoc)
   * @see com.ibm.rdm.emf.base.proxy.IElementAPIHandler#handleElementAPI(com.ibm.rdm.base.Element, org.eclipse.emf.ecore.EObject, java.lang.reflect.Method, java.lang.Object[])
   */
  public Object handleElementAPI(Element proxy, EObject delegate,
      Method method, Object[] args) {

    // Methods are matched by name alone, so any overload with these names takes the same path;
    // getters are tried first and return through eGet with resolve and coreType both true.
    String name = method.getName();
    EStructuralFeature feature = null;
    if ("getId".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT_WITH_ID__ID;
    } else if ("getName".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT__NAME;
    } else if ("getDescription".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT__DESCRIPTION;
    } else if ("getAnnotations".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT__ANNOTATIONS;
    } 
    else if ("getLinks".equals(name)) {
        feature = BasePackage.Literals.ELEMENT__LINKS;
    }

    if (feature != null) {

      return eGet(proxy, (InternalEObject) delegate, feature, true, true);
    }
    // Only id, name and description have setters here; the first argument is the new value and
    // goes to eSet, where the name and description limits are applied.
    if ("setId".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT_WITH_ID__ID;
    } else if ("setName".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT__NAME;
    } else if ("setDescription".equals(name)) { //$NON-NLS-1$
      feature = BasePackage.Literals.ELEMENT__DESCRIPTION;
    }
    if (feature != null) {

      eSet(proxy, delegate, feature, args[0]);
      return null;
    }
    
    // The description is read through the proxy's own getter rather than the delegate, so it takes
    // the same mapped path as getDescription.
    if ("getDescriptionAsText".equals(name)) { //$NON-NLS-1$
    	return toString(proxy.getDescription());
    }

    // Any other method name, including setters for annotations or links, returns null without
    // touching the delegate.
    return null;
  }

	/**
	 * Flattens a rich-text body to plain text by concatenating the text of every FlowLeaf among
	 * its descendants in eAllContents order, with no separator added between leaves.
	 */
	public String toString(Body body) {
		// A null body, or one with no direct children, gives an empty string.
		if (body == null || body.getChildren().isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder buffer = new StringBuilder();
		for (Iterator it = body.eAllContents(); it.hasNext();) {
			Object child = it.next();
			if (child instanceof FlowLeaf) {
				buffer.append(((FlowLeaf) child).getText());
			}
		}
		return buffer.toString();
	}

}
