package com.ibm.team.repository.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reads the configuration elements contributed to one extension point. While the reader is
 * started, each element is handed to {@link #handleExtensionAdded(IConfigurationElement)} as it
 * arrives, and what that returns (unless null) is kept until the element goes away, when it is
 * handed to {@link #handleExtensionRemoved(IConfigurationElement, Object)}. Listeners hear of the
 * same events.
 * <p>
 * An element can be an orphan, such as one contributed for a component not known yet: it is put
 * aside under its orphan key until {@link #processOrphans(Object)} is called for that key.
 * 
 * @param <T> what the reader makes of an element
 */
public abstract class ExtensionRegistryReader<T> implements IExtensionRegistryReader<T> {

    /**
     * Gives the extension registry the readers use.
     */
    public interface IExtensionRegistryProvider {
        IExtensionRegistry getRegistry();
    }

    private static final Log LOG = LogFactory.getLog(ExtensionRegistryReader.class);

    /**
     * Volatile, so a provider set on one thread is seen by readers starting on others; it is read
     * once per lookup.
     */
    private static volatile IExtensionRegistryProvider registryProvider;

    private final String pluginId;
    private final String extensionPointId;
    /**
     * Insertion order is the order of reading. getDescriptors returns it, and stop undoes it in
     * reverse.
     */
    private final Map<IConfigurationElement, T> extensions = new LinkedHashMap<IConfigurationElement, T>();
    private final Map<Object, List<IConfigurationElement>> orphans = new LinkedHashMap<Object, List<IConfigurationElement>>();
    /**
     * Copy-on-write, so notifications can iterate outside the lock while listeners are added or
     * removed.
     */
    private final List<ExtensionRegistryReaderListener<T>> listeners = new CopyOnWriteArrayList<ExtensionRegistryReaderListener<T>>();
    private IExtensionRegistry registry;
    private IRegistryEventListener registryListener;
    private boolean started;

    protected ExtensionRegistryReader(String pluginId, String extensionPointId) {
        this.pluginId = pluginId;
        this.extensionPointId = extensionPointId;
    }

    /**
     * Sets where the readers get the extension registry from; null means the platform's registry.
     */
    public static void setExtensionRegistryProvider(IExtensionRegistryProvider provider) {
        registryProvider = provider;
    }

    private static IExtensionRegistry currentRegistry() {
        IExtensionRegistryProvider provider = registryProvider;
        return provider != null ? provider.getRegistry() : RegistryFactory.getRegistry();
    }

    /**
     * @return the extension registry the readers use now (null when there is none)
     */
    protected static IExtensionRegistry getExtensionRegistry() {
        return currentRegistry();
    }

    /**
     * Returns the capacity a hashed collection needs to hold the given number of entries without
     * growing.
     */
    protected static int estimateHashedCollectionSize(int expectedSize) {
        // Matches the 0.75 load factor of java.util hashed collections: 12 entries give 12 / 0.75
        // + 1 = 17.
        return (int) (expectedSize / 0.75f) + 1;
    }

    public void start() {
        IExtension[] current;
        // The flag is set under the lock, so concurrent calls start the reader once. initialize
        // runs before any element is read.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            initialize();
            registry = currentRegistry();
            if (registry == null) {
                // The reader still counts as started, so another start does nothing until stop is
                // called.
                LOG.warn("No extension registry: extension point " + pluginId + '.' + extensionPointId + " is not read"); //$NON-NLS-1$
                current = new IExtension[0];
            } else {
                registryListener = new IRegistryEventListener() {
                    public void added(IExtension[] added) {
                        for (IExtension extension : added) {
                            addExtension(extension);
                        }
                    }

                    public void removed(IExtension[] removed) {
                        removeExtensions(removed);
                    }

                    public void added(IExtensionPoint[] points) {
                        // only the extensions are of interest
                    }

                    public void removed(IExtensionPoint[] points) {
                        // only the extensions are of interest
                    }
                };
                // The listener is added before the present extensions are listed, so one
                // contributed in between is not missed.
                registry.addListener(registryListener, pluginId + '.' + extensionPointId);
                IExtensionPoint point = registry.getExtensionPoint(pluginId, extensionPointId);
                // A missing extension point means nothing to read, not a failure.
                current = point == null ? new IExtension[0] : point.getExtensions();
            }
        }
        // Elements are read outside the lock, so handlers and listeners never run holding the
        // reader's monitor.
        for (IExtension extension : current) {
            addExtension(extension);
        }
        handleStarted();
    }

    public void stop() {
        List<Map.Entry<IConfigurationElement, T>> all;
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            // Both fields are null when start found no registry.
            if (registry != null && registryListener != null) {
                registry.removeListener(registryListener);
            }
            registryListener = null;
            registry = null;
            // The elements are taken and cleared under the lock but undone outside it. Orphans are
            // dropped with no handler call.
            all = new ArrayList<Map.Entry<IConfigurationElement, T>>(extensions.entrySet());
            extensions.clear();
            orphans.clear();
        }
        // The last element read is undone first.
        Collections.reverse(all);
        for (Map.Entry<IConfigurationElement, T> entry : all) {
            removed(entry.getKey(), entry.getValue());
        }
        handleStopped();
    }

    public void addListener(ExtensionRegistryReaderListener<T> listener) {
        // The new listener is told of every element already kept, so it ends up seeing the same
        // set as one added before start.
        listeners.add(listener);
        List<Map.Entry<IConfigurationElement, T>> current;
        synchronized (this) {
            current = new ArrayList<Map.Entry<IConfigurationElement, T>>(extensions.entrySet());
        }
        for (Map.Entry<IConfigurationElement, T> entry : current) {
            try {
                listener.handleExtensionAdded(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public void removeListener(ExtensionRegistryReaderListener<T> listener) {
        listeners.remove(listener);
    }

    /**
     * The values read from the extensions so far, in the order they were read.
     */
    public synchronized List<T> getDescriptors() {
        return new ArrayList<T>(extensions.values());
    }

    private void addExtension(IExtension extension) {
        for (IConfigurationElement element : extension.getConfigurationElements()) {
            addElement(element);
        }
    }

    private void addElement(IConfigurationElement element) {
        // The orphan check comes first, so an orphan's handler runs only when processOrphans reads
        // it again.
        if (isOrphan(element)) {
            Object key = getOrphanKey(element);
            synchronized (this) {
                List<IConfigurationElement> waiting = orphans.get(key);
                if (waiting == null) {
                    waiting = new ArrayList<IConfigurationElement>();
                    orphans.put(key, waiting);
                }
                waiting.add(element);
            }
            return;
        }
        T value;
        try {
            value = handleExtensionAdded(element);
        } catch (Exception e) {
            LOG.error(NLS.bind("Failed to read an extension of {0}.{1} contributed by {2}", pluginId, extensionPointId, element.getContributor().getName()), e); //$NON-NLS-1$
            return;
        }
        // An ignored element is neither kept nor reported, so its removal later triggers no calls.
        if (value == null) {
            return;
        }
        synchronized (this) {
            // Replaces any value kept earlier for the same element.
            extensions.put(element, value);
        }
        for (ExtensionRegistryReaderListener<T> listener : listeners) {
            try {
                listener.handleExtensionAdded(element, value);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private void removeExtensions(IExtension[] removedExtensions) {
        Map<String, List<IConfigurationElement>> elementsByBundle = new LinkedHashMap<String, List<IConfigurationElement>>();
        Map<String, List<T>> valuesByBundle = new LinkedHashMap<String, List<T>>();
        synchronized (this) {
            for (IExtension extension : removedExtensions) {
                String bundle = extension.getContributor().getName();
                for (IConfigurationElement element : extension.getConfigurationElements()) {
                    // A removed element also leaves every orphan list, so a later processOrphans
                    // cannot read it. Emptied lists stay under their key.
                    for (List<IConfigurationElement> waiting : orphans.values()) {
                        waiting.remove(element);
                    }
                    // Elements never kept (orphans, ignored or failed ones) get no removal call.
                    if (!extensions.containsKey(element)) {
                        continue;
                    }
                    T value = extensions.remove(element);
                    // Grouped by contributor name in order of first appearance. The two maps are
                    // filled in step, so index i of both lists describes the same element.
                    if (!elementsByBundle.containsKey(bundle)) {
                        elementsByBundle.put(bundle, new ArrayList<IConfigurationElement>());
                        valuesByBundle.put(bundle, new ArrayList<T>());
                    }
                    elementsByBundle.get(bundle).add(element);
                    valuesByBundle.get(bundle).add(value);
                }
            }
        }
        for (Map.Entry<String, List<IConfigurationElement>> entry : elementsByBundle.entrySet()) {
            try {
                // A failing bundle is logged and the remaining bundles are still handled.
                handleBundleStopped(entry.getKey(), entry.getValue(), valuesByBundle.get(entry.getKey()));
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The reader's own handler runs before the listeners. Each failure is logged on its own and
     * does not stop the rest.
     */
    private void removed(IConfigurationElement element, T value) {
        try {
            handleExtensionRemoved(element, value);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        for (ExtensionRegistryReaderListener<T> listener : listeners) {
            try {
                listener.handleExtensionRemoved(element, value);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads again the orphans put aside under the key, such as when the component they wait for
     * has arrived.
     */
    protected void processOrphans(Object key) {
        List<IConfigurationElement> waiting;
        synchronized (this) {
            // The list is taken out before the elements are read again. Any that are still orphans
            // go into a fresh list under the key.
            waiting = orphans.remove(key);
        }
        if (waiting != null) {
            for (IConfigurationElement element : waiting) {
                addElement(element);
            }
        }
    }

    /**
     * Makes something of a configuration element; null means the element is ignored.
     */
    protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

    /**
     * Undoes what was made of a configuration element.
     */
    protected abstract void handleExtensionRemoved(IConfigurationElement element, T extension) throws Exception;

    /**
     * Called when the extensions contributed by a bundle go away (for example because it stopped),
     * with the elements and what was made of them; each is passed to the removal handling.
     */
    protected void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> values) throws Exception {
        // values.get(i) is what was made of elements.get(i). An override that skips this must undo
        // the elements itself, or neither handler nor listeners hear of the removal.
        for (int i = 0; i < elements.size(); i++) {
            removed(elements.get(i), values.get(i));
        }
    }

    /**
     * Prepares the reader's own state, before any element is read.
     */
    protected void initialize() {
        // nothing by default
    }

    /**
     * Called once the elements present at start have been read.
     */
    protected void handleStarted() {
        // nothing by default
    }

    /**
     * Called once the reader has let go of its elements.
     */
    protected void handleStopped() {
        // nothing by default
    }

    /**
     * Tells whether the element has to wait; by default none does.
     */
    protected boolean isOrphan(IConfigurationElement element) {
        // With the default, the orphan map stays empty and processOrphans finds nothing.
        return false;
    }

    /**
     * Returns the key under which an orphan element waits.
     */
    protected Object getOrphanKey(IConfigurationElement element) {
        // By default, orphans wait under the name of the contributing bundle.
        return element.getContributor().getName();
    }
}
