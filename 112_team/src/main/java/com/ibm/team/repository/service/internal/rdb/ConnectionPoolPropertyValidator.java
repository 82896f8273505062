package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;
import com.ibm.team.repository.service.IConfigurationPropertyValidator3;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.AbstractRepositoryConfigurationPropertyValidator;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;
import com.ibm.team.repository.service.internal.schemagen.PersistentMappingService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ConnectionPoolPropertyValidator extends AbstractRepositoryConfigurationPropertyValidator implements IConfigurationPropertyValidator3 {

    private static final Log LOG = LogFactory.getLog(ConnectionPoolService.class);

    @Override
    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        return validateAllProperties(properties, fast, null);
    }

    @Override
    public Map<String, IStatus> validateAllProperties(final Map<String, Object> properties, final boolean fast, Map<String, Map<String, String>> otherProperties) {
        // First, check db.type. This may not be empty or null
        final String dbType = (String) properties.get("db.type"); //$NON-NLS-1$
        // A missing db.type returns at once with only this error, and the vendor and provider are
        // never looked up.
        if (dbType == null || dbType.trim().length() == 0) {
            return Collections.singletonMap("db.type", createError(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.dbTYpeMustBeSet"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final Map<String, IStatus> status = new HashMap<String, IStatus>();

        ProviderRunnable providerRunnable = new ProviderRunnable() {

            @Override
            public void runWithProvider(IDbProvider provider) {
                // A null provider adds no status of its own; any vendor failure is recorded by
                // runWithLocalDbProvider.
                if (provider == null) {
                    return;
                }
                if (dbType.equals("JDBC")) { //$NON-NLS-1$
                    validateJDBCProperties(properties, status, provider, fast);
                } else if (dbType.equals("J2EE")) { //$NON-NLS-1$
                    validateJ2EEProperties(properties, status, provider, fast);
                } else {
                    String message = NLS.bind(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.dbTypeIsNotKnown"), dbType); //$NON-NLS-1$
                    status.put("db.type", createError(message)); //$NON-NLS-1$
                }
            }
        };
        // The type-specific checks run inside the provider lifetime, so the provider is stopped
        // only after they finish.
        runWithLocalDbProvider(providerRunnable, properties, status, otherProperties);
        return status;
    }

    private void validateJ2EEProperties(final Map<String, Object> properties, final Map<String, IStatus> status, final IDbProvider provider, final boolean fast) {
        String dataSourceName = (String) properties.get("db.j2ee.dataSource"); //$NON-NLS-1$
        if (dataSourceName == null || dataSourceName.trim().length() == 0) {
            status.put("db.j2ee.dataSource", //$NON-NLS-1$
                    createError(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.datasourceMustBeJ2ee"))); //$NON-NLS-1$
            return;
        }
        // Do not attempt any connection-related stuff if fast mode validation is necessary
        if (fast) {
            return;
        }
        try {
            BundleContext bundleContext = RepoServiceBundleActivator.getBundleContext();
            ServiceReference serviceReference = bundleContext.getServiceReference(IJNDIService.class.getName());
            if (serviceReference == null) {
                throw new TeamRepositoryException("The initial JNDI context could not be found"); //$NON-NLS-1$
            }

            // Don't need service help to acquire the jndi service

            IJNDIService service = (IJNDIService) bundleContext.getService(serviceReference);
            if (service == null) {
                throw new TeamRepositoryException("The initial JNDI context could not be found"); //$NON-NLS-1$
            }

            // Validate connection only if there were no previous errors
            if (status.isEmpty()) {
                try {
                    DataSourceConnectionPool dataSourceConnectionPool = new DataSourceConnectionPool(dataSourceName, service);
                    Connection connection = dataSourceConnectionPool.getConnection();
                    try {
                        // Validate the new database
                        validateConnection(properties, provider, connection, status);
                    } finally {
                        dataSourceConnectionPool.releaseConnection(connection);
                    }
                    dataSourceConnectionPool.close();
                } finally {
                    // Releases the JNDI service reference whether or not the connection attempt
                    // succeeds.
                    bundleContext.ungetService(serviceReference);
                }
            }
        } catch (Throwable e) {
            status.put("db.j2ee.dataSource", createError(e.getMessage())); //$NON-NLS-1$
            return;
        }
    }

    private void validateJDBCProperties(final Map<String, Object> properties, final Map<String, IStatus> status, final IDbProvider provider, final boolean fast) {
        String jdbcLocationNotMerged = (String) properties.get("db.jdbc.location"); //$NON-NLS-1$
        // A blank location or password is treated the same as absent for the consistency check
        // below.
        if (jdbcLocationNotMerged != null && jdbcLocationNotMerged.trim().length() == 0) {
            jdbcLocationNotMerged = null;
        }

        String password = (String) properties.get("db.jdbc.password"); //$NON-NLS-1$
        if (password != null && password.trim().length() == 0) {
            password = null;
        }

        // Verify that password does not cause an inconsistent state. If the password is null, but the password
        // location parameter is present in JDBC connection string, or the password is set and the location does not
        // contain the password location, we have an error
        if (password != null) {
            // If the password is set and location is not, or the password location parameter is not present
            if (jdbcLocationNotMerged == null || !jdbcLocationNotMerged.contains("{password}")) { //$NON-NLS-1$
                String message = NLS.bind(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.passwordIsSet"), //$NON-NLS-1$
                        "{password}"); //$NON-NLS-1$
                status.put("db.jdbc.password", createWarning(message)); //$NON-NLS-1$
            }
        } else {
            if (jdbcLocationNotMerged != null && jdbcLocationNotMerged.contains("{password}")) { //$NON-NLS-1$
                String message = NLS.bind(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.passwordIsNotSet"), //$NON-NLS-1$
                        "{password}"); //$NON-NLS-1$
                status.put("db.jdbc.password", createError(message)); //$NON-NLS-1$
            }
        }

        // After verifying that the AND relation between the password location and password is indeed correct we can
        // exit immediately if the message is not empty
        if (hasErrors(status)) {
            return;
        }

        // If the connection string is not available, we use the default connection string for this provider
        if (jdbcLocationNotMerged == null) {
            jdbcLocationNotMerged = provider.getDefaultConnectionLocation();
            if (jdbcLocationNotMerged == null) {
                status.put("db.jdbc.location", //$NON-NLS-1$
                        createError(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.defaultLocation"))); //$NON-NLS-1$
                return;
            }
        }

        // Do not attempt any connection-related stuff if fast mode validation is necessary
        if (fast) {
            return;
        }

        String jdbcLocationMerged = ConnectionPoolService.mergePasswordIntoLocation(jdbcLocationNotMerged,
                password);
        if (jdbcLocationMerged != null) {
            try {
                Connection connection = null;
                try {
                    connection = provider.getConnection(jdbcLocationMerged);
                    if (connection == null) {
                        // TODO: is this bit of code doing anything useful? We may want to refine this.
                        status.put("db.jdbc.location", //$NON-NLS-1$
                                createError(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.formatLocation"))); //$NON-NLS-1$
                    }
                    // If, for some reason, the the jdbcLocationMerged was not a valid URL, it would be useful to pop that error as well
                } catch (IllegalStateException e) {
                    status.put("db.jdbc.location", createError(e.getMessage(), 2, e)); //$NON-NLS-1$
                } catch (NumberFormatException e) {
                    // Add the original message to the error, but add a new meaningful message as well
                    String message = NLS.bind(Messages.getClientString("ConnectionPoolPropertyValidator.NumberFormatException"), //$NON-NLS-1$
                            jdbcLocationNotMerged);
                    List<IStatus> statuses = new ArrayList<IStatus>();
                    statuses.add(createError(e.getMessage(), 2, e));
                    statuses.add(createError(message));
                    status.put("db.jdbc.location", createMultiStatus(statuses)); //$NON-NLS-1$
                }

                // If the connection is left null, or an exception was caught above, the database
                // is not examined. The connection is always closed after validation, even if
                // validateConnection throws.
                if (connection != null) {
                    try {
                        // Validate the new database
                        validateConnection(properties, provider, connection, status);
                    } finally {
                        connection.close();
                    }

                }
            } catch (SQLException e) {
                List<IStatus> statuses = new ArrayList<IStatus>();
                SQLException currentException = e;
                // Walks the whole getNextException chain, because SQLException can carry several
                // linked causes.
                while (currentException != null) {
                    // Do not show location with password on trace
                    String errorMessageWithoutPassword = currentException.getMessage().replace(jdbcLocationMerged,
                            jdbcLocationNotMerged);
                    IStatus errorStatus = createError(errorMessageWithoutPassword);
                    // Ensure that the last exception in the chain will be presented first
                    statuses.add(0, errorStatus);
                    currentException = currentException.getNextException();
                }
                status.put("db.jdbc.location", createMultiStatus(statuses)); //$NON-NLS-1$
                return;
            }
        }
    }

    private interface ProviderRunnable {
        public void runWithProvider(IDbProvider dbProvider);
    }

    private void runWithLocalDbProvider(ProviderRunnable block, final Map<String, Object> properties,
            final Map<String, IStatus> status, Map<String, Map<String, String>> otherProperties) {
        IDbProvider provider = null;
        String vendor = (String) properties.get("db.vendor"); //$NON-NLS-1$
        // Returns before a registry is created. This matters because the finally block below calls
        // registry.stop() and would otherwise act on a null registry.
        if (vendor == null || vendor.trim().length() == 0) {
            status.put("db.vendor", createError(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.propertyMustBeSet"))); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        DbProviderRegistry registry = null;
        IExtensionServiceElementDescriptor<IDbProvider> descriptor = null;
        try {
            // This looks a bit weird, we want to collect up error messages if the provider cannot
            // start. If any provider fails, we don't want to continue.
            registry = new DbProviderRegistry();
            descriptor = registry.getProviderServiceDescriptor(vendor);
            provider = registry.getProvider(vendor);

            // install connection properties, specific to that provider
            setConnectionProperitesForProvider(otherProperties, provider);

            block.runWithProvider(provider);

        } catch (Throwable e) {
            status.put("db.vendor", createError(e.getMessage(), 2, e)); //$NON-NLS-1$
        } finally {
            if (descriptor != null) {
                try {
                    // The descriptor is stopped after validation so that validating does not leave
                    // the provider running. A failure while stopping it replaces any earlier
                    // db.vendor status with a warning.
                    descriptor.stop();
                } catch (TeamServiceRegistryException e) {
                    IStatus warning = createWarning(Messages.getClientString("ConnectionPoolPropertyValidator.UnexpectedErrorAfterValidation"), e); //$NON-NLS-1$
                    status.put("db.vendor", warning); //$NON-NLS-1$
                }
            }

            registry.stop();
        }
    }

    protected IStatus createWarning(String message, Throwable throwable) {
        return new Status(IStatus.WARNING, RepoServiceBundleActivator.getBundleSymbolicName(), message, throwable);
    }

    /**
     * Pushes settings from other services into the provider before it connects, but only for
     * services the provider says affect connections. A null property map for a service is skipped.
     */
    private void setConnectionProperitesForProvider(Map<String, Map<String, String>> otherProperties, IDbProvider provider) {
        if (otherProperties == null) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> servicePropertySetEntry : otherProperties.entrySet()) {
            if (provider.isConnectionAffectedByServiceProperties(servicePropertySetEntry.getKey())) {
                Map<String, String> serviceProperties = servicePropertySetEntry.getValue();
                if (serviceProperties == null) {
                    continue;
                }
                for (Map.Entry<String, String> serviceProperty : serviceProperties.entrySet()) {
                    provider.setConnectionProperty(serviceProperty.getKey(), serviceProperty.getValue());
                }
            }
        }
    }

    /**
     * The checks run in order: the database must exist, then it must not be partially created, and
     * only then is the lock examined. Each failure is recorded under db.jdbc.location with its own
     * code.
     */
    private void validateConnection(Map<String, Object> properties, IDbProvider provider, Connection connection, Map<String, IStatus> status) {
        try {
            if (!DatabaseStateService.databaseExists(provider, connection)) {
                String message = Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.DatabaseNotConfiguredForJazz"); //$NON-NLS-1$
                IStatus error = createError(message, 3);
                status.put("db.jdbc.location", error); //$NON-NLS-1$
            } else {
                // Check if database has previously been created, but its creation did not complete.
                if (PersistentMappingService.isDatabasePartiallyCreated(provider, connection)) {
                    String message = Messages.getClientString("ConnectionPoolPropertyValidator.DatabasePartiallyCreated"); //$NON-NLS-1$
                    IStatus error = createError(message, 7);
                    status.put("db.jdbc.location", error); //$NON-NLS-1$
                } else {
                    // Validate the database
                    validateDatabase(properties, provider, connection, status);
                }
            }
        } catch (InternalRepositoryException e) {
            LOG.warn(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.ConnectionValidationFailed"), e); //$NON-NLS-1$
            String message = Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.FailedToCheckIfDbIsConfiguredForJazz"); //$NON-NLS-1$
            status.put("db.jdbc.location", createError(message, 2, e)); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            LOG.warn(Messages.getClientString("_NoId.ConnectionPoolPropertyValidator.ConnectionValidationFailed"), e); //$NON-NLS-1$
            String message = Messages.getClientString("DatabaseStateService.serverSchemaLockMustBeReset"); //$NON-NLS-1$
            IStatus error = createError(message, 2, e);
            status.put("db.jdbc.location", error); //$NON-NLS-1$
        }
    }

    private void validateDatabase(Map<String, Object> properties, IDbProvider dbProvider, Connection connection, Map<String, IStatus> status) throws TeamRepositoryException,
            InternalRepositoryException {
        boolean shouldCheckDbLockID = RepoLockIdUtil.shouldCheckRepoLocks(getSkipCheckConfigProperty(properties));
        if (shouldCheckDbLockID) {
            validateDatabaseLock(properties, dbProvider, connection);
        }
    }

    private void validateDatabaseLock(Map<String, Object> properties, IDbProvider dbProvider, Connection connection)
            throws TeamRepositoryException, InternalRepositoryException {
        RepoLockIdUtil lockUtil = getRepoLockIdUtil(dbProvider, connection);
        // The lock is only compared here and never created, so validation leaves the database
        // unchanged.
        boolean createId = false; // only check the lock at this point
        String lockId = (String) properties.get("db.repoLockId"); //$NON-NLS-1$
        // A missing db.repoLockId is reported through the InternalRepositoryException handler in
        // validateConnection.
        if (lockId != null) {
            // this will throw TeamRepositoryException if the ids do not match
            lockUtil.checkServerToSchemaLock(lockId, connection, createId);
        } else {
            String message = MessageFormat.format("Failed getting the required property \"{0}\"", "db.repoLockId"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new InternalRepositoryException(message);
        }
    }

    private RepoLockIdUtil getRepoLockIdUtil(IDbProvider dbProvider, Connection connection) throws InternalRepositoryException {
        Schema persistentMappingSchema = PersistentMappingService.createSchema(connection, dbProvider);
        return new RepoLockIdUtil(dbProvider, persistentMappingSchema);
    }

    /**
     * db.repoLockId.skipCheck must be present as a Boolean. If it is absent, an exception is
     * thrown, and a value of another type fails the cast.
     */
    private boolean getSkipCheckConfigProperty(Map<String, Object> properties) throws InternalRepositoryException {
        Boolean shouldSkipCheckConfigProperty = (Boolean) properties.get("db.repoLockId.skipCheck"); //$NON-NLS-1$
        if (shouldSkipCheckConfigProperty != null) {
            return shouldSkipCheckConfigProperty;
        } else {
            String message = MessageFormat.format("Failed getting the required property \"{0}\"", "db.repoLockId.skipCheck"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new InternalRepositoryException(message);
        }
    }
}
