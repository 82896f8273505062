package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.IDistributedDataService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This helper class provides methods which access the ObjectGrid specific
 * libraries to create an instance of the CacheService. This allows the
 * distributed caching code to remain independent of the ObjectGrid jars.
 */
public class ObjectGridHelper {
    /**
     * Access the CacheServiceFactory to create a map service from a catalog server URL.
     * Note: this object will only be created when the ObjectGrid jars are available.
     */
	public static IDistributedDataService createCacheServiceFromCatalogURL(String catalogURL, boolean startLocalContainer) {
		// boolean.class must stay primitive because getMethod matches parameter types exactly;
		// invoke unboxes the autoboxed Boolean argument to fit it.
		Class[] arguementTypes = new Class[] {String.class, boolean.class};
		Object[] arguments = new Object[] {catalogURL, startLocalContainer};
		String methodName = "createCacheServiceFromCatalogURL";
		return createMapService(methodName, arguementTypes, arguments);
	}
	
    /**
     * Access the CacheServiceFactory to create a map service from a cluster id.
     * Note: this object will only be created when the ObjectGrid jars are available.
     */
	public static IDistributedDataService createCacheServiceFromClusterId(String clusterId, String multicastAddress) throws IOException {
		Class[] arguementTypes = new Class[] {String.class, String.class};
		Object[] arguments = new Object[] {clusterId, multicastAddress};
		String methodName = "createCacheServiceFromClusterId";
		try { 
			return createMapService(methodName, arguementTypes, arguments);
		} catch (UnsupportedOperationException exp) {
			// An IOException from the factory arrives wrapped twice: reflection wraps it in
			// InvocationTargetException, then createMapService wraps that in
			// UnsupportedOperationException. It is unwrapped here so callers get the declared
			// IOException. Any other failure is rethrown unchanged.
			if (exp.getCause() instanceof InvocationTargetException) {
				InvocationTargetException target = (InvocationTargetException)exp.getCause();
				if (target.getCause() instanceof IOException) {
					throw (IOException)target.getCause();
				}
			}
			throw exp;
		}
	}

	private static IDistributedDataService createMapService(String methodName,
			Class[] arguementTypes, Object[] arguments) {
		String factoryClassName = "com.ibm.team.jfs.app.distributed.objectgrid.CacheServiceFactory";
		try {
			// The factory is loaded by name so that this class compiles and loads without the
			// ObjectGrid jars on the classpath.
			Class<?> factoryClass = Class.forName(factoryClassName);
			Method method =  factoryClass.getMethod(methodName, arguementTypes);
			// The receiver is null because the factory method is static.
			Object result = method.invoke(null, arguments);
			return (IDistributedDataService)result;
		} catch (Exception e) {
			throw new UnsupportedOperationException("The ObjectGrid libraries are not available to create a distributed map service.", e);
		}
	}
}
