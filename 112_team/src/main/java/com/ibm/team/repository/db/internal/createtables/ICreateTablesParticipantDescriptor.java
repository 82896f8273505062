package com.ibm.team.repository.db.internal.createtables;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

/**
 * A participant contributed to the "createTablesParticipant" extension point.
 */
public interface ICreateTablesParticipantDescriptor {

    /**
     * This is the value of the element's name attribute.
     */
    String getNameAttribute();

    IExtensionServiceElementDescriptor<ICreateTablesParticipant> getExtensionServiceElementDescriptor();
}
