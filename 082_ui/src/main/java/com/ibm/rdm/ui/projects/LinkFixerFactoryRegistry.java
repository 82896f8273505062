/*
 * Loads link fixer factories from the com.ibm.rdm.ui linkFixer extension point on the first
 * request. It caches them in one shared static list, sorted from highest to lowest priority. Both
 * methods are synchronized on the class, so the list is built at most once.
 */
package com.ibm.rdm.ui.projects;

import com.ibm.rdm.core.RDMPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class LinkFixerFactoryRegistry
{
	private static List<ILinkFixerFactory> factories;

	// Sort link fixer factories in descending order from highest priority to lowest
	private synchronized static void initFactories()
	{
		if (factories == null)
		{
			IConfigurationElement[] elements = Platform
					.getExtensionRegistry().getConfigurationElementsFor(
							"com.ibm.rdm.ui", "linkFixer"); //$NON-NLS-1$ //$NON-NLS-2$
			factories = new ArrayList<ILinkFixerFactory>(elements.length);
			for (IConfigurationElement elem : elements)
			{
				try
				{
					// An extension whose factoryClass cannot be created is logged and skipped, so
					// the list can be shorter than the number of elements.
					ILinkFixerFactory factory = (ILinkFixerFactory) elem
							.createExecutableExtension("factoryClass"); //$NON-NLS-1$
					if (factory != null)
						factories.add(factory);
				} catch (CoreException e)
				{
					RDMPlatform.log("com.ibm.rdm.ui", e);
				}
			}
			Collections.sort(factories, new Comparator<ILinkFixerFactory>()
			{
				public int compare(ILinkFixerFactory fac1,
						ILinkFixerFactory fac2)
				{
					// Subtracting in reverse order sorts descending: priorities 5 and 2 give 2 - 5
					// = -3, so 5 comes first.
					return fac2.getPriority() - fac1.getPriority();
				}
			});

		}
	}

	public synchronized static List<ILinkFixerFactory> getFactories()
	{
		if (factories == null)
			initFactories();

		// Every caller receives this same cached list.
		return factories;
	}

	private LinkFixerFactoryRegistry()
	{
	}

}
