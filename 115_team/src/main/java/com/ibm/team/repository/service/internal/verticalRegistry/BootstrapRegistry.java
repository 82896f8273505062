package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EPackage;

/**
 * The initializers that put the components' initial items into a new repository, from the
 * extension point <code>com.ibm.team.repository.service.repositoryInitializers</code> (id chosen
 * here; no schema exists in the parts): an element <code>initializer</code> with the attributes
 * <code>packageUri</code> (the namespace URI of the component's model) and <code>class</code> (an
 * {@link AbstractRepositoryComponentInitializer}, created when the element is read). A later
 * initializer of a package replaces an earlier one.
 */
public class BootstrapRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "repositoryInitializers"; //$NON-NLS-1$
    private static final String ELEMENT_INITIALIZER = "initializer"; //$NON-NLS-1$
    private static final String ATTRIBUTE_PACKAGE_URI = "packageUri"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(BootstrapRegistry.class);

    /**
     * A concurrent map, so lookups need no lock while extensions are added or removed.
     */
    private final Map<String, AbstractRepositoryComponentInitializer> initializers = new ConcurrentHashMap<String, AbstractRepositoryComponentInitializer>();

    public BootstrapRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Elements of other names are ignored without a log entry.
        if (!ELEMENT_INITIALIZER.equals(element.getName())) {
            return null;
        }
        String packageUri = element.getAttribute(ATTRIBUTE_PACKAGE_URI);
        // Both attributes are required; an element missing either is logged and registers nothing.
        if (packageUri == null || element.getAttribute(ATTRIBUTE_CLASS) == null) {
            LOGGER.error(NLS.bind("The repository initializer of {0} needs the attributes {1} and {2}", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_PACKAGE_URI, ATTRIBUTE_CLASS));
            return null;
        }
        // The class is instantiated now, and a failure to create it propagates out of this method.
        Object initializer = element.createExecutableExtension(ATTRIBUTE_CLASS);
        if (!(initializer instanceof AbstractRepositoryComponentInitializer)) {
            LOGGER.error(NLS.bind("The repository initializer {0} of {1} is no {2}", new Object[] { //$NON-NLS-1$
                    element.getAttribute(ATTRIBUTE_CLASS), packageUri, AbstractRepositoryComponentInitializer.class.getName() }));
            return null;
        }
        // A later initializer for the same package URI replaces the earlier one.
        initializers.put(packageUri, (AbstractRepositoryComponentInitializer) initializer);
        // The package URI is returned as the key of this registration.
        return packageUri;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String packageUri) throws Exception {
        // Removal is by package URI alone, so it drops whatever initializer is registered for it
        // at that moment.
        initializers.remove(packageUri);
    }

    /**
     * @return the initializer of the package, or null when it has none
     */
    public AbstractRepositoryComponentInitializer getInitializer(EPackage ePackage) {
        // A package without a namespace URI makes this throw, because ConcurrentHashMap takes no
        // null key.
        return initializers.get(ePackage.getNsURI());
    }
}
