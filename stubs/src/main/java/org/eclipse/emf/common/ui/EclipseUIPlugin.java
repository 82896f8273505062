/*
 * Stands in for org.eclipse.emf.common.ui.EclipseUIPlugin (EMF common UI bundle, not served on Maven Central):
 * a UI plug-in that is also an EMF resource locator and logger, reading its strings and images from its bundle.
 */
package org.eclipse.emf.common.ui;

import java.io.IOException;
import java.net.URL;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.Logger;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class EclipseUIPlugin extends AbstractUIPlugin implements ResourceLocator, Logger, EMFPlugin.InternalEclipsePlugin {

	protected EMFPlugin.InternalHelper helper;

	public EclipseUIPlugin() {
		helper = new EMFPlugin.InternalHelper(this);
	}

	public String getSymbolicName() {
		return helper.getSymbolicName();
	}

	public URL getBaseURL() {
		return helper.getBaseURL();
	}

	public Object getImage(String key) {
		try {
			return doGetImage(key);
		} catch (IOException exception) {
			throw new MissingResourceException(key, exception);
		}
	}

	protected Object doGetImage(String key) throws IOException {
		return helper.getImage(key);
	}

	public String getString(String key) {
		return helper.getString(key, true);
	}

	public String getString(String key, boolean translate) {
		return helper.getString(key, translate);
	}

	public String getString(String key, Object[] substitutions) {
		return helper.getString(key, substitutions, true);
	}

	public String getString(String key, Object[] substitutions, boolean translate) {
		return helper.getString(key, substitutions, translate);
	}

	public void log(Object logEntry) {
		helper.log(logEntry);
	}

	/**
	 * An image or string of the plug-in that cannot be found.
	 */
	public static class MissingResourceException extends java.util.MissingResourceException {
		private static final long serialVersionUID = 1L;

		public MissingResourceException(String key, Throwable cause) {
			super(cause.getLocalizedMessage(), EclipseUIPlugin.class.getName(), key);
			initCause(cause);
		}
	}
}
