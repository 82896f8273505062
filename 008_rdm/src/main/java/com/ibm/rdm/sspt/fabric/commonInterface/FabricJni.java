/*
 * Loads the native fswitch.dll library by probing a fixed sequence of directories, then falls back
 * to System.loadLibrary("fswitch"). The directories come from system properties and the classpath.
 * loadDll is the entry point: it hands off to a synchronized loader that runs the search and
 * records success in a shared static flag, so later calls do nothing. The static initializer
 * resolves this class object through an array type name, only to obtain a logger.
 */
package com.ibm.rdm.sspt.fabric.commonInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class FabricJni {

	private static boolean DllLoaded = false;
	private static Log log = null;
	
	static Class fabricJniClass;

	static {
		Class t = fabricJniClass;
		if (t == null) {
			// Class.forName on the array descriptor returns FabricJni[]; with flag false,
			// classForName unwraps it to FabricJni itself via getComponentType.
			t = classForName("[Lcom.ibm.rdm.sspt.fabric.commonInterface.FabricJni;", false);
			fabricJniClass = t;
		}
		log = SSPTLogFactory.getLog(t);
	}

	
	
	public static void loadDll() {
		// Unsynchronized fast path; syncLoadDll rechecks the flag under the class lock, so two
		// threads cannot both run the search.
		if(!DllLoaded) {
			syncLoadDll();
		}
	}

	private static final synchronized void syncLoadDll() {
		if(!DllLoaded) {
			searchForDll();
			// Set only after searchForDll returns normally; if the final System.loadLibrary
			// throws, the flag stays false and the next loadDll call searches again.
			DllLoaded = true;
		}
	}
	
	/**
	 * search all know path about the fswitch.dll file, actively load the library.
	 */
	private static final void searchForDll()	{
		String path = System.getProperty("DIRECTOR_HOME");
		
		if(path != null) {
			if(log.isDebugEnabled())
				log.debug("DIRECTOR_HOME" + path);
			File dir = new File(path);
			// A DIRECTOR_HOME that is a file, or that already names the jni directory, is replaced
			// by its parent, so /opt/d/jni becomes /opt/d and then /opt/d/jni is probed.
			if(!dir.isDirectory() || "jni".equals(dir.getName()))
				dir = getParentFile(dir);

			File jni = new File(dir, "jni");
			if(load(jni))
				return;
		}

		// search the first existing classpath entry
		if(searchClassPath()) {
			if(log.isDebugEnabled())
				log.debug("searchClassPath failed");
			return;
		}

		path = System.getProperty("sun.boot.library.path");
		if(path != null) {
			File file = new File(path);
			// Goes two levels up from the boot library path; fswitch.dll is looked for directly in
			// that grandparent, not in a jni subdirectory.
			File parent = getParentFile(getParentFile( file));
			if(load( parent))
				return;
		}

		path = System.getProperty("java.home");
		if(path != null) {
			File javaHome = getParentFile(new File(path));
			File jni = new File(javaHome, "jni");
			if(load(jni))
				return;
		}


		if(log.isDebugEnabled() )
			log.debug("loadLibrary called !!!");
		// Last resort: searches java.library.path and throws UnsatisfiedLinkError if fswitch is
		// not found there.
		System.loadLibrary("fswitch");
	}

	/**
	 * Tries the first existing classpath entry: its sibling "jni" directory, then the entry itself.
	 */
	private static final boolean searchClassPath() {
		boolean flag = false;
		String classpath = System.getProperty("java.class.path");
		if(classpath == null)
			return flag;

		// Entries are split on ';' only, so a ':'-separated classpath is treated as a single
		// entry.
		StringTokenizer st = new StringTokenizer(classpath, ";");
		String token = null;
		File entry = null;
		while((! flag) && st.hasMoreTokens()) {
			token = st.nextToken();
			entry = new File(token);
			if(! entry.isDirectory())
				entry = getParentFile(entry);
			if(entry.exists()) {
				try {
					File dir = new File(entry.getAbsolutePath());

					File parent = getParentFile(dir);

					flag = load(new File(parent, "jni"));

					if (!flag)
						flag = load(dir);
				} catch(Exception ex) {
					flag = false;
				}
				// Stops after the first existing entry whether or not loading succeeded; later
				// entries are never tried.
				break;
			}
		}

		return flag;
	}

	private static final boolean load(File jni) {
		String filename = null;
		try {
			// getCanonicalPath can throw IOException; every failure here, including link errors,
			// is logged and turned into false so the caller moves on to the next location.
			filename = new File(jni, "fswitch.dll").getCanonicalPath();
			System.load(filename);
			if (log.isDebugEnabled())
				log.debug("System.load" + filename );
			return true;
		} catch(IOException e) {
			if ( log.isErrorEnabled() )
				log.error("load:ioexception" );
		} catch(UnsatisfiedLinkError e) {
			if ( log.isErrorEnabled() )
				log.error("load:unsatisfiedlinkerror");
		} catch(SecurityException e) {
			if ( log.isErrorEnabled() )
				log.error("load: securityexcetion");
		} catch(Error e) {
			if ( log.isErrorEnabled() )
				log.error("load:error");
		} 

		return false;
	}
	

	private static final File getParentFile(File file) {
		try {
			return new File(file.getParent());
		} catch( Error e ){
			if ( log.isErrorEnabled() )
				log.error( "getParentFile: error" );
			throw e;
		}
	}

	public static void main(String[] args) {
		log.debug("start");
		loadDll();
		log.debug("don");
	}

	/**
	 * flag false means t names an array type and the element class is returned; a missing class
	 * surfaces as NoClassDefFoundError, which fails static initialization.
	 */
	static Class classForName(String t, boolean flag) {
		Class class1;
		try {
			class1 = Class.forName(t);
			if (!flag)
				class1 = class1.getComponentType();
		} catch (ClassNotFoundException c) {
			String s = c.getMessage();
			throw new NoClassDefFoundError(s);
		}
		return class1;
	}
}
