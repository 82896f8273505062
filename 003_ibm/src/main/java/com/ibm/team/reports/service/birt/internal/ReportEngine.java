/*
 * Wraps a BIRT report engine for the reports service. Each instance builds an engine config with
 * its own resource locator and, when given a servlet context, a servlet platform context, then
 * exposes synchronized task creation and design opening. A one-time static init probes AWT
 * graphics and starts the BIRT platform before any engine is built. Static state shared by all
 * instances includes a lock, a Rhino ContextFactory installed as the global factory through
 * reflection, and a weak map caching generated class loaders per parent, which cleanup prunes by
 * age or reuse count.
 */
package com.ibm.team.reports.service.birt.internal;

import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.birt.internal.nls.Messages;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.GeneratedClassLoader;
import org.osgi.framework.Bundle;

public class ReportEngine {
	
	private static final Log LOG = LogFactory.getLog("com.ibm.team.reports");
	
	/**
	 * 900000 ms is 15 minutes, measured from when a record was created rather than when it was
	 * last used.
	 */
	private static final int CLASSLOADER_TIMEOUT = 900000; //15 mins
	/**
	 * A record's count starts at 0 and rises by one on each cache hit, so it is dropped by the
	 * first cleanup after its 10001st reuse.
	 */
	private static final int CLASSLOADER_MAX_COUNT = 10000; //10 thousand
	
	/**
	 * Read and set only under lock; it is set before Platform.startup, so a failed startup is
	 * logged but never retried.
	 */
	private static boolean inited = false;
	
	private static IResourceLocator defaultResourceLocator = new DefaultResourceLocator();
	private static ContextFactory contextFactory = new ReportsContextFactory();
	/**
	 * Keyed by the parent loader given to createClassLoader; weak keys let a parent that is no
	 * longer referenced be collected along with its entry.
	 */
	private static Map<ClassLoader, ClassLoaderRecord> classLoaders = 
		new WeakHashMap<ClassLoader, ClassLoaderRecord>();
	
	/**
	 * Shared monitor for inited, classLoaders and engine creation across all instances.
	 */
	private static Object lock = new Object();
	
	/**
	 * Null for instances built from a service and report; ResourceLocator consults it only when
	 * report is null.
	 */
	private final Bundle bundle;
	
	private final IInternalReportService service;
	private final IReportDescriptor report;
	private final IReportEngine engine;
	
	public ReportEngine(Bundle bundle, ServletContext servletContext)
	{
		this(bundle, null, null, servletContext);
	}
	
	public ReportEngine(IInternalReportService service,
			IReportDescriptor report, ServletContext servletContext)
	{
		this(null, service, report, servletContext);
	}
	
	private ReportEngine(Bundle bundle, IInternalReportService service,
			IReportDescriptor report, ServletContext servletContext)
	{
		this.bundle = bundle;
		this.service = service;
		this.report = report;
		
		// Must come first because the factory lookup below relies on Platform.startup having run.
		init();
		
		synchronized(lock)
		{
			EngineConfig config = createEngineConfig();
			config.setResourceLocator(new ResourceLocator());
			
			if(servletContext != null)
			{
				IPlatformContext context = new PlatformServletContext(servletContext);
				config.setPlatformContext(context);
			}
			
			final String factoryName = "org.eclipse.birt.report.engine.ReportEngineFactory";
			IReportEngineFactory factory = (IReportEngineFactory)Platform
				.createFactoryObject(factoryName);
			engine = factory.createReportEngine(config);
		}
		
		// Clears hasCustomGlobal and overwrites the static global field so Rhino's global factory
		// becomes contextFactory even when another global is already set; any reflection failure
		// is only logged and the engine is still usable.
		if(ContextFactory.getGlobal() != contextFactory)
		try
		{
			Class factoryClass = Class.forName("org.mozilla.javascript.ContextFactory");
			Field field = factoryClass
				.getDeclaredField("hasCustomGlobal");
			field.setAccessible(true);
			field.setBoolean(factoryClass, false);
			field = factoryClass
				.getDeclaredField("global");
			field.setAccessible(true);
			field.set(factoryClass, contextFactory);
		}
		catch(Exception e)
		{
			LOG.warn(e.getMessage(), e);
		}
	}
	
	public synchronized IGetParameterDefinitionTask 
		createGetParameterDefinitionTask(
			IReportRunnable reportRunnable, Enumeration<Locale> locales)
	{
		IGetParameterDefinitionTask task = 
			engine.createGetParameterDefinitionTask(reportRunnable);
		// Only the first locale of the enumeration is applied and one element is consumed; an
		// empty enumeration leaves the engine's default locale.
		if(locales.hasMoreElements())
		{
			task.setLocale(locales.nextElement());
		}
		return task;
	}
	
	public synchronized IRunAndRenderTask createRunAndRenderTask(
			IReportRunnable reportRunnable, Enumeration<Locale> locales)
	{
		IRunAndRenderTask task = engine.createRunAndRenderTask(reportRunnable);
		if(locales.hasMoreElements())
		{
			task.setLocale(locales.nextElement());
		}
		return task;
	}
	
	public synchronized IReportRunnable openReportDesign(InputStream reportStream)
		throws EngineException
	{
		return engine.openReportDesign(reportStream);
	}
	
	/**
	 * Undoes the constructor's swap by installing a fresh ContextFactory, but only while ours is
	 * still the global one.
	 */
	public static void restoreContextFactory()
	{
		if(ContextFactory.getGlobal() == contextFactory)
		try
		{
			Class factoryClass = Class.forName("org.mozilla.javascript.ContextFactory");
			Field field = factoryClass
				.getDeclaredField("hasCustomGlobal");
			field.setAccessible(true);
			field.setBoolean(factoryClass, false);
			field = factoryClass
				.getDeclaredField("global");
			field.setAccessible(true);
			field.set(factoryClass, new ContextFactory());
		}
		catch(Exception e)
		{
			LOG.warn(e.getMessage(), e);
		}
	}
	
	public static void cleanup()
	{
		synchronized(lock)
		{
			Set<ClassLoader> keys;
			// Iterates over a copy so removals inside the loop cannot break iteration of the weak
			// map, whose entries may also vanish between calls.
			keys = new HashSet<ClassLoader>(classLoaders.keySet());
			for(ClassLoader k : keys)
			{
				if(k == null) continue;
				ClassLoaderRecord rec = classLoaders.get(k);
				if(rec == null) continue;
				
				// A record is evicted when it has been reused too often or has lived too long;
				// either condition alone suffices.
				if(
					rec.count > CLASSLOADER_MAX_COUNT || 
					System.currentTimeMillis() - rec.time > 
						CLASSLOADER_TIMEOUT
				)
				classLoaders.remove(k);
			}
		}
	}

	/**
	 * Both the static monitor and lock guard the flag, so concurrent constructors run the startup
	 * at most once.
	 */
	private static synchronized void init()
	{
		synchronized(lock)
		{
			if(inited) return;
			inited = true;
		}
		
		try {
			// Drawing context creation on a 1x1 image forces AWT native loading here, so link
			// failures are logged at startup rather than during rendering.
			BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			bi.getGraphics();
		} 
		catch(UnsatisfiedLinkError e)
		{
			LOG.error(Messages.getString("ReportEngine.1"), e);
		}
		catch(Error e) 
		{
			LOG.error(Messages.getString("ReportEngine.2"), e);
		}
		
		EngineConfig config = createEngineConfig();
		try {
			Platform.startup(config);
		} catch (BirtException e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
    private static EngineConfig createEngineConfig()
    {
    	EngineConfig config = new EngineConfig();
        // Logging is turned off and no row limit is applied per query.
        config.setLogConfig(null, Level.OFF);
        config.setEngineHome("");
        config.setProperty("maxRowsPerQuery", Integer.MAX_VALUE);
        
        HTMLRenderOption renderOption = new HTMLRenderOption();
        renderOption.setActionHandler(new HTMLActionHandler());
        renderOption.setImageHandler(new HTMLServerImageHandler());
        config.getEmitterConfigs().put(
        	HTMLRenderOption.OUTPUT_FORMAT_HTML, renderOption);
        
        final String bundleId = "com.ibm.team.reports.service.birt";
		Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(bundleId);
		// Passing this loader as PARENT_CLASSLOADER in the app context makes the engine resolve
		// classes through the reports bundle.
		ReportsClassLoader loader = new ReportsClassLoader(bundle);
        HashMap contextMap = new HashMap();
        contextMap.put("PARENT_CLASSLOADER", loader);
        config.setAppContext(contextMap);
        
        return config;
    }
    
    private class ResourceLocator implements IResourceLocator {

		@SuppressWarnings("unchecked")
		public URL findResource(
			ModuleHandle moduleHandle, String fileName, int type, Map map)
		{
			// The extra map argument is ignored.
			return findResource(moduleHandle, fileName, type);
		}
    	
		public URL findResource(
			ModuleHandle moduleHandle, final String path, int type) 
		{
			URL url = defaultResourceLocator.findResource(moduleHandle, path, type);
			if(url != null) return url;
			
			// For type 1 lookups nothing is tried beyond the default locator.
			if(type == 1) return null;
    			
			if(report == null)
			{
				if(bundle == null) return null;
				
				// If the bundle lookup throws, control falls through to the URL step below instead
				// of returning.
				try {
					return FileLocator.find(bundle, new Path(path), null);
				} catch (Exception e1) { }
			}
    			
    		try {
				// Supplying a handler lets the unregistered jazzcontent scheme be constructed;
				// connect does nothing and reading the stream asks the service for the resource at
				// this path, wrapping repository errors as IOException.
				return new URL("jazzcontent", "", -1,						
					path, new URLStreamHandler()
				{

					@Override
					protected URLConnection openConnection(URL url)
						throws IOException
					{
						return new URLConnection(url)
						{
							@Override
							public void connect() throws IOException
							{
								// nothing
							}
							@Override
							public InputStream getInputStream() 
								throws IOException 
							{
								try {
									return service.openReportResource(
										report, path);
								} catch (TeamRepositoryException e) {
									throw new IOException(e.getMessage());
								}
							}
						};
					}
				});
				
			} catch (Exception e) { }    			
			    		
			// Reached only when building the URL above throws.
			return null;
		}

    }
    
    private static class ReportsContextFactory extends ContextFactory
    {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex)
		{
			// Dynamic scope is always reported on; every other feature keeps Rhino's default.
			if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE) {
			    return true;
			}
			return super.hasFeature(cx, featureIndex);
		}
		
		@Override
		protected void onContextCreated(Context cx) {
			if(null != cx) {
				// Level -1 runs scripts in interpreted mode; a null context is skipped entirely,
				// including the superclass hook.
				cx.setOptimizationLevel(-1);
				super.onContextCreated(cx);
			}
		}
		
		@Override
		protected GeneratedClassLoader createClassLoader(ClassLoader parent) {
			synchronized(lock)
			{
				// Calling cleanup here is allowed because the same thread already holds lock, so
				// stale records are evicted before the lookup.
				cleanup();
				
				// For example, the first call for a parent creates a loader with count 0, and the
				// next two calls return that same loader and raise count to 2.
				ClassLoaderRecord rec = classLoaders.get(parent);
				if(rec == null)
				{
					rec = new ClassLoaderRecord(super.createClassLoader(parent));
					classLoaders.put(parent, rec);
				}
				else
				{
					++rec.count;
				}
				return rec.classLoader;
			}
		}
    }
	
    private static class ClassLoaderRecord
    {
    	public final GeneratedClassLoader classLoader;
    	/**
    	 * Fixed at construction, so reuse never extends a record's lifetime.
    	 */
    	public final long time = System.currentTimeMillis();
    	public long count = 0;
    	
    	public ClassLoaderRecord(GeneratedClassLoader classLoader)
    	{
    		this.classLoader = classLoader;
    	}
    }
}
