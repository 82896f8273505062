package com.ibm.rdm.emf.base.proxy;

import com.ibm.rdm.base.Element;

import java.lang.reflect.Method;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * IElementAPIHandler
 */
public interface IElementAPIHandler {

  /**
   * Returns the effective value of the feature obtained via {@link EObject#eGet(EStructuralFeature)}.
   * @param proxy
   * @param delegate
   * @param feature
   * @param resolve
   * @param coreType
   * @return value
   */
  Object eGet(Element proxy, InternalEObject delegate,
      EStructuralFeature feature, boolean resolve, boolean coreType);

  /**
   * Sets the value of the feature obtained via {@link EObject#eSet(EStructuralFeature, Object)}.
   * @param proxy
   * @param delegate
   * @param feature
   * @param newValue
   */
  void eSet(Element proxy, EObject delegate, EStructuralFeature feature,
      Object newValue);

  /**
   * Returns the set state of the feature obtained via {@link EObject#eIsSet(EStructuralFeature)}.
   * @param proxy
   * @param delegate
   * @param feature
   * @return <code>true</code> if set
   */
  boolean eIsSet(Element proxy, EObject delegate, EStructuralFeature feature);

  /**
   * Provides access to the details of and a mechanism for manipulating a
   * structural feature of the provided delegate. It follows the definition of
   * {@link EObject#eSetting(EStructuralFeature)}.
   * @param proxy
   * @param delegate
   * @param feature
   * @return setting
   */
  EStructuralFeature.Setting eSetting(InternalEObject proxy, InternalEObject delegate,
      EStructuralFeature feature);

  /**
   * Returns the structural feature on the receiver that will respond to a
   * change in the model object targeted by the notification.
   * @param element
   * @param notification
   * @return feature or <code>null</code>
   */
  EStructuralFeature getElementFeature(InternalEObject element,
      Notification notification);

  /**
   * Handles a method call on the Element API.
   * @param proxy 
   * @param delegate 
   * @param method 
   * @param args 
   * @return return value
   */
  Object handleElementAPI(Element proxy, EObject delegate, Method method,
      Object[] args);

  /**
   * Unsets the value of the feature obtained via {@link EObject#eUnset(EStructuralFeature)}.
   * @param proxy
   * @param delegate
   * @param feature
   */
  void eUnset(Element proxy, EObject delegate, EStructuralFeature feature);

}
