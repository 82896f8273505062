package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;

/**
 * A migration handler contributed for the items of a model (package URI), for migrating from one
 * model version (or "ALL_VERSIONS").
 */
public interface IMigrationHandlerDescriptor {

    String getNameAttribute();

    String getPackageUriAttribute();

    /**
     * Either one model version or "ALL_VERSIONS", which matches items of every version.
     */
    String getMigrateFromVersionAttribute();

    IExtensionServiceElementDescriptor<IMigrationHandler> getExtensionServiceElementDescriptor();
}
