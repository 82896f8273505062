/*
 * Lazily created singleton that finds files in the directory named by the
 * com.ibm.team.jfs.app.context.conf system property. It can return such a file, load it as
 * Properties, or read any file as text. Lookup and load failures are logged, echoed to standard
 * error, and reported to the caller as null.
 */
package com.ibm.rdm.fronting.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigUtil {

	private static Log logger = LogFactory.getLog(ConfigUtil.class);

	private static ConfigUtil INSTANCE = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ConfigUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConfigUtil();
		}

		return INSTANCE;
	}

	private String getAppContextConfigDir() {
		return System.getProperty("com.ibm.team.jfs.app.context.conf");
	}

	/*
	 * Gets file from com.ibm.team.jfs.app.context.conf directory
	 */
	public File getAppContextConfigFile(String filename) {
		String configDir = getAppContextConfigDir();
		if (configDir != null) {
			File appConfigDir = null;
			try {
				// The property must be in URL form, for example file:/opt/conf, whose getFile()
				// yields /opt/conf.
				URL result = new URL(configDir);
				appConfigDir = new File(result.getFile());

			} catch (MalformedURLException e) {
				logger.error("Can not find directory: " + configDir);
				System.err.println("Error: Can not find directory: "
						+ configDir);
			}

			// If the URL was malformed, appConfigDir is null, and the filename is then resolved
			// against the working directory.
			File file = new File(appConfigDir, filename);
			if (file.exists()) {
				return file;
			} else {
				logger.error("Can not find file: " + file.getAbsolutePath());
				System.err.println("Error: Can not find file: "
						+ file.getAbsolutePath());
			}
		}
		// Also reached when the system property is unset.
		return null;
	}

	public Properties getAppContextConfigProps(String filename) {
		File propFile = getAppContextConfigFile(filename);
		if (propFile == null) {
			return null;
		}
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(propFile));
			return props;
		} catch (FileNotFoundException e) {
			logger.error("Can not find file: " + propFile.getAbsolutePath());
			System.err.println("Error: Can not find file: "
					+ propFile.getAbsolutePath());
		} catch (IOException e) {
			logger.error("Can not load file: " + propFile.getAbsolutePath());
			System.err.println("Error: Can not load file: "
					+ propFile.getAbsolutePath());
		}
		return null;
	}

	/**
	 * Each line is followed by \r\n whatever the original line endings were, so the result always
	 * ends with \r\n unless the file is empty. On an I/O error, the text read so far is returned.
	 */
	public String getTextFromFile(File file) {
		StringBuffer contents = new StringBuffer();
		BufferedReader input;

		try {
			input = new BufferedReader(new FileReader(file));
			try {
				String line = null;
				while ((line = input.readLine()) != null) {
					contents.append(line);
					contents.append("\r\n");
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return contents.toString();
	}
}
