/*
 * Edits a users properties file in which each key is a user ID and each value is the password
 * followed by comma-separated group names. The constructor loads the file into parsedConfig, the
 * mutators change only that in-memory copy, and getNewConfig writes it back to the same file and
 * returns its absolute path. modifyConfig runs a ConfigModifier between the load and the write.
 */
package com.ibm.team.repository.service.internal.userregistry.jetty;

import com.ibm.team.repository.common.util.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * @see JettyUserRegistry
 *
 */
public class JettyConfigHelper {
	public interface ConfigModifier {
		public void modify(JettyConfigHelper current);
	}
	Properties parsedConfig;
	File configFile;
	
	public static String modifyConfig(String oldConfig, ConfigModifier modifier) throws IOException {
		JettyConfigHelper helper = new JettyConfigHelper(oldConfig);
		modifier.modify(helper);
		return helper.getNewConfig();
	}
	
	public JettyConfigHelper(String config) throws IOException {
		// Without a configured file, start from an empty temporary one
		if (config == null) {
			// createTempFile leaves an empty file on disk, so the load below succeeds and yields
			// no users.
			configFile = File.createTempFile("jetty", "users.properties");
			configFile.deleteOnExit();
		} else {
			configFile = new File(config);
		}
		parsedConfig = new Properties();
		FileInputStream input = new FileInputStream(configFile); 
		try {
			parsedConfig.load(input);
		} finally {
			input.close();
		}
	}
	
	public String getNewConfig() throws IOException {
		FileOutputStream output = new FileOutputStream(configFile);
		try {
			parsedConfig.store(output, null);
		} finally {
			output.close();
		}
		return configFile.getAbsolutePath();
	}
	
	public void addUser(String userId, String password, Set<String> groups) {
		String value = password;
		for (String group : groups) {
			// For example, password "pw" with groups a and b becomes "pw,a,b"; any earlier value
			// for the user is replaced.
			value += ',' + group;
		}
		parsedConfig.put(userId, value);
	}
	
	public void addUser(String userId, String password, String... groups) {
		String value = password;
		for (String group : groups) {
			value += ',' + group;
		}
		parsedConfig.put(userId, value);
	}
	
	public Set<String> getAllUsers() {
		Set<Object> keys = parsedConfig.keySet();
		Set<String> users = new HashSet<>(keys.size());
		for (Object key : keys) {
			users.add((String) key);
		}
		return users;
	}
	
	public String getPassword(String userId) {
		String oldValue = parsedConfig.getProperty(userId);
		if (oldValue == null) {
			throw new IllegalArgumentException(NLS.bind("The user \"{0}\" does not exist", userId));
		}
		String[] parts = oldValue.split(",");
		// Returns only the text before the first comma, e.g. "pw" from "pw,a,b".
		return parts[0];
	}
	
	/**
	 * Get the groups for a given user.
	 * 
	 * @param userId
	 * @return A set of group names, or an empty set
	 */
	private Set<String> getGroups(String userId) {
		String oldValue = parsedConfig.getProperty(userId);
		if (oldValue == null) {
			return Collections.emptySet();
		} else {
			Set<String> groups = new HashSet<>();
			String[] parts = oldValue.split(",");
			// Index 0 holds the password, so groups start at 1; repeated names collapse into one.
			for (int i = 1; i < parts.length; i++) {
				String part = parts[i];
				groups.add(part);
			}
			return groups;
		}
	}
	
	public void changePassword(String userId, String newPassword) {
		// An unknown user gets no groups, so this creates an entry holding just the new password.
		Set<String> groups = getGroups(userId);
		addUser(userId, newPassword, groups);
	}
	
	public void addUserToRole(String userId, String role) {
		// getPassword throws IllegalArgumentException for an unknown user before getGroups runs,
		// so the set edited below is a mutable HashSet.
		String password = getPassword(userId);
		Set<String> groups = getGroups(userId);
		groups.add(role);
		addUser(userId, password, groups);
	}
	
	public void removeUserFromRole(String userId, String role) {
		String password = getPassword(userId);
		Set<String> groups = getGroups(userId);
		groups.remove(role);
		addUser(userId, password, groups);
	}
	
	public void removeUser(String userId) {
		// Unknown IDs are ignored.
		parsedConfig.remove(userId);
	}
	
	public boolean userExists(String userId) {
		Set<Object> keys = parsedConfig.keySet(); 
		for (Object key : keys) {
			if (key.equals(userId)) {
				return true;
			}
		}
		return false;
	}
}
