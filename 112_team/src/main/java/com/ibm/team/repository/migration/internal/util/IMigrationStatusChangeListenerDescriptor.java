package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.internal.impl.IMigrationStatusChangeListener;

/**
 * A listener to migration status changes, contributed for an application ("*" for all).
 */
public interface IMigrationStatusChangeListenerDescriptor {

    String getIdAttribute();

    String getNameAttribute();

    /**
     * The application whose migration status changes the listener receives, or "*" for every
     * application.
     */
    String getApplicationIdAttribute();

    IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> getExtensionServiceElementDescriptor();
}
