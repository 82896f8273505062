package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

/**
 * The provider and location of the database a {@link ConnectionFactory} connects to.
 */
public class JDBCConnectionSpec {

    private final IDbProvider provider;
    private final String databaseLocation;

    public JDBCConnectionSpec(IDbProvider provider, String databaseLocation) throws InternalRepositoryException {
        // A null location is refused here, so getDatabaseLocation never returns null.
        if (databaseLocation == null) {
            throw new InternalRepositoryException(Messages.getServerString("JDBCConnectionSpec.requiresDbLocation")); //$NON-NLS-1$
        }
        this.provider = provider;
        this.databaseLocation = databaseLocation;
    }

    public IDbProvider getProvider() {
        return provider;
    }

    public String getDatabaseLocation() {
        return databaseLocation;
    }

    /**
     * @return the location with passwords masked by the provider
     */
    public String getLoggableDatabaseLocation() {
        // Use this rather than getDatabaseLocation in logs and messages, since the raw location
        // can hold passwords.
        return provider.getLoggableDatabaseLocation(databaseLocation);
    }
}
