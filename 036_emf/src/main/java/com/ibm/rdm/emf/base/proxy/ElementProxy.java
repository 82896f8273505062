package com.ibm.rdm.emf.base.proxy;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

/**
 * Invocation handler bridging a delegate EObject and the Element API.
 */
public class ElementProxy implements InvocationHandler {

  /**
   * The object receiving EObject calls.
   */
  protected InternalEObject delegate;

  /**
   * Provides implementation for all Element calls.
   */
  protected IElementAPIHandler handler;

  protected ElementProxy(EObject delegate, IElementAPIHandler handler) {

    // Only checked when assertions are enabled; otherwise a non-InternalEObject delegate fails
    // with a ClassCastException on the next line.
    assert delegate instanceof InternalEObject && handler != null;
    this.delegate = (InternalEObject) delegate;
    this.handler = handler;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
   */
  public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable {
    
    Class<?> owner = method.getDeclaringClass();
    // Object methods are checked first so that equals is answered here; hashCode and toString go
    // to the delegate.
    if (owner == Object.class)
      return handleObjectAPI(proxy, method, args);
    
    // Every interface EObject extends, including Notifier, matches here, so eAdapters is caught
    // before a delegate interface can claim it.
    if (owner.isAssignableFrom(EObject.class))
      return handleEObjectAPI((EObject) proxy, method, args);
      
    // Only methods declared directly on InternalEObject match; methods it inherits were already
    // routed above.
    if (owner == InternalEObject.class)
      return handleInternalEObjectAPI((InternalEObject) proxy, method, args);
    
    // Any other interface the delegate implements, Element excluded, is invoked on the delegate
    // directly.
    if (owner.isAssignableFrom(delegate.getClass()))
      return invokeDelegate(method, args);
    
    return handleElementAPI((Element) proxy, method, args);
  }

  /**
   * Invokes the method on the delegate.
   * @param method
   * @param args
   * @return return value
   * @throws Throwable
   */
  private Object invokeDelegate(Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(delegate, args);
    }
    catch (InvocationTargetException e) {
      // The target's own exception is rethrown so callers see the same exception as a direct call
      // would raise.
      throw e.getTargetException();
    }
  }

  /**
   * Returns true if the two supplied objects are equal, or the same, according
   * to the rules of their class type, and the proxy delegate class type.
   * @param proxy
   * @param other
   * @return true if equal
   */
  public boolean equals(Object proxy, Object other) {

    if ( (proxy != null && other == null) 
         || (proxy == null && other != null))
      return false;
    // A proxy counts as equal to itself, to its delegate, and to any object the delegate considers
    // equal.
    if (proxy != other && delegate != other && !other.equals(delegate))
      return false;
    return true;
  }

  /**
   * Handler for any method defined by {@link Object}.
   * @param proxy
   * @param method
   * @param args
   * @return return value
   * @throws Throwable
   */
  private Object handleObjectAPI(Object proxy, Method method, Object[] args)
  throws Throwable {
    
    String methodName = method.getName();
    if ("equals".equals(methodName))
      return equals(proxy, args[0]);

    return invokeDelegate(method, args);
  }
    
  /**
   * Handler for any method defined by {@link EObject}.
   * @param proxy
   * @param method
   * @param args
   * @return return value
   * @throws Throwable
   */
  private Object handleEObjectAPI(EObject proxy, Method method, Object[] args)
      throws Throwable {

    String methodName = method.getName();
    if ("eGet".equals(methodName)) { //$NON-NLS-1$
      // eGet(feature) defaults resolve to true; both forms always request core types.
      if (args.length == 1)
        return eGet((Element) proxy, (EStructuralFeature) args[0], true, true);
      else
        return eGet((Element) proxy, (EStructuralFeature) args[0],
            (Boolean) args[1], true);
    }
    if ("eIsSet".equals(methodName)) { //$NON-NLS-1$
      return eIsSet((Element) proxy, (EStructuralFeature) args[0]);
    }
    // Only the two-argument eSet is handled here; any other form goes to the delegate.
    if ("eSet".equals(method.getName()) && args.length == 2) { //$NON-NLS-1$
      eSet((Element) proxy, (EStructuralFeature) args[0], args[1]);
      return null;
    }
    if ("eUnset".equals(methodName)) { //$NON-NLS-1$
      eUnset((Element) proxy, (EStructuralFeature) args[0]);
      return null;
    }
    if ("eAdapters".equals(methodName)) { //$NON-NLS-1$
      return eAdapters(proxy);
    }

    return invokeDelegate(method, args);
  }

  /**
   * Handler for any method defined by {@link InternalEObject}.
   * @param proxy
   * @param method
   * @param args
   * @return return value
   * @throws Throwable
   */
  private Object handleInternalEObjectAPI(InternalEObject proxy, Method method, Object[] args) throws Throwable {
    String methodName = method.getName();
    // The three-argument eGet(feature, resolve, coreType) is caught here, while the int-ID
    // overload is passed to the delegate.
    if ("eGet".equals(methodName) && args.length == 3 && args[0] instanceof EStructuralFeature) {
      return eGet((Element)proxy, (EStructuralFeature)args[0], (Boolean)args[1], (Boolean)args[2]);
    }
    if ("eSetting".equals(methodName)) {
      return eSetting(proxy, (EStructuralFeature)args[0]);
    }
    if ("eBasicSetContainer".equals(methodName)) {
      return eBasicSetContainer(proxy, (InternalEObject)args[0], (Integer)args[1], (NotificationChain)args[2]);
    }
    if ("eInverseAdd".equals(methodName)) {
      return eInverseAdd(proxy, (InternalEObject)args[0], (Integer)args[1], (Class<?>)args[2], (NotificationChain)args[3]);
    }
    if ("eInverseRemove".equals(methodName)) {
      return eInverseRemove(proxy, (InternalEObject )args[0], (Integer)args[1], (Class<?>)args[2], (NotificationChain)args[3]);
    }
    if ("eBasicRemoveFromContainer".equals(methodName)) {
      return eBasicRemoveFromContainer(proxy, (NotificationChain)args[0]);
    }

    return invokeDelegate(method, args);
  }

  /**
   * Handler for an method defined by the {@link Element} API.
   * @param proxy
   * @param method
   * @param args
   * @return return value
   */
  protected Object handleElementAPI(Element proxy, Method method, Object[] args) {

    // Methods whose declaring type is not Element or one of its supertypes quietly return null.
    if (method.getDeclaringClass().isAssignableFrom(Element.class)) {
      return handler
          .handleElementAPI(proxy, delegate, method, args);
    }
    return null;
  }

  /**
   * Routes Element features to the handler, all others to the delegate.
   */
  public Object eGet(Element elt, EStructuralFeature feature,
      boolean resolve, boolean coreType) {

    // Features owned by Element or its supertypes go to the handler; everything else goes straight
    // to the delegate.
    if (BasePackage.Literals.ELEMENT.isSuperTypeOf(feature.getEContainingClass())) {
      return handler.eGet(elt, delegate, feature, resolve, coreType);
    } else {
      return delegate.eGet(feature, resolve, coreType);
    }
  }

  public void eSet(Element elt, EStructuralFeature feature, Object newValue) {

    if (BasePackage.Literals.ELEMENT.isSuperTypeOf(feature.getEContainingClass())) {
      handler.eSet(elt, delegate, feature, newValue);
    } else {
      delegate.eSet(feature, newValue);
    }
  }

  public boolean eIsSet(Element elt, EStructuralFeature feature) {

    if (BasePackage.Literals.ELEMENT.isSuperTypeOf(feature.getEContainingClass())) {
      return handler.eIsSet(elt, delegate, feature);
    } else {
      return delegate.eIsSet(feature);
    }
  }

  /**
   * For non-Element features, wraps the delegate's setting so that it reports
   * the proxy as its owner.
   */
  public EStructuralFeature.Setting eSetting(final InternalEObject proxy, EStructuralFeature feature) {

    if (BasePackage.Literals.ELEMENT.isSuperTypeOf(feature.getEContainingClass())) {
      return handler.eSetting(proxy, delegate, feature);
    } else {

      // The wrapper reports the proxy as owner so that code following the setting returns to the
      // proxy, not the bare delegate.
      final EStructuralFeature.Setting setting = delegate.eSetting(feature);
      return new EStructuralFeature.Setting()
      {
        public EObject getEObject() {

          return proxy;
        }

        public EStructuralFeature getEStructuralFeature() {

          return setting.getEStructuralFeature();
        }

        public Object get(boolean resolve) {

          return setting.get(resolve);
        }

        public void set(Object newValue) {

          setting.set(newValue);
        }

        public boolean isSet() {

          return setting.isSet();
        }

        public void unset() {

          setting.unset();
        }
      };
    }
  }

  public NotificationChain eBasicSetContainer(EObject proxy, InternalEObject newContainer, int newContainerFeatureID, NotificationChain notifications) {

      // The container is swapped for its proxy when there is one; otherwise getElementProxy
      // returns it unchanged, or null if it has no proxy and is not an Element.
      InternalEObject newNewContainer = ElementProxyUtil.INSTANCE.getElementProxy(newContainer);
    return delegate.eBasicSetContainer(newNewContainer, newContainerFeatureID, notifications);
  }

  public NotificationChain eInverseAdd(EObject proxy, InternalEObject otherEnd, int featureID, Class<?> baseClass, NotificationChain notifications) {

      InternalEObject newOtherEnd = ElementProxyUtil.INSTANCE.getElementProxy(otherEnd);
      // A ChangeDescription is not an Element and may have no proxy, so the raw object is kept
      // instead of null.
      if (newOtherEnd == null && otherEnd instanceof ChangeDescription) {
          newOtherEnd = otherEnd;
      }
    if (featureID >= 0) {
      // A non-negative ID is a navigable feature, converted into the delegate's own feature
      // numbering.
      return ((BasicEObjectImpl)delegate).eInverseAdd(newOtherEnd, delegate.eDerivedStructuralFeatureID(featureID, baseClass), notifications);
    } else {
      // A negative ID is a containment set from the opposite side, so the old container is
      // detached before the new one is set.
      if (delegate.eInternalContainer() != null) {
        notifications = eBasicRemoveFromContainer(proxy, notifications);
      }

      return delegate.eBasicSetContainer(newOtherEnd, featureID, notifications);
    }
  }

  public NotificationChain eInverseRemove(EObject proxy, InternalEObject otherEnd, int featureID, Class<?> baseClass, NotificationChain notifications) {

      InternalEObject newOtherEnd = ElementProxyUtil.INSTANCE.getElementProxy(otherEnd);
    return delegate.eInverseRemove(newOtherEnd, featureID, baseClass, notifications);
  }

  public void eUnset(Element proxy,
      EStructuralFeature feature) {

    if (BasePackage.Literals.ELEMENT.isSuperTypeOf(feature.getEContainingClass())) {
      handler.eUnset(proxy, delegate, feature);
    } else {
      delegate.eUnset(feature);
    }
  }

  public NotificationChain eBasicRemoveFromContainer(EObject proxy, NotificationChain msgs) {

        int eContainerFeatureID = delegate.eContainerFeatureID();
        if (eContainerFeatureID >= 0) {
            return ((BasicEObjectImpl)delegate).eBasicRemoveFromContainerFeature(msgs);
        } else {
            // A negative container ID encodes the opposite feature as -1 - id; for example, -3
            // becomes feature 2 on the container.
            return delegate.eInternalContainer().eInverseRemove((InternalEObject)proxy, -1 - eContainerFeatureID, null, msgs);
        }
  }

  /**
   * Returns the adapters held by the delegate's {@link ProxyAdapter}, or an
   * empty list if there is none.
   */
  public EList<Adapter> eAdapters(EObject proxy) {

    // Adapters added to the proxy are held on the ProxyAdapter rather than on the delegate's own
    // list.
    for (Adapter adapter : delegate.eAdapters()) {
      if (adapter instanceof ProxyAdapter)
        return ((ProxyAdapter)adapter).eAdapters();
    }
    return ECollections.<Adapter>emptyEList();
  }

}
