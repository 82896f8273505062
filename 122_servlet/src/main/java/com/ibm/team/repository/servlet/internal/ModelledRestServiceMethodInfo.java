package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The method of a modelled REST service that a request calls. The method is named after the HTTP
 * method and the first segment of the path after the service name: GET .../contributors calls
 * getContributors, POST .../contributor calls postContributor. The method takes no argument or
 * one parameter wrapper (an IParameterWrapper whose public fields are filled from the request's
 * parameters); any other method found under the name is not valid for a request.
 */
public final class ModelledRestServiceMethodInfo {

    /**
     * Shared by all requests and threads; entries are never removed.
     */
    private static final Map<String, ModelledRestServiceMethodInfo> CACHE = new ConcurrentHashMap<String, ModelledRestServiceMethodInfo>();

    private final Method method;
    private final boolean valid;

    private ModelledRestServiceMethodInfo(Method method, boolean valid) {
        this.method = method;
        this.valid = valid;
    }

    /**
     * @param serviceClass the class of the service implementation
     * @param httpMethod the request's method (GET, POST, PUT, DELETE...)
     * @param uri the request's path after the service name
     * @return the method's description, or null when the service has no public method of that name
     */
    public static ModelledRestServiceMethodInfo get(Class<?> serviceClass, String httpMethod, String uri) {
        String methodName = methodName(httpMethod, uri);
        // The identity hash keeps same-named classes from different class loaders apart. Example
        // key: "Svc#getContributors@" followed by the class's identity hash.
        String key = serviceClass.getName() + '#' + methodName + '@' + System.identityHashCode(serviceClass);
        ModelledRestServiceMethodInfo info = CACHE.get(key);
        // A missing name is not cached, so each such request searches again. Two threads may both
        // search; the later put replaces an equal result.
        if (info == null) {
            info = find(serviceClass, methodName);
            if (info == null) {
                return null;
            }
            CACHE.put(key, info);
        }
        return info;
    }

    /**
     * @return the name of the method a request calls: the HTTP method in lower case followed by the
     *         first path segment with its first letter in upper case
     */
    static String methodName(String httpMethod, String uri) {
        // Example: ("GET", "//contributors/42?x=1") gives segment "contributors" and name
        // "getContributors"; ("DELETE", null) gives "delete".
        String segment = uri == null ? "" : uri; //$NON-NLS-1$
        while (segment.startsWith("/")) { //$NON-NLS-1$
            segment = segment.substring(1);
        }
        int end = segment.length();
        // The segment ends at the earliest '/', '?' or ';', whichever comes first.
        for (char c : new char[] { '/', '?', ';' }) {
            int i = segment.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        segment = segment.substring(0, end);
        // Locale.ENGLISH keeps the lower-casing of the HTTP method the same under any default
        // locale.
        StringBuilder name = new StringBuilder(httpMethod.toLowerCase(Locale.ENGLISH));
        if (segment.length() > 0) {
            name.append(Character.toUpperCase(segment.charAt(0))).append(segment, 1, segment.length());
        }
        return name.toString();
    }

    private static ModelledRestServiceMethodInfo find(Class<?> serviceClass, String methodName) {
        Method found = null;
        int candidates = 0;
        // getMethods includes public methods inherited from superclasses and interfaces.
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && !Modifier.isStatic(method.getModifiers())) {
                candidates++;
                // The candidate with the fewest parameters is kept; on a tie, the first one found
                // stays.
                if (found == null || method.getParameterTypes().length < found.getParameterTypes().length) {
                    found = method;
                }
            }
        }
        if (found == null) {
            return null;
        }
        Class<?>[] parameters = found.getParameterTypes();
        // Overloads make the name invalid even when one of them fits. The method is still
        // returned, so callers can tell an invalid method from an absent one.
        boolean valid = candidates == 1
                && (parameters.length == 0 || (parameters.length == 1 && IParameterWrapper.class.isAssignableFrom(parameters[0])));
        return new ModelledRestServiceMethodInfo(found, valid);
    }

    /**
     * @return whether the method can be called for a request: the only method of its name, taking
     *         no argument or one parameter wrapper
     */
    public boolean isValid() {
        return valid;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * @return the class of the method's parameter wrapper, or null when it takes no argument
     */
    public Class<?> getParameterClass() {
        Class<?>[] parameters = method.getParameterTypes();
        // For a valid method this is the parameter wrapper class.
        return parameters.length == 0 ? null : parameters[0];
    }
}
