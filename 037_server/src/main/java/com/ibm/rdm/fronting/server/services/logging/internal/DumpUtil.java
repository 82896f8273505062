package com.ibm.rdm.fronting.server.services.logging.internal;

import java.lang.reflect.Method;

/**
 * A little helper class for dumping java core/heap/system dumps on IBM JVMs.
 */
public final class DumpUtil {

	/**
	 * Checks that we're on an IBM VM.
	 * @throws IllegalStateException if not running on an IBM JVM, so that no dump functions are available.
	 */
	private static void checkIBMVM()
	{
		if (!isIBMVM())
			throw new IllegalStateException("Only supported on IBM JVMs");
	}
	
	/**
     * Checks that we're on an IBM VM.
     * 
     * @return true if running on an IBM VM, false otherwise.
     */
    public static boolean isIBMVM()
    {
        String vmvendor = System.getProperty("java.vendor");
        if (vmvendor == null)
            return false;

        if (!vmvendor.toUpperCase().contains("IBM"))
            return false;

        return true;
    }
	
	/**
	 * Dumps a java core via the IBM JVM API.
	 */
	public static void dumpJavaCore() throws Exception
	{
		checkIBMVM();
		// this code is here to avoid a direct usage of the com.ibm.jvm.Dump
		// type
		Class<?> clazz = Class.forName("com.ibm.jvm.Dump");
		// A null parameter list selects the no-argument overload; invoking with a null target
		// works because the method is static.
		Method m = clazz.getDeclaredMethod("JavaDump", null);
		m.invoke(null, null);
	}
	
	/**
	 * Dumps a java heap via the IBM JVM API.
	 */
	public static void dumpJavaHeap() throws Exception
	{
		checkIBMVM();
		// this code is here to avoid a direct usage of the com.ibm.jvm.Dump
		// type
		Class<?> clazz = Class.forName("com.ibm.jvm.Dump");
		Method m = clazz.getDeclaredMethod("HeapDump", null);
		m.invoke(null, null);
	}
	
	/**
	 * Dumps a system dump via the IBM JVM API.
	 */
	public static void dumpSystem() throws Exception
	{
		checkIBMVM();
		// this code is here to avoid a direct usage of the com.ibm.jvm.Dump
		// type
		Class<?> clazz = Class.forName("com.ibm.jvm.Dump");
		Method m = clazz.getDeclaredMethod("SystemDump", null);
		m.invoke(null, null);
	}

}
