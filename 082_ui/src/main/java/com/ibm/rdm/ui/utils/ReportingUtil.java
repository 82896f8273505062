/*
 * Looks up, on first use, the single "reportingLauncher" extension contributed to this plugin's
 * extension point and caches the launcher it creates. Reporting counts as enabled exactly when
 * such a launcher could be created.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ReportingUtil {

	/**
	 * Stays null when loading fails, so each later getReportingLauncher call repeats the registry
	 * lookup.
	 */
	static private IReportingLauncher reportingLauncher = null;

	static private final String REPORTING_LAUNCHER = "reportingLauncher"; //$NON-NLS-1$
	static private final String CLASS = "class"; //$NON-NLS-1$

	public static IReportingLauncher getReportingLauncher() {
		if (reportingLauncher == null) {
			loadReportingLauncher();
		}
		return reportingLauncher;
	}

	private static void loadReportingLauncher() {
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(RDMUIPlugin.getPluginId(),
						REPORTING_LAUNCHER);
		// No launcher is loaded when there are zero contributions or more than one.
		if (elements.length == 1) {
			IConfigurationElement element = elements[0];
			String name = element.getName();
			if (name.equals(REPORTING_LAUNCHER)) {
				try {
					reportingLauncher = (IReportingLauncher) element
							.createExecutableExtension(CLASS);
					return;
				} catch (CoreException e) {
					// A failed instantiation is logged and the field stays null.
					RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
				}
			}
		}
	}

	public static boolean reportingFunctionEnabled() {
		if (getReportingLauncher() != null) {
			return true;
		} else {
			return false;
		}
	}
}
