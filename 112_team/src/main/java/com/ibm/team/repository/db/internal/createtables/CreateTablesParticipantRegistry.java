/*
 * Collects the contributions to the "createTablesParticipant" extension point of the repository
 * service plugin and turns each into a participant that callers can run. The extension registry
 * calls handleExtensionAdded and handleExtensionRemoved, which keep a shared descriptor list up to
 * date while holding a lock on that list; a descriptor is started right after it is stored.
 * getCreateTablesParticipants then walks the list, fetches each implementation and sets its name
 * before returning it.
 */
package com.ibm.team.repository.db.internal.createtables;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public class CreateTablesParticipantRegistry extends ExtensionRegistryReader<ICreateTablesParticipantDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service";
    private static final String REINDEXER_EXTENSION_POINT = "createTablesParticipant";
    private static final Log LOGGER = LogFactory.getLog(CreateTablesParticipantRegistry.class);

    /**
     * Add and remove lock on this list object itself, so it has to be assigned once, in the
     * constructor, before any registry callback can arrive.
     */
    private List<ICreateTablesParticipantDescriptor> createTablesParticipantDescriptors;

    public CreateTablesParticipantRegistry() {
        super(PLUGIN_ID, REINDEXER_EXTENSION_POINT);
        // Runs before the super class can deliver extensions, so the lock target is never null;
        // the initial capacity is 2.
        setTextIndexDescriptors(new ArrayList<ICreateTablesParticipantDescriptor>(2));
    }

    @Override
    protected ICreateTablesParticipantDescriptor handleExtensionAdded(IConfigurationElement e) throws Exception {

        // create descriptor
        ICreateTablesParticipantDescriptor descriptor = null;
        try {
            // A configuration element that the descriptor rejects with IllegalArgumentException is
            // logged and not tracked here, and null is returned.
            descriptor = new CreateTablesParticipantDesciptor(e);
        } catch (IllegalArgumentException ex) {
            String msg = Messages.getServerString("Illegal extension");
            LOGGER.error(msg);
            return null;
        }

        // store descriptor
        synchronized (createTablesParticipantDescriptors) {
            List<ICreateTablesParticipantDescriptor> indexDescriptors = getCreateTablesDescriptors();
            // Duplicates are detected with the descriptor's equals, so a second identical
            // contribution is not added twice.
            if (!indexDescriptors.contains(descriptor)) {
                indexDescriptors.add(descriptor);
            }
        }

        // Plug and start the contributed extension
        IExtensionServiceElementDescriptor<ICreateTablesParticipant> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
        try {
            // The service is started only after the descriptor is in the list; a failing start is
            // logged and makes this method return null.
            extensionServiceElementDescriptor.start();
        } catch (Exception ex) {
            String msg = ex.getMessage();
            LOGGER.error(msg, ex);
            return null;
        }

        return descriptor;
    }

    /**
     * Removal also uses equals; a descriptor that is not in the list leaves it unchanged.
     */
    protected void handleExtensionRemoved(IConfigurationElement e, ICreateTablesParticipantDescriptor descriptor) throws Exception {

        synchronized (createTablesParticipantDescriptors) {
            getCreateTablesDescriptors().remove(descriptor);
        }
    }

    private List<ICreateTablesParticipantDescriptor> getCreateTablesDescriptors() {
        return createTablesParticipantDescriptors;
    }

    private void setTextIndexDescriptors(List<ICreateTablesParticipantDescriptor> indexDescriptors) {
        this.createTablesParticipantDescriptors = indexDescriptors;
    }

    public List<ICreateTablesParticipant> getCreateTablesParticipants() {
        List<ICreateTablesParticipantDescriptor> createTablesParticipantsDescriptors = getCreateTablesDescriptors();
        if (createTablesParticipantsDescriptors == null) {
            // A fresh empty list is returned, so callers never get null.
            return new ArrayList<ICreateTablesParticipant>(0);
        }
        // A new list sized to the descriptor count is built, so callers can change it without
        // touching the registry's own list.
        List<ICreateTablesParticipant> createTablesParticipants = new ArrayList<ICreateTablesParticipant>(createTablesParticipantDescriptors.size());

        for (ICreateTablesParticipantDescriptor descriptor : createTablesParticipantsDescriptors) {
            // Descriptors whose implementation is missing or fails to load are left out, so three
            // descriptors with one failing give two participants.
            ICreateTablesParticipant createTablesParticipant = getCreateTablesParticipant(descriptor);
            if (createTablesParticipant != null) {
                createTablesParticipants.add(createTablesParticipant);
            }
        }

        return createTablesParticipants;
    }

    private ICreateTablesParticipant getCreateTablesParticipant(ICreateTablesParticipantDescriptor descriptor) {

        // get the service descriptor, from which to retrieve the
        // implementation
        IExtensionServiceElementDescriptor<ICreateTablesParticipant> extensionServiceElementDescriptor = descriptor
                .getExtensionServiceElementDescriptor();

        // retrieve the implementation
        ICreateTablesParticipant createTablesParticipant = null;
        try {
            createTablesParticipant = extensionServiceElementDescriptor.getImplementation();
            // No need to continue if  ICreateTablesParticipant is null. 
            if (createTablesParticipant == null) {
                return null;
            }
            String name = descriptor.getNameAttribute();
            // The name attribute from the contribution is copied onto the implementation each time
            // it is fetched.
            createTablesParticipant.setName(name);
        } catch (TeamServiceRegistryException ex) {
            // When getImplementation throws, the local variable is still null, so null is returned
            // and the caller skips this descriptor.
            String msg = ex.getMessage();
            LOGGER.error(msg, ex);
        } 
        
        return createTablesParticipant;
    }

}
