/*
 * Part of the stand-in for the Eclipse SODA Service Activation Toolkit (the OSGi service-activation
 * host framework), which can't be had: an exported service that is a dynamic proxy for its
 * interfaces; each call goes to the object the handler supplies, between the handler's preInvoke
 * and postInvoke.
 */
package org.eclipse.soda.sat.core.internal.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;

import org.eclipse.soda.sat.core.framework.interfaces.IProxyServiceHandler;
import org.eclipse.soda.sat.core.record.interfaces.IExportProxyServiceRecord;
import org.osgi.framework.BundleContext;

public class ExportProxyServiceRecord extends ExportServiceRecord implements IExportProxyServiceRecord {

	private final Class<?>[] interfaces;
	private final IProxyServiceHandler handler;

	public ExportProxyServiceRecord(BundleContext context, Class<?>[] interfaces, IProxyServiceHandler handler, Dictionary<String, ?> properties) {
		super(context, names(interfaces), null, properties);
		this.interfaces = interfaces.clone();
		this.handler = handler;
	}

	private static String[] names(Class<?>[] interfaces) {
		String[] n = new String[interfaces.length];
		for (int i = 0; i < interfaces.length; i++)
			n[i] = interfaces[i].getName();
		return n;
	}

	@Override
	protected Object createService() {
		InvocationHandler ih = new InvocationHandler() {
			private Object target;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object t;
				synchronized (this) {
					if (target == null)
						target = handler.createService();
					t = target;
				}
				Object data = handler.preInvoke(t, method, args);
				Throwable thrown = null;
				try {
					return method.invoke(t, args);
				} catch (InvocationTargetException e) {
					thrown = e.getCause();
					throw thrown;
				} catch (RuntimeException e) {
					thrown = e;
					throw e;
				} finally {
					handler.postInvoke(t, method, args, thrown, data);
				}
			}
		};
		return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, ih);
	}
}
