package com.ibm.rdm.ba.ui.actions;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIBasePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Loads the single elaboration action factory contributed through the extension point and caches
 * it.
 */
public class ElaborateActionFactoryUtil {

	/**
	 * Id of the elaboration actions extension point
	 */
	public static final String ELABORATION_ACTIONS = "elaborationActionFactory";

	private static final String CLASS = "class";

	private static IBAElaborateActionFactory actionfactory = null;

	/**
	 * Returns the elaboration action factory contributed through the
	 * extension point, loading it on first use.
	 *
	 * @return the contributed factory, or <code>null</code> if none could be loaded
	 */

	public static IBAElaborateActionFactory getInstance() {
		// A failed load leaves the field null, so every later call tries the lookup again.
		if (actionfactory == null) {
			loadElaborationActionFactory();
		}
		return actionfactory;
	}

	private static void loadElaborationActionFactory() {
		IConfigurationElement[] configurationElements = Platform
				.getExtensionRegistry().getConfigurationElementsFor(
						CommonUIPlugin.getPluginId(), ELABORATION_ACTIONS);

		// Exactly one contribution is required; none or several leave the factory null.
		if (configurationElements.length == 1) {
			IConfigurationElement configurationElement = configurationElements[0];
			String elementName = configurationElement.getName();
			// Only an element whose name matches the extension point ID is instantiated.
			if (elementName.equals(ELABORATION_ACTIONS)) {
				try {
					actionfactory = (IBAElaborateActionFactory) configurationElement
							.createExecutableExtension(CLASS);
				} catch (CoreException e) {
					// A factory that cannot be created is logged, and getInstance then returns
					// null.
					RDMPlatform.log(RDMUIBasePlugin.getPluginId(), e);
				}
			}

		}

	}
}
