package com.ibm.rdm.emf.base.proxy;

import com.ibm.rdm.base.Element;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * ElementProxyUtil
 */
public class ElementProxyUtil {

  /**
   * Singleton instance.
   */
  public static final ElementProxyUtil INSTANCE = new ElementProxyUtil();

  protected ElementProxyUtil() {}

  protected static <T extends EObject> T getProxy(T element) {

    // The element is already a dynamic proxy, so it is returned as is.
    if (element instanceof Proxy)
      return element;
    for (Adapter adapter : element.eAdapters()) {
      if (adapter.isAdapterForType(ElementProxy.class))
        return (T) adapter.getTarget();
    }
    return null;
  }

  /**
   * Returns an existing implementation proxy, if one has already been created
   * for the object, or returns <code>delegate</code> if the object already
   * implements {@link Element}; otherwise <code>null</code>. Some of the calls
   * may be handled by the delegate, some by the proxy, depending on how the
   * proxy is routing the calls (see {@link ElementProxy}).
   * @param <T>
   * @param delegate
   * @return element
   */
  public <T extends EObject> T getElementProxy(T delegate) {

    return getElementProxy(delegate, null, false);
  }

  /**
   * Tries to return an existing implementation proxy for the given object (see
   * {@link #getElementProxy(EObject)}) or, if there is no existing proxy,
   * optionally creates one. By specifying <code>createOnDemand</code> with a
   * handler, a proxy is created and installed as an adapter on the
   * <code>delegate</code>, so future calls will direct to it.
   * @param <T>
   * @param delegate
   * @param handler
   * @param createOnDemand
   * @return e element
   */
  public <T extends EObject> T getElementProxy(T delegate,
      IElementAPIHandler handler, boolean createOnDemand) {

    T proxy = getProxy(delegate);
    if (proxy != null) {
      return proxy;
    }
    // Objects that already implement Element need no proxy and are returned unchanged.
    if (delegate instanceof Element)
      return delegate;
    if (createOnDemand && handler != null) {
      proxy = createElementProxy(delegate, handler);
      List<Adapter> adapters = delegate.eAdapters();
      // Existing adapters are copied before clear() so they can be moved under the ProxyAdapter.
      List<Adapter> cachedAdapters = new ArrayList<Adapter>(adapters);
      
      adapters.clear();
      // existing adapters move onto the proxy adapter
      ProxyAdapter adapter = new ProxyAdapter(proxy, handler);
      adapter.eAdapters().addAll(cachedAdapters);
      // After this step the ProxyAdapter is the delegate's only adapter, and getProxy finds it on
      // later calls.
      adapters.add(adapter);
    }
    // Null when no proxy exists and none was requested or no handler was given.
    return proxy;
  }

  /**
   * Creates a proxy over <code>delegate</code>, using {@link java.lang.reflect.Proxy}, and setting
   * an invocation handler to implement a bridge between the two interfaces.
   * @param <T>
   * @param delegate
   * @param handler
   * @return new proxy instance
   */
  protected <T extends EObject> T createElementProxy(T delegate,
      IElementAPIHandler handler) {

    // The LinkedHashSet removes duplicates while keeping the delegate's interfaces in declared
    // order, before Element and InternalEObject.
    Set<Class> itfsSet = new LinkedHashSet<Class>();
    itfsSet.addAll(Arrays.asList(delegate.getClass().getInterfaces()));
    itfsSet.add(Element.class);
    itfsSet.add(InternalEObject.class);
    Class[] itfs = new Class[itfsSet.size()];
    itfsSet.toArray(itfs);
    // The proxy is defined in the handler's class loader, so every interface must be visible from
    // it.
    ClassLoader loader = handler.getClass().getClassLoader();
    for (Class itf : itfsSet) {
      Class itfCheck = null;
      try {
        itfCheck = Class.forName(itf.getName(), false, loader);
      }
      catch (ClassNotFoundException e) {
      }
      // This only reports the problem; newProxyInstance still throws IllegalArgumentException when
      // an interface cannot be seen.
      if (itfCheck != itf)
        System.err
            .println("Interface: " + itf.getName() + " is not visible from the provided class loader!");
    }
    
    return (T) Proxy.newProxyInstance(loader, itfs, new ElementProxy(delegate, handler));
  }
  
}
