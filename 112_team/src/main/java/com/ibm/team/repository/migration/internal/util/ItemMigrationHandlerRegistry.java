/*
 * Maps the migration handlers registered for the com.ibm.team.repository.service migration
 * extension point, first by package URI and then by the version they migrate from, and hands out
 * configured IMigrationHandler instances. handleExtensionAdded builds a
 * MigrationHandlerDescriptor, files it in the two-level map and starts its implementation;
 * handleExtensionRemoved reverses this and stops it. The lookups read the inner map under a lock
 * on the outer map and load implementations through getMigrationHandler, which sets each handler's
 * name, namespace URI and normalized from-version. They pick among handlers by that version, and
 * ALL_VERSIONS acts as a catch-all used only when no handler names the exact version.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The <code>ItemMigrationHandlerRegistry</code> is the accessor to the extension point for migration handlers,
 * registered as extensions in the extension point com.ibm.team.repository.service.migration.
 *
 */
public class ItemMigrationHandlerRegistry extends ExtensionRegistryReader<IMigrationHandlerDescriptor> {

    /**
     * These constants are keys into the server message bundle used for log and exception texts,
     * not the texts themselves.
     */
    private static final String NLS_ERROR_GETTING_MIGRATION_HANDLER = "ItemMigrationHandlerRegistry.ErrorGettingMigrationHandler";  //$NON-NLS-1$

    private static final String NLS_ILLEGAL_EXTENSION_DETECTED = "ItemMigrationHandlerRegistry.IllegalExtensionDetected";  //$NON-NLS-1$

    private static final String NLS_NAMESPACE_URI_MUST_NOT_BE_NULL = "ItemMigrationHandlerRegistry.NamespaceURIMustNotBeNull";  //$NON-NLS-1$

    private static final String NLS_VERSION_MUST_NOT_BE_NULL = "ItemMigrationHandlerRegistry.VersionMustNotBeNull";  //$NON-NLS-1$

    private static final String NLS_PACKAGE_URI_MUST_NOT_BE_NULL = "ItemMigrationHandlerRegistry.PackageURIMustNotBeNull";  //$NON-NLS-1$

    /*
     * The plugin id
     */
    private final static String PLUGIN_ID = "com.ibm.team.repository.service";

    private final static String MIGRATION_EXTENSION_POINT = "migration";
    
    /**
     * The shared instance. Each instance owns its own map, created in the constructor and filled
     * through the extension callbacks.
     */
    public static final ItemMigrationHandlerRegistry INSTANCE = new ItemMigrationHandlerRegistry();
    
    private final static Log LOGGER = LogFactory.getLog(ItemMigrationHandlerRegistry.class);
    
    /*
     * A map of migration handler descriptors. Key is package URI, then migration handler descriptor for each specific version. 
     */
    private Map<String, Map<String, IMigrationHandlerDescriptor>> migrationHandlerDescriptorsByPackageUri;
    
    /**
     * The capacity of 20 is only a sizing hint; the map grows as more package URIs are added.
     */
    public ItemMigrationHandlerRegistry() {
        super(PLUGIN_ID, MIGRATION_EXTENSION_POINT);
        setMigrationHandlerDescriptorsByPackageUri(new HashMap<String, Map<String, IMigrationHandlerDescriptor>>(20));
    }
    
    /**
     * An element that the descriptor constructor rejects with IllegalArgumentException is logged
     * and yields null. A descriptor with no package URI is not filed in the map, so the URI
     * lookups never see it, but its implementation is still started and the descriptor is
     * returned.
     */
    protected IMigrationHandlerDescriptor handleExtensionAdded(IConfigurationElement element) {        
        IMigrationHandlerDescriptor descriptor = null;
        try {
            descriptor = new MigrationHandlerDescriptor(element);
        } catch ( IllegalArgumentException ex ) {
            String message = Messages.getServerString(NLS_ILLEGAL_EXTENSION_DETECTED);
            LOGGER.error(message);
            return null;
        }
        String packageUri = descriptor.getPackageUriAttribute();
        if ( packageUri != null ) {
            Map<String, Map<String, IMigrationHandlerDescriptor>> migrationHandlerByPackageURI = getMigrationHandlersByPackageURIs();        
            // One package URI may have handlers for several versions
            synchronized (migrationHandlerByPackageURI) {
                // The inner map is created when the first handler for a URI arrives. Because this
                // happens under the same lock, two concurrent additions for one URI end up sharing
                // a single map.
                Map<String, IMigrationHandlerDescriptor> migrationHandlerDescriptors = migrationHandlerByPackageURI.get(packageUri);
                if ( migrationHandlerDescriptors == null ) {
                    migrationHandlerDescriptors = new HashMap<String, IMigrationHandlerDescriptor>(5);
                    migrationHandlerByPackageURI.put(packageUri, migrationHandlerDescriptors );
                }
                // The raw attribute is the key, so null and * are stored as they are and only
                // become ALL_VERSIONS on the handler itself. A second descriptor with the same URI
                // and version replaces the first one in the map.
                String supportedVersion = descriptor.getMigrateFromVersionAttribute();
                migrationHandlerDescriptors.put(supportedVersion, descriptor);
            }
        }
        IExtensionServiceElementDescriptor<IMigrationHandler> impl = descriptor.getExtensionServiceElementDescriptor();
        try {
            // If start fails, the error is logged and null is returned, but the descriptor stays
            // filed in the map, so lookups can still reach it.
            impl.start();
        } catch ( Exception ex ) {
            String message = ex.getMessage();
            LOGGER.error(message, ex);
            return null;
        }
        return descriptor;
    }

    protected void handleExtensionRemoved(IConfigurationElement element, IMigrationHandlerDescriptor extension) throws Exception {
        String packageUri = extension.getPackageUriAttribute();
        if ( packageUri != null ) {
            Map<String, Map<String, IMigrationHandlerDescriptor>> migrationHandlersByPackageURIs = getMigrationHandlersByPackageURIs();     
            Map<String, IMigrationHandlerDescriptor> migrationHandlerDescriptor = migrationHandlersByPackageURIs.get(packageUri);
            // Removing through the values view deletes one entry whose value equals this
            // descriptor and leaves the other versions of the same URI in place.
            migrationHandlerDescriptor.values().remove(extension);
            //If removing specific version packageuri entry, proceed to remove package support entirely
            if ( migrationHandlerDescriptor.values().size() == 0 ) {
                migrationHandlersByPackageURIs.remove(packageUri);
            }
        }
        // Failures in stop are logged and not rethrown. The map entry has already been removed by
        // this point, and the call still completes.
        IExtensionServiceElementDescriptor<IMigrationHandler> impl = extension.getExtensionServiceElementDescriptor();
        try {
            impl.stop();
        } catch ( Exception ex ) {
            String message = ex.getMessage();
            LOGGER.error(message, ex);
        }        
    }
    
    /**
     * Returns null, not an empty list, for a URI with no filed handlers. Otherwise it returns one
     * element per descriptor filed under that URI, in the inner HashMap's iteration order, which
     * is not fixed.
     */
    public List<IMigrationHandler> getMigrationHandlers(String packageUri) {
        if ( packageUri == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_PACKAGE_URI_MUST_NOT_BE_NULL)); 
        }
        Map<String, Map<String, IMigrationHandlerDescriptor>> map = getMigrationHandlersByPackageURIs();
        
        Collection<IMigrationHandlerDescriptor> descriptors;
        synchronized (map) {
            Map<String, IMigrationHandlerDescriptor> handlerMap = map.get(packageUri);
            if ( handlerMap == null ) {
                return null;
            }
            descriptors = handlerMap.values();
        }  
        if (descriptors == null) { 
            return null; 
        }
        List<IMigrationHandler> migrationHandlers = new ArrayList<IMigrationHandler>(descriptors.size());
        for (final Iterator<IMigrationHandlerDescriptor> iter = descriptors.iterator(); iter.hasNext();) {
            IMigrationHandlerDescriptor migrationHandlerDescriptor = iter.next();
            IMigrationHandler handler = getMigrationHandler(migrationHandlerDescriptor);
            migrationHandlers.add(handler);
        }
        return migrationHandlers;
    }
    
    /**
     * The versions (migrateFromVersion attributes, such as a model version or ALL_VERSIONS) that
     * the migration handlers registered for the package migrate from; empty for an unknown
     * package.
     */
    public Set<String> getMigrationHandlerSupportedVersions(String packageUri) {
        if ( packageUri == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_PACKAGE_URI_MUST_NOT_BE_NULL)); 
        }
        Map<String, Map<String, IMigrationHandlerDescriptor>> map = getMigrationHandlersByPackageURIs();
        // A new set is built on each call and is empty for an unknown URI. The values are the raw
        // attributes, so a handler declared with * or with no version contributes * or null here,
        // not ALL_VERSIONS.
        Set<String> versions = new HashSet<String>();
        synchronized (map) {
            Map<String, IMigrationHandlerDescriptor> handlerMap = map.get(packageUri);
            if ( handlerMap != null ) {
                for (IMigrationHandlerDescriptor descriptor : handlerMap.values()) {
                    versions.add(descriptor.getMigrateFromVersionAttribute());
                }
            }
        }
        return versions;
    }

    /**
     * Returns the first loadable handler for the URI whose normalized from-version is
     * ALL_VERSIONS, meaning its attribute was missing or *. Returns null when the URI is unknown
     * or has no such handler.
     */
    public IMigrationHandler getDefaultMigrationHandler(String packageURI) {
        if ( packageURI == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_PACKAGE_URI_MUST_NOT_BE_NULL)); 
        }
        Map<String, Map<String, IMigrationHandlerDescriptor>> map = getMigrationHandlersByPackageURIs();
        
        Collection<IMigrationHandlerDescriptor> descriptors;
        synchronized (map) {
            Map<String, IMigrationHandlerDescriptor> handlerMap = map.get(packageURI);
            if ( handlerMap == null ) {
                return null;
            }
            descriptors = handlerMap.values();
        }  
        if (descriptors == null) { 
            return null; 
        }
        for (final Iterator<IMigrationHandlerDescriptor> iter = descriptors.iterator(); iter.hasNext();) {
            IMigrationHandlerDescriptor migrationHandlerDescriptor = iter.next();
            IMigrationHandler handler = getMigrationHandler(migrationHandlerDescriptor);
            // Handlers that failed to load are skipped.
            if (handler != null && handler.getMigrateFromVersion().equals("ALL_VERSIONS")) { //$NON-NLS-1$
                return handler;
            }
            
        }
        return null;
    }
    
    /**
     * Get the migration handler that supports the given name/version
     * @param packageURI the PackageURI
     * @param version the version
     * @return Migration handler or null if one is not available
     */
    public IMigrationHandler getMigrationHandler(String packageURI, String version) {
        // Both arguments are required; null for either one throws IllegalArgumentException with a
        // localized message.
        if ( packageURI == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_PACKAGE_URI_MUST_NOT_BE_NULL)); 
        }
        if ( version == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_VERSION_MUST_NOT_BE_NULL)); 
        }
        Map<String, Map<String, IMigrationHandlerDescriptor>> map = getMigrationHandlersByPackageURIs();
        
        Collection<IMigrationHandlerDescriptor> descriptors;
        synchronized (map) {
            Map<String, IMigrationHandlerDescriptor> handlerMap = map.get(packageURI);
            if ( handlerMap == null ) {
                return null;
            }
            descriptors = handlerMap.values();
        }
        if (descriptors == null) { 
            return null; 
        }
        // An exact version match is returned at once. An ALL_VERSIONS handler is returned only
        // after isHandleForSpecificVersionAvailable confirms that no handler names the exact
        // version, because HashMap order may reach the catch-all first. Example: with handlers for
        // 3 and *, a request for 3 returns the 3 handler in either order and a request for 5
        // returns the * handler. With only the 3 handler, a request for 5 gives null.
        for (final Iterator<IMigrationHandlerDescriptor> iter = descriptors.iterator(); iter.hasNext();) {
            IMigrationHandlerDescriptor migrationHandlerDescriptor = iter.next();
            IMigrationHandler handler = getMigrationHandler(migrationHandlerDescriptor);
            if (handler == null) {
                continue;
            }
            if (handler.getMigrateFromVersion().equals(version)) {
                return handler;
            }
            if (handler.getMigrateFromVersion().equals("ALL_VERSIONS")) { //$NON-NLS-1$
                if ( !isHandleForSpecificVersionAvailable(descriptors,version) ) { //Continue looking unless we get to the end
                    return handler;
                }
            }            
        }
        return null;
    }

    //Helper method used to ensure that if a IMigrationHandler is supplied with the ALL_VERSIONs argument, a specific one is not available
    private boolean isHandleForSpecificVersionAvailable(Collection<IMigrationHandlerDescriptor> descriptors, String version) {
        // Loads each implementation again to read its normalized version, so a handler that cannot
        // be loaded never counts as a specific match.
        for (final Iterator<IMigrationHandlerDescriptor> iter = descriptors.iterator(); iter.hasNext();) {
            IMigrationHandlerDescriptor migrationHandlerDescriptor = iter.next();
            IMigrationHandler handler = getMigrationHandler(migrationHandlerDescriptor);
            if (handler != null && handler.getMigrateFromVersion().equals(version)) {
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * Get the migration handlers 
     * @return Returns a list of migration handlers
     */
    public List<IMigrationHandler> getMigrationHandlers() {
        // Walks the descriptors held by the base reader rather than the URI map, and leaves out
        // handlers that fail to load.
        Collection<IMigrationHandlerDescriptor> descriptors = getDescriptors();
        int size = descriptors.size();
        List<IMigrationHandler> handlers = new ArrayList<IMigrationHandler>(size);
        for (final Iterator<IMigrationHandlerDescriptor> iter = descriptors.iterator(); iter.hasNext();) {
            IMigrationHandlerDescriptor descriptor = iter.next();
            IMigrationHandler handler = getMigrationHandler(descriptor); 
            if (handler != null) {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    /**
     * Asks the extension descriptor for the implementation, then overwrites its name, namespace
     * URI and from-version with the descriptor's attributes, so the returned handler carries the
     * values from its registration. If getImplementation throws TeamServiceRegistryException, the
     * error is logged with the handler name and package URI and null is returned.
     */
    private IMigrationHandler getMigrationHandler(IMigrationHandlerDescriptor descriptor) {
        IExtensionServiceElementDescriptor<IMigrationHandler> impl = descriptor.getExtensionServiceElementDescriptor();
        IMigrationHandler handler = null;
        try {
            handler = impl.getImplementation();
            if (handler == null) { 
                return null;
            }
            String name = descriptor.getNameAttribute();
            handler.setName(name);
            String packageUri = descriptor.getPackageUriAttribute();
            handler.setNamespaceURI(packageUri);
            String supportedVersion = descriptor.getMigrateFromVersionAttribute();
            // Example: an attribute of *, or no attribute at all, becomes ALL_VERSIONS, while 2
            // stays 2. The version lookups compare against this normalized value.
            if (supportedVersion == null || supportedVersion.equals("*")) { //$NON-NLS-1$
                // use the artificial version "ALL_VERSIONS" to specify that
                // all versions of the namespace are supported by this migration handler
                supportedVersion = "ALL_VERSIONS"; //$NON-NLS-1$
            }
            handler.setMigrateFromVersion(supportedVersion);
        } catch ( TeamServiceRegistryException ex ) {
            String unboundMessage = Messages.getServerString(NLS_ERROR_GETTING_MIGRATION_HANDLER);
            String message = NLS.bind(unboundMessage, descriptor.getNameAttribute(), new Object[]{descriptor.getPackageUriAttribute()});
            LOGGER.error(message, ex);
        }
        return handler;
    }        
   
    private Map<String, Map<String, IMigrationHandlerDescriptor>> getMigrationHandlersByPackageURIs() {
        return migrationHandlerDescriptorsByPackageUri;
    }

    private void setMigrationHandlerDescriptorsByPackageUri(Map<String, Map<String, IMigrationHandlerDescriptor>> migrationHandlerDescriptorsByPackageUri) {
        this.migrationHandlerDescriptorsByPackageUri = migrationHandlerDescriptorsByPackageUri;
    }
    
    /**
     * Return the current model version for the given name.
     * @param namespaceURI
     * @return String current model version
     */
    public String getCurrentModelVersion(String namespaceURI) {
        // Delegates to ComponentRegistry. A model version is returned only for a component it
        // recognizes, and null otherwise.
        if ( namespaceURI == null ) {
            throw new IllegalArgumentException(Messages.getServerString(NLS_NAMESPACE_URI_MUST_NOT_BE_NULL)); 
        }
        String version;
        boolean isValidComponent = ComponentRegistry.INSTANCE.isValidComponent(namespaceURI);
        if ( isValidComponent ) {
            version = ComponentRegistry.INSTANCE.getModelVersion(namespaceURI);
        } else {
            version = null;
        }            
        return version;
    }

}
