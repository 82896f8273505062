/*
 * Loads link fixer factories once from the "linkFixer" extension point of com.ibm.rdm.ui.base, and
 * later calls return that same list. getFactories triggers the load on first use. The list is
 * sorted so the highest priority comes first. A factory whose class cannot be created is logged
 * and skipped.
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

public class LinkFixerFactoryRegistry {

    /**
     * Null until the first getFactories call; after that it holds the loaded, sorted list, which
     * every caller shares.
     */
    private static List<ILinkFixerFactory> factories = null;
    
    /**
     * Resolve the factories
     */
    private static synchronized void initFactories() {
        if (factories == null) {
            IConfigurationElement[] configurationElements = Platform.getExtensionRegistry()
                    .getConfigurationElementsFor("com.ibm.rdm.ui.base", "linkFixer"); //$NON-NLS-1$ //$NON-NLS-2$
            // Sized for every contribution, though failed or null factories leave it shorter.
            factories = new ArrayList<ILinkFixerFactory>(configurationElements.length);
            for (final IConfigurationElement config : configurationElements) {
                try {
                    final ILinkFixerFactory factory = (ILinkFixerFactory) config
                    .createExecutableExtension("factoryClass"); //$NON-NLS-1$
                    if (factory != null) {
                        factories.add(factory);
                    }
                } catch (CoreException e) {
                    RDMPlatform.log("com.ibm.rdm.ui.base", e); //$NON-NLS-1$
                }
            }
            
            // Descending by priority: compare(10, 5) returns 5 - 10 = -5, so the priority-10
            // factory sorts ahead of the priority-5 one.
            Collections.sort(factories, new Comparator<ILinkFixerFactory>() {
                public int compare(ILinkFixerFactory o1, ILinkFixerFactory o2) {
                    return o2.getPriority()- o1.getPriority();
                }
            });

        }
    }
    
    public synchronized static List<ILinkFixerFactory> getFactories() {
        if (factories == null) {
            LinkFixerFactoryRegistry.initFactories();
        }        
        return LinkFixerFactoryRegistry.factories;
    }
    
    private LinkFixerFactoryRegistry() {
        // static class
    }
        
}
