/*
 * Stand-in for org.eclipse.soda.sat.core.framework.interfaces.IProxyServiceHandler of the Eclipse
 * SODA Service Activation Toolkit, which can't be had: supplies the object behind an exported
 * proxy service and is called around each call of the proxy.
 */
package org.eclipse.soda.sat.core.framework.interfaces;

import java.lang.reflect.Method;

public interface IProxyServiceHandler {

	/** The object the proxy's calls go to (asked for once, at the first call). */
	Object createService();

	/** Called before the call; what it returns is handed to postInvoke. */
	Object preInvoke(Object service, Method method, Object[] args);

	/** Called after the call, with what it threw (or null) and what preInvoke returned. */
	void postInvoke(Object service, Method method, Object[] args, Throwable throwable, Object data);
}
