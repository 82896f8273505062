/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): its
 * directory of users (with their repository roles), project areas (with the process roles of
 * jts.properties' process.roles) and OAuth consumers. The first ones come from the server's data
 * folder (users.properties, project-areas.properties, consumers.properties, jts.properties);
 * project areas created over HTTP are kept beside them while the server runs.
 */
package com.ibm.team.jfs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JfsDirectory {

	/** A user of the server. */
	public static final class User {
		public final String id;
		public final String name;
		public final String email;
		final String password;
		final Set<String> roles;

		User(String id, String name, String email, String password, Set<String> roles) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.password = password;
			this.roles = roles;
		}
	}

	/** A project area: its members and, per member, the process roles they play. */
	public static final class ProjectArea {
		public final String id;
		public String name;
		public String summary;
		public String description;
		public boolean archived;
		public final Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();

		ProjectArea(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** An OAuth consumer the server trusts, and the user its requests without a token act as. */
	public static final class Consumer {
		public final String key;
		final String secret;
		public final String functionalUser;

		Consumer(String key, String secret, String functionalUser) {
			this.key = key;
			this.secret = secret;
			this.functionalUser = functionalUser;
		}
	}

	private static final SecureRandom random = new SecureRandom();
	private static final char[] ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	private final Properties settings;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, ProjectArea> projectAreas = new LinkedHashMap<String, ProjectArea>();
	private final Map<String, Consumer> consumers = new LinkedHashMap<String, Consumer>();

	public JfsDirectory(File dataFolder) throws IOException {
		settings = load(new File(dataFolder, "jts.properties"));
		Properties u = load(new File(dataFolder, "users.properties"));
		for (String id : list(u.getProperty("users"))) {
			users.put(id, new User(id, u.getProperty(id + ".name", id), u.getProperty(id + ".email"),
					u.getProperty(id + ".password"), new LinkedHashSet<String>(list(u.getProperty(id + ".roles")))));
		}
		Properties p = load(new File(dataFolder, "project-areas.properties"));
		for (String id : list(p.getProperty("project-areas"))) {
			ProjectArea area = new ProjectArea(id, p.getProperty(id + ".name", id));
			area.summary = p.getProperty(id + ".summary");
			area.description = p.getProperty(id + ".description");
			area.archived = Boolean.parseBoolean(p.getProperty(id + ".archived"));
			for (String member : list(p.getProperty(id + ".members"))) {
				area.members.put(member, new LinkedHashSet<String>(list(p.getProperty(id + ".roles." + member))));
			}
			projectAreas.put(id, area);
		}
		Properties c = load(new File(dataFolder, "consumers.properties"));
		for (String key : list(c.getProperty("consumers"))) {
			consumers.put(key, new Consumer(key, c.getProperty(key + ".secret"), c.getProperty(key + ".functionalUser")));
		}
	}

	/** The process roles of every project area (the setting process.roles). */
	public List<String> getProcessRoles() {
		return list(settings.getProperty("process.roles"));
	}

	public String getSetting(String name, String defaultValue) {
		return settings.getProperty(name, defaultValue);
	}

	/** The user whose name and password these are, or null. */
	public synchronized User signIn(String id, String password) {
		User user = users.get(id);
		if (user == null || user.password == null || !user.password.equals(password)) {
			return null;
		}
		return user;
	}

	/** True when the user has the repository role (e.g. JazzAdmins). */
	public boolean hasRole(User user, String role) {
		return user.roles.contains(role);
	}

	public synchronized User getUser(String id) {
		return users.get(id);
	}

	public synchronized Collection<User> getUsers() {
		return new ArrayList<User>(users.values());
	}

	public synchronized List<String> getConsumerKeys() {
		return new ArrayList<String>(consumers.keySet());
	}

	public synchronized Consumer getConsumer(String key) {
		return consumers.get(key);
	}

	public synchronized ProjectArea getProjectArea(String id) {
		return projectAreas.get(id);
	}

	public synchronized List<ProjectArea> getProjectAreas() {
		return new ArrayList<ProjectArea>(projectAreas.values());
	}

	/** Creates a project area with its creator as its only member. */
	public synchronized ProjectArea createProjectArea(String name, String creator) {
		ProjectArea area = new ProjectArea(newId(), name);
		area.members.put(creator, new LinkedHashSet<String>());
		projectAreas.put(area.id, area);
		return area;
	}

	/** A new item id in the server's style: "_" and 22 characters. */
	public static String newId() {
		StringBuilder id = new StringBuilder("_");
		for (int i = 0; i < 22; i++) {
			id.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
		}
		return id.toString();
	}

	private static List<String> list(String value) {
		List<String> items = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (item.trim().length() > 0) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		return properties;
	}
}
