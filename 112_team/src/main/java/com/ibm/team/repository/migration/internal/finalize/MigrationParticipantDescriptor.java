/*
 * Wraps one migrationParticipant configuration element, recording its name attribute and, from a
 * child element called extensionService (matched ignoring case), the descriptor that yields the
 * participant implementation. The registry reads both: it gives the name to the participant, and
 * it starts the extension service descriptor and asks it for the implementation.
 */
package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.finalize.IMigrationParticipant;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Descriptor for instances of {@link IMigrationParticipant}.
 */
public class MigrationParticipantDescriptor extends AbstractElementDescriptor implements IMigrationParticipantDescriptor {

	/**
	 * Element name passed to the superclass together with the configuration element.
	 */
	private static final String NAME = "migrationParticipant";

	private String nameAttribute;

	/**
	 * Stays null when the element has no extensionService child, and the registry then finds no
	 * implementation for this descriptor.
	 */
	private IExtensionServiceElementDescriptor<IMigrationParticipant> extensionServiceElementDescriptor;

	/**
	 * Construct a migration participant descriptor from the corresponding element.
	 * 
	 * @param element The managed element.
	 */
	public MigrationParticipantDescriptor(IConfigurationElement element) {
		super(element, NAME);
	}

	@Override
	protected void initialize() {
		// The superclass initialization runs first, then the name attribute is recorded; it may be
		// null, in which case the service lists the participant by its toString value.
		super.initialize();
		// extract name attribute
		setNameAttribute(getAttribute("name"));
	}

	/**
	 * Retrieve the "name" attribute from the element.
	 * @return the value of the "name" attribute
	 */
	public String getNameAttribute() {
		return nameAttribute;
	}

	private void setNameAttribute(String nameAttribute) {
		this.nameAttribute = nameAttribute;
	}

	@Override
	protected void processChild(IConfigurationElement element) {

		String name = element.getName();
		// Children other than extensionService are left to the superclass; if there are several
		// extensionService children, the last one processed replaces the earlier ones.
		if (name.equalsIgnoreCase("extensionService")) {
			IExtensionServiceElementDescriptor<IMigrationParticipant> descriptor = new ExtensionServiceElementDescriptor<IMigrationParticipant>(element, IMigrationParticipant.class);
			setExtensionServiceElementDescriptor(descriptor);
		} else {
			super.processChild(element);
		}

	}

	public IExtensionServiceElementDescriptor<IMigrationParticipant> getExtensionServiceElementDescriptor() {
		return this.extensionServiceElementDescriptor;
	}

	private void setExtensionServiceElementDescriptor(IExtensionServiceElementDescriptor<IMigrationParticipant> extensionServiceElementDescriptor) {
		this.extensionServiceElementDescriptor = extensionServiceElementDescriptor;
	}

}
