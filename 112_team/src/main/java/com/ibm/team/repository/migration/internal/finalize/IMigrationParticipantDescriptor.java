/*
 * Gives, for one contributed migration participant, its name attribute and the descriptor through
 * which the participant's service element is reached.
 */
package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.finalize.IMigrationParticipant;

/**
 * A migration participant contributed to the "migrationParticipant" extension point.
 */
public interface IMigrationParticipantDescriptor {

    String getNameAttribute();

    IExtensionServiceElementDescriptor<IMigrationParticipant> getExtensionServiceElementDescriptor();
}
