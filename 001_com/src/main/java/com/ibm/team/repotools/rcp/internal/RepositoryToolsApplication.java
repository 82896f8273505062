package com.ibm.team.repotools.rcp.internal;

import com.ibm.team.jfs.app.util.nls.NLS;
import com.ibm.team.repository.provision.BundleDiagnoser;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repotools.command.AbstractCommand;
import com.ibm.team.repotools.command.ICommand;
import com.ibm.team.repotools.command.ILog;
import com.ibm.team.repotools.command.IParameters;
import com.ibm.team.repotools.command.NotAllowedInClusterException;
import com.ibm.team.repotools.command.Parameters;
import com.ibm.team.repotools.command.registry.GenericCommandsRegistryReader;
import com.ibm.team.repotools.command.registry.ICommandElementDescriptor;
import com.ibm.team.repotools.command.registry.ICommandsRegistryReader;
import com.ibm.team.repotools.command.registry.IParameterElementDescriptor;
import com.ibm.team.repotools.rcp.internal.nls.Messages;
import com.ibm.team.repotools.util.BundleValidator;
import com.ibm.team.repotools.util.SystemErrorRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This class controls all aspects of the application's execution
 */
public class RepositoryToolsApplication implements IApplication {

	private static final String NLS_ERROR_INITIALIZING_LOG4J = "RepositoryToolsApplication.ErrorInitializingLog4j"; //$NON-NLS-1$
	private static final String NLS_NO_PROVISION_PROFILE_FILES_FOUND = "RepositoryToolsApplication.NoProvisionProfileFilesFound"; //$NON-NLS-1$
	private static final String NLS_DIRECTORY_DOES_NOT_EXIT = "RepositoryToolsApplication.DirectoryDoesNotExist"; //$NON-NLS-1$
	private static final String NLS_DIRECTORY_IS_READ_ONLY = "RepositoryToolsApplication.DirectoryIsReadOnly"; //$NON-NLS-1$
	private static final String NLS_IGNORE_INVALID_BUNDLES_TIP = "RepositoryToolsApplication.IgnoreInvalidBundlesTip"; //$NON-NLS-1$
	private static final String NLS_INVALID_BUNDLES_DETECTED = "RepositoryToolsApplication.InvalidBundlesDetected"; //$NON-NLS-1$
	private static final String NLS_LOG_FILE_IS_READ_ONLY = "RepositoryToolsApplication.LogFileIsReadOnly"; //$NON-NLS-1$
	private static final String NLS_LOG4J_PROPERTIES_FILE_DOES_NOT_EXIST = "RepositoryToolsApplication.Log4jPropertiesFileDoesNotExist"; //$NON-NLS-1$
	private static final String NLS_UNEXPECTED_ERROR_DETECTED = "RepositoryToolsApplication.UnexpectedErrorDetected"; //$NON-NLS-1$
	private static final String NLS_UNRECOGNIZED_COMMAND = "RepositoryToolsApplication.UnrecognizedCommand"; //$NON-NLS-1$
	private static final String NLS_SYSTEM_PROPERTY_IS_NOT_SET = "RepositoryToolsApplication.SystemPropertyIsNotSet"; //$NON-NLS-1$

	private static final String NLS_NOT_ALLOWED_IN_CLUSTER = "RepositoryToolsApplication.NotAllowedInCluster"; //$NON-NLS-1$

	private static final String ALLOW_INVALID_BUNDLES_PROPERTY = "com.ibm.team.repotools.rcp.allowInvalidBundles"; //$NON-NLS-1$

	private static final String DEFAULT_PROVISION_CONTEXT_PATH_PROPERTY = "com.ibm.team.repository.provision.context.path";  //$NON-NLS-1$
	private static final String LOG_FILE_SYSTEM_PROPERTY = "com.ibm.team.repotools.rcp.logFile"; //$NON-NLS-1$
	private static final String SCRIPT_NAME_PROPERTY = "com.ibm.team.repotools.rcp.scriptName"; //$NON-NLS-1$

	/**
	 * The default provision context path, used when the context path system
	 * property is not set.
	 */
	private static final String DEFAULT_PROVISION_CONTEXT_PATH = "jazz";  //$NON-NLS-1$
	/**
	 * Exit code 1 is returned for every failure other than running in a cluster, which returns 16.
	 */
	private static final Integer EXIT_ERROR = new Integer(1);
	private static final String HELP = "help"; //$NON-NLS-1$

	private static final String JAVA_RUNTIME_VERSION_PROPERTY_KEY = "java.runtime.version"; //$NON-NLS-1$
	private static final String JAVA_VERSION_PROPERTY_KEY = "java.version"; //$NON-NLS-1$

	private static final String LAUNCHER_OPTION = "-launcher"; //$NON-NLS-1$

	private static final String LOG4J_PROPERTIES_ARGUMENT = "log4j.properties"; //$NON-NLS-1$

	/**
	* The name of the log4j properties resource bundled with this class
	*/
	private static final String LOG4J_PROPERTIES_FILENAME = "log4j.properties"; //$NON-NLS-1$

	private static final String REPO_LOG4J_PROPERTIES_FILENAME = "repotools_log4j.properties"; //$NON-NLS-1$

	private static final String NO_PROVISION_ARGUMENT = "noProvision"; //$NON-NLS-1$

	private static final String PDE_LAUNCH_OPTION = "-pdelaunch"; //$NON-NLS-1$

	private static final String PROFILE_FILENAME = "./profile.ini"; //$NON-NLS-1$

	private static final String JAZZ_HOME = "JAZZ_HOME";

	private static final String REPOTOOLS = "repotools"; //$NON-NLS-1$

	private static final String TITLE_NAME = "Repo Tools"; //$NON-NLS-1$

	/**
	 * The suffix to tag backup log files with when rolling over log file
	 */
	private static final String LOGFILE_BACKUP_SUFFIX = ".bak";

	private static final String USERNAME_ARGUMENT = "username"; //$NON-NLS-1$

	private static final String PASSWORD_ARGUMENT = "password"; //$NON-NLS-1$

	/**
	 * Exception message text whose localized message is reported as an error
	 */
	private static final String ATTRIBUTE_NEWURL = "uRLChanges.newURL";

	public static final String LOG_FILE_ARGUMENT = "logFile"; //$NON-NLS-1$

	/**
	 * Return code that indicates the command did not run because it was attempted in a cluster
	 */
	public static final Integer RC_RUNNING_IN_CLUSTER = new Integer(16);

	private static org.apache.log4j.Logger LOGGER = null;

	/**
	 * Created when the class loads, before log4j is configured. Until setLogger runs, LOGGER is
	 * null and every method below falls back to System.out or System.err.
	 */
	private static final ILog LOG = createLog();

	private static ILog createLog() {
		return new ILog() {

			private FileAppender getFileAppender() {
				return RepositoryToolsApplication.getFileAppender();
			}

			private org.apache.log4j.Logger getLogger() {
				return LOGGER;
			}

			private String getLogFilename() {
				FileAppender appender = getFileAppender();
				if(appender == null) {
					return null;
				}
				String filename = appender.getFile();
				File file = new File(filename);
				boolean exists = file.exists();
				return exists ? file.getAbsolutePath() : filename;
			}

			public String getName() {
				return getLogFilename();
			}

			public void logDebug(Object message) {
				// With a file appender present, debug output goes only to the log file and never
				// to the console.
				Appender appender = getFileAppender();
				if(appender != null) {
					logToAppender(appender, message, null);
				} else {
					org.apache.log4j.Category logger = getLogger();
					if(logger != null) {
						logger.debug(message);
					} else {
						System.out.println(message);
					}
				}
			}

			public void logError(Object message, Throwable throwable) {
				org.apache.log4j.Category log = getLogger();
				if (log != null) {
					log.error(message, throwable);
				} else {
					System.err.println(message);
					if (throwable != null) {
						throwable.printStackTrace();
					}
				}
			}

			public void logInfo(Object message) {
				org.apache.log4j.Category log = getLogger();
				if (log != null) {
					log.info(message);
				} else {
					System.out.println(message);
				}
			}

			private void logToAppender(Appender appender, Object message, Throwable throwable) {
				org.apache.log4j.Category logger = getLogger();
				if(logger != null) {
					// log4j uses this class name to find the caller's stack frame, so location
					// information points past the Category frames.
					String callerFQCN = Category.class.getName();
					// The event is passed straight to the appender at INFO level, skipping the
					// logger's level check and its other appenders such as the console.
					LoggingEvent event = new LoggingEvent(callerFQCN, logger, Level.INFO, message, throwable);
					appender.doAppend(event);
				} else {
					// With no logger yet there is no appender context, so the message goes to
					// standard output instead.
					logInfo(message);
				}
			}

			public void logToFile(Object message, Throwable throwable) {
				Appender appender = getFileAppender();
				if(appender != null) {
					logToAppender(appender, message, throwable);
				} else {
					logInfo(message);
				}
			}

			public void logWarning(Object message) {
				org.apache.log4j.Category log = getLogger();
				if (log != null) {
					log.warn(message);
				} else {
					System.out.println(message);
				}
			}
		};
	}

	private static org.apache.log4j.FileAppender getFileAppender() {
		// The root logger is asked on each call, so this always returns the "file" appender log4j
		// currently holds, including one added by initializeLog4jFileAppender or replaced when
		// log4j is configured again.
		return (org.apache.log4j.FileAppender)org.apache.log4j.Logger.getRootLogger().getAppender("file");
	}

	static void logDebug(Object object) {
		LOG.logDebug(object);
	}

	static void logError(Object object) {
		LOG.logError(object, null);
	}

	static void logError(Object object, Throwable throwable) {
		LOG.logError(object, throwable);
	}

	static void logExtraInfo(Object object) {
		LOG.logToFile(object, null);
	}

	static void logExtraInfo(Object object, Throwable throwable) {
		LOG.logToFile(object, throwable);
	}

	static void logInfo(Object object) {
		LOG.logInfo(object);
	}

	static void logWarn(Object object) {
		LOG.logWarning(object);
	}

	private static void setLogger(org.apache.log4j.Logger logger) {
		LOGGER = logger;
	}

	private IParameters parameters;
	private Exception exception;
	private SystemErrorRecorder recorder;

	/**
	 * An existing file must be writable. For a new file, its directory must exist and be writable;
	 * a bare name with no parent means the current directory. Each failure throws a
	 * RuntimeException with a localized message.
	 */
	private void checkCanWriteToLogFile(String logFile) {

		File file = new File(logFile);
		boolean fileExists = file.exists();
		if (fileExists) {
			boolean canWrite = file.canWrite();
			if (canWrite) {
				return;
			}
			String nls = Messages.getString(NLS_LOG_FILE_IS_READ_ONLY);
			String message = NLS.bind(nls, file);
			throw new RuntimeException(message);
		}

		File directory = file.getParentFile();
		if (directory == null) {
			directory = new File("."); //$NON-NLS-1$
		}

		boolean directoryExists = directory.exists();
		if (!directoryExists) {
			String nls = Messages.getString(NLS_DIRECTORY_DOES_NOT_EXIT);
			String message = NLS.bind(nls, directory);
			throw new RuntimeException(message);
		}

		boolean canWrite = directory.canWrite();
		if (!canWrite) {
			String nls = Messages.getString(NLS_DIRECTORY_IS_READ_ONLY);
			String message = NLS.bind(nls, directory);
			throw new RuntimeException(message);
		}
	}

	private void backupOldLogIfExists(String logFile) {
		/*
		 * Keep the old log around just in case.
		 */
		File file = new File(logFile);
		if (file.exists()) {
			file.renameTo(new File(createBackupFilename(logFile)));
		}
	}

	private static String createBackupFilename(String filename) {
		return new StringBuilder(filename).append(LOGFILE_BACKUP_SUFFIX).toString();
	}

	/*
	 * Discard the leading launcher arguments: the -launcher option with
	 * its values, or the -pdelaunch option.
	 */
	private String[] cleanApplicationArguments(Object args) {
		String[] arguments = (String[])args;

		if (arguments.length == 0) {
			return arguments;
		}
		String argument = arguments[0];
		if (argument.equalsIgnoreCase(LAUNCHER_OPTION)) {
			arguments = discardLeadingArguments(arguments, 5);
		} else if (argument.equalsIgnoreCase(PDE_LAUNCH_OPTION)) {
			arguments = discardLeadingArguments(arguments, 1);
		}

		return arguments;
	}

	/**
	 * Normalizes the script name property to a bare name. For example, "/opt/tools/repotools.sh"
	 * becomes "repotools". A missing or blank value becomes "repotools", and only a missing value
	 * logs a warning. Other extensions such as ".cmd" are kept.
	 */
	private void cleanScriptNameSystemProperty() {
		String scriptName = getScriptName();
		if (scriptName == null) {
			/*
			 * Fall back to the default script name and warn that the
			 * property is not set.
			 */
			scriptName = REPOTOOLS;
			logSystemPropertyIsNotSet(SCRIPT_NAME_PROPERTY, scriptName);
		}else {
			scriptName = scriptName.trim();
			if(scriptName.length() == 0) {
				scriptName = REPOTOOLS;
			}
		}

		File file = new File(scriptName);

		/*
		 * Strip the directory and any script file extension (bat, sh, qsh).
		 */
		scriptName = file.getName();
		int index = scriptName.lastIndexOf('.');
		if(index != -1) {
			String extension = scriptName.substring(index + 1);
			if(isScriptFilenameExtension(extension)) {
				scriptName = scriptName.substring(0, index);
			}
		}

		setScriptName(scriptName);
	}

	private void cleanSystemProperties() {
		cleanScriptNameSystemProperty();
	}

	private BundleDiagnoser createBundleDiagnoser(StringBuffer buffer) {
		BundleContext context = Activator.getBundleContext();
		return new BundleDiagnoser(context, buffer);
	}

	private BundleValidator createBundleValidator() {
		BundleContext context = Activator.getBundleContext();
		return new BundleValidator(context);
	}

	private IParameters createHelpCommandParameters(ICommandElementDescriptor command) {
		IParameters parms = new Parameters(3);
		String commandName = command.getNameAttribute();
		parms.set("command", commandName); //$NON-NLS-1$
		parms.set("category", "*"); //$NON-NLS-1$ //$NON-NLS-2$

		boolean hidden = command.isHidden();
		if (hidden) {
			parms.set("includeHidden"); //$NON-NLS-1$
		}
		return parms;
	}

	private void diagnoseInvalidBundles(List<Bundle> bundles) {
		int count = bundles.size();
		logInvalidBundlesDetected(count);
		// The buffer is sized at roughly 750 characters of diagnosis per bundle. For example, 4
		// bundles give 3000. The buffer still grows if more is needed.
		int size = count * 750;
		StringBuffer buffer = new StringBuffer(size);
		BundleDiagnoser diagnoser = createBundleDiagnoser(buffer);
		diagnoser.diagnose(bundles);
		logError(buffer);
	}

	/**
	 * Returns a copy of the array without its first count elements. count must not exceed
	 * arguments.length.
	 */
	private String[] discardLeadingArguments(String[] arguments, int count) {
		int length = arguments.length - count;
		String[] values = new String[length];
		System.arraycopy(arguments, count, values, 0, length);
		return values;
	}

	private void displayProductDetails() {
		ProductDetailsPrinter printer = new ProductDetailsPrinter();
		String details = printer.print();
		if (details.length() == 0) {
			return;
		}

		logInfo(details);
	}

	private void displayTitle() {
		logInfo(TITLE_NAME);
	}

	/**
	 * Sizes a hash set so the given number of entries stays under the default 0.75 load factor.
	 * For example, 3 gives 3*4/3+1 = 5. Zero or negative gives 0.
	 */
	private int estimateHashedCollectionSize(int capacity) {
		if (capacity <= 0) {
			return 0;
		}
		return (capacity*4/3 + 1);
	}

	private ICommandElementDescriptor getCommandElementDescriptor(String name) {
		ICommandsRegistryReader reader = new GenericCommandsRegistryReader("com.ibm.team.repotools.rcp"); //$NON-NLS-1$
		try {
			reader.start();
			return reader.getDescriptor(name);
		} finally {
			reader.stop();
		}
	}

	public Exception getException() {
		return exception;
	}

	private String getJavaRuntimeVersion() {
		return System.getProperty(JAVA_RUNTIME_VERSION_PROPERTY_KEY);
	}

	private String getJavaVersion() {
		return System.getProperty(JAVA_VERSION_PROPERTY_KEY);
	}

	private InputStream getLog4jPropertiesFileAsStream(String filename) throws IOException {
		if (filename == null) {
			return null;
		}

		InputStream stream = null;
		File file = new File(filename);
		boolean exists = file.exists();
		if (exists) {
			stream = new FileInputStream(file);
		} else {

			logLog4jPropertiesFileDoesNotExist(filename);
		}

		return stream;
	}

	private InputStream getLog4jPropertiesResourceAsStream() {
		return RepositoryToolsApplication.class.getResourceAsStream(LOG4J_PROPERTIES_FILENAME);
	}

	/**
	 * Get the log filename for a command: the logFile parameter if given,
	 * otherwise a name derived from the script name and the command name.
	 */
	private String getLogFilename(String commandName) {
		IParameters parms = getParameters();
		if(parms != null) {
			String filename = parms.get(LOG_FILE_ARGUMENT, null);
			if(filename != null) {
				return filename;
			}
		}

		String scriptName = getScriptName();

		if (commandName == null) {
			String filename = String.format("%s.log", scriptName); //$NON-NLS-1$
			return filename;
		}

		commandName = trimCommandNamePrefixes(commandName);
		return String.format("%s_%s.log", scriptName, commandName); //$NON-NLS-1$
	}

	private IParameters getParameters() {
		return parameters;
	}

	private SystemErrorRecorder getRecorder() {
		return recorder;
	}

	private String getScriptName() {
		return System.getProperty(SCRIPT_NAME_PROPERTY);
	}

	private Set<Character> getSupportedCommandNamePrefixes() {
		int size = estimateHashedCollectionSize(3);
		Set<Character> prefixes = new HashSet<Character>(size);

		prefixes.add('-');
		prefixes.add('/');
		prefixes.add('\\');

		return prefixes;
	}

	private void handleLog4jPropertiesInitializationFailure(String filename, IOException ioException) {
		String pattern = Messages.getString(NLS_ERROR_INITIALIZING_LOG4J);
		String message = NLS.bind(pattern, filename);
		logError(message, ioException);
		// Configuration falls back to log4j's basic console setup with the root logger at INFO.
		BasicConfigurator.configure();

		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		root.setLevel(Level.INFO);
	}

	private void initializeLog4jConsoleAppender() {

		/*
		 * Use a pattern layout that does not print the stack traces of
		 * logged throwables to the console.
		 */
		Layout layout = new PatternLayoutNoThrowable();
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		Appender appender = root.getAppender("console"); //$NON-NLS-1$
		if (appender == null) {
			appender = new org.apache.log4j.ConsoleAppender(layout);
			root.addAppender(appender);
		} else {
			appender.setLayout(layout);
		}
	}

	private void initializeLog4jFileAppender(String logFile) {

		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		FileAppender fileAppender = (FileAppender)root.getAppender("file"); //$NON-NLS-1$
		if(fileAppender == null) {
			fileAppender = new FileAppender();
			fileAppender.setName("file"); //$NON-NLS-1$
			fileAppender.setLayout(new org.apache.log4j.PatternLayout());
			root.addAppender(fileAppender);
		}

		fileAppender.setFile(logFile);
		fileAppender.activateOptions();
		LogLog.setQuietMode(false);
	}

	/**
	 * Configure log4j and get the logger for this class.  log4j's own
	 * messages are squelched while the properties are loaded.  If loading
	 * the properties fails, an error is logged and log4j falls back to a
	 * basic configuration at INFO level.
	 */
	private void initializeLog4jProperties() {
		String filename = getRepotoolsLog4jFileName();
		org.apache.log4j.Logger logger;
		try {
			// Quiet mode hides log4j's own messages while loading. initializeLog4jFileAppender
			// turns it back on.
			LogLog.setQuietMode(true);
			loadLog4jProperties(filename);
		} catch (IOException e) {
			handleLog4jPropertiesInitializationFailure(filename, e);
		} finally {
			// The logger is fetched in finally, so it is set even when configuration fails with an
			// IOException.
			Class<?> clazz = this.getClass();
			logger = org.apache.log4j.Logger.getLogger(clazz);
		}
		setLogger(logger);
	}

	/**
	 * Get the log4j file name for repotools.  Returns null to
	 * indicate that the default logging configuration should be
	 * used.
	 * 
	 * @return null or a string that represents the log4j filename.  The
	 * file may not exist.
	 */
	private String getRepotoolsLog4jFileName() {
		/*
		 * See if the user provided an explicit log4j properties file name
		 * argument.
		 */
		String log4jPropertiesArgument = getLog4jPropertiesArgument();
		if (log4jPropertiesArgument != null) {
			return log4jPropertiesArgument;
		}

		/*
		 * Otherwise use repotools_log4j.properties in the JAZZ_HOME
		 * directory.
		 */
		String packagedRepotoolsLog4jFileLocation = getPackagedRepotoolsLog4jFileLocation();
		if (packagedRepotoolsLog4jFileLocation != null) {
			return packagedRepotoolsLog4jFileLocation;
		}

		// Reached only when JAZZ_HOME is unset, so the warning is logged with a null file name.
		logLog4jPropertiesFileDoesNotExist(packagedRepotoolsLog4jFileLocation);
		return null;
	}

	private String getLog4jPropertiesArgument() {
		String log4jPropertiesArgument = null;
		IParameters parms = getParameters();
		if (parms != null) {
			log4jPropertiesArgument = parms.get(LOG4J_PROPERTIES_ARGUMENT, null);
			// Removed so that the command's own parameter validation does not see this argument.
			parms.remove(LOG4J_PROPERTIES_ARGUMENT);
		}
		return log4jPropertiesArgument;
	}

	private String getPackagedRepotoolsLog4jFileLocation() {
		String jazzHomeUri = System.getProperty(JAZZ_HOME);
		if (jazzHomeUri == null) {
			return null;
		}

		// JAZZ_HOME is read as a URI, such as a file: URI, not as a plain path. A malformed or
		// non-file URI makes URI.create or the File constructor throw IllegalArgumentException.
		File jazzHomeDirectory = new File(URI.create(jazzHomeUri));
		return new File(jazzHomeDirectory, REPO_LOG4J_PROPERTIES_FILENAME).getAbsolutePath();
	}

	private boolean isScriptFilenameExtension(String value) {

		if(value.equalsIgnoreCase("bat")) {
			return true;
		}

		if(value.equalsIgnoreCase("sh")) {
			return true;
		}

		if(value.equalsIgnoreCase("qsh")) {
			return true;
		}

		return false;
	}

	/**
	 * Load the log4j properties from the given file or, if it cannot be
	 * opened, from the log4j.properties resource bundled with this class.
	 * @param filename
	 * @throws IOException
	 */
	private void loadLog4jProperties(String filename) throws IOException {
		InputStream stream = null;
		try {
			stream = getLog4jPropertiesFileAsStream(filename);
			// The stream is null when no file name was given or the file does not exist.
			if (stream == null) {
				LOG.logWarning(NLS.bind(Messages.getString(NLS_ERROR_INITIALIZING_LOG4J), filename));
				/*
				 * Fall back to the log4j properties resource bundled with
				 * this class.
				 */
				stream = getLog4jPropertiesResourceAsStream();
			}

			// If the bundled resource is missing too, log4j is left unconfigured and no exception
			// is thrown.
			if (stream == null) {
				return;
			}

			Properties properties = new Properties();
			properties.load(stream);
			PropertyConfigurator.configure(properties);
		} finally {
			// The stream is closed whichever source it came from, including when load or configure
			// throws.
			if (stream != null) {
				stream.close();
			}
		}
	}

	private void logAllowInvalidBundlesProperty() {
		String definePropertyPattern = "-D{0}=true"; //$NON-NLS-1$
		String defineProperty = NLS.bind(definePropertyPattern, ALLOW_INVALID_BUNDLES_PROPERTY);
		String pattern = Messages.getString(NLS_IGNORE_INVALID_BUNDLES_TIP);
		String message = NLS.bind(pattern, defineProperty);
		logInfo(message);
	}

	/*
	 * Log the command line so that we can see what was used to invoke the
	 * application.
	 */
	private void logCommandLine(String commandName, ICommandElementDescriptor descriptor, String[] params) {
		int capacity = 300;
		StringBuffer buffer = new StringBuffer(capacity);
		printCommandLineOn(buffer, commandName, descriptor, params);
		logExtraInfo(buffer);
	}


	private void logInvalidBundlesDetected(int count) {
		String pattern = Messages.getString(NLS_INVALID_BUNDLES_DETECTED);
		String message = NLS.bind(pattern, count);
		logError(message);
	}

	private void logJavaVmInformation() {
		String pattern = "%s=%s"; //$NON-NLS-1$

		String javaVersion = getJavaVersion();
		String value = String.format(pattern, JAVA_VERSION_PROPERTY_KEY, javaVersion);
		logDebug(value);

		String javaRuntimeVersion = getJavaRuntimeVersion();
		value = String.format(pattern, JAVA_RUNTIME_VERSION_PROPERTY_KEY, javaRuntimeVersion);
		logDebug(value);
	}

	private void logLog4jPropertiesFileDoesNotExist(String filename) {
		String pattern = Messages.getString(NLS_LOG4J_PROPERTIES_FILE_DOES_NOT_EXIST);
		String message = NLS.bind(pattern, filename);
		logWarn(message);
	}

	private void logSystemPropertyIsNotSet(String key, String defaultValue) {
		String pattern = Messages.getString(NLS_SYSTEM_PROPERTY_IS_NOT_SET);
		String message = NLS.bind(pattern, key, defaultValue);
		logWarn(message);
	}

	private void logUnexpectedErrorDetected(String filename) {
		File file = new File(filename);
		String absoluteFilename = file.getAbsolutePath();
		String pattern = Messages.getString(NLS_UNEXPECTED_ERROR_DETECTED);
		String message = NLS.bind(pattern, absoluteFilename);
		logError(message);
	}

	private void logUsageHelp(ICommandElementDescriptor command) throws Exception {

		if (command == null) {
			return;
		}

		// Usage help reuses the registered "help" command. It shows that command, across all
		// categories, and includes hidden parameters when the command is hidden.
		ICommandElementDescriptor helpDescriptor = getCommandElementDescriptor(HELP);
		if (helpDescriptor == null) {
			return;
		}

		ICommand helpCommand = helpDescriptor.getCommand();
		setLog(helpCommand);

		IParameters helpCommandParameters = createHelpCommandParameters(command);
		helpCommand.execute(helpCommandParameters);
	}

	private void logUserNameAndPasswordParameterWarning(String commandName) {

		/*
		 * Getting the parms shouldn't return null but returning is safer
		 * than throwing a NPE.
		 */
		IParameters parms = getParameters();
		if (parms == null) {
			return;
		}

		boolean userNameParameterSpecified = parms.exists(USERNAME_ARGUMENT);
		boolean passwordParameterSpecified = parms.exists(PASSWORD_ARGUMENT);

		/*
		 * If neither the username nor the password parameter is specified
		 * then there's nothing to do.
		 */
		if (!userNameParameterSpecified && !passwordParameterSpecified) {
			// The warning is logged only when a username or password parameter was given, and its
			// wording depends on which of the two were present.
			return;
		}

		String pattern = null;

		if (userNameParameterSpecified && passwordParameterSpecified) {
			pattern = Messages.getString("RepositoryToolsApplication.UserNamePasswordNotUsedToRunCommand"); //$NON-NLS-1$
		} else if (userNameParameterSpecified) {
			pattern = Messages.getString("RepositoryToolsApplication.UserNameNotUsedToRunCommand"); //$NON-NLS-1$
		} else {
			pattern = Messages.getString("RepositoryToolsApplication.PasswordNotUsedToRunCommand"); //$NON-NLS-1$
		}

		String message = NLS.bind(pattern, commandName);

		String securityNoticePattern = Messages.getString("RepositoryToolsApplication.UserNameAndPasswordSecurityWarning"); //$NON-NLS-1$
		String securityNotice = NLS.bind(securityNoticePattern, message);

		logWarn(securityNotice);
	}

	private void printCommandLineOn(StringBuffer buffer, String commandName, ICommandElementDescriptor descriptor, String[] params) {

		char space = ' ';

		String scriptName = getScriptName();
		buffer.append(scriptName);
		buffer.append(space);

		/*
		 * Add the dash prefix if the command name was given without it.
		 */
		if (commandName.charAt(0) != '-')
			buffer.append('-');

		buffer.append(commandName);

		buffer.append(space);

		IParameters parms = getParameters();
		if (parms == null) {
			String[] paramArray = params;
			for (String param : paramArray) {
				buffer.append(param);
				buffer.append(' ');
			}
			return;
		}
		
		// When parameters were parsed, the logged command line comes from them, given the
		// descriptor's parameter definitions when there is a descriptor. The raw tokens are logged
		// only when parsing failed.
		List<IParameterElementDescriptor> parameterElementDescriptors= descriptor!=null ? descriptor.getParameterElementDescriptors() : null;
		String value = parms.toString(parameterElementDescriptors);
		buffer.append(value);
	}

	private boolean provision() {
		/*
		 * Get the parameters - guaranteed to be non-null
		 */
		IParameters parms = getParameters();

		/*
		 * The user can disable provisioning with commandline argument if so, then
		 * do nothing and return.
		 */
		Object noProvision = parms.get(NO_PROVISION_ARGUMENT, null);
		if (noProvision != null) {
			return true;
		}

		/*
		 * Get the provision service - might be null; if so, then do nothing
		 * and return.
		 */
		IProvisionService service = Activator.getProvisionService();
		if (service == null) {
			return true;
		}

		/*
		 * Provision from the profile.ini file if possible, otherwise from
		 * the profile named by the system property.
		 */
		boolean success = true;
		// ./profile.ini is relative to the working directory. The system property is used only
		// when that is not a regular file.
		String filename = PROFILE_FILENAME;
		File file = new File(filename);
		boolean valid = file.isFile();
		if (!valid) {
			filename = System.getProperty("com.ibm.team.repository.provision.profile"); //$NON-NLS-1$
			valid = filename != null;
		}

		if (valid) {
			Provisioner provisioner = new Provisioner(service);
			success = provisioner.installFromProfile(filename);
		} else {

			String message = Messages.getString(NLS_NO_PROVISION_PROFILE_FILES_FOUND);
			logError(message);
		}

		// Stays true when no profile is found: an error is logged, but the run goes on.
		return success;
	}

	/**
	 * Run order matters. Parameters are parsed first because the log file name can come from the
	 * logFile parameter. log4j is configured before the command runs, and the system error
	 * recorder covers everything from parameter errors through command execution.
	 */
	private Object run(String[] applicationArguments) throws Exception {
		/*
		 * Convert application arguments to the command name and command
		 * parameters. Setup the parameters. If they cannot be setup (e.g.,
		 * malformed parameters) then record the error so it can be reported
		 * later.
		 */
		String commandName;
		String[] params;

		// With no arguments, the help command runs with no parameters.
		if (applicationArguments.length == 0) { // there is no command so mock
			// it up
			commandName = HELP;
			params = new String[0];
		} else {
			commandName = applicationArguments[0];
			int size = applicationArguments.length - 1;
			params = new String[size];
			System.arraycopy(applicationArguments, 1, params, 0, size);
		}
		IParameters parms = null;
		IllegalArgumentException caughtException = null;
		try {
			// A parsing failure is held here and only thrown once the recorder is running, so the
			// log file and logger are set up to report it.
			parms = new Parameters(params);
			setParameters(parms);
		} catch (IllegalArgumentException e) {
			caughtException = e;
		}

		/*
		 * Cleanup the command's log file, create the logger, setup the
		 * system error recorder, initialize the command's execution environment
		 * and run the command.
		 * 
		 * If any error occurs during command execution then log the error
		 * and create the command usage text (if possible).
		 */
		String logFile = getLogFilename(commandName);
		// The write check runs before the backup, so an existing log is not renamed when the new
		// one cannot be written.
		checkCanWriteToLogFile(logFile);
		backupOldLogIfExists(logFile);
		// The properties file may itself define a "file" appender. The appender set up next is
		// then pointed at this command's log file, so the computed name always wins.
		initializeLog4jProperties();
		initializeLog4jFileAppender(logFile);
		// The console appender comes last so that its layout replaces whatever layout the
		// properties gave an existing "console" appender.
		initializeLog4jConsoleAppender();

		// Published so that other code in the process can find the active log file.
		setLogFileSystemProperty(logFile);

		displayTitle();
		logJavaVmInformation();
		logUserNameAndPasswordParameterWarning(commandName);

		setDefaultProvisionContextPath();

		ICommandElementDescriptor descriptor = null;
		try {
			startSystemErrorRecorder();

			/*
			 * If parameter parsing failed then throw the error now. Must do it
			 * within the presence of a system error recorder to track system
			 * errors.
			 */
			if (caughtException != null) {
				// Caught by the IllegalArgumentException handler below. The descriptor is still
				// null at that point, so no usage help is printed.
				throw caughtException;
			}

			boolean provisioned = provision();
			if (!provisioned) {
				String error = Messages.getString("RepositoryToolsApplication.ErrorProvisingServer");
				logError(error);
				return EXIT_ERROR;
			}

			/*
			 * Get the command descriptor for the command we are intending 
			 * to run and validate the command descriptor exists
			 */
			descriptor = getCommandElementDescriptor(commandName);
			
			logCommandLine(commandName, descriptor, params);

			displayProductDetails();

			boolean valid = validateBundles();
			if (!valid) {
				return EXIT_ERROR;
			}

			if (descriptor == null) {
				String pattern = Messages.getString(NLS_UNRECOGNIZED_COMMAND);
				String message = NLS.bind(pattern, commandName);
				throw new IllegalArgumentException(message);
			}

			// This may remove logFile from the parameters, but the log file name was already
			// chosen from it earlier.
			validateParameters(descriptor);
						
			ICommand command = descriptor.getCommand();
			setLog(command);

			int rc = command.execute(parms);
			return new Integer(rc);
		} catch (IllegalArgumentException e) {
			setException(e);
			String message = e.getMessage();
			logError(message);

			logExtraInfo(message, e);

			logUsageHelp(descriptor);
			return EXIT_ERROR;
		} catch (NotAllowedInClusterException e) {
			setException(e);
			String message = Messages.getString(NLS_NOT_ALLOWED_IN_CLUSTER);
			logError(message);
			return RC_RUNNING_IN_CLUSTER;
		} catch (Exception e) {
			setException(e);
			String message = e.getMessage();
			// Only this error is shown through logError; other unexpected errors go to the log
			// file, and the user is pointed to that file.
			if (message != null && message.contains(ATTRIBUTE_NEWURL)) { // Known error when URL is invalid
				logError(e.getLocalizedMessage());
			}
			logExtraInfo(message, e);

			logUnexpectedErrorDetected(logFile);

			return EXIT_ERROR;
		} finally {
			// Always stops the recorder and clears it, so a later startInternal call starts with a
			// fresh one.
			stopSystemErrorRecorder();
		}
	}

	/**
	 * Ensure that the default provision context path system property is
	 * set, logging a warning when the default value is applied.
	 */
	private void setDefaultProvisionContextPath() {
		boolean set = setSystemPropertyIfAbsent(DEFAULT_PROVISION_CONTEXT_PATH_PROPERTY, DEFAULT_PROVISION_CONTEXT_PATH);
		if(!set) {
			return;
		}
		logSystemPropertyIsNotSet(DEFAULT_PROVISION_CONTEXT_PATH_PROPERTY, DEFAULT_PROVISION_CONTEXT_PATH);
	}

	private void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Set the log within the command if it derives from
	 * {@link AbstractCommand}.
	 * 
	 * @param command The ICommand whose log will be set
	 */
	private void setLog(ICommand command) {
		if (command instanceof AbstractCommand) {
			AbstractCommand instance = (AbstractCommand)command;
			instance.setLog(LOG);
		}
	}

	private void setLogFileSystemProperty(String logFile) {
		System.setProperty(LOG_FILE_SYSTEM_PROPERTY, logFile);
	}

	private void setParameters(IParameters parameters) {
		this.parameters = parameters;
	}

	private void setRecorder(SystemErrorRecorder recorder) {
		this.recorder = recorder;
	}

	private void setScriptName(String scriptName) {
		System.setProperty(SCRIPT_NAME_PROPERTY, scriptName);
	}

	/**
	 * Returns true only when the property was absent and has now been set. An existing value, even
	 * an empty one, is left as it is.
	 */
	private boolean setSystemPropertyIfAbsent(String key, String value) {
		String currentValue = System.getProperty(key);
		if (currentValue != null) {
			return false;
		}

		System.setProperty(key, value);
		return true;
	}

	/*
	 * (non-Javadoc) This method parses the command-line arguments and
	 * executes the command.
	 * 
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext
	 * )
	 */
	public Object start(IApplicationContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
		}

		cleanSystemProperties();

		/*
		 * Determine the command and parameters from the command line
		 * arguments.
		 */
		Map<?, ?> arguments = context.getArguments();
		// Eclipse hands over the raw arguments, which may begin with launcher options that
		// cleanApplicationArguments removes.
		String[] applicationArguments = (String[])arguments.get("application.args"); //$NON-NLS-1$
		applicationArguments = cleanApplicationArguments(applicationArguments);

		Object result = null;

		try {
			result = run(applicationArguments);
		} catch (Throwable throwable) {
			String message = throwable.getMessage();
			logExtraInfo(message, throwable);
			throwable.printStackTrace();

			result = EXIT_ERROR;
		}
		return result;
	}

	/*
	 * (non-Javadoc) This method allows another command to run repo tools
	 * without spawning a JVM.
	 * 
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext
	 * )
	 */
	public Object startInternal(String[] applicationArguments) throws Exception {
		if (applicationArguments == null) {
			throw new IllegalArgumentException("arguments must not be null"); //$NON-NLS-1$
		}
		// Set before running so that code elsewhere can tell the tools were started inside an
		// existing JVM.
		System.setProperty("com.ibm.team.repotools.rcp.startInternal", Boolean.TRUE.toString()); //$NON-NLS-1$
		return run(applicationArguments);
	}

	private void startSystemErrorRecorder() {
		SystemErrorRecorder.IRecordAction action = new SystemErrorRecorder.IRecordAction() {
			public void record(Object object) {
				logExtraInfo(object);
			}
		};

		SystemErrorRecorder recorder = new SystemErrorRecorder(action);
		setRecorder(recorder);
		recorder.start();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
	}

	/**
	 * Assumes startSystemErrorRecorder set a recorder before this runs.
	 */
	private void stopSystemErrorRecorder() {
		SystemErrorRecorder recorder = getRecorder();
		recorder.stop();
		setRecorder(null);
	}

	/**
	 * Remove the leading prefix characters ('-', '/' and '\') from a
	 * command name.
	 * 
	 * @param value The command name to trim
	 * @return The command name without its leading prefix characters
	 */
	private String trimCommandNamePrefixes(String value) {
		Set<Character> prefixes = getSupportedCommandNamePrefixes();
		// Strips every leading prefix character. For example, "--/backup" becomes "backup", and a
		// name made only of prefixes becomes "".
		while(value != null) {
			if(value.length() <= 0) {
				break;
			}
			char current = value.charAt(0);
			if(!prefixes.contains(current)) {
				break;
			}
			value = value.substring(1);
		}
		return value;
	}

	private boolean validateBundles() {
		BundleValidator validator = createBundleValidator();
		List<Bundle> invalidBundles = validator.getInvalidBundles();
		boolean valid = invalidBundles.isEmpty();
		if (valid) {
			return true;
		}

		diagnoseInvalidBundles(invalidBundles);

		/*
		 * Continue despite invalid bundles if the user allows it.
		 */
		boolean allowInvalidBundles = Boolean.getBoolean(ALLOW_INVALID_BUNDLES_PROPERTY);
		if (allowInvalidBundles) {
			return true;
		}

		logAllowInvalidBundlesProperty();

		/*
		 * We cannot do anything at this time since invalid bundles were detected and the user has not indicated that
		 * such bundles can be ignored.
		 */
		return false;
	}
	
	/**
	 * 
	 * Validate the parameters.
	 *
	 */
	private void validateParameters(ICommandElementDescriptor descriptor){
		/*
		 * Remove the logFile parameter if the descriptor doesn't define it,
		 * so that a logFile argument given on the command line is ignored.
		 */
		IParameters parms = getParameters();
		IParameterElementDescriptor parameterElementDescriptor = descriptor.getParameterElementDescriptor(LOG_FILE_ARGUMENT);
		// When the command does not declare logFile, the argument is dropped so that descriptor
		// validation does not reject it.
		if (parameterElementDescriptor == null) {
			parms.remove(LOG_FILE_ARGUMENT);
		}
		descriptor.validateParameters(parms);

	}
}
