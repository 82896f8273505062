/*
 * Collects the startupChecker descriptors as the extension registry reports elements added and
 * removed, and hands out the checkers that are enabled. The descriptor list is shared between
 * those callbacks and getStartupCheckers, so every access to it locks on the list itself.
 */
package com.ibm.team.repository.service.internal.startup;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The checks run when the team server servlet starts: the <code>startupChecker</code> elements
 * (attribute <code>class</code>, an IStartupChecker; optional <code>enablement</code> expression)
 * of the extension point <code>com.ibm.team.repository.service.startupCheckers</code>.
 */
public class StartupCheckerRegistry extends ExtensionRegistryReader<IStartupCheckerElementDescriptor> {

    public static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    public static final String EXTENSION_POINT_ID = "startupCheckers"; //$NON-NLS-1$

    private final List<IStartupCheckerElementDescriptor> descriptors = new ArrayList<IStartupCheckerElementDescriptor>();

    public StartupCheckerRegistry() {
        // Binds the reader to the startupCheckers point of the service plugin.
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected IStartupCheckerElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Elements of any other name are skipped: null is returned and nothing is added to the
        // list.
        if (!StartupCheckerElementDescriptor.ELEMENT.equals(element.getName())) {
            return null;
        }
        IStartupCheckerElementDescriptor descriptor = new StartupCheckerElementDescriptor(element);
        synchronized (descriptors) {
            descriptors.add(descriptor);
        }
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IStartupCheckerElementDescriptor descriptor) throws Exception {
        synchronized (descriptors) {
            descriptors.remove(descriptor);
        }
    }

    /**
     * @return the checkers that are enabled and could be made, in the order they were read
     */
    public List<IStartupChecker> getStartupCheckers() {
        // A new list is filled under the lock, so callers may keep or change it without touching
        // the registry's own list.
        List<IStartupChecker> checkers = new ArrayList<IStartupChecker>();
        synchronized (descriptors) {
            for (IStartupCheckerElementDescriptor descriptor : descriptors) {
                if (descriptor.isEnabled()) {
                    // A descriptor whose checker can't be made gives null and is left out, so one
                    // broken contribution does not empty the whole list.
                    IStartupChecker checker = descriptor.getChecker();
                    if (checker != null) {
                        checkers.add(checker);
                    }
                }
            }
        }
        return checkers;
    }
}
