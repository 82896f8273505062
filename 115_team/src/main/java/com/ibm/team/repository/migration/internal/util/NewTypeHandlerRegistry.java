/*
 * Collects the handlers contributed to the newTypeHandlers extension point and picks the ones a
 * migration needs. Each extension's service is started as the extension is added, and only
 * descriptors whose service starts are kept in the list; removing an extension drops its
 * descriptor and then stops its service. getNewTypeHandlers matches the kept descriptors against
 * the packages whose model version changed and returns one handler per old item class.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

public class NewTypeHandlerRegistry extends ExtensionRegistryReader<INewTypeHandlerDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service";   //$NON-NLS-1$
    private static final String MIGRATION_EXTENSION_POINT = "newTypeHandlers";   //$NON-NLS-1$

    private static final String NLS_itemTypeForHandlerNotFoundInDb = "NewTypeHandlerRegistry.itemTypeForHandlerNotFoundInDb"; //$NON-NLS-1$
    
    public static final NewTypeHandlerRegistry INSTANCE = new NewTypeHandlerRegistry();
    
    private final JazzLog log = JazzLog.getLog(NewTypeHandlerRegistry.class);
    /**
     * Descriptors whose service started, in the order their extensions were added;
     * getNewTypeHandlers walks them in this order.
     */
    private List<INewTypeHandlerDescriptor> descriptors = new LinkedList<INewTypeHandlerDescriptor>();

    public NewTypeHandlerRegistry() {
        super(PLUGIN_ID, MIGRATION_EXTENSION_POINT);
    }

    /**
     * The descriptor is added to the list only after its service starts. Returning null after a
     * failed start keeps it out, so it is never offered to a migration.
     */
    @Override
    protected INewTypeHandlerDescriptor handleExtensionAdded(IConfigurationElement  element) {
        INewTypeHandlerDescriptor descriptor = new NewTypeHandlerDescriptor(element);
        IExtensionServiceElementDescriptor<INewTypeHandler> extensionServiceElementDescriptor =  descriptor.getExtensionServiceElementDescriptor();
        try {
            extensionServiceElementDescriptor.start();
        }
        catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return null;
        }
        
        descriptors.add(descriptor);
        return descriptor;
    }
    
    /**
     * The descriptor leaves the list before its service is stopped, and a failure to stop is
     * logged rather than rethrown.
     */
    @Override
    protected void handleExtensionRemoved(IConfigurationElement  element, INewTypeHandlerDescriptor descriptor) throws Exception {
        IExtensionServiceElementDescriptor<INewTypeHandler> extensionServiceElementDescriptor =  descriptor.getExtensionServiceElementDescriptor();
        descriptors.remove(descriptor);
        try {
        	extensionServiceElementDescriptor.stop();
        }
        catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }
    }

	/**
	 * modelVersionChanges maps a package URI to its version change. A descriptor is used only when
	 * its package appears in the map and its addedInVersion is greater than the old version,
	 * meaning the handled type is new to the data being migrated. An empty map returns an empty,
	 * modifiable map at once.
	 */
	public Map<Class<? extends IItem>, INewTypeHandler> getNewTypeHandlers(Map<String, String[]> modelVersionChanges)
	throws TeamRepositoryException {
		Map<Class<? extends IItem>, INewTypeHandler> handlers =  new HashMap<Class<? extends IItem>, INewTypeHandler>();
		
		if (modelVersionChanges.isEmpty())
			return handlers;

		for (INewTypeHandlerDescriptor descriptor : descriptors) {
			String packageURI = descriptor.getPackageUriAttribute();
			String[] versionChange = modelVersionChanges.get(packageURI);
			if (versionChange != null) {
				// the first entry holds the model version being migrated from
				Version oldVersion = Version.getVersion(versionChange[0]);
				Version addedInVersion = Version.getVersion(descriptor.getAddedInVersion());
				if (addedInVersion.isGreaterThan(oldVersion)) {
					IExtensionServiceElementDescriptor<INewTypeHandler> extensionServiceElementDescriptor =  descriptor.getExtensionServiceElementDescriptor();
					try {
						INewTypeHandler handler = extensionServiceElementDescriptor.getImplementation();
						IItemType oldType = ItemUtil.itemTypeFor(handler.getOldItemClass());
						// The handler is kept only if the old item type has a database ID;
						// otherwise a warning names the type and the handler class. If two
						// handlers share an old item class, the later descriptor in list order
						// replaces the earlier one.
						if (ItemTypesToDBIDs.INSTANCE.hasDBID(oldType)) {
							handler.setMigratingFromVersion(oldVersion);
							handlers.put(handler.getOldItemClass(), handler);
						} else {
							log.warn(NLS_itemTypeForHandlerNotFoundInDb, new Object[]{oldType, handler.getClass().getName()});
						}
					} catch (TeamServiceRegistryException e) {
						// A failure to create one implementation aborts the whole lookup instead
						// of skipping that handler.
						throw new TeamRepositoryException("Error occurred while trying to create implementation for INewTypeHandler", e); //$NON-NLS-1$
					}
				}
			}
		}
		
		return handlers;
	}
}
