package com.ibm.rdm.fronting.server.start;

import com.ibm.rdm.ui.application.ClientLauncher;

import java.io.File;
import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A stand-in of the application server's part for the converter application (the HTML and image
 * generation servlets): as the application server does, it runs their classes in an Eclipse
 * platform holding the client's plug-ins (started by the desktop client's launcher,
 * {@link ClientLauncher#startPlatform}, in a folder of the server's data folder) with the
 * converter application's plug-ins started, and gives them the server's settings folder as
 * JAZZ_HOME (they read rm/converter there) unless one is set. The platform starts when the first
 * servlet is initialized (on its first request); each request is handled with the servlet's class
 * loader as the thread's context class loader.
 */
final class ConverterHost {

	private static final String JAZZ_HOME = "JAZZ_HOME"; //$NON-NLS-1$
	private static final String SERVLET_CLASS = "servlet-class"; //$NON-NLS-1$

	/** The converter application's plug-ins: its servlets' and the HTML generation's. */
	private static final String[] APPLICATION_PLUGINS = { "com.ibm.rdm.web.htmlgen.servlet", //$NON-NLS-1$
			"com.ibm.rdm.web.htmlgen" }; //$NON-NLS-1$

	// one converter (and platform) per process: the container makes the servlets by class
	private static File conf;
	/**
	 * These are static, so a later constructor call replaces conf and dir for every mounted
	 * servlet. That only matters until the platform has started, because afterwards build is set
	 * and they are not read again.
	 */
	private static File dir;
	private static Bundle build;
	/** The first failure to start the platform: later requests fail with it and don't start it again. */
	private static Exception failure;

	ConverterHost(File conf, File dir) {
		ConverterHost.conf = conf;
		ConverterHost.dir = dir;
	}

	/** Serves the platform's servlet of the class at the paths. */
	void mount(ServletContextHandler handler, String servletClassName, String... paths) {
		ServletHolder holder = new ServletHolder(PlatformServlet.class);
		holder.setInitParameter(SERVLET_CLASS, servletClassName);
		for (String path : paths) {
			handler.addServlet(holder, path);
		}
	}

	/**
	 * Synchronized so that servlets initialized at the same time start the platform once; later
	 * calls only load a class.
	 */
	private static synchronized Class<?> loadClass(String className) throws Exception {
		if (failure != null) {
			throw new ServletException("The converter's platform did not start", failure); //$NON-NLS-1$
		}
		if (build == null) {
			try {
				// A JAZZ_HOME already set for the process takes precedence over the settings
				// folder.
				if (System.getProperty(JAZZ_HOME) == null) {
					System.setProperty(JAZZ_HOME, conf.getPath());
				}
				// the servlet interfaces are the container's, as in the application server
				System.setProperty("org.osgi.framework.bootdelegation", "javax.servlet,javax.servlet.*"); //$NON-NLS-1$ //$NON-NLS-2$
				// Boot delegation goes to the framework's parent loader, and "app" makes that the
				// application class loader, where the container's javax.servlet classes are.
				// Without it, the cast to Servlet in init would fail against a second copy of the
				// interface.
				System.setProperty("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
				// The properties above must be set before this call, since the framework reads
				// them at launch.
				BundleContext context = ClientLauncher.startPlatform(new File(dir, "configuration").toPath(), //$NON-NLS-1$
						new File(dir, "workspace").toPath()); //$NON-NLS-1$
				for (String plugin : APPLICATION_PLUGINS) {
					for (Bundle bundle : context.getBundles()) {
						if (plugin.equals(bundle.getSymbolicName())) {
							// A transient start is for this run only and is not recorded in the
							// configuration folder.
							bundle.start(Bundle.START_TRANSIENT);
						}
					}
				}
				// If several bundles share the name, the last one listed is used.
				for (Bundle bundle : context.getBundles()) {
					if (ClientLauncher.BUILD_BUNDLE.equals(bundle.getSymbolicName())) {
						build = bundle;
					}
				}
				if (build == null) {
					throw new ServletException("No bundle " + ClientLauncher.BUILD_BUNDLE + " in the converter's platform"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
				failure = e;
				throw e;
			}
		}
		// Servlet classes must be visible from the build bundle's class loader.
		return build.loadClass(className);
	}

	/**
	 * The platform's servlet of the class its init parameter names, made and initialized when the
	 * container initializes this.
	 */
	public static final class PlatformServlet extends GenericServlet {

		private static final long serialVersionUID = 1L;

		private transient Servlet servlet;

		@Override
		public void init(ServletConfig config) throws ServletException {
			super.init(config);
			String className = config.getInitParameter(SERVLET_CLASS);
			Thread thread = Thread.currentThread();
			ClassLoader loader = thread.getContextClassLoader();
			try {
				Class<?> servletClass = loadClass(className);
				// The context class loader is switched for code that looks up resources through it
				// while initializing. The finally block restores it even when loading or init
				// fails.
				thread.setContextClassLoader(servletClass.getClassLoader());
				Servlet instance = (Servlet) servletClass.getDeclaredConstructor().newInstance();
				instance.init(config);
				servlet = instance;
			} catch (ServletException e) {
				// ServletExceptions, including the stored start failure, pass through unchanged;
				// other exceptions are wrapped with the class name as the message.
				throw e;
			} catch (Exception e) {
				throw new ServletException(className, e);
			} finally {
				thread.setContextClassLoader(loader);
			}
		}

		@Override
		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
			Thread thread = Thread.currentThread();
			ClassLoader loader = thread.getContextClassLoader();
			thread.setContextClassLoader(servlet.getClass().getClassLoader());
			try {
				servlet.service(request, response);
			} finally {
				thread.setContextClassLoader(loader);
			}
		}

		@Override
		public void destroy() {
			// Null when init failed, so there is nothing to destroy.
			if (servlet != null) {
				servlet.destroy();
			}
		}
	}
}
