package com.ibm.team.repository.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.PropertyFileConfigurationService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the team server on this machine, doing the host's part and no more: an OSGi framework
 * (Equinox) whose bundles all load their classes from this class path (boot delegation to the
 * application class loader, so each class exists once), with the extension registry and the
 * runtime bundles of the class path and a bundle for each plug-in the build ships as
 * {@code plugins/<id>/META-INF/MANIFEST.MF} (with its {@code plugin.xml}); the plug-ins are started,
 * which runs their activators (the repository service's registers the extension registry readers
 * and the service manager); then an embedded servlet container serves the {@link TeamServerServlet}
 * under the context path, so a service answers at
 * {@code http://localhost:<port><context>/service/<service interface>/...}.
 * <p>
 * System properties: {@code team.server.port} (9080), {@code team.server.context} ("/server"),
 * {@code team.server.properties} (the configuration, see {@link #createConfiguration(Path)}),
 * {@code team.server.dir} (the working folder: framework storage, configuration, database;
 * "team-server" in the current folder), {@code team.server.users} (the container's realm file of
 * users, see {@link #createSecurity(String)}).
 */
public final class TeamServerLauncher {

    /** The runtime bundles of the class path the plug-ins' code needs (registry, Platform). */
    private static final List<String> PLATFORM_BUNDLES = Arrays.asList(
            "org.eclipse.equinox.common", //$NON-NLS-1$
            "org.eclipse.core.jobs", //$NON-NLS-1$
            "org.eclipse.equinox.registry", //$NON-NLS-1$
            "org.osgi.service.prefs", //$NON-NLS-1$
            "org.eclipse.equinox.preferences", //$NON-NLS-1$
            "org.eclipse.core.contenttype", //$NON-NLS-1$
            "org.osgi.service.event", //$NON-NLS-1$
            "org.eclipse.equinox.app", //$NON-NLS-1$
            "org.eclipse.core.runtime", //$NON-NLS-1$
            "org.eclipse.emf.common", //$NON-NLS-1$
            "org.eclipse.emf.ecore", //$NON-NLS-1$
            "org.eclipse.emf.ecore.xmi"); //$NON-NLS-1$

    private static final String PLUGINS_FOLDER = "plugins"; //$NON-NLS-1$

    /** The team server's plug-ins (the build's class path also holds the desktop client's, which leaves these out). */
    public static final String PLUGIN_PREFIX = "com.ibm.team."; //$NON-NLS-1$

    /** The bundles installed from the class path's jars, by jar path; the plug-ins, by id. */
    private static final Map<String, Bundle> JAR_BUNDLES = new HashMap<String, Bundle>();
    /**
     * Both maps are guarded by the lock of JAR_BUNDLES.
     */
    private static final Map<String, Bundle> PLUGIN_BUNDLES = new HashMap<String, Bundle>();

    /**
     * Tells the bundle of a class loaded from the class path (all are: the framework delegates
     * every class load to it), for {@code FrameworkUtil.getBundle}: the bundle installed from the
     * class's jar, else the plug-in whose id is the longest prefix of the class's package.
     * Registered in {@code META-INF/services}; it knows no bundle when this launcher has not run.
     */
    public static final class ClassBundles implements FrameworkUtilHelper {

        @Override
        public Optional<Bundle> getBundle(Class<?> type) {
            synchronized (JAR_BUNDLES) {
                // Empty maps mean the launcher hasn't started or has stopped, so no bundle is
                // reported.
                if (JAR_BUNDLES.isEmpty() && PLUGIN_BUNDLES.isEmpty()) {
                    return Optional.empty();
                }
                try {
                    java.security.CodeSource source = type.getProtectionDomain().getCodeSource();
                    if (source != null && source.getLocation() != null) {
                        // Keys are the absolute path strings put in startFramework, so the code
                        // source must resolve to the same string.
                        Bundle bundle = JAR_BUNDLES.get(Paths.get(source.getLocation().toURI()).toString());
                        if (bundle != null) {
                            return Optional.of(bundle);
                        }
                    }
                } catch (Exception e) {
                    // not a file location: look at the package
                }
                String name = type.getPackage() == null ? "" : type.getPackage().getName(); //$NON-NLS-1$
                Bundle best = null;
                for (Map.Entry<String, Bundle> plugin : PLUGIN_BUNDLES.entrySet()) {
                    String id = plugin.getKey();
                    // The longest prefix wins. Example: with plug-ins com.ibm.team.a and
                    // com.ibm.team.a.b, package com.ibm.team.a.b.c maps to the second; the '.'
                    // keeps com.ibm.team.ab from matching com.ibm.team.a.
                    if ((name.equals(id) || name.startsWith(id + '.')) && (best == null || id.length() > best.getSymbolicName().length())) {
                        best = plugin.getValue();
                    }
                }
                return Optional.ofNullable(best);
            }
        }
    }

    /** The system property that makes the server configuration-aware (read by SimpleServerDescription). */
    private static final String CONFIGURATION_AWARE = "com.ibm.team.repository.service.internal.configurationAware"; //$NON-NLS-1$

    private TeamServerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("team.server.port", 9080).intValue(); //$NON-NLS-1$
        String contextPath = System.getProperty("team.server.context", "/server"); //$NON-NLS-1$ //$NON-NLS-2$
        Path dir = Paths.get(System.getProperty("team.server.dir", "team-server")).toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
        // Logging is set up here only when no log4j configuration is given: to the console, at
        // WARN.
        if (System.getProperty("log4j.configuration") == null) { //$NON-NLS-1$
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        Server server = start(port, contextPath, dir, System.getProperty("team.server.users")); //$NON-NLS-1$
        // Stopping at JVM exit closes the framework and with it the database, which H2 is told not
        // to close by itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop(server);
            } catch (Exception e) {
                // the JVM ends anyway
            }
        }));
        System.out.println("Team server serving at http://localhost:" + port + contextPath + "/service/"); //$NON-NLS-1$ //$NON-NLS-2$
        // Blocks the main thread until the server stops.
        server.join();
    }

    /**
     * Starts the framework (creating the repository's tables when the database has none) and the
     * servlet in a started Jetty server.
     *
     * @param port the port, 0 for a free one (the server's connector tells which)
     * @param usersFile the realm file of the users, or null (nobody can sign in)
     */
    public static Server start(int port, String contextPath, Path dir, String usersFile) throws Exception {
        Files.createDirectories(dir);
        // configurations (streams, baselines) are made on a configuration-aware server only; the database created on
        // the first start carries the marker (SimpleServerDescription reads the switch, -D...=false turns it off)
        if (System.getProperty(CONFIGURATION_AWARE) == null) {
            System.setProperty(CONFIGURATION_AWARE, "true"); //$NON-NLS-1$
        }
        // The framework must be running before createDatabase, which waits for services the
        // plug-ins register.
        Framework framework = startFramework(dir);
        createDatabase();

        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setContextPath(contextPath);
        context.setSecurityHandler(createSecurity(usersFile));
        ServletHolder holder = new ServletHolder(new TeamServerServlet());
        // Init order 1 makes the servlet initialise when the context starts, not at the first
        // request.
        holder.setInitOrder(1);
        // Every path under the context goes to the servlet, including authenticated/ and secure/.
        context.addServlet(holder, "/*"); //$NON-NLS-1$
        server.setHandler(context);
        // stop reads the framework back from this attribute.
        server.setAttribute(Framework.class.getName(), framework);
        server.start();
        return server;
    }

    /**
     * Stops the server and its framework; the class path's classes then belong to no bundle again.
     * A plug-in stops before the plug-ins it requires (the repository service's activator ends the
     * services manager the others' extension services leave), and the repository's connections
     * close with the framework, which closes the database (H2 does not close it at exit).
     */
    public static void stop(Server server) throws Exception {
        // The server stops first, so no request runs while the plug-ins stop.
        server.stop();
        Framework framework = (Framework) server.getAttribute(Framework.class.getName());
        List<Bundle> plugins;
        synchronized (JAR_BUNDLES) {
            plugins = new ArrayList<Bundle>(PLUGIN_BUNDLES.values());
        }
        // One set across all plug-ins, so each bundle is stopped once.
        Set<Bundle> stopped = new HashSet<Bundle>();
        for (Bundle plugin : plugins) {
            stopAfterRequirers(plugin, stopped);
        }
        framework.stop();
        // Waits at most 30 seconds; the outcome is not checked.
        framework.waitForStop(30000);
        // Cleared only after the framework stopped, so classes map to bundles while bundles are
        // still stopping.
        synchronized (JAR_BUNDLES) {
            JAR_BUNDLES.clear();
            PLUGIN_BUNDLES.clear();
        }
    }

    /** Stops the bundle once the bundles wired to it have stopped. */
    private static void stopAfterRequirers(Bundle bundle, Set<Bundle> stopped) throws BundleException {
        // Marked before recursing, so a cycle of wires ends.
        if (!stopped.add(bundle)) {
            return;
        }
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring != null) {
            // A null namespace yields the provided wires of every namespace.
            for (BundleWire wire : wiring.getProvidedWires(null)) {
                stopAfterRequirers(wire.getRequirer().getBundle(), stopped);
            }
        }
        // STOP_TRANSIENT leaves the bundle's persistent autostart setting unchanged.
        bundle.stop(Bundle.STOP_TRANSIENT);
    }

    /**
     * The container's authentication, as the servlet expects of its host: the paths under
     * {@code authenticated/} (probed by the servlet to learn the authentication method) and
     * {@code secure/} need a signed-in user (HTTP basic); elsewhere a request's credentials, when
     * given, are checked on first use. Users, passwords and roles (the permission groups) come
     * from the realm file (Jetty's form "user: password, role, ..."); without one nobody can sign
     * in.
     */
    private static ConstraintSecurityHandler createSecurity(String usersFile) {
        HashLoginService users = new HashLoginService("team"); //$NON-NLS-1$
        if (usersFile != null) {
            users.setConfig(usersFile);
        } else {
            // An empty store: every sign-in fails, so the guarded paths can't be reached.
            users.setUserStore(new UserStore());
        }
        // ANY_AUTH admits any signed-in user, whatever the roles.
        Constraint signedIn = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
        signedIn.setAuthenticate(true);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        for (String path : new String[] { "/authenticated/*", "/secure/*" }) { //$NON-NLS-1$ //$NON-NLS-2$
            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(path);
            mapping.setConstraint(signedIn);
            security.addConstraintMapping(mapping);
        }
        security.setAuthenticator(new BasicAuthenticator());
        // basic authentication signs the user in again on every request: the session (whose id the
        // servlet's forgery check expects back in X-Jazz-CSRF-Prevent) stays the same
        security.setSessionRenewedOnAuthentication(false);
        security.setLoginService(users);
        return security;
    }

    private static Framework startFramework(Path dir) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString()); //$NON-NLS-1$
        // Storage is cleared the first time this framework instance initialises, so bundles left
        // from an earlier run are not reinstalled.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Every package is delegated to the parent loader, so each class is loaded once and shared
        // by bundles and launcher.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*"); //$NON-NLS-1$
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        config.put("osgi.instance.area", dir.resolve("instance").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
        // The first FrameworkFactory found is used; with none on the class path next() throws.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();

        List<Bundle> platform = new ArrayList<Bundle>();
        Map<String, String> jars = findPlatformJars();
        for (String name : PLATFORM_BUNDLES) {
            String jar = jars.get(name);
            if (jar == null) {
                throw new IllegalStateException("Bundle " + name + " is not on the class path"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A reference: location installs the jar where it lies, without a copy in storage.
            Bundle bundle = context.installBundle("reference:" + new File(jar).toURI()); //$NON-NLS-1$
            platform.add(bundle);
            synchronized (JAR_BUNDLES) {
                JAR_BUNDLES.put(Paths.get(jar).toAbsolutePath().toString(), bundle);
            }
        }
        List<Bundle> plugins = new ArrayList<Bundle>();
        for (File plugin : findPlugins()) {
            Bundle bundle = context.installBundle("reference:" + plugin.toURI()); //$NON-NLS-1$
            plugins.add(bundle);
            synchronized (JAR_BUNDLES) {
                PLUGIN_BUNDLES.put(bundle.getSymbolicName(), bundle);
            }
        }
        List<Bundle> all = new ArrayList<Bundle>(platform);
        all.addAll(plugins);
        // Resolved together before any start, so plug-ins wire to the platform bundles installed
        // above.
        context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(all);
        for (Bundle bundle : platform) {
            bundle.start();
        }
        // Registered before any plug-in starts, so it is there when their activators look for it.
        context.registerService(IConfigurationPropertiesService.class, createConfiguration(dir), null);
        // Plug-ins without an activator first: their contexts must exist when the activators' registries use them.
        for (Bundle bundle : plugins) {
            if (bundle.getHeaders("").get(Constants.BUNDLE_ACTIVATOR) == null) { //$NON-NLS-1$
                // start logs a failure instead of throwing, so one failing plug-in leaves the
                // others starting.
                start(bundle);
            }
        }
        for (Bundle bundle : plugins) {
            if (bundle.getHeaders("").get(Constants.BUNDLE_ACTIVATOR) != null) { //$NON-NLS-1$
                start(bundle);
            }
        }
        return framework;
    }

    /**
     * The server's configuration properties (the host's service the repository reads its
     * configuration from): the file named by {@code team.server.properties}, else
     * {@code teamserver.properties} of the working folder, made on the first start with the
     * repository on an H2 database in the working folder.
     */
    private static IConfigurationPropertiesService createConfiguration(Path dir) throws IOException {
        String name = System.getProperty("team.server.properties"); //$NON-NLS-1$
        Path file = name != null ? Paths.get(name).toAbsolutePath() : dir.resolve("teamserver.properties"); //$NON-NLS-1$
        // Only the default file is generated; a file named by the property is never written.
        if (name == null && !Files.exists(file)) {
            // Backslashes become slashes because a properties file reads a backslash as an escape.
            String location = dir.resolve("db").resolve("repository").toString().replace('\\', '/'); //$NON-NLS-1$ //$NON-NLS-2$
            Files.write(file, Arrays.asList(
                    "com.ibm.team.repository.db.vendor=h2", //$NON-NLS-1$
                    "com.ibm.team.repository.db.type=JDBC", //$NON-NLS-1$
                    // the launcher's stop closes it, after the framework (H2's exit hook would close it before)
                    "com.ibm.team.repository.db.jdbc.location=" + location + ";DB_CLOSE_ON_EXIT=FALSE", //$NON-NLS-1$ //$NON-NLS-2$
                    "com.ibm.team.repository.db.jdbc.pool.size=32", //$NON-NLS-1$
                    "com.ibm.team.repository.db.jdbc.pool.wait=10000", //$NON-NLS-1$
                    "com.ibm.team.repository.db.jdbc.pool.max.age=0", //$NON-NLS-1$
                    "com.ibm.team.repository.db.repoLockId=" + java.util.UUID.randomUUID(), //$NON-NLS-1$
                    "com.ibm.team.repository.db.repoLockId.skipCheck=false", //$NON-NLS-1$
                    "com.ibm.team.repository.tmpdir=" + dir.resolve("tmp").toString().replace('\\', '/'))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        PropertyFileConfigurationService configuration = new PropertyFileConfigurationService();
        configuration.loadProperties(file.toUri().toString());
        return configuration;
    }

    /**
     * The repository's tables on the first start: when the database holds none yet, all schemas
     * are created with the initial records (the database creation service, waited for until
     * the database state is refreshed).
     */
    private static void createDatabase() throws Exception {
        IDatabaseStateService state = waitForService(IDatabaseStateService.class);
        // An existing database is left as is, so a restart keeps its data.
        if (state.databaseExists()) {
            return;
        }
        System.out.println("Creating the repository database"); //$NON-NLS-1$
        // await blocks until the creation has finished.
        waitForService(IDatabaseCreationService.class).createAllSchemas().await();
    }

    /** The registered team service of the interface, once its provider is active (at most a minute). */
    private static <T> T waitForService(Class<T> serviceInterface) throws Exception {
        // The deadline is 60000 ms from now.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Read on every pass because it can be null until set; passes are 200 ms apart.
            OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
            try {
                if (manager != null) {
                    return manager.getServiceByClass(serviceInterface);
                }
            } catch (TeamServiceRegistryException e) {
                // A registry exception is retried until the deadline, then rethrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The team service " + serviceInterface.getName() + " did not start"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Thread.sleep(200);
        }
    }

    private static void start(Bundle bundle) {
        try {
            bundle.start();
        } catch (Exception e) {
            System.err.println("Plug-in " + bundle.getSymbolicName() + " did not start: " + e); //$NON-NLS-1$ //$NON-NLS-2$
            e.printStackTrace();
        }
    }

    /** The jars of the class path that are bundles, by symbolic name. */
    private static Map<String, String> findPlatformJars() throws IOException {
        Map<String, String> jars = new LinkedHashMap<String, String>();
        Enumeration<URL> manifests = TeamServerLauncher.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            // Only jars count; class path folders holding a manifest are passed over.
            if (!"jar".equals(url.getProtocol())) { //$NON-NLS-1$
                continue;
            }
            String entry;
            try {
                entry = Paths.get(((java.net.JarURLConnection) url.openConnection()).getJarFileURL().toURI()).toString();
            } catch (java.net.URISyntaxException e) {
                continue;
            }
            try (InputStream in = url.openStream()) {
                String name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                if (name != null) {
                    // A symbolic name can carry directives, as in "name; singleton:=true", so only
                    // the part before ';' is kept. The first jar of a name in class path order
                    // wins.
                    jars.putIfAbsent(name.split(";")[0].trim(), entry); //$NON-NLS-1$
                }
            }
        }
        return jars;
    }

    /** The team's plug-in folders ({@code plugins/<id>/} with a manifest) of the class path's folders. */
    private static List<File> findPlugins() throws IOException {
        List<File> plugins = new ArrayList<File>();
        Enumeration<URL> roots = TeamServerLauncher.class.getClassLoader().getResources(PLUGINS_FOLDER);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            // Only folders on disk can be listed.
            if (!"file".equals(root.getProtocol())) { //$NON-NLS-1$
                continue;
            }
            File[] children;
            try {
                children = new File(root.toURI()).listFiles();
            } catch (java.net.URISyntaxException e) {
                continue;
            }
            if (children == null) {
                continue;
            }
            // Sorted by name, so install order, and start order within each group, stays the same
            // from run to run.
            Arrays.sort(children);
            for (File child : children) {
                File manifest = new File(child, "META-INF/MANIFEST.MF"); //$NON-NLS-1$
                // Folders not starting with com.ibm.team. are passed over even when they hold a
                // manifest.
                if (manifest.isFile() && child.getName().startsWith(PLUGIN_PREFIX)) {
                    plugins.add(child);
                }
            }
        }
        return plugins;
    }
}
