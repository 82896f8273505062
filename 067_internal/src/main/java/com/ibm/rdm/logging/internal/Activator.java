/*
 * Sets up Log4j when the bundle starts: system properties turn off message lookups and force the
 * basic context selector. Then, unless a configuration file is already named or a repotools
 * property is set, it loads log4j2.xml from the directory given by an IAppConfDirectoryService. A
 * service tracker opened in start supplies that service. If it is not registered yet, a background
 * thread waits up to ten minutes, then either configures or logs a warning. The tracker is closed
 * in stop.
 */
package com.ibm.rdm.logging.internal;

import com.ibm.rdm.logging.Configurator;
import com.ibm.rdm.logging.Log;
import com.ibm.rdm.logging.LogFactory;
import com.ibm.team.repository.provision.IAppConfDirectoryService;

import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {
	private static final String LOG4J2_FORMAT_MSG_NO_LOOKUPS = "log4j2.formatMsgNoLookups";
	private static final String REQUIRED_SELECTOR = "org.apache.logging.log4j.core.selector.BasicContextSelector";
	private static final String CONFIG_PROPERTY = "log4j.configurationFile";
	private static final String SELECTOR_PROPERTY = "log4j2.contextSelector";
	private static final String CONFIG_NAME_WEBAPP = "log4j2.xml";
	/**
	 * Set in start, so getInstance returns null until the bundle has started.
	 */
	private static Activator instance;
	private ServiceTracker<IAppConfDirectoryService, IAppConfDirectoryService> tracker;

	@Override
	public void start(BundleContext context) throws Exception {
		instance = this;
		tracker = new ServiceTracker<IAppConfDirectoryService, IAppConfDirectoryService>(context, IAppConfDirectoryService.class, null);
		tracker.open();

		// Runs before ensureLoggingConfigured so the lookup setting exists before any
		// configuration is loaded.
		mitigateLog4jVulnerability();

		ensureLoggingConfigured();
	}

	public static Activator getInstance() {
		return instance;
	}

	private void ensureLoggingConfigured() throws InvalidSyntaxException {
		// Force the basic context selector for Log4j
		System.setProperty(SELECTOR_PROPERTY, REQUIRED_SELECTOR);

		// Without an explicit configuration file, configure from the application configuration
		// directory, unless running under repotools
		String configFile = System.getProperty(CONFIG_PROPERTY);
		// An existing log4j.configurationFile setting is left as is, and no directory lookup
		// happens.
		if (configFile == null) {
			if (System.getProperty("com.ibm.team.repotools.rcp.scriptName") == null
					&& System.getProperty("com.ibm.rdm.repotools") == null) {
				configureLoggingWhenConfigDirectoryKnown(Duration.ofMinutes(10), CONFIG_NAME_WEBAPP);
			} else {
				// Under repotools, logging is not reconfigured and the status logger is silenced
				// instead.
				System.setProperty("org.apache.logging.log4j.simplelog.StatusLogger.level", "OFF");
			}
		} 
	}

	private void mitigateLog4jVulnerability() {
		// Disable lookups in Log4j message formatting
		System.setProperty(LOG4J2_FORMAT_MSG_NO_LOOKUPS, "true");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the field makes a repeated stop do nothing.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	public void configureLoggingWhenConfigDirectoryKnown(Duration timeout, String filename) {
		run(timeout, service -> {
			try {
				if (service.isPresent()) {
					URL confdir = service.get().getConfDirectory();
					// The filename is appended directly to the URL text, so confdir must end with
					// a separator; for example, .../conf/ plus log4j2.xml gives
					// .../conf/log4j2.xml.
					URI config = new URI(confdir.toString() + filename);
					Configurator.configure(config);
				} else {
					getLog().warn("Unable to reconfigure logging subsystem.  Service was not provided in a timely manner");
				}
			} catch (Exception e) {
				getLog().error("Unable to reconfigure logging subsystem", e);
			}
		});
	}

	/**
	 * A zero timeout runs the wait on the calling thread, where waitForService treats zero as no
	 * time limit. Any other timeout waits on a new thread, so the caller returns before
	 * configuration happens.
	 */
	private void run(Duration timeout, Consumer<Optional<IAppConfDirectoryService>> consumer) {
		IAppConfDirectoryService dirService = tracker.getService();
		if (dirService != null) {
			consumer.accept(Optional.of(dirService));
			return;
		}

		Runnable waitTask = () -> {
			try {
				IAppConfDirectoryService service = tracker.waitForService(timeout.toMillis());
				// An empty Optional tells the consumer that the wait timed out.
				consumer.accept(Optional.ofNullable(service));
			} catch (InterruptedException e) {
				getLog().warn("Unexpected thread interruption; unable to run against application configuration directory", e);
				// The consumer still runs, with an empty Optional, so it can report the failure.
				consumer.accept(Optional.empty());
			}
		};
		
		if (timeout.isZero()) {
			waitTask.run();
		} else {
			Thread thread = new Thread(waitTask, "Log configuration");
			thread.start();
		}
	}

	private Log getLog() {
		return LogFactory.getLog(Activator.class);
	}
}
