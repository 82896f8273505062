package com.ibm.rdm.ui.application;

import com.ibm.team.repository.servlet.TeamServerLauncher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the desktop client in its host, the Eclipse platform, from the build: an Equinox
 * framework with each bundle of this class path (a jar without a bundle manifest that a platform
 * bundle needs is wrapped in one), the build's classes and the other plain jars as one bundle
 * ({@value #BUILD_BUNDLE}),
 * and a bundle for each plug-in the build ships as {@code plugins/<id>/META-INF/MANIFEST.MF}
 * (with its {@code plugin.xml}). A plug-in bundle loads its activator class and the packages its
 * manifest exports itself, so it starts lazily, as its manifest asks, when one of them is first
 * used; everything else of the build is loaded once, by the build's bundle. Then it runs the
 * application {@value #APPLICATION_ID} with the given arguments (e.g. {@code -uri rpc://...},
 * {@code -data}, {@code -configuration}, {@code -consoleLog}).
 * <p>
 * The workspace defaults to {@code ~/.rdm-client/workspace} and the configuration area to
 * {@code ~/.rdm-client/configuration}. A workspace gets the files a plug-in ships under
 * {@code plugins/<id>/state/} that its state location lacks (the client's settings).
 */
public final class ClientLauncher {

	public static final String APPLICATION_ID = "com.ibm.rdm.ui.application.application"; //$NON-NLS-1$
	public static final String BUILD_BUNDLE = "rdm"; //$NON-NLS-1$

	private static final String PLUGINS = "plugins"; //$NON-NLS-1$
	private static final String STATE = "state"; //$NON-NLS-1$
	private static final String MANIFEST = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
	private static final String EXTERNAL = "external:"; //$NON-NLS-1$
	/**
	 * When the application returns this value, main starts the framework again in the same
	 * process.
	 */
	private static final int EXIT_RESTART = 23;

	/** Started at once, as in an Eclipse install; every other bundle starts on first use. */
	private static final String[] EAGER = { "org.eclipse.equinox.common", "org.apache.felix.scr", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.equinox.event", "org.eclipse.core.runtime" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final Path build;
	private final Path config;
	private final Path workspace;
	private final Path bundles;
	/**
	 * JDK packages are dropped from every package set, so no generated bundle exports them. They
	 * come from the system bundle instead.
	 */
	private final Set<String> jdkPackages = new TreeSet<String>();

	private ClientLauncher(Path build, Path config, Path workspace) {
		this.build = build;
		this.config = config;
		this.workspace = workspace;
		// Generated manifests, plug-in copies and unpacked build files all live under the
		// configuration area.
		this.bundles = config.resolve("bundles"); //$NON-NLS-1$
		for (Module module : ModuleLayer.boot().modules()) {
			jdkPackages.addAll(module.getPackages());
		}
	}

	public static void main(String[] args) throws Exception {
		Path home = Paths.get(System.getProperty("user.home"), ".rdm-client"); //$NON-NLS-1$ //$NON-NLS-2$
		Path config = home.resolve("configuration"); //$NON-NLS-1$
		Path workspace = home.resolve("workspace"); //$NON-NLS-1$
		// A flag in the last position has no value and is ignored. All arguments still reach the
		// framework unchanged.
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-configuration".equals(args[i])) //$NON-NLS-1$
				config = Paths.get(args[i + 1]);
			else if ("-data".equals(args[i])) //$NON-NLS-1$
				workspace = Paths.get(args[i + 1]);
		}
		// This is either a class folder or a jar. buildPackages and buildFiles branch on which one
		// it is.
		Path build = Paths.get(ClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ClientLauncher launcher = new ClientLauncher(build, config.toAbsolutePath(), workspace.toAbsolutePath());
		Object result;
		// Each run starts a new framework. A result other than an Integer ends the process with 0.
		do {
			result = launcher.run(args);
		} while (Integer.valueOf(EXIT_RESTART).equals(result));
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	/**
	 * Starts the platform with the build's bundles and plug-ins as {@link #main} does, without
	 * running the application: for a host that serves the build's code in the platform. Returns
	 * the framework's system bundle context.
	 */
	public static BundleContext startPlatform(Path config, Path workspace) throws Exception {
		Path build = Paths.get(ClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ClientLauncher launcher = new ClientLauncher(build, config.toAbsolutePath(), workspace.toAbsolutePath());
		// Empty arguments: the framework gets no command-line options.
		BundleContext context = launcher.startup(new String[0]);
		launcher.install(context);
		return context;
	}

	private Object run(String[] args) throws Exception {
		BundleContext context = startup(args);
		try {
			install(context);
			// run(null) starts the application named by eclipse.application. The finally block
			// stops the framework even when install or the application throws.
			return EclipseStarter.run((Object) null);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	private BundleContext startup(String[] args) throws Exception {
		// The bundles folder is made before startup, so the generated bundles have somewhere to
		// go.
		Files.createDirectories(bundles);
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.configuration.area", config.toUri().toString()); //$NON-NLS-1$
		props.put("osgi.instance.area", workspace.toUri().toString()); //$NON-NLS-1$
		// The install area is the parent of the configuration area; with the defaults that is
		// ~/.rdm-client.
		props.put("osgi.install.area", config.getParent().toUri().toString()); //$NON-NLS-1$
		// The framework's cached state is discarded at each start, so every run installs the
		// bundles again from the current build.
		props.put(EclipseStarter.PROP_CLEAN, "true"); //$NON-NLS-1$
		props.put("eclipse.application", APPLICATION_ID); //$NON-NLS-1$
		EclipseStarter.setInitialProperties(props);
		return EclipseStarter.startup(args, null);
	}

	/**
	 * Installs the class path's bundles, the build's bundle and the plug-ins, resolves them and
	 * starts the eager ones.
	 */
	private void install(BundleContext context) throws Exception {
		Map<Path, Manifest> bundleJars = new LinkedHashMap<Path, Manifest>();
		Map<Path, Set<String>> plainJars = new LinkedHashMap<Path, Set<String>>();
		Set<String> requiredNames = new TreeSet<String>();
		Set<String> importedPackages = new TreeSet<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			Path path = Paths.get(entry).toAbsolutePath();
			// Empty entries, folders and the build itself are skipped. The build is installed as
			// its own bundle further on.
			if (entry.isEmpty() || path.equals(build) || !Files.isRegularFile(path))
				continue;
			Manifest manifest = readJarManifest(path);
			String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (name == null) {
				plainJars.put(path, jarPackages(path));
			} else if (!"org.eclipse.osgi".equals(symbolicName(name))) { //$NON-NLS-1$
				bundleJars.put(path, manifest);
				// Bundle names and packages that the platform bundles ask for decide below which
				// plain jars get wrapped.
				requiredNames.addAll(headerValues(manifest, Constants.REQUIRE_BUNDLE));
				importedPackages.addAll(headerValues(manifest, Constants.IMPORT_PACKAGE));
			}
		}

		List<Bundle> installed = new ArrayList<Bundle>();
		for (Path jar : bundleJars.keySet()) {
			add(install(context, jar), installed);
		}
		Set<String> wrapped = new TreeSet<String>();
		List<Path> libraries = new ArrayList<Path>();
		for (Map.Entry<Path, Set<String>> jar : plainJars.entrySet()) {
			String name = commonPrefix(jar.getValue());
			// When the packages share no dotted prefix, the name comes from the file name minus
			// "-<parent folder>.jar". For example, batik-css-1.14.jar in folder 1.14 gives
			// batik-css.
			if (name.indexOf('.') < 0)
				name = jar.getKey().getFileName().toString().replace("-" + jar.getKey().getParent().getFileName() + ".jar", ""); //$NON-NLS-1$ //$NON-NLS-2$
			boolean needed = requiredNames.contains(name) || jar.getValue().stream().anyMatch(importedPackages::contains);
			// Only the first jar of a given name is wrapped. Later jars of the same name, and jars
			// nobody asks for, go on the build bundle's class path.
			if (needed && wrapped.add(name))
				add(install(context, wrap(jar.getKey(), name, jar.getValue())), installed);
			else
				libraries.add(jar.getKey());
		}
		// These names are gathered before the plug-ins are installed, so the plug-ins are not
		// among them. The build bundle requires and re-exports these.
		Set<String> platform = new LinkedHashSet<String>();
		for (Bundle bundle : installed) {
			if (!isFragment(bundle))
				platform.add(bundle.getSymbolicName());
		}

		Map<String, Manifest> plugins = findPlugins();
		Map<String, Set<String>> activators = new HashMap<String, Set<String>>();
		Set<String> owned = new TreeSet<String>();
		// activators maps a package to filters for the activator classes in it. owned collects
		// every package a plug-in exports, which the build bundle then leaves out.
		for (Manifest manifest : plugins.values()) {
			String activator = manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
			if (activator != null)
				activators.computeIfAbsent(packageOf(activator), k -> new TreeSet<String>()).add(classFilter(activator));
			owned.addAll(headerValues(manifest, Constants.EXPORT_PACKAGE));
		}
		for (Map.Entry<String, Manifest> plugin : plugins.entrySet()) {
			add(install(context, makePlugin(plugin.getKey(), plugin.getValue(), activators, plugins.keySet())), installed);
			seedState(plugin.getKey());
		}
		Set<String> packages = buildPackages();
		// A fragment is made for each bundle jar that exports a package the build also has.
		for (Map.Entry<Path, Manifest> jar : bundleJars.entrySet()) {
			Set<String> shared = headerValues(jar.getValue(), Constants.EXPORT_PACKAGE);
			shared.retainAll(packages);
			if (!shared.isEmpty())
				add(install(context, makeFragment(symbolicName(jar.getValue().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME)))), installed);
		}
		add(install(context, makeBuildBundle(packages, libraries, platform, plugins.keySet(), activators, owned)), installed);

		// Everything is resolved in one call, so the build bundle and the plug-ins, which require
		// each other, resolve together.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
		for (Bundle bundle : installed) {
			// Only bundles still INSTALLED after resolving are started here. A failure is printed
			// and the launch goes on.
			if (bundle.getState() == Bundle.INSTALLED && !isFragment(bundle)) {
				try {
					bundle.start(Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY);
				} catch (BundleException e) {
					System.err.println("Not resolved: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
		// These start in array order, and a name that is not installed is skipped. A failure here
		// is not caught and stops the launch.
		for (String name : EAGER) {
			for (Bundle bundle : installed) {
				if (name.equals(bundle.getSymbolicName()))
					bundle.start(Bundle.START_TRANSIENT);
			}
		}
	}

	private static void add(Bundle bundle, List<Bundle> installed) {
		if (bundle != null)
			installed.add(bundle);
	}

	private static boolean isFragment(Bundle bundle) {
		// The "" locale gives the raw headers, without looking up localization files.
		return bundle.getHeaders("").get(Constants.FRAGMENT_HOST) != null; //$NON-NLS-1$
	}

	private Bundle install(BundleContext context, Path location) {
		try {
			// A reference: location makes the framework use the folder or jar where it is, so the
			// generated folders are read in place.
			return context.installBundle("reference:" + location.toUri()); //$NON-NLS-1$
		} catch (BundleException e) {
			System.err.println("Not installed: " + location + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// Returning null lets add() skip a bundle that failed to install.
			return null;
		}
	}

	/**
	 * A bundle around a jar without a bundle manifest that the platform's bundles need, by name
	 * (the package all its classes share, e.g. org.apache.batik.css) or by package: it exports the
	 * jar's packages at the jar's version and imports whatever it needs on use.
	 */
	private Path wrap(Path jar, String name, Set<String> packages) throws IOException {
		// In a Maven repository the jar's parent folder is named after its version.
		String version = osgiVersion(jar.getParent().getFileName().toString());
		StringBuilder exports = new StringBuilder();
		for (String p : packages) {
			exports.append(exports.length() == 0 ? "" : ",").append(p).append(";version=\"").append(version).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
		main.putValue(Constants.BUNDLE_VERSION, version);
		main.putValue(Constants.BUNDLE_CLASSPATH, EXTERNAL + jar);
		main.putValue(Constants.EXPORT_PACKAGE, exports.toString());
		// The jar's own imports are found when first used, since the wrapped bundle declares none.
		main.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*"); //$NON-NLS-1$
		Path dir = bundles.resolve("wrapped").resolve(jar.getFileName().toString()); //$NON-NLS-1$
		writeManifest(dir, manifest);
		return dir;
	}

	/** The packages of the jar's classes, less the ones the JDK has. */
	private Set<String> jarPackages(Path jar) throws IOException {
		Set<String> packages = new TreeSet<String>();
		try (JarFile file = new JarFile(jar.toFile())) {
			for (JarEntry entry : (Iterable<JarEntry>) file.stream()::iterator) {
				addPackage(packages, entry.getName());
			}
		}
		packages.removeAll(jdkPackages);
		return packages;
	}

	/** The names a manifest header lists (bundles or packages). */
	private static Set<String> headerValues(Manifest manifest, String header) throws BundleException {
		Set<String> values = new TreeSet<String>();
		String value = manifest.getMainAttributes().getValue(header);
		if (value != null) {
			// Only names are kept; attributes and directives are dropped. For example,
			// "a;bundle-version=1, b" gives {a, b}.
			for (ManifestElement element : ManifestElement.parseHeader(header, value)) {
				values.addAll(Arrays.asList(element.getValueComponents()));
			}
		}
		return values;
	}

	/** The manifests of the plug-ins the build ships: plugins/ID/META-INF/MANIFEST.MF, by id. */
	private Map<String, Manifest> findPlugins() throws IOException {
		Map<String, Manifest> plugins = new TreeMap<String, Manifest>();
		Path root = buildFiles().resolve(PLUGINS);
		if (Files.isDirectory(root)) {
			try (Stream<Path> dirs = Files.list(root)) {
				for (Path dir : (Iterable<Path>) dirs::iterator) {
					// The team server's plug-ins (com.ibm.team.*) are hosted by its own launcher.
					if (Files.isRegularFile(dir.resolve(MANIFEST)) && !dir.getFileName().toString().startsWith(TeamServerLauncher.PLUGIN_PREFIX)) {
						try (InputStream in = Files.newInputStream(dir.resolve(MANIFEST))) {
							// A TreeMap keeps the plug-ins in id order, so install order and the
							// Require-Bundle lists are stable.
							plugins.put(dir.getFileName().toString(), new Manifest(in));
						}
					}
				}
			}
		}
		return plugins;
	}

	/**
	 * The plug-in's bundle: its shipped files, the build's other files as its entries (its
	 * icons), and the build's classes as its class path, of which it loads the packages its
	 * manifest exports (less other plug-ins' activator classes) and its activator class; it
	 * requires the build's bundle and the other plug-ins for the rest. As its manifest asks, it
	 * starts lazily: when a class it loads is first used.
	 */
	private Path makePlugin(String id, Manifest manifest, Map<String, Set<String>> activators, Set<String> plugins)
			throws IOException, BundleException {
		Path dir = bundles.resolve(id);
		Path files = buildFiles();
		// Shipped files overwrite earlier copies on every launch.
		copyTree(files.resolve(PLUGINS).resolve(id), dir);
		// This edits the Manifest held in the plug-ins map. Export-Package is read below, before
		// it is replaced.
		Attributes main = manifest.getMainAttributes();
		main.putValue(Constants.BUNDLE_CLASSPATH, EXTERNAL + build);
		String activator = main.getValue(Constants.BUNDLE_ACTIVATOR);
		Set<String> ownPackages = headerValues(manifest, Constants.EXPORT_PACKAGE);
		StringBuilder exports = new StringBuilder();
		for (String p : ownPackages) {
			// Activator classes of other plug-ins in the same package are excluded. For example,
			// with activators a.b.X and a.b.Y, X's plug-in exports a.b with exclude "Y,Y$*".
			Set<String> others = new TreeSet<String>(activators.getOrDefault(p, new TreeSet<String>()));
			if (activator != null)
				others.remove(classFilter(activator));
			exports.append(exports.length() == 0 ? "" : ",").append(p); //$NON-NLS-1$ //$NON-NLS-2$
			if (!others.isEmpty())
				exports.append(";exclude:=\"").append(String.join(",", others)).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// When the activator's package is not exported, only the activator and its nested classes
		// are exported from that package.
		if (activator != null && !ownPackages.contains(packageOf(activator))) {
			exports.append(exports.length() == 0 ? "" : ",").append(packageOf(activator)) //$NON-NLS-1$ //$NON-NLS-2$
					.append(";include:=\"").append(classFilter(activator)).append('"'); //$NON-NLS-1$
		}
		if (exports.length() > 0)
			main.putValue(Constants.EXPORT_PACKAGE, exports.toString());
		// The build bundle comes first. The other plug-ins are optional, so one plug-in that fails
		// to resolve does not block the rest.
		StringBuilder requires = new StringBuilder(BUILD_BUNDLE);
		for (String other : plugins) {
			if (!other.equals(id))
				requires.append(',').append(other).append(";resolution:=optional"); //$NON-NLS-1$
		}
		String shipped = main.getValue(Constants.REQUIRE_BUNDLE);
		// Any Require-Bundle entries shipped with the plug-in come first.
		main.putValue(Constants.REQUIRE_BUNDLE, (shipped == null ? "" : shipped + ",") + requires); //$NON-NLS-1$ //$NON-NLS-2$
		writeManifest(dir, manifest);
		try (Stream<Path> top = Files.list(files)) {
			for (Path entry : (Iterable<Path>) top::iterator) {
				String name = entry.getFileName().toString();
				Path link = dir.resolve(name);
				// Real files in the plug-in folder take precedence. Only missing names and
				// existing links are considered for linking.
				if (name.equals(PLUGINS) || name.equals("META-INF") //$NON-NLS-1$
						|| Files.exists(link, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(link))
					continue;
				if (Files.isSymbolicLink(link)) {
					// A link that already points at the entry is kept. A dangling link, or one
					// pointing elsewhere, is replaced.
					if (Files.exists(link) && Files.isSameFile(link, entry))
						continue;
					Files.delete(link);
				}
				Files.createSymbolicLink(link, entry);
			}
		}
		return dir;
	}

	private static String packageOf(String className) {
		// className must contain a dot. A class in the default package would make substring throw.
		return className.substring(0, className.lastIndexOf('.'));
	}

	/** The export filter naming a class and its nested classes. */
	private static String classFilter(String className) {
		String simple = className.substring(className.lastIndexOf('.') + 1);
		// For example, com.x.Activator gives "Activator,Activator$*".
		return simple + "," + simple + "$*"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The build's bundle: the build's classes and the jars without a bundle manifest that no
	 * platform bundle needs (one class path, as the build compiles against), exporting all their
	 * packages (less those the plug-ins load); it requires the plug-ins and every other bundle,
	 * and passes the latter on. (Passing the plug-ins on too would make each depend on itself,
	 * which the workbench's ordering of extensions does not allow.)
	 */
	private Path makeBuildBundle(Set<String> buildPackages, List<Path> libraries, Set<String> required, Set<String> plugins,
			Map<String, Set<String>> activators, Set<String> owned) throws IOException {
		Set<String> packages = new TreeSet<String>(buildPackages);
		// The build comes first on the class path, so its classes come before same-named ones in
		// the libraries.
		StringBuilder classpath = new StringBuilder(EXTERNAL + build);
		for (Path jar : libraries) {
			classpath.append(',').append(EXTERNAL).append(jar);
			packages.addAll(jarPackages(jar));
		}
		// Packages the plug-ins export are loaded only by those plug-ins, not also by this bundle.
		packages.removeAll(owned);
		StringBuilder exports = new StringBuilder();
		for (String p : packages) {
			exports.append(exports.length() == 0 ? "" : ",").append(p); //$NON-NLS-1$ //$NON-NLS-2$
			if (activators.containsKey(p))
				exports.append(";exclude:=\"").append(String.join(",", activators.get(p))).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Re-exporting the system bundle gives bundles that require this one the JDK packages as
		// well.
		StringBuilder requires = new StringBuilder("system.bundle;visibility:=reexport"); //$NON-NLS-1$
		for (String name : required) {
			// Optional, so a platform bundle that fails to resolve does not stop the build bundle
			// from resolving.
			requires.append(',').append(name).append(";resolution:=optional;visibility:=reexport"); //$NON-NLS-1$
		}
		for (String name : plugins) {
			requires.append(',').append(name).append(";resolution:=optional"); //$NON-NLS-1$
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, BUILD_BUNDLE);
		main.putValue(Constants.BUNDLE_VERSION, "1.0.0"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_CLASSPATH, classpath.toString());
		main.putValue(Constants.EXPORT_PACKAGE, exports.toString());
		main.putValue(Constants.REQUIRE_BUNDLE, requires.toString());
		Path dir = bundles.resolve(BUILD_BUNDLE);
		writeManifest(dir, manifest);
		return dir;
	}

	/** The packages of the build's classes, less the ones the JDK has. */
	private Set<String> buildPackages() throws IOException {
		Set<String> packages = new TreeSet<String>();
		if (Files.isDirectory(build)) {
			try (Stream<Path> files = Files.walk(build)) {
				// Paths are made relative and use "/", so addPackage sees them the same way as jar
				// entries. The root itself becomes "" and is skipped.
				files.forEach(f -> addPackage(packages, build.relativize(f).toString().replace(File.separatorChar, '/')));
			}
		} else {
			try (JarFile file = new JarFile(build.toFile())) {
				for (JarEntry entry : (Iterable<JarEntry>) file.stream()::iterator) {
					addPackage(packages, entry.getName());
				}
			}
		}
		packages.removeAll(jdkPackages);
		return packages;
	}

	/**
	 * A fragment of the platform bundle {@code host}, which exports a package the build has too,
	 * with the build's classes as its class path: the build's stand-ins for classes that package
	 * lacks (e.g. org.eclipse.jface.util.Assert, which JFace no longer has and GEF 3.2 calls) are
	 * loaded by the bundle itself, so the bundles that get the package from it find them too.
	 */
	private Path makeFragment(String host) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		// For example, host org.eclipse.jface gives rdm.org.eclipse.jface.
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, BUILD_BUNDLE + "." + host); //$NON-NLS-1$
		main.putValue(Constants.BUNDLE_VERSION, "1.0.0"); //$NON-NLS-1$
		main.putValue(Constants.FRAGMENT_HOST, host);
		main.putValue(Constants.BUNDLE_CLASSPATH, EXTERNAL + build);
		Path dir = bundles.resolve("fragments").resolve(host); //$NON-NLS-1$
		writeManifest(dir, manifest);
		return dir;
	}

	/** Copies the plug-in's shipped state files into a workspace that has none of them yet. */
	private void seedState(String id) throws IOException {
		Path state = buildFiles().resolve(PLUGINS).resolve(id).resolve(STATE);
		Path target = workspace.resolve(".metadata").resolve(".plugins").resolve(id); //$NON-NLS-1$ //$NON-NLS-2$
		if (!Files.isDirectory(state))
			return;
		try (Stream<Path> files = Files.list(state)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = target.resolve(file.getFileName().toString());
				// Existing files are never overwritten; only names missing from the workspace are
				// copied in.
				if (!Files.exists(to)) {
					Files.createDirectories(target);
					Files.copy(file, to);
				}
			}
		}
	}

	/**
	 * The build's files other than classes: the build folder itself, or those of the build jar,
	 * unpacked into the configuration area once for each jar.
	 */
	private Path buildFiles() throws IOException {
		if (Files.isDirectory(build))
			return build;
		Path dir = bundles.resolve(BUILD_BUNDLE + ".files"); //$NON-NLS-1$
		Path stamp = bundles.resolve(BUILD_BUNDLE + ".stamp"); //$NON-NLS-1$
		// The stamp records path, modification time and size. A change in any of them unpacks the
		// jar again.
		String jar = build + " " + Files.getLastModifiedTime(build).toMillis() + " " + Files.size(build); //$NON-NLS-1$ //$NON-NLS-2$
		if (!Files.isRegularFile(stamp) || !Files.readString(stamp).equals(jar)) {
			deleteTree(dir);
			try (JarFile file = new JarFile(build.toFile())) {
				for (JarEntry entry : (Iterable<JarEntry>) file.stream()::iterator) {
					// Classes load from the jar itself. Folders and META-INF are left out.
					if (entry.isDirectory() || entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					Path to = dir.resolve(entry.getName());
					Files.createDirectories(to.getParent());
					try (InputStream in = file.getInputStream(entry)) {
						Files.copy(in, to);
					}
				}
			}
			// The stamp is written last, so an interrupted unpack is redone on the next launch.
			Files.writeString(stamp, jar);
		}
		return dir;
	}

	private static void addPackage(Set<String> packages, String entry) {
		int slash = entry.lastIndexOf('/');
		// Classes at the root (slash 0 or none) and anything under META-INF add no package.
		if (entry.endsWith(".class") && slash > 0 && !entry.startsWith("META-INF/")) //$NON-NLS-1$ //$NON-NLS-2$
			packages.add(entry.substring(0, slash).replace('/', '.'));
	}

	private static String commonPrefix(Set<String> packages) {
		String prefix = null;
		for (String p : packages) {
			if (prefix == null) {
				prefix = p;
				continue;
			}
			// The prefix is cut one segment at a time until it covers p. For example,
			// org.apache.batik.css.dom and org.apache.batik.css.parser give org.apache.batik.css.
			// With no shared first segment the result is "".
			while (!(p.equals(prefix) || p.startsWith(prefix + "."))) { //$NON-NLS-1$
				int dot = prefix.lastIndexOf('.');
				if (dot < 0)
					return ""; //$NON-NLS-1$
				prefix = prefix.substring(0, dot);
			}
		}
		return prefix == null ? "" : prefix; //$NON-NLS-1$
	}

	/** A Maven version as an OSGi version: its first three numbers, then the rest as qualifier. */
	static String osgiVersion(String mavenVersion) {
		try {
			// A version that ModuleDescriptor cannot parse becomes 0.0.0.
			ModuleDescriptor.Version.parse(mavenVersion);
		} catch (IllegalArgumentException e) {
			return "0.0.0"; //$NON-NLS-1$
		}
		String[] parts = mavenVersion.split("[.-]", 4); //$NON-NLS-1$
		int[] numbers = new int[3];
		String qualifier = null;
		for (int i = 0, n = 0; i < parts.length; i++) {
			if (n < 3 && parts[i].matches("\\d+")) //$NON-NLS-1$
				numbers[n++] = Integer.parseInt(parts[i]);
			else {
				qualifier = String.join("_", Arrays.copyOfRange(parts, i, parts.length)).replaceAll("[^A-Za-z0-9_-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
		}
		return numbers[0] + "." + numbers[1] + "." + numbers[2] + (qualifier == null ? "" : "." + qualifier); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static Manifest readJarManifest(Path jar) {
		try (JarFile file = new JarFile(jar.toFile())) {
			return file.getManifest();
		} catch (IOException e) {
			return null;
		}
	}

	private static String symbolicName(String header) {
		int semicolon = header.indexOf(';');
		// For example, "org.x; singleton:=true" gives "org.x".
		return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
	}

	private static void writeManifest(Path dir, Manifest manifest) throws IOException {
		Path file = dir.resolve(MANIFEST);
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			manifest.write(out);
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void deleteTree(Path root) throws IOException {
		// NOFOLLOW_LINKS means a dangling link still counts as existing. The walk does not follow
		// links, so a link is deleted, not its target.
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS))
			return;
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
