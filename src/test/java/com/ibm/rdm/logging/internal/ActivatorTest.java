/*
 * Each test starts a fresh OSGi framework with its bundle storage in a temporary directory,
 * registers a service whose only answer is the URL of a directory holding a log4j2.xml, then
 * starts the Activator against that framework's context. The log4j configuration that results is
 * identified by the name attribute each test writes into its own file. The first test expects
 * logging to be configured from the registered directory. The second expects no configuration to
 * be loaded when the repository-tools property is set. The third expects a service registered
 * after start to be awaited.
 */
package com.ibm.rdm.logging.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.team.repository.provision.IAppConfDirectoryService;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ActivatorTest {

	@TempDir
	Path dir;

	private Framework framework;

	@BeforeEach
	void startFramework() throws Exception {
		// Takes the first FrameworkFactory found on the class path; with none, next() throws
		// NoSuchElementException.
		FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
		framework = factory.newFramework(Map.of("org.osgi.framework.storage", dir.resolve("osgi").toString()));
		framework.start();
	}

	@AfterEach
	void stopFramework() throws Exception {
		// System properties are shared by the whole JVM, so the flag set by the repository-tools
		// test must be cleared before the next test runs.
		System.clearProperty("com.ibm.rdm.repotools");
		framework.stop();
		// Waits at most 10 seconds, so a framework that fails to stop cannot hang the run.
		framework.waitForStop(10000);
	}

	private String configurationName() {
		// getContext(false) gives the current context; the configuration's name is the name
		// attribute of the loaded file's Configuration element, which tells the tests which file
		// was loaded.
		return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getName();
	}

	private void registerConfigDirectory(BundleContext context, Path confDir) throws Exception {
		URL url = confDir.toUri().toURL();
		// The lambda is the whole service, so the interface has one abstract method, answered here
		// with the directory URL; no service properties are given.
		context.registerService(IAppConfDirectoryService.class, () -> url, null);
	}

	@Test
	void loggingIsConfiguredFromTheApplicationConfigurationDirectory() throws Exception {
		Path confDir = Files.createDirectories(dir.resolve("conf"));
		Files.writeString(confDir.resolve("log4j2.xml"),
				"<Configuration name=\"rdm-conf-dir\"><Loggers><Root level=\"warn\"/></Loggers></Configuration>");
		BundleContext context = framework.getBundleContext();
		registerConfigDirectory(context, confDir);

		Activator activator = new Activator();
		activator.start(context);
		assertSame(activator, Activator.getInstance());
		assertEquals("rdm-conf-dir", configurationName());
		// The Activator is expected to turn off message lookups as it configures logging.
		assertEquals("true", System.getProperty("log4j2.formatMsgNoLookups"));
		activator.stop(context);
	}

	@Test
	void underTheRepositoryToolsNoConfigurationIsLoaded() throws Exception {
		Path confDir = Files.createDirectories(dir.resolve("tools"));
		Files.writeString(confDir.resolve("log4j2.xml"),
				"<Configuration name=\"rdm-repotools\"><Loggers><Root level=\"warn\"/></Loggers></Configuration>");
		BundleContext context = framework.getBundleContext();
		registerConfigDirectory(context, confDir);
		// Set before start, so the Activator sees the flag when it decides whether to load the
		// file.
		System.setProperty("com.ibm.rdm.repotools", "true");

		Activator activator = new Activator();
		activator.start(context);
		// The only check is that the tools file was not used; the configuration actually in force
		// is left open.
		assertNotEquals("rdm-repotools", configurationName());
		assertEquals("OFF", System.getProperty("org.apache.logging.log4j.simplelog.StatusLogger.level"));
		activator.stop(context);
	}

	@Test
	void aServiceThatComesLaterIsAwaited() throws Exception {
		Path confDir = Files.createDirectories(dir.resolve("late"));
		Files.writeString(confDir.resolve("log4j2.xml"),
				"<Configuration name=\"rdm-late\"><Loggers><Root level=\"warn\"/></Loggers></Configuration>");
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		// Started before any configuration-directory service exists, so the call below has nothing
		// to read yet.
		activator.start(context);

		// Runs on its own thread because the call is expected to block until the service appears;
		// the thread starts before registration so that the wait is exercised.
		Thread waiting = new Thread(() -> activator.configureLoggingWhenConfigDirectoryKnown(Duration.ZERO, "log4j2.xml"));
		waiting.start();
		registerConfigDirectory(context, confDir);
		// If the wait never ends, join gives up after 10 seconds and the assertion below fails
		// instead of the test hanging.
		waiting.join(10000);
		assertEquals("rdm-late", configurationName());
		activator.stop(context);
	}
}
