package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.model.RepositoryPackage;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * Wraps objects in a dynamic proxy that times every call through the given interfaces. Count and
 * total ms are kept per key and split into epochs, and the report is printed at JVM exit.
 */
public class PerformanceDataCollector {
    
    /**
     * Every collector ever built, so that newEpoch can advance them all together. Entries are
     * never removed, so each collector and its data live until shutdown.
     */
    private static List instances = new ArrayList();

    private final Class[] interfacesToImplement;
    
    /**
     * Maps key string to MethodData. record and newEpochAux change it under this collector's
     * monitor.
     */
    private final Map data = new HashMap();
    
    /**
     * Holds Method-to-key entries only for keys that do not depend on runtime values. Guarded by
     * its own monitor.
     */
    private final Map methodToKey = new HashMap();
    
    private int currentEpoch = 0;
    
    /**
     * True if the first call (at a particular epoch) to a method should
     * be counted, false if the result should be discarded. This is useful
     * if you are interested in stats only on method invocations that
     * happen when you actively (re)load (e.g.) service (explorers),
     * because you might not want to count calls that happen when idle.
     * 
     */
    private final boolean recordFirstCall;

    /**
     * Construct a performance data collector that wraps implementations of
     * the specified interface.
     * 
     * @param interfacesToImplement
     * @param recordFirstCall
     */
    public PerformanceDataCollector(Class[] interfacesToImplement, boolean recordFirstCall) { 
        // Cloned so later changes to the caller's array cannot change the proxied interfaces.
        this.interfacesToImplement = interfacesToImplement.clone();
        this.recordFirstCall = recordFirstCall;
        // Each collector registers its own hook, so every instance prints a separate report at
        // exit.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
	    synchronized (instances) {
	        instances.add(this);
	    }
    }
    
    /**
     * Construct a performance data collector that wraps implementations of
     * the specified interface.
     * 
     * @param interfaceToImplement
     * @param recordFirstCall
     * 
     * @see PerformanceDataCollector#PerformanceDataCollector(Class[], boolean)
     */
    public PerformanceDataCollector(Class interfaceToImplement, boolean recordFirstCall) {
        this(new Class[] {interfaceToImplement}, recordFirstCall);
    }
    
    /**
     * Wrap the supplied object instance with a data collector proxy.
     * @param objectToWrap the object to wrap.
     * @return the proxy instance.
     */
    public Object wrapObject(Object objectToWrap) {
        // objectToWrap must implement every interface given to the constructor, or method.invoke
        // fails on the first proxied call.
        MyInvocationHandler handler = new MyInvocationHandler(objectToWrap);
        return Proxy.newProxyInstance(
                objectToWrap.getClass().getClassLoader(),
                interfacesToImplement, handler);
    }
    
    /**
     * Report timing data collected sofar.
     */
    public void reportData() {
        String[] keys = (String[]) data.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuffer buf = new StringBuffer(2048);
        // Writes one Calls/Total ms column pair per epoch 0..currentEpoch, matching the pairs
        // tsvOutput writes per row.
        for (int epoch = 0; epoch <= currentEpoch; epoch++) {
            buf.append("Calls\tTotal ms\t");
        }
        buf.append("Signature\n");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            MethodData md = (MethodData) data.get(key);
            md.tsvOutput(buf);
        }
        // Only the first interface names the report.
        Class cls = interfacesToImplement[0];
        String preDashes = "--------- ";
        String postDashes = " ---------";
        // Locks on the class so that reports from several collectors, printed by concurrent
        // shutdown hooks, do not interleave.
        synchronized (getClass()) {
	        System.out.print(preDashes);
	        System.out.print(cls.getName());
	        System.out.println(postDashes);
	        System.out.print(buf);
            System.out.print(preDashes);
            System.out.print("END");
            System.out.println(postDashes);
        }
    }

    /**
     * Synchronized on this so an epoch change cannot interleave with record.
     */
    private synchronized void newEpochAux() {
        currentEpoch++;
        for (Iterator iter = data.values().iterator(); iter.hasNext();) {
            MethodData md = (MethodData) iter.next();
            md.newEpoch();
        }
    }

    /**
     * Prepare to record a new epoch's worth of data
     */
    public static void newEpoch() {
        synchronized (instances) {
            for (Iterator iter = instances.iterator(); iter.hasNext();) {
                PerformanceDataCollector pdc = (PerformanceDataCollector) iter.next();
                pdc.newEpochAux();
            }
        }
    }

    /**
     * Generate a key to collect data for a particular invocation.
     * 
     * The key should vary by anything that you would consider to be
     * a different kind of invocation. Examples of things you might
     * want to vary on are:
     *   method name
     *   certain arguments
     *   the return value
     *   whether an exception was thrown
     * 
     * Examples of things you might not want to vary on are:
     *   time
     *   arguments deep in some data structure
     *   details of the return value
     *   details of the exception
     * 
     * The code is O(expensive) because it does a name lookup on the 
     * class object of every parameter. And it is garbage-collection hostile
     * because it creates StringBuffers, Strings etc. So do not expect to do
     * anything like this in a system that you care about response time for.
     * 
     * @param method The method being invoked
     * @param args The arguments to the method
     * @param result The result of the invocation. If exception != null, this is undefined.
     * @param exception The exception thrown, if any.
     * @return A key.
     */
    protected String generateKey(Method method, Object[] args, Object result, Throwable exception) {
        String key;
        // The cache is consulted only for normal returns. Keys for thrown exceptions include the
        // exception type and are never cached.
        if (exception == null) {
            // first try to return a cached result, appropriate if no exception
            synchronized (methodToKey) {
                key = (String) methodToKey.get(method);
            }
            if (key != null) {
                return key;
            }
        } else {
            key = null;
        }
        // set up the key
        StringBuffer buf = new StringBuffer();
        Class[] parameterTypes = method.getParameterTypes();
        buf.append(method.getName());
        buf.append('(');
        boolean canCacheKey = true;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    buf.append(',');
                    buf.append(' ');
                }
                Class declaredType = parameterTypes[i];
                Object arg = args[i];
                // if we return false, then this call must be turned into a cache miss
                canCacheKey &= appendTypeName(buf, declaredType, arg);
            }
        }
        buf.append(')');
        Class declaredType;
        if (exception != null) {
            canCacheKey = false;
            buf.append(" threw ");
            appendTypeName(buf, exception.getClass());
        } else {
            declaredType = method.getReturnType();
            // Void methods get no " -> " suffix and stay cacheable.
            if (declaredType == void.class) {
                declaredType = null;
            } else {
                buf.append(" -> ");
                canCacheKey &= appendTypeName(buf, declaredType, result);
            }
        }
        // Example: for a List argument holding FooImpl objects, an int, and a thrown IOException,
        // the key is "find(List<Foo>, int) threw IOException".
        key = buf.toString();
        if (canCacheKey) {
            synchronized (methodToKey) {
                methodToKey.put(method, key);
            }
            // else, don't own up to having a key for this method
        }
        return key;
    }

    /**
     * appends a name for the type of value to buf. If we can't generate an unambiguous
     * name, false is returned and the invocation with that value cannot be put in a cache
     * 
     * @param buf
     * @param declaredType
     * @param value
     * @return
     */
    private static boolean appendTypeName(StringBuffer buf, Class declaredType, Object value) {
        // Returns true only when the name depends on the declared type alone. An array inherits
        // its component's answer, and a keyAbstractTypes type returns false because its name comes
        // from the value.
        boolean canCacheName = false;
        if (declaredType.isArray()) {
            // An array is named from its first element only. For example, Object[] whose first
            // element is a String gives "String[]", and a null or empty array falls back to the
            // declared component type.
            canCacheName = appendTypeName(buf, declaredType.getComponentType(), firstArrayElement(value));
            buf.append("[]");
        } else if (!keyAbstractTypes.contains(declaredType)) {
            appendTypeName(buf, declaredType);
            canCacheName = true;
        } else {
            // The declared name is used, for example "List" or "Object".
            if (value == null) {
                // we will discriminate between these interfaces,
                // but we'll assume that a null IItemHandle
                // for example is as accurate as a null Item.
                appendTypeName(buf, declaredType);
            } else if (declaredType == List.class) {
                buf.append("List");
                // Only the first element chooses the type parameter, and an empty list gives a
                // bare "List".
                Object first = firstListElement(value);
                if (first != null) {
                    buf.append('<');
                    appendTypeName(buf, first.getClass());
                    buf.append('>');
                }
            } else if (declaredType == EClass.class) {
                buf.append("EClass=");
                buf.append(((EClass) value).getName());
            } else if (declaredType == Class.class) {
                buf.append("Class=");
                appendTypeName(buf, (Class) value);
            } else {
                // there's only a limited number of abstract classes
                // that we want to key on. For everything else,
                // we use the real types
                Class valueClass = value.getClass();
                appendTypeName(buf, valueClass);
            }
        }
        return canCacheName;
    }

    private static void appendTypeName(StringBuffer buf, Class clazz) {
        String name = clazz.getName();
        // The package is dropped, so same-named classes from different packages share a key. For
        // example, "[Ljava.lang.String;" becomes "String;".
        int dot = name.lastIndexOf('.');
        name = name.substring(dot + 1);
        if (name.endsWith(";")) {
            // when the return value is an array of a type we don't
            // redirect, the name we get is in jvm runtime representation
            // and ends with a semicolon, which we'll just skip over.
            name = name.substring(0, name.length() - 1);
        }
        // strip redundatn impl, too much noise
        if (name.endsWith("Impl")) {
            // MAGIC NUMBER - 4
            name = name.substring(0, name.length() - 4);
        }
        buf.append(name);
    }

    private static Object firstArrayElement(Object anArray) {
        // Null and empty arrays are treated alike.
        if (anArray == null || Array.getLength(anArray) == 0) {
            return null;
        }
        return Array.get(anArray, 0);
    }

    private static Object firstListElement(Object value) {
        List list = (List) value;
        if (list.size() == 0) {
            return null;
        } else {
            return list.get(0);
        }
    }

    /**
     * Force recording of data.
     * 
     * @param duration
     * @param key
     */
    protected synchronized void record(long duration, String key) {
		MethodData methodData = (MethodData) data.get(key);
		// The first sighting creates the entry at currentEpoch. With recordFirstCall false, that
		// call's time is dropped, but the key still appears in the report with zero counts.
		if (methodData == null) {
			methodData = new MethodData(key, currentEpoch);
			data.put(key, methodData);
			if (!recordFirstCall) {
                return;
			}
		}
		// Durations come from currentTimeMillis, so calls shorter than one millisecond may add 0.
		methodData.callCount++;
		methodData.totalDuration += duration;
    }

    private static class MethodData {
        long callCount;
        long totalDuration;
        final String key;
        final int firstEpoch;
        List oldEpochs;
        
        public MethodData(String key, int currentEpoch) {
            this.key = key;
            firstEpoch = currentEpoch;
        }
        
        @Override
        public String toString() {
            // Avoids dividing by zero for entries that exist but were never counted.
            if (callCount == 0) {
                return key;
            }
            StringBuffer b = new StringBuffer();
            b.append(key);
            b.append("\n  Called ");
            b.append(callCount);
            b.append(" times, avg duration ");
            b.append(totalDuration / callCount);
            b.append(" ms.");
            return b.toString();
        }

        /**
         * Saves {calls, ms} and resets. This runs once per epoch after firstEpoch, so oldEpochs
         * ends up with currentEpoch - firstEpoch entries.
         */
        public void newEpoch() {
            long[] data = new long[] {callCount, totalDuration};
            if (oldEpochs == null) {
                oldEpochs = new ArrayList();
            }
            oldEpochs.add(data);
            callCount = 0L;
            totalDuration = 0L;
        }

        /**
         * Output in tab-separated values
         * @param buf
         */
        public void tsvOutput(StringBuffer buf) {
            final char tab = '\t';
            final char newLine = '\n';
            
            // Padding plus the old and current pairs always totals currentEpoch + 1. For example,
            // firstEpoch 2 at currentEpoch 3 gives 2 empty pairs, 1 old and 1 current, which makes
            // 4.
            for (int i = 0; i < firstEpoch; i++) {
                buf.append(tab); // extra space to indicate (over latter epochs) that it wasn't called
                buf.append(tab);
            }
            if (oldEpochs != null) {
                for (Iterator iter = oldEpochs.iterator(); iter.hasNext();) {
                    long[] data = (long[]) iter.next();
                    buf.append(data[0]);
                    buf.append(tab);
                    buf.append(data[1]);
                    buf.append(tab);
                }
            }
            
            buf.append(callCount);
            buf.append(tab);
            buf.append(totalDuration);
            buf.append(tab);
            buf.append(key);
            buf.append(newLine);
        }
    }

    /**
     * Types whose key text comes from the runtime value, not the declared type. A parameter or
     * return declared as one of these makes the key uncacheable.
     */
    private static final Set keyAbstractTypes = new HashSet();
    static {
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getItemHandle().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getItem().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getSimpleItemHandle().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getSimpleItem().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getManagedItem().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getManagedItemHandle().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getAuditableHandle().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getAuditable().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getUnmanagedItemHandle().getInstanceClass());
        keyAbstractTypes.add(RepositoryPackage.eINSTANCE.getUnmanagedItem().getInstanceClass());
        keyAbstractTypes.add(Class.class);
        keyAbstractTypes.add(Object.class);
        keyAbstractTypes.add(List.class);
        keyAbstractTypes.add(EClass.class);
        
    }

    private class ShutdownHook extends Thread {
        public ShutdownHook() {
        }

        @Override
        public void run() {
            reportData();
        }
        
    }
    
    private class MyInvocationHandler implements InvocationHandler
    {
        private final Object wrappedObject;

        /**
         * Construct an invocation handler that
         * delegates calls to the specified object instance.
         * @param objectToWrap the object to delegate to.
         */
        public MyInvocationHandler(Object objectToWrap) {
            wrappedObject = objectToWrap;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Wall-clock milliseconds.
            long start = System.currentTimeMillis();
            Object result = null;
            Throwable exception = null;
            try {
                result = method.invoke(wrappedObject, args);
                return result;
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception, so callers never see
                // InvocationTargetException.
                exception = e.getCause();
                throw e.getCause();
            } finally {
                long end = System.currentTimeMillis();
                // Runs on both paths, so failed calls are timed too. end is taken before key
                // generation, so building the key is not counted in the duration.
                String key = generateKey(method, args, result, exception);
                record(end - start, key);
            }
        }
    }
}
