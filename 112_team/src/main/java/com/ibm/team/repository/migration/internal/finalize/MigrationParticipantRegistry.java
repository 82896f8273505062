/*
 * Tracks the extensions contributed to the finalizeMigrationParticipant extension point and turns
 * them into participant instances. Each added configuration element becomes a descriptor kept in a
 * shared list, and its extension service descriptor is started; removed elements are dropped from
 * that list. getMigrationParticipants walks the list, asks each descriptor for its implementation,
 * names it from the descriptor's name attribute and skips descriptors that have none. The finalize
 * service reads the participants between start and stop of a freshly created registry.
 */
package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.finalize.IMigrationParticipant;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Extension registry that handles instances of {@link IMigrationParticipant}
 */

public class MigrationParticipantRegistry extends ExtensionRegistryReader<IMigrationParticipantDescriptor> {

	private static final String PLUGIN_ID = "com.ibm.team.repository.service";
    
	/**
	 * Extension point id under PLUGIN_ID; the two are also joined with a dot in the
	 * invalid-extension log message.
	 */
	private static final String REINDEXER_EXTENSION_POINT = "finalizeMigrationParticipant";
	

    private static final Log LOGGER = LogFactory.getLog(MigrationParticipantRegistry.class);

	private List<IMigrationParticipantDescriptor> migrationParticipantDescriptors;
	
	public MigrationParticipantRegistry() {
		super(PLUGIN_ID, REINDEXER_EXTENSION_POINT);
		// The list must exist before any extension callback, because it is both the storage and
		// the lock used when adding and removing descriptors; 2 is only an initial capacity.
		setTextIndexDescriptors(new ArrayList<IMigrationParticipantDescriptor>(2));
	}
	
	@Override
	protected IMigrationParticipantDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
		
		IMigrationParticipantDescriptor descriptor = null;

		try {
			// An IllegalArgumentException from the descriptor constructor marks the declaration as
			// invalid: the extension point and element name are logged, and null is returned
			// instead of an exception being thrown.
			descriptor = new MigrationParticipantDescriptor(element);
		} catch (IllegalArgumentException e) {
			// descriptor was NOT valid
			String message = NLS.bind(Messages.getServerString("MigrationParticipantRegistry.IllegalExtension"), PLUGIN_ID + "." + REINDEXER_EXTENSION_POINT, new Object[] { element.getName() });
			LOGGER.error(message);
			// no exception is thrown
			return null;
		}

		synchronized (migrationParticipantDescriptors) {
			List<IMigrationParticipantDescriptor> migrationDescriptors = getMigrationDescriptors();
			// A descriptor equal to one already stored is not added a second time.
			if (!migrationDescriptors.contains(descriptor)) {
				migrationDescriptors.add(descriptor);
			}
		}
		
		IExtensionServiceElementDescriptor<IMigrationParticipant> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		try {
			// A start failure is logged and null is returned for this element, though by this
			// point the descriptor is already in the list.
			extensionServiceElementDescriptor.start();
		} catch (Exception exception) {
			String message = exception.getMessage();
			LOGGER.error(message, exception);
			return null;
		}

		return descriptor;
	}

	
	protected void handleExtensionRemoved(IConfigurationElement element, IMigrationParticipantDescriptor descriptor) throws Exception {
	    
    	synchronized (migrationParticipantDescriptors) {
			
    		List<IMigrationParticipantDescriptor> migrationDescriptors = getMigrationDescriptors();
			migrationDescriptors.remove(descriptor);
    	}
    }

	private List<IMigrationParticipantDescriptor> getMigrationDescriptors() {
		return migrationParticipantDescriptors;
	}
	
	private void setTextIndexDescriptors(List<IMigrationParticipantDescriptor> migrationDescriptors) {
		this.migrationParticipantDescriptors = migrationDescriptors;
	}
	
	/**
	 * @return a new list of the {@link IMigrationParticipant}s of the registered descriptors that have an implementation.
	 */
	public List<IMigrationParticipant> getMigrationParticipants() {

		// A null list yields an empty list; otherwise the returned list is always newly created
		// and holds only descriptors that produced an implementation.
		List<IMigrationParticipantDescriptor> migrationParticipantsDescriptors = getMigrationDescriptors();
		
		if (migrationParticipantsDescriptors == null) {
			return new ArrayList<IMigrationParticipant>(0);
		}
		
		List<IMigrationParticipant> migrationParticipants = new ArrayList<IMigrationParticipant>(migrationParticipantDescriptors.size());
		for (IMigrationParticipantDescriptor descriptor : migrationParticipantsDescriptors) {
			IMigrationParticipant migrationParticipant = getMigrationParticipant(descriptor);
			if (migrationParticipant != null) {
				migrationParticipants.add(migrationParticipant);
			}
		}
		
		return migrationParticipants;
	}

	/**
	 * Returns null when there is no extensionService child, when the implementation is null, or
	 * when getImplementation throws a TeamServiceRegistryException, which is logged; in each of
	 * these cases getMigrationParticipants leaves the descriptor out.
	 */
	private IMigrationParticipant getMigrationParticipant(IMigrationParticipantDescriptor descriptor) {
		IExtensionServiceElementDescriptor<IMigrationParticipant> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		if (extensionServiceElementDescriptor == null) {
			// no extension service element, so no implementation
			return null;
		}
		IMigrationParticipant migrationParticipant = null;
		try {
			migrationParticipant = extensionServiceElementDescriptor.getImplementation();
			if (migrationParticipant == null) {
				// no implementation but no exception
				return null;
			}
			
			String name = descriptor.getNameAttribute();
			// The name attribute, possibly null, is set on the instance each time participants are
			// collected.
			migrationParticipant.setName(name);
		} catch (TeamServiceRegistryException exception) {
			String message = exception.getMessage();
			LOGGER.error(message, exception);
		}
		
		return migrationParticipant;
	}

}
