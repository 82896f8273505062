package com.ibm.rdm.ba.proxy;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.base.proxy.ElementProxy;
import com.ibm.rdm.emf.base.proxy.IElementAPIHandler;

import java.lang.reflect.Method;

import org.eclipse.emf.ecore.EObject;

public class DocumentProxy extends ElementProxy {
	
	/**
	 * Proxies are created only through DocumentProxyUtil.
	 */
	protected DocumentProxy(EObject obj, IElementAPIHandler handler) {
		super(obj, handler);
	}

	protected Object handleElementAPI(Element proxy, Method method, Object[] args) {
		// Only methods declared by Document or one of its supertypes reach the handler; other
		// interfaces added to the proxy get null back, which fails for primitive return types.
		if (method.getDeclaringClass().isAssignableFrom(Document.class)) {
			return handler.handleElementAPI(proxy, delegate, method, args);
		}
		return null;
	}
		
}
