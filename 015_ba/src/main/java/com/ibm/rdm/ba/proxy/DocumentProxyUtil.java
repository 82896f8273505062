package com.ibm.rdm.ba.proxy;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.emf.base.proxy.IElementAPIHandler;
import com.ibm.rdm.emf.base.proxy.ProxyAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * Singleton that wraps EObjects in Document proxies.
 */
public class DocumentProxyUtil extends ElementProxyUtil {
	
	public static final DocumentProxyUtil INSTANCE = new DocumentProxyUtil();
	
	protected DocumentProxyUtil() {
	}

	/**
	 * Returns the proxy object representing an EObject.
	 * This method requires the APIHandler argument to be provided depending on the client context
	 * in which it is being called.
	 * 
	 * @param delegate The EMF model graph for which its proxy is being requested. This object will
	 * be used as delegate for the proxy.
	 * @param handler The platform-specific handler that must be associated to the proxy.
	 * @param generateOnDemand If true, this will generate a new proxy if one was not already
	 * created.
	 * @return the proxy associated to the delegate. If the proxy already exists, the existing one
	 * is returned. If the delegate is a Document, the delegate itself is returned. Otherwise a new
	 * proxy is created on demand, or null is returned.
	 */
	public <T extends EObject> T getElementProxy(T delegate, IElementAPIHandler handler, boolean generateOnDemand) {
		T proxy = getProxy(delegate);
		if (proxy != null){
			return proxy;
		}
		// Checked after the proxy lookup, so an existing proxy wins even over a delegate that is
		// already a Document.
		if (delegate instanceof Document) {
			return delegate;
		}
		// With generateOnDemand false or no handler, null is returned when no proxy exists.
		if (generateOnDemand && handler != null){
			proxy = createElementProxy(delegate, handler);
			
            List<Adapter> eAdapters = delegate.eAdapters();
            List<Adapter> eAdaptersCached = new ArrayList<Adapter>(eAdapters);
            // Adapters are copied then removed so the ProxyAdapter ends up as the delegate's only
            // adapter, with the earlier adapters moved onto it in their original order.
            eAdapters.clear();
			ProxyAdapter proxyAdapter = new ProxyAdapter(proxy,
                    handler);
            //Move the delegate's previous adapters onto the proxy adapter
            proxyAdapter.eAdapters().addAll(eAdaptersCached);
            eAdapters.add(proxyAdapter);			
		}
		return proxy;
	}
	
	protected <T extends EObject> T createElementProxy(T obj, IElementAPIHandler handler) {
		// A LinkedHashSet keeps the delegate's interface order and drops duplicates, since
		// Proxy.newProxyInstance rejects a repeated interface.
		Set<Class> interfaces = new LinkedHashSet<Class>();
		// The proxy must implement all the interfaces from the model object as well as the interface
		// for the right platform container
		interfaces.addAll((Collection) Arrays.asList(obj.getClass().getInterfaces()));
		interfaces.add(Document.class);
		interfaces.add(InternalEObject.class);
		Class[] itfs = new Class[interfaces.size()];
		interfaces.toArray(itfs);
		
		//Get the ClassLoader from the handler specified by the caller of getElementProxy.
		ClassLoader classLoader  = handler.getClass().getClassLoader();
		//Sanity check make sure all interface classes are visible from this ClassLoader
		for (Class<?> clazz : interfaces) {
			Class<?> intfClass = null;
			
				try {
					intfClass = Class.forName(clazz.getName(), false, classLoader);
				} catch (ClassNotFoundException e) {
					//Do nothing, the message below is printed
				}
				
				// An identity check on the loaded class catches both a missing interface and a
				// copy loaded by another loader; only a warning is printed, and proxy creation may
				// still fail.
				if (intfClass != clazz) {
					System.err.println("Interface: "+clazz.getName()+ " is not visible from the provided class loader!");
				}
		}
		return (T)Proxy.newProxyInstance(classLoader, itfs, new DocumentProxy(obj, handler));
	}
}
