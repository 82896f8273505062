/*
 * Wraps a BIRT report engine for the reports service. Each instance creates its own engine, while
 * the BIRT platform is started once through the static init flag and stays running after engines
 * are destroyed. Resources are looked up first through BIRT's default locator, then in a bundle or
 * through the report service. The constructor also installs a custom Rhino ContextFactory as the
 * global factory by reflection. That factory runs scripts interpreted and caches generated class
 * loaders per parent, with a use count and creation time that cleanup checks. One static lock
 * guards engine creation and destruction, the init flag and the class-loader cache.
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
    private final static Log LOG = LogFactory.getLog("com.ibm.team.reports"); //$NON-NLS-1$
    // Force recycling of report class loaders ever 15 minutes
    private static final int CLASSLOADER_TIMEOUT = 900000;
    // Force recycling of report class loaders every 10K uses
    private static final int CLASSLOADER_MAX_COUNT = 10000;

    /**
     * Set once and never reset, not even by close or restoreContextFactory. Platform startup is
     * therefore attempted at most once.
     */
    private static boolean inited = false;
    private static IResourceLocator defaultResourceLocator = new DefaultResourceLocator();
    private static ContextFactory contextFactory = new ReportsContextFactory();
    /**
     * Keyed weakly by the parent class loader passed to createClassLoader. Entries are also
     * dropped explicitly by cleanup.
     */
    private static Map<ClassLoader, ClassLoaderRecord> classLoaders = new WeakHashMap<ClassLoader, ClassLoaderRecord>();
    /**
     * One monitor shared by init, engine creation, close, cleanup and createClassLoader.
     */
    private static Object lock = new Object();

    /**
     * The first public constructor sets only bundle; the second sets only service and report.
     * ResourceLocator uses a null report to choose the bundle path.
     */
    private final Bundle bundle;
    private final IInternalReportService service;
    private final IReportDescriptor report;
    private final IReportEngine engine;

    public ReportEngine(Bundle defaultBundle, ServletContext servletContext) {
        this(defaultBundle, null, null, servletContext);
    }

    public ReportEngine(IInternalReportService service, IReportDescriptor report, ServletContext servletContext) {
        this(null, service, report, servletContext);
    }

    /**
     * init runs first, so the platform is started before the engine factory is looked up. The
     * global Rhino factory is checked on every construction, so it is installed again after
     * restoreContextFactory or after any other code replaced it.
     */
    private ReportEngine(Bundle defaultBundle, IInternalReportService service, IReportDescriptor report, ServletContext servletContext) {
        this.bundle = defaultBundle;
        this.service = service;
        this.report = report;
        init();
        synchronized (lock) {
            EngineConfig config = createEngineConfig();
            config.setResourceLocator(new ResourceLocator());
            if (servletContext != null) {
                config.setPlatformContext(new PlatformServletContext(servletContext));
            }

            IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
            engine = factory.createReportEngine(config);
        }
        // The hasCustomGlobal flag is cleared before the global field is written directly. Both
        // fields are static, so the object passed to setBoolean and set is ignored. Any reflection
        // failure is only logged, and the previous global stays in place.
        if (ContextFactory.getGlobal() != contextFactory) {
            try {
                Class<ContextFactory> cls = (Class<ContextFactory>) Class.forName("org.mozilla.javascript.ContextFactory"); //$NON-NLS-1$
                Field field = cls.getDeclaredField("hasCustomGlobal"); //$NON-NLS-1$
                field.setAccessible(true);
                field.setBoolean(cls, false);
                field = cls.getDeclaredField("global"); //$NON-NLS-1$
                field.setAccessible(true);
                field.set(cls, contextFactory);
            } catch (Exception ex) {
                LOG.warn(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Only the first locale of the enumeration is used, and an empty enumeration leaves the task's
     * default locale. These task methods synchronize on the instance, not on the shared lock.
     */
    public synchronized IGetParameterDefinitionTask createGetParameterDefinitionTask(IReportRunnable runnable, Enumeration<Locale> locales) {
        IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(runnable);
        if (locales.hasMoreElements()) {
            task.setLocale(locales.nextElement());
        }
        return task;
    }

    public synchronized IRunAndRenderTask createRunAndRenderTask(IReportRunnable runnable, Enumeration<Locale> locales) {
        IRunAndRenderTask task = engine.createRunAndRenderTask(runnable);
        if (locales.hasMoreElements()) {
            task.setLocale(locales.nextElement());
        }
        return task;
    }

    public synchronized IReportRunnable openReportDesign(InputStream is) throws EngineException {
        return engine.openReportDesign(is);
    }

    /**
     * Only this instance's engine is destroyed, and failures are logged rather than rethrown. The
     * init flag and the global context factory are left unchanged.
     */
    public void close() {
        synchronized (lock) {
            try {
                // The platform stays running; only the engine is destroyed
                engine.destroy();
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Restore the global ContextFactory to a new default instance if it is
     * still the reports context factory.
     * <p>
     * Restarting BIRT engine instances after calling this method installs the
     * reports context factory again.
     */
    public static void restoreContextFactory() {
        if (ContextFactory.getGlobal() == contextFactory) {
            try {
                Class<ContextFactory> cls = (Class<ContextFactory>) Class.forName("org.mozilla.javascript.ContextFactory"); //$NON-NLS-1$
                Field filed = cls.getDeclaredField("hasCustomGlobal"); //$NON-NLS-1$
                filed.setAccessible(true);
                filed.setBoolean(cls, false);
                filed = cls.getDeclaredField("global"); //$NON-NLS-1$
                filed.setAccessible(true);
                // The replacement is a new default ContextFactory, not whatever was global before
                // the reports factory.
                filed.set(cls, new ContextFactory());
            } catch (Exception ex) {
                LOG.warn(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Periodically called to dump any ClassLoaders we have cached for compiled
     * JavaScript that are too old or have been used too often.
     */
    @SuppressWarnings("javadoc")
    public static void cleanup() {
        synchronized (lock) {
            // Iterates over a copy of the keys, so removing entries inside the loop does not
            // disturb the iteration.
            Set<ClassLoader> keys = new HashSet<ClassLoader>(classLoaders.keySet());
            for (ClassLoader classLoader : keys) {
                if (classLoader != null) {
                    ClassLoaderRecord rec = classLoaders.get(classLoader);
                    if (rec != null) {
                        // An entry is dropped once its count exceeds 10,000 or it is more than
                        // 900,000 ms (15 minutes) old. A record created with count 0 is removed on
                        // the request where cleanup sees count 10,001, and that same request
                        // creates a new loader.
                        if (rec.count > CLASSLOADER_MAX_COUNT || System.currentTimeMillis() - rec.time > CLASSLOADER_TIMEOUT) {
                            classLoaders.remove(classLoader);
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is set before any startup work, so a failed startup is never retried. Later calls
     * return at once.
     */
    private static synchronized void init() {
        synchronized (lock) {
            if (inited) {
                return;
            }
            inited = true;
        }
        try {
            // Obtaining the graphics of a 1x1 image loads AWT graphics support here. An
            // UnsatisfiedLinkError or any other Error is logged, and startup continues.
            BufferedImage bimg = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
            bimg.getGraphics();
        } catch (UnsatisfiedLinkError ule) {
            LOG.error(Messages.getString("ReportEngine.1"), ule); //$NON-NLS-1$
        } catch (Error er) {
            LOG.error(Messages.getString("ReportEngine.2"), er); //$NON-NLS-1$
        }
        EngineConfig config = createEngineConfig();
        try {
            // A BirtException is only logged. Engine creation in the constructor still goes ahead
            // afterwards.
            Platform.startup(config);
        } catch (BirtException ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a new config on each call. It is used once for platform startup and again for each
     * engine.
     */
    private static EngineConfig createEngineConfig() {
        EngineConfig config = new EngineConfig();
        // Engine logging is turned off
        config.setLogConfig(null, Level.OFF);
        config.setEngineHome("");
        // Do not limit the number of rows returned per query
        config.setProperty("maxRowsPerQuery", Integer.MAX_VALUE); //$NON-NLS-1$
        HTMLRenderOption ro = new HTMLRenderOption();
        ro.setActionHandler(new HTMLActionHandler());
        ro.setImageHandler(new HTMLServerImageHandler());
        config.getEmitterConfigs().put("html", ro); //$NON-NLS-1$
        // Each config gets its own ReportsClassLoader over the reports BIRT bundle, passed to BIRT
        // through the PARENT_CLASSLOADER app-context entry.
        Bundle birtBundle = org.eclipse.core.runtime.Platform.getBundle("com.ibm.team.reports.service.birt"); //$NON-NLS-1$
        ReportsClassLoader emitterClassLoader = new ReportsClassLoader(birtBundle);
        HashMap<String, ClassLoader> appContext = new HashMap<String, ClassLoader>();
        appContext.put("PARENT_CLASSLOADER", emitterClassLoader); //$NON-NLS-1$
        config.setAppContext(appContext);
        return config;
    }

    /**
     * A non-static inner class, so it reads the enclosing instance's bundle, report and service.
     */
    private class ResourceLocator implements IResourceLocator {

        @Override
        public URL findResource(ModuleHandle moduleHandler, String path, int type, @SuppressWarnings("rawtypes") Map appContext) {
            return findResource(moduleHandler, path, type);
        }

        @Override
        public URL findResource(ModuleHandle moduleHandler, final String path, int type) {
            // The default locator always gets the first try, and any non-null URL it finds is
            // returned unchanged.
            URL url = defaultResourceLocator.findResource(moduleHandler, path, type);
            if (url != null) {
                return url;
            }
            // For type 1, the lookup stops after the default locator.
            if (type == 1) {
                return null;
            }
            // With no report and no bundle, the result is null. With a bundle, FileLocator's
            // result is returned, and that result can itself be null.
            if (report == null) {
                if (bundle == null) {
                    return null;
                }
                try {
                    return FileLocator.find(bundle, new Path(path), null);
                } catch (Exception ex) {
                    // Ignore
                }
            }
            try {
                // Builds a URL with its own stream handler, so the protocol name needs no
                // registered handler. Nothing is fetched until getInputStream. That call asks the
                // service for the report resource at the captured path and turns a
                // TeamRepositoryException into an IOException carrying its message.
                return new URL("jazzcontent", "", -1, path, new URLStreamHandler(){ //$NON-NLS-1$ //$NON-NLS-2$

                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URLConnection(url) {

                            @Override
                            public void connect() throws IOException {
                            }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                try {
                                    return service.openReportResource(report, path);
                                } catch (TeamRepositoryException ex) {
                                    throw new IOException(ex.getMessage());
                                }
                            }
                        };
                    }
                });
            } catch (Exception ex) {
                // If the URL cannot be constructed, the resource is reported as not found.
                return null;
            }
        }
    }

    /**
     * Context factory that enables feature 7, runs every context with
     * optimization level -1 (interpreted, no generated byte-code) and caches
     * the generated class loaders per parent class loader.
     */
    private static class ReportsContextFactory extends ContextFactory {

        @Override
        protected boolean hasFeature(Context cx, int featureIndex) {
            if (featureIndex == 7) {
                return true;
            }
            // Every feature other than the one overridden above keeps Rhino's default answer.
            return super.hasFeature(cx, featureIndex);
        }

        @Override
        protected void onContextCreated(Context cx) {
            // A null context is skipped entirely, including the superclass notification.
            if (cx != null) {
                cx.setOptimizationLevel(-1);
                super.onContextCreated(cx);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected GeneratedClassLoader createClassLoader(ClassLoader parent) {
            // Cleanup runs on every request under the same lock, which this thread can re-enter.
            // An expired record is therefore removed and replaced within this single call.
            synchronized (lock) {
                // Run the cleanup routine if it is due.
                cleanup();

                // The first request for a parent creates a record with count 0. Each later request
                // increments the count, so the n-th request leaves the count at n - 1 until
                // cleanup replaces the record.
                ClassLoaderRecord rec = classLoaders.get(parent);
                if (rec == null) {
                    rec = new ClassLoaderRecord(super.createClassLoader(parent));
                    classLoaders.put(parent, rec);
                } else {
                    rec.count++;
                }
                return rec.classLoader;
            }
        }
    }

    /**
     * Internal cached ClassLoader contained with a timestamp and count of number of times used
     * for time / use based expiration.
     */
    private static class ClassLoaderRecord {
        @SuppressWarnings("deprecation")
        public final GeneratedClassLoader classLoader;
        /**
         * Holds the creation time, not the last use, so the age limit in cleanup counts from when
         * the loader was created.
         */
        public final long time;
        public long count;

        @SuppressWarnings("deprecation")
        public ClassLoaderRecord(GeneratedClassLoader classLoader) {
            this.time = System.currentTimeMillis();
            this.count = 0;
            this.classLoader = classLoader;
        }
    }
}
