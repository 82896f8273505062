/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): configuration properties of the
 * server (teamserver.properties), shared by the nodes of a cluster. The kinds of property changes.
 */
package com.ibm.team.jfs.app.config;

import java.util.Map;

public final class ConfigurationPropertyChangeFactory {

	private ConfigurationPropertyChangeFactory() {
	}

	/** Adds a property that must not exist yet. */
	public static IConfigurationPropertyChange createPropertyAddition(final String key, final String value) {
		return new Change(key, "add") { //$NON-NLS-1$
			public void applyChange(Map<String, String> properties) throws ConfigurationOutOfSyncException {
				if (properties.containsKey(key)) {
					throw new ConfigurationOutOfSyncException(key, "The property " + key + " exists already"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				properties.put(key, value);
			}
		};
	}

	/** Sets a property, whatever its value. */
	public static IConfigurationPropertyChange createPropertyReplacement(final String key, final String value) {
		return new Change(key, "replace") { //$NON-NLS-1$
			public void applyChange(Map<String, String> properties) {
				properties.put(key, value);
			}
		};
	}

	/** Sets a property whose value must be oldValue (null: the property must not exist). */
	public static IConfigurationPropertyChange createPropertyUpdate(final String key, final String newValue,
			final String oldValue) {
		return new Change(key, "update") { //$NON-NLS-1$
			public void applyChange(Map<String, String> properties) throws ConfigurationOutOfSyncException {
				String current = properties.get(key);
				if (current == null ? oldValue != null : !current.equals(oldValue)) {
					throw new ConfigurationOutOfSyncException(key, "The property " + key + " is not " + oldValue //$NON-NLS-1$ //$NON-NLS-2$
							+ " but " + current); //$NON-NLS-1$
				}
				properties.put(key, newValue);
			}
		};
	}

	/** Removes a property. */
	public static IConfigurationPropertyChange createPropertyRemoval(final String key) {
		return new Change(key, "remove") { //$NON-NLS-1$
			public void applyChange(Map<String, String> properties) {
				properties.remove(key);
			}
		};
	}

	private abstract static class Change implements IConfigurationPropertyChange {
		private final String key;
		private final String kind;

		Change(String key, String kind) {
			this.key = key;
			this.kind = kind;
		}

		public boolean affectsKey(String k) {
			return key.equals(k);
		}

		@Override
		public String toString() {
			return kind + ' ' + key;
		}
	}
}
