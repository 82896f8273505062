package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.common.transport.ITeamService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A service whose implementation lives in this server: calls go straight to the implementing
 * object. Methods are found by name among the public methods of the service interface (and the
 * interfaces it extends); when a name is overloaded, the one with the fewest parameters is used.
 */
public class LocalTeamService implements ITeamService {

    private final Class<?> serviceClass;
    private final Object implementation;
    private final ClassLoader classLoader;
    private final String version;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    /**
     * @param serviceClass the service interface
     * @param implementation the object implementing it
     * @param classLoader the class loader of the implementation
     * @param version the server side version of the service
     */
    public LocalTeamService(Class<?> serviceClass, Object implementation, ClassLoader classLoader, String version) {
        this.serviceClass = serviceClass;
        this.implementation = implementation;
        this.classLoader = classLoader;
        this.version = version;
        // For an interface, getMethods gives its public methods and those of the interfaces it
        // extends. Of foo(String) and foo(String, int), foo(String) is kept. On a tie the first
        // met wins, and getMethods gives no fixed order.
        for (Method method : serviceClass.getMethods()) {
            Method known = methods.get(method.getName());
            if (known == null || method.getParameterTypes().length < known.getParameterTypes().length) {
                methods.put(method.getName(), method);
            }
        }
    }

    public Class<?> getServiceClass() {
        return serviceClass;
    }

    public Object getImplementation() {
        return implementation;
    }

    /**
     * Null for a name the interface does not declare.
     */
    public Method getMethod(String methodName) {
        return methods.get(methodName);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getVersion() {
        return version;
    }
}
