package com.ibm.team.repository.service.internal.registry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.osgi.service.localization.BundleLocalization;
import org.osgi.framework.Bundle;

/**
 * An extension registry that wraps another extension registry in order to provide localization of the XML
 * elements based on the current NLS using some knowledge of how the IDE structures extension points and their elements.
 * 
 * In extension points, e.g.
 * <code>
 *            label="%accept.on.checkin.label"
 *            description="%accept.on.checkin.desc"
 *            id="accept"
 *            icon="icons/view16/repository.gif"
 * </code>
 */
public class ClientLocalizingExtensionRegistry implements IExtensionRegistry {
    
    // Created before fgMasterKey is initialized
    private static final IExtensionRegistry fgInstance = new ClientLocalizingExtensionRegistry();
    
    /**
     * Compared by reference in removeExtension and removeExtensionPoint, so only callers holding
     * this exact object can remove anything. Because fgInstance is declared above this field, the
     * constructor runs while this is still null and the underlying registry and its strategy
     * receive null as their key.
     */
    private static final Object fgMasterKey = new Object();
    
    /**
     * Static and mutable. Every getResourceBundle call uses whatever instance was set last, and
     * stays null until setBundleLocalization runs.
     */
    private static BundleLocalization fLocalization;
    
    private final IExtensionRegistry fUnderlying;
    private final Map<String, List<ClientLocalizingExtensionPoint>> fExtensionPointsByNamespace;
    private final Map<String, IExtensionPoint> fExtensionPointsByIdentifier; // The true identity for the extension point

    private final ListenerList fRegistryChangeEventListeners = new ListenerList();
    private IRegistryChangeListener fRegistryChangeListener;
    
    public static IExtensionRegistry getDefault() {
        return fgInstance;
    }
    
    /**
     * Return the localizing bundle resource for the given bundle and locale
     * @param bundle
     * @param locale
     * @return the localized resource bundle
     */
    static ResourceBundle getResourceBundle(Bundle bundle, String locale) {
        // Throws NullPointerException if called before setBundleLocalization has supplied a
        // localization service.
        return fLocalization.getLocalization(bundle, locale);
    }
    
    public static void setBundleLocalization(BundleLocalization bundleLocalization) {
        fLocalization = bundleLocalization;
    }
    
    /**
     * Private, so fgInstance is the only instance. The wrapped maps stay empty until start()
     * copies the underlying registry's extension points in.
     */
    private ClientLocalizingExtensionRegistry() {
        fUnderlying = RegistryFactory.createRegistry(new ClientLocalizingRegistryStrategy(fgMasterKey), fgMasterKey, null);
        fExtensionPointsByNamespace = new HashMap<String, List<ClientLocalizingExtensionPoint>>();
        fExtensionPointsByIdentifier = new HashMap<String, IExtensionPoint>();
    }
    
    /**
     * Adds an extension point to the internal collection.
     * 
     * @param point the extension point to be added
     * @return the ClientLocalizingExtensionPoint that wraps the one added or the one that already existed in the registry
     */
    private synchronized ClientLocalizingExtensionPoint addExtensionPoint(IExtensionPoint point) {
        // A new wrapper is built on every call. If an equal wrapper already exists in this
        // namespace, the new one is dropped and the existing one is returned, so callers keep
        // receiving the same object.
        ClientLocalizingExtensionPoint wrappingPoint = new ClientLocalizingExtensionPoint(point);
        String namespaceIdentifier = wrappingPoint.getNamespaceIdentifier();
        List<ClientLocalizingExtensionPoint> namespacePoints = fExtensionPointsByNamespace.get(namespaceIdentifier);
        if (namespacePoints == null) {
            namespacePoints = new ArrayList<ClientLocalizingExtensionPoint>();
            fExtensionPointsByNamespace.put(namespaceIdentifier, namespacePoints);
        }
        // Duplicate detection relies on ClientLocalizingExtensionPoint.equals. If two wrappers of
        // the same point compared unequal, both would be listed under the namespace while the
        // identifier map kept only the later one.
        int existing = namespacePoints.indexOf(wrappingPoint);
        
        if (existing >= 0) {
            return namespacePoints.get(existing);
        } else {
            namespacePoints.add(wrappingPoint);
            // The identifier map is written only when a new entry is added to the namespace list,
            // which keeps the two maps consistent.
            fExtensionPointsByIdentifier.put(wrappingPoint.getUniqueIdentifier(), wrappingPoint);
            return wrappingPoint;
        }
    }
    
    
    /**
     * Adds the extensions retrieved from a given InputStream that originate with
     * a given contributor to the Extension Registry.
     * <p>
     * The stream must contain a valid plug-in manifest or fragment manifest that conforms
     * to the plug-in manifest schema as specified by Eclipse. 
     * </p><p>
     * If a request is made to add contributions from a given namespace, and that namespace
     * of extensions already exists in the registry, the new contributions must be merged
     * with the existing ones. Any duplicate contributions must be rejected.
     * </p><p>
     * This method will notify all listeners of changes to the registry.
     * </p><p>
     * This method will return true for successful addition to the registry, and will return false
     * if no additions to the registry took place.
     * </p>
     * 
     * @param is a stream containing XML markup for extension points and/or extensions
     * @param contributor an IContributor providing information for the source of the extensions
     * @param persist whether to persist the extensions in the contents of the registry
     * @param name the human readable name of the plugin being contributed
     * @param translationBundle the resource bundle holding translated strings to be used as substitutions
     * @param token a valid registry token that can be used to validate the receipt of this token
     * @return whether the contributions were successfully added.
     * @exception IllegalArgumentException if the given token is <code>null</code>, or if there is no
     * 										token provided.
     */
    @Override
    public boolean addContribution(InputStream is, IContributor contributor, boolean persist, String name,
            ResourceBundle translationBundle, Object token) throws IllegalArgumentException {
        // Adding a contribution does not change the wrapped maps directly. They are updated only
        // through the change listener installed by start().
        return fUnderlying.addContribution(is, contributor, persist, name, translationBundle, token);
    }
    
    /**
     * @see #addRegistryChangeListener(IRegistryChangeListener, String)
     */
    @Override
    public void addRegistryChangeListener(IRegistryChangeListener listener) {
        addRegistryChangeListener(listener, null);
    }
    
    /**
     * Add an IRegistryChangeListener to this extension registry.  Listeners
     * will be informed asychronously of changes to the registry once they
     * occur.
     * <p>
     * This method will not register the same listener more than once.
     * </p><p>
     * The IRegistryChangeEvent received by a listener will contain all of
     * the changes that were processed, but registry listeners should not
     * depend on this.  The delta may have missed additions and removals
     * that occurred early in startup when there was no active listener to
     * receive them.
     * </p><p>
     * Listeners are only notified for changes in the given namespace. If
     * the namespace ID passed into this method is <code>null</code>,
     * this listener will get notified of all changes.
     * </p>
     * 
     * @param listener the listener to be notified of changes to the registry
     * @param namespace the namespace identifier of interest to this listener
     */
    public void addRegistryChangeListener(IRegistryChangeListener listener, String namespace) {
        // The same listener registered again with a different namespace counts as equal, because
        // ListenerInfo compares only the listener, and is not added a second time. Its first
        // namespace stays in effect.
        fRegistryChangeEventListeners.add(new ListenerInfo<IRegistryChangeListener>(listener, namespace));
    }

    /**
     * Returns configuration elements that extend the extension point with the given
     * unique identifier of <code>extensionPointId</code>.  Returns an empty
     * <code>IConfigurationElement</code> array if there are no configuration elements for
     * an extension to the given extension point.
     *
     * @param  extensionPointId The identifier of the extension point which should not be <code>null</code>.
     * @return the configuration elements currently installed in the registry that extend
     * the given extension point described by its unique identifier
     */
    public IConfigurationElement[] getConfigurationElementsFor(String extensionPointId) {
        IExtensionPoint extensionPoint = getExtensionPoint(extensionPointId);
        if (extensionPoint != null) {
            return extensionPoint.getConfigurationElements();
        }
        return new IConfigurationElement[0];
    }
    
    /**
     * @category RegistryExtension
     */
    public IConfigurationElement[] getConfigurationElementsFor(String namespace, String extensionPointName) {
        // Builds the full identifier as namespace plus '.' plus name, for example "a.b" and "ep"
        // give "a.b.ep".
        return getConfigurationElementsFor(namespace +'.'+extensionPointName);
    }
    
    /**
     * Return the configuration elements for the extension described by the given unique extension
     * identifier.  An extension with the given id may not be found within this registry.  In which
     * case, an empty <code>IConfigurationElement</code> array will be returned.
     *
     * @param   extensionId The unique identifier of the extension of interest. This is the
     *  ext.getNamespace() + "." + ext.getSimpleIdentifier(). This should not be <code>null</code>.
     * @return  the configuration elements of the given extension that is described by the extension's 
     * unique identifier
     * @category RegistryExtension
     */
    public IConfigurationElement[] getConfigurationElementsFor(String namespace, String extensionPointName, String extensionId) {
        IExtensionPoint extensionPoint = getExtensionPoint(namespace +'.'+extensionPointName);
        if (extensionPoint != null) {
            IExtension extension = extensionPoint.getExtension(extensionId);
            if (extension != null) {
                return extension.getConfigurationElements();
            }
        }
        return new IConfigurationElement[0];
    }

    /**
     * Return an <code>IExtension</code> in this <code>IExtensionRegistry</code> with a given 
     * unique identifier of <code>extensionId</code>.  An extension with the given id may not
     * be found within this registry.  In which case, <code>null</code> will be returned.
     *
     * @param  extensionId The unique identifier of the extension of interest. This is the
     *  ext.getNamespace() + "." + ext.getSimpleIdentifier(). This should not be <code>null</code>.
     * @return  the extension defined in this registry that is described by the extension's 
     * unique identifier
     */
    public IExtension getExtension(String extensionId) {
        // A null id returns null without looking at any point. Otherwise each point is searched in
        // turn and the first match is returned. The search order follows HashMap iteration order.
        if (extensionId != null) {
            IExtensionPoint[] extensionPoints = getExtensionPoints();
            for (int i = 0; i < extensionPoints.length; i++) {
                IExtensionPoint extensionPoint =
                    extensionPoints[i];
                IExtension extension = extensionPoint.getExtension(extensionId);
                if (extension != null) {
                    return extension;
                }
            }
            // No extension with the given id found in the existing registry.
            return null;
        }
        return null;
    }
    
    /**
     * Return an <code>IExtension</code> that is described by a given unique extension
     * point identifier of <code>extensionPointId</code> and a unique extension identifier
     * of <code>extensionId</code>.  An extension with the given id may not
     * be found from the extension point this registry.  In which case, <code>null</code> will
     * be returned.
     *
     * @param  extensionPointId The unique identifier of the extension point of interest. 
     *  extensionPointId should be separated with a '.' (dot) and fully qualified (contain the namespace).
     * @param  extensionId The unique identifier of the extension of interest. The 
     *  extensionId may not contain a namespace.
     * @return  an extension defined from the given extension point that is described by the 
     *  extension's unique identifier.
     */
    public IExtension getExtension(String extensionPointId, String extensionId) {
        IExtensionPoint extensionPoint = getExtensionPoint(extensionPointId);
        if (extensionPoint != null) {
            return extensionPoint.getExtension(extensionId);
        }
        return null;
    }
    
    public IExtension getExtension(String namespace, String extensionPointName, String extensionId) {
        return getExtension(namespace + '.' + extensionPointName, extensionId);
    }

    @Override
    public synchronized IExtensionPoint getExtensionPoint(String extensionPointId) {
        // Reads only the wrapped map. Until start() has run, this returns null even for points
        // that the underlying registry holds.
        return fExtensionPointsByIdentifier.get(extensionPointId);
    }

    public IExtensionPoint getExtensionPoint(String namespace, String extensionPointName) {
        return getExtensionPoint(namespace +'.'+extensionPointName);
    }

    @Override
    public synchronized IExtensionPoint[] getExtensionPoints() {
        Collection<IExtensionPoint> allPoints = fExtensionPointsByIdentifier.values();
        // Returns a snapshot array taken under the lock, so later changes do not affect arrays
        // already handed out.
        return allPoints.toArray(new IExtensionPoint[allPoints.size()]);
    }

    public synchronized IExtensionPoint[] getExtensionPoints(String namespace) {
        List<ClientLocalizingExtensionPoint> list = fExtensionPointsByNamespace.get(namespace);
        if (list != null) {
            // The array's runtime type is ClientLocalizingExtensionPoint[], so storing any other
            // IExtensionPoint in it would throw ArrayStoreException.
            return list.toArray(new ClientLocalizingExtensionPoint[list.size()]);
        } else {
            return new IExtensionPoint[0];
        }
    }

    /**
     * Return <code>IExtensionPoint</code> objects that are contributed by
     * the given <code>IContributor</code>.  Not supported by this registry;
     * <code>null</code> is always returned.
     *
     * @param  contributor The contributor of interest. 
     * @return <code>null</code>
     */
    public IExtensionPoint[] getExtensionPoints(IContributor contributor) {
        // TODO: Implement this method
        return null;
    }

    /**
     * Return all of the extensions contributed to the extension points of a namespace.
     *
     * @param  namespace The namespace of the extension points of interest.
     * @return An array of <code>IExtension</code> objects that are contributed to
     * the extension points of the given namespace.
     */
    public IExtension[] getExtensions(String namespace) {
        // Since there is no resolving being done here, it is okay not to delegate to the underlying
        // implementation
        List<IExtension> allExtensions = new ArrayList<IExtension>();

        // Reads only the wrapped points, so extensions that belong to points outside this
        // namespace are not returned, even when they are contributed from this namespace.
        IExtensionPoint[] points = getExtensionPoints(namespace);
        for (int i = 0; i < points.length; i++) {
            IExtension[] extensions = points[i].getExtensions();
            for (int j = 0; j < extensions.length; j++) {
                allExtensions.add(extensions[j]);
            }
        }
        return allExtensions.toArray(new IExtension[allExtensions.size()]);
    }
    
    /**
     * Return an array of <code>IExtension<code> objects that are contributed by
     * the given <code>IContributor</code>.  Not supported by this registry;
     * <code>null</code> is always returned.
     *
     * @param contributor The contributor of interest.
     * @return <code>null</code>
     */
    public IExtension[] getExtensions(IContributor contributor) {
        // TODO: Implement this method
        return null;
    }
    
    /**
     * Get all of the namespaces that has extension points.
     * @return array of strings representing all the namespaces in this registry.
     */
    public synchronized String[] getNamespaces() {
        Set<String> keySet = fExtensionPointsByNamespace.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }
    
    /**
     * Removes the extension from this registry.  This method will return <code>true</code>
     * for successful removal from the registry, and will return <code>false</code>
     * if no removal from the registry took place.
     * <p>
     * <b>NOTE:</b> Removing an extension does not not remove its extension point
     * </p>
     * 
     * @param extension the extension to be removed that must be contained within
     * this registry
     * @param token a valid registry token since the registry is immutable
     * @return whether this registry contained the extension that was removed.
     */
    public synchronized boolean removeExtension(IExtension extension, Object token) throws IllegalArgumentException {
        if (token == fgMasterKey) {
            if (extension != null) {
                // Only the extension is removed. Its point stays in place even when it ends up
                // empty.
                IExtensionPoint extensionPoint = getExtensionPoint(extension.getExtensionPointUniqueIdentifier());
                if (extensionPoint != null) {
                    // The cast holds because every value in the identifier map is built by
                    // addExtensionPoint.
                    return ((ClientLocalizingExtensionPoint)extensionPoint).removeExtension(extension);
                }
            }
        }
        return false;
    }
    
    /**
     * Removes the extension point from this registry.  This method will return <code>true</code>
     * for successful removal from the registry, and will return <code>false</code>
     * if no removal from the registry took place.
     * <p>
     * <b>Warning:</b> Removing an extension point does not remove specific extensions
     * </p>
     * 
     * @param extensionPoint the extension point to be removed
     * @param token a valid registry token since the registry is immutable
     * @return whether this registry contained the extension point that was removed
     */
    public synchronized boolean removeExtensionPoint(IExtensionPoint extensionPoint, Object token) throws IllegalArgumentException {
        if (token == fgMasterKey) {
            if (extensionPoint != null && extensionPoint instanceof ClientLocalizingExtensionPoint) {
                // Cached identifiers are used so that a point the underlying registry has already
                // dropped can still be located.
                String extensionPointId = ((ClientLocalizingExtensionPoint)extensionPoint).getCachedUniqueIdentifier();
                String namespaceId = ((ClientLocalizingExtensionPoint)extensionPoint).getCachedNamespace();
                boolean found = fExtensionPointsByIdentifier.remove(extensionPointId) != null;
                // Throws NullPointerException if the namespace has no list, for example after a
                // point that was never added. An emptied list stays in the map, so its namespace
                // is still reported by getNamespaces.
                List<ClientLocalizingExtensionPoint> points = fExtensionPointsByNamespace.get(namespaceId);
                for (Iterator<ClientLocalizingExtensionPoint> iterator = points.iterator(); iterator.hasNext();) {
                    ClientLocalizingExtensionPoint point = iterator.next();
                    // Every entry with the same identifier is removed, not only the object passed
                    // in.
                    if (extensionPointId != null && extensionPointId.equals(point.getCachedUniqueIdentifier())) {
                        iterator.remove();
                    }
                }
                
                return found;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IExtensionRegistry#removeRegistryChangeListener(org.eclipse.core.runtime.IRegistryChangeListener)
     */
    @Override
    public void removeRegistryChangeListener(IRegistryChangeListener listener) {
        // Passing null as the namespace still matches, because equality ignores the namespace.
        fRegistryChangeEventListeners.remove(new ListenerInfo<IRegistryChangeListener>(listener, null));
    }

    public synchronized void start() {
        // Runs in whatever thread the underlying registry uses for notification.
        // processChangeEvent locks this registry, while the listener callbacks below run after
        // that lock has been released.
        fRegistryChangeListener = new IRegistryChangeListener() {
            @Override
            public void registryChanged(IRegistryChangeEvent event) {
                IRegistryChangeEvent transformedEvent = processChangeEvent(event);
                Object[] listeners = fRegistryChangeEventListeners.getListeners();
                for (int i = 0; i < listeners.length; i++) {
                    @SuppressWarnings("unchecked")
                    ListenerInfo<IRegistryChangeListener> info = (ListenerInfo<IRegistryChangeListener>) listeners[i];
                    // A null namespace receives every event. Any other namespace receives an event
                    // only when the transformed event holds at least one delta for it, so events
                    // containing only the deltas that processChangeEvent dropped reach nobody
                    // filtered.
                    if (info.namespace == null || transformedEvent.getExtensionDeltas(info.namespace).length > 0) {
                        info.listener.registryChanged(transformedEvent);
                    }
                }
            }            
        };
        // The listener is attached before the initial copy. A point added between the two steps is
        // therefore seen by both the event and the loop, and addExtensionPoint's duplicate check
        // leaves only one wrapper.
        fUnderlying.addRegistryChangeListener(fRegistryChangeListener);
        // Force populating of our own internal collection
        IExtensionPoint[] extensionPoints = fUnderlying.getExtensionPoints();
        for (int i = 0; i < extensionPoints.length; i++) {
            addExtensionPoint(extensionPoints[i]);
        }
    }

    public synchronized void stop() {
        // If stop() is called before start(), this passes null to the underlying registry.
        fUnderlying.removeRegistryChangeListener(fRegistryChangeListener);
        fRegistryChangeListener = null;
    }
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IExtensionRegistry#stop(java.lang.Object)
     */
    @Override
    public synchronized void stop(Object token) throws IllegalArgumentException {
        stop();
        // The local listener is detached first, so no event from the shutdown is forwarded.
        fUnderlying.stop(token);
    }
    
    public void addListener(IRegistryEventListener listener) {
        // TODO Implement this eventually
        return;
    }
    
    public void addListener(IRegistryEventListener listener, String extensionPointId) {
     // TODO Implement this eventually
        return;
    }
    
    public void removeListener(IRegistryEventListener listener) {
     // TODO Implement this eventually
        return;
    }
    
    /**
     * Process a registry change event by translating the ExtensionDeltas contained in it into our own equivalent deltas that supply clientized localization
     * 
     * @param event the event of the underlying registry
     * @return the event holding the wrapped deltas
     */
    private synchronized IRegistryChangeEvent processChangeEvent(IRegistryChangeEvent event) {
        Map<IExtensionDelta, ClientLocalizingExtensionDelta> wrappedDeltas = new HashMap<IExtensionDelta, ClientLocalizingExtensionDelta>();
        IExtensionDelta[] underlyingDeltas = event.getExtensionDeltas();
        for (int i = 0; i < underlyingDeltas.length; i++) {
            IExtensionDelta underlyingDelta = underlyingDeltas[i];
            IExtensionPoint point = underlyingDelta.getExtensionPoint();
            if (point != null) {
                IExtension extension = underlyingDelta.getExtension();
                ClientLocalizingExtension wrappedExtension = null;
                // The lookup uses this registry's own identifier map, so a point that arrives only
                // through an event shows up as null here until it is added below.
                ClientLocalizingExtensionPoint wrappedPoint = (ClientLocalizingExtensionPoint) this.getExtensionPoint(point.getUniqueIdentifier());
                int kind = underlyingDelta.getKind();
                if (kind == IExtensionDelta.ADDED) {
                    // NOTE: I am not returning StructuralDeltas because this extension registry does not support those
                    if (wrappedPoint == null) {
                        // If the extension point is new, we simply need to add it to our internal collection
                        wrappedPoint = addExtensionPoint(point);
                        if (extension != null) {
                            // For a point that is new, its extensions come from the fresh wrapper
                            // rather than from addExtension. This avoids adding the same extension
                            // a second time.
                            wrappedExtension = wrappedPoint.getWrappedExtension(extension);
                        }
                    } else if (extension != null) {
                        // If the extension point is being changed, we change our extension to match
                        wrappedExtension = wrappedPoint.addExtension(extension);
                    }
                } else if (kind == IExtensionDelta.REMOVED) {
                    if (wrappedPoint != null) {
                        // We are removing an extension or a whole extension pointed and its extensions
                        // However, we need to check to see if the whole extension point has be removed.  In this case, our last delta has been processed
                        // so we need to check for this
                        wrappedExtension = wrappedPoint.getWrappedExtension(extension);
                        wrappedPoint.removeExtension(extension);
                        // A REMOVED delta does not state whether the whole point went away. The
                        // underlying registry is checked instead, and once it no longer has the
                        // point, this registry's copy is dropped as well.
                        if (fUnderlying.getExtensionPoint(point.getUniqueIdentifier()) == null) {
                            // The extension point has been removed from the registry, remove it from our own list
                            this.removeExtensionPoint(wrappedPoint, fgMasterKey);
                        }
                    }
                }
                // If this was a change not related to ClientLocalizingExtension objects, we don't want to send ourselves an
                // empty event because the net effect is still the same - our registry is in a correct state
                if (wrappedPoint != null && wrappedExtension != null) {
                    ClientLocalizingExtensionDelta wrappedDelta = new ClientLocalizingExtensionDelta(kind, wrappedPoint, wrappedExtension);
                    wrappedDeltas.put(underlyingDelta, wrappedDelta);
                }
            }
        }

        // The original event is passed along with the wrapped deltas, which are keyed by the
        // underlying delta they replace.
        return new ClientLocalizingRegistryChangeEvent(wrappedDeltas, event);
    }
    
    private class ListenerInfo<T> {
        public final T listener;
        public final String namespace;
        
        public ListenerInfo(T listener, String namespace) {
            this.listener = listener;
            this.namespace = namespace;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ListenerInfo) {
                // Listeners are compared by identity while hashCode uses the listener's own
                // hashCode, so a listener whose equals is wider than identity can still be
                // registered more than once. A null listener makes hashCode throw.
                if (((ListenerInfo) obj).listener == listener) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    @Override
    public boolean isMultiLanguage() {
        return fUnderlying.isMultiLanguage();
    }
}
