/*
 * Compiles JSP pages with the Jasper compiler outside a servlet container and returns page
 * instances ready to initialize. The class serves as its own Jasper options object and answers
 * mostly with fixed defaults. The no-argument constructor builds a servlet context rooted at the
 * system temp directory, after wiping and recreating the package subdirectory that holds the
 * generated classes. compileJsp first tries the original context class loader. If that fails, it
 * compiles the page under a class loader over the context's resource URLs and then restores the
 * thread's loader.
 */
package com.ibm.rdm.fronting.server.compact.internal.jsp;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspConfig;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.TagPluginManager;
import org.apache.jasper.compiler.TldLocationsCache;
import org.apache.jasper.runtime.HttpJspBase;

class JspCompiler implements Options {

	private LocalEnvironmentServletContext servletContext;
	private JspRuntimeContext jspRuntimeContext;
	private JspConfig jspConfig;
	private TldLocationsCache tldLocationsCache;
	/**
	 * Java package of the generated page classes; it is also the subdirectory created under the
	 * temp directory.
	 */
	public static final String TARGET_PACKAGE_NAME = "rrsjsp";

	/**
	 * Deletes children first because File.delete fails on a non-empty directory; the result
	 * reports only whether the given file itself was removed.
	 */
	private static boolean delete(File tempFile) {
		if (tempFile.isDirectory()) {
			for (String child : tempFile.list()) {
				File childFile = new File(tempFile + File.separator + child);
				JspCompiler.delete(childFile);
			}
		}
		boolean deleted = tempFile.delete();
		if (!deleted) {
			return false;
		}
		return true;
	}

	public JspCompiler() {
		this(createLocalEnvironmentServletContext());
	}
	
	/**
	 * Gives each run an empty package directory, so no old generated classes remain. Any failure,
	 * checked or not, is rethrown as a RuntimeException. The resource list starts empty, and the
	 * context adds the temp directory URL to it itself.
	 */
	private static LocalEnvironmentServletContext createLocalEnvironmentServletContext() {
		try {
			File tempDir = new File(System.getProperty("java.io.tmpdir"));
			File packageDir = new File(tempDir + "/" + TARGET_PACKAGE_NAME.replace(".", "/"));
			if (packageDir.exists()) {
				if (!JspCompiler.delete(packageDir)) {
					throw new RuntimeException("Could not delete directory: " + packageDir );
				}
			}
			if (!packageDir.mkdirs()) {
				throw new RuntimeException("Could not make directory: " + packageDir );
			}
			URI contextRoot = tempDir.toURI();
			URL contextRootUrl = contextRoot.toURL();
			List<URL> additionalResourceURLS = new ArrayList<URL>();
			return new LocalEnvironmentServletContext(new PrintWriter(System.out), contextRootUrl, additionalResourceURLS, tempDir);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Order matters: the TLD cache, runtime context and JSP config all need the servlet context,
	 * and the runtime context receives this object as its options. A failed TLD scan is only
	 * printed, which leaves the cache null.
	 */
	public JspCompiler(LocalEnvironmentServletContext servletContext) {
		this.servletContext = servletContext;
		try{
		tldLocationsCache = new TldLocationsCache(servletContext, true);
		}catch(Exception me){
			me.printStackTrace();
		}
		// Installs an empty URLClassLoader child of the current loader as the calling thread's
		// context loader; it stays in place after the constructor returns.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{}, Thread.currentThread().getContextClassLoader()));
		jspRuntimeContext = new JspRuntimeContext(servletContext, this);		
		jspConfig = new JspConfig(servletContext);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}


	@SuppressWarnings("deprecation")
	public HttpJspBase compileJsp(final String jspUri) throws Exception {

		// Starts from the JVM class path; the resource directories are appended only when
		// compilation is needed.
		String classPath = System.getProperty("java.class.path");

		// Saved so the finally block can put it back after compiling under another loader.
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

		Class<?> loadedClass = null;

		// Passes this object as the compiler options, together with the shared runtime context.
		final JspCompilationContext clctxt = new JspCompilationContext(jspUri, false, this, servletContext, null,
				jspRuntimeContext) {
			@Override
			public URL getResource(String res) throws MalformedURLException {
				// the JSP itself is resolved directly as a URL
				return jspUri.equals(res) ? new URL(res) : super.getResource(res);
			}
		};
		// Generated sources and classes then go into the rrsjsp subdirectory of the scratch
		// directory, which is the temp directory.
		clctxt.setServletPackageName(TARGET_PACKAGE_NAME);

		String generatedPackageName = clctxt.getServletPackageName();

		// Jasper derives the class name from the page file name, so ".../artifact.jsp" yields
		// artifact_jsp and the full name rrsjsp.artifact_jsp.
		String generatedClassName = clctxt.getServletClassName();

		String fullyQualifiedClassName = generatedPackageName + "." + generatedClassName;

		try {
			// A class the original loader can supply is used as is; any failure to load falls
			// through to compiling.
			loadedClass = originalClassLoader.loadClass(fullyQualifiedClassName + "GMT");
		} catch (Exception e) {
			try {
				// The compiled class is loaded by a new loader over the context's resource URLs,
				// which include the temp directory root that holds the rrsjsp package. Its parent
				// is this class's loader, so Jasper runtime classes resolve.
				URL[] classURLS = servletContext.getResourceURLS().toArray(new URL[] {});
				URLClassLoader compilationClassLoader = new URLClassLoader(classURLS, this.getClass().getClassLoader());
                
				// The same URLs become class-path entries for compilation; new File(URI) accepts
				// only file URLs, such as the temp directory.
				for (URL url : servletContext.getResourceURLS()) {
					classPath += File.pathSeparator + new File(url.toURI());
				}

				// The compilation loader is the thread's context loader only while compiling;
				// finally restores the original even if compile throws.
				Thread.currentThread().setContextClassLoader(compilationClassLoader);
				clctxt.setClassLoader(compilationClassLoader);
				clctxt.setClassPath(classPath);
				org.apache.jasper.compiler.Compiler clc = clctxt.createCompiler();
				clc.compile(true, true);
				loadedClass = compilationClassLoader.loadClass(fullyQualifiedClassName);
			} finally {
				if (originalClassLoader != null) {
					Thread.currentThread().setContextClassLoader(originalClassLoader);
				}
			}
		}

		// Each call creates a new instance that is not yet initialized; JspRenderer calls init on
		// it before serving.
		return (HttpJspBase)loadedClass.newInstance();
	}

	public boolean genStringAsCharArray() {
		return false;
	}

	public Map getCache() {
		return null;
	}

	public int getCheckInterval() {
		return 0;
	}

	public boolean getClassDebugInfo() {
		return false;
	}

	/**
	 * The class path is set on each compilation context in compileJsp instead.
	 */
	public String getClassPath() {
		return null;
	}

	public String getCompiler() {
		return null;
	}

	public String getCompilerSourceVM() {
		return null;
	}

	public String getCompilerTargetVM() {
		return null;
	}

	public boolean getDevelopment() {
		return false;
	}

	public boolean getErrorOnUseBeanInvalidClassAttribute() {
		return false;
	}

	public boolean getFork() {
		return false;
	}

	public String getIeClassId() {
		return null;
	}

	/**
	 * Encoding of the generated Java source.
	 */
	public String getJavaEncoding() {
		return "UTF8";
	}

	public JspConfig getJspConfig() {
		return jspConfig;
	}

	/**
	 * Keeps the generated .java sources in the scratch directory alongside the classes.
	 */
	public boolean getKeepGenerated() {
		return true;
	}

	public boolean getMappedFile() {
		return false;
	}

	public int getModificationTestInterval() {
		return 0;
	}

	/**
	 * The temp directory root, so output lands under its rrsjsp package subdirectory.
	 */
	public File getScratchDir() {
		return servletContext.getTempDir();	
	}

	public boolean getSendErrorToClient() {
		return false;
	}

	/**
	 * Builds a new plugin manager on each call, over the same servlet context.
	 */
	public TagPluginManager getTagPluginManager() {
		return new TagPluginManager(servletContext);
	}

	/**
	 * Null if the TLD scan failed in the constructor.
	 */
	public TldLocationsCache getTldLocationsCache() {
		return tldLocationsCache;
	}

	public boolean getTrimSpaces() {
		return false;
	}

	public boolean isCaching() {
		return false;
	}

	public boolean isPoolingEnabled() {
		return false;
	}

	public boolean isSmapDumped() {
		return false;
	}

	public boolean isSmapSuppressed() {
		return false;
	}

	public boolean isXpoweredBy() {
		return false;
	}

}
