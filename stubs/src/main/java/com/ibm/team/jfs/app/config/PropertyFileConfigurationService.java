/*
 * Stand-in for the web-application framework's configuration property service (the service holding
 * the server's teamserver.properties), which can't be had: the properties of one file, read when
 * loadProperties names it (a URL), changed through updates (in memory, and written back to the file
 * when the update persists its changes), with the listeners told of each change. One server, no
 * cluster: there is nothing shared to bring up to date.
 */
package com.ibm.team.jfs.app.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyFileConfigurationService implements IConfigurationPropertiesService {

	private final Map<String, String> properties = new HashMap<String, String>();
	private final List<IConfigurationPropertyChangeListener> listeners = new CopyOnWriteArrayList<IConfigurationPropertyChangeListener>();
	private URL file;

	public synchronized String getString(String key) {
		return properties.get(key);
	}

	public void loadProperties(String overrideFile) throws IOException {
		URL url = new URL(overrideFile);
		Properties read = new Properties();
		try (InputStream in = url.openStream()) {
			read.load(in);
		}
		synchronized (this) {
			file = url;
			properties.clear();
			for (String key : read.stringPropertyNames()) {
				properties.put(key, read.getProperty(key));
			}
		}
	}

	public void addPropertyChangeListener(IConfigurationPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public boolean removePropertyChangeListener(IConfigurationPropertyChangeListener listener) {
		return listeners.remove(listener);
	}

	public void ensureUpToDate() throws ConfigurationPropertyException {
		// one server: the properties are always those of this service
	}

	public IConfigurationUpdate createUpdate(final boolean persistChanges) {
		return new IConfigurationUpdate() {
			private final List<IConfigurationPropertyChange> changes = new ArrayList<IConfigurationPropertyChange>();

			public void addUpdate(IConfigurationPropertyChange change) {
				changes.add(change);
			}

			public void apply(String userId) throws ConfigurationPropertyException {
				Collection<IConfigurationPropertyChange> applied = changes;
				synchronized (PropertyFileConfigurationService.this) {
					Map<String, String> values = new HashMap<String, String>(properties);
					if (persistChanges) {
						for (IConfigurationPropertyChangeListener listener : listeners) {
							Collection<IConfigurationPropertyChange> hooked = listener.prePersistHook(values, applied);
							if (hooked != null) {
								applied = hooked;
							}
						}
					}
					for (IConfigurationPropertyChange change : applied) {
						change.applyChange(values);
					}
					if (persistChanges && file != null) {
						write(values);
					}
					properties.clear();
					properties.putAll(values);
				}
				for (IConfigurationPropertyChangeListener listener : listeners) {
					listener.configurationChanged(applied);
				}
			}
		};
	}

	private void write(Map<String, String> values) throws ConfigurationPropertyException {
		Properties out = new Properties();
		out.putAll(values);
		try (OutputStream stream = Files.newOutputStream(Paths.get(file.toURI()))) {
			out.store(stream, null);
		} catch (Exception e) {
			throw new ConfigurationPropertyException(e.getMessage(), e);
		}
	}
}
