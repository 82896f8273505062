/*
 * Answers per-namespace model-version questions and holds the current migration phase and the
 * repository metadata, all of it created in activate and dropped in deactivate.
 * getExportedModelVersion asks the migration handler registered for the namespace URI. If there is
 * none, it falls back to the metadata supplied through setRepositoryMetadata, and it throws only
 * when neither source has an answer. The phase, metadata and handler methods rely on fields that
 * exist only between activate and deactivate.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationInfoService;
import com.ibm.team.repository.migration.IMigrationPhase;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

public class MigrationInfoService extends AbstractService implements IMigrationInfoService, IInternalMigrationInfoService {

    /**
     * These are message keys resolved through Messages.getServerString, not the text shown to
     * callers.
     */
    private static final String NAMESPACE_URI_MUST_NOT_BE_NULL = "AbstractMigrationService.NamespaceURIMustNotBeNull"; //$NON-NLS-1$
    private static final String HANDLER_NOT_REGISTERED = "AbstractMigrationService.HandlerNotRegistered"; //$NON-NLS-1$

    private MigrationHandlerDispatcher migrationHandlerDispatcher;
    private MigrationPhase migrationPhase;
    private Map<String, String> repositoryMetadataMap;

    @Override
    protected void activate() {
        super.activate();
        // One dispatcher per activation, also exposed through getMigrationHandlerDispatcher for
        // other migration code.
        migrationHandlerDispatcher = new MigrationHandlerDispatcher();
        migrationPhase = new MigrationPhase();
        repositoryMetadataMap = new HashMap<String, String>(1);
    }

    @Override
    protected void deactivate() {
        // After this, getPhase returns null, and setPhase or setRepositoryMetadata fail on the
        // null fields.
        migrationHandlerDispatcher = null;
        migrationPhase = null;
        repositoryMetadataMap = null;
        super.deactivate();
    }

    public String getCurrentModelVersion(String namespaceURI) {
        if(namespaceURI == null) {
            throw new IllegalArgumentException(Messages.getServerString(NAMESPACE_URI_MUST_NOT_BE_NULL));
        }
        boolean isValidComponent = ComponentRegistry.INSTANCE.isValidComponent(namespaceURI);
        // An unknown namespace yields null here, whereas getExportedModelVersion throws for a
        // namespace it cannot answer.
        if(isValidComponent) {
            return ComponentRegistry.INSTANCE.getModelVersion(namespaceURI);
        }
        return null;
    }

    public String getExportedModelVersion(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException(Messages.getServerString(NAMESPACE_URI_MUST_NOT_BE_NULL));
        }
        IMigrationHandler handler = getMigrationHandlerDispatcher().getMigrationHandler(namespaceURI);
        // The metadata fallback is used only when no handler is registered, so a handler's answer
        // always wins over metadata.
        if (handler == null) {
            // we don't have a handler to answer the question so have a look at the repository metadata
        	if (getRepositoryMetadata() != null) {
        	    String exported = getRepositoryMetadata().get(namespaceURI);
        		if (exported != null) {
        			return exported;
        		}
        	}
            String pattern = Messages.getServerString(HANDLER_NOT_REGISTERED);
            String message = NLS.bind(pattern, namespaceURI);
            throw new IllegalArgumentException(message);
        }
        return handler.getVersionOfExportedData();
    }

	/**
	 * Lookup and any null result come entirely from the dispatcher.
	 */
	public String getNewNamespaceURI(String oldNamespaceURI) {
		return getMigrationHandlerDispatcher().getNewNamespaceURI(oldNamespaceURI);

	}

	public IMigrationPhase getPhase() {
	    return migrationPhase;
    }

    public void setPhase(String phase) {
        migrationPhase.setPhase(phase);
    }

    public void setRepositoryMetadata(Map repositoryMetada) {
        // A null map leaves the stored metadata unchanged. A non-null map replaces the contents
        // rather than merging, so {a=1} followed by setting {b=2} leaves only {b=2}.
        if (repositoryMetada != null) {
            repositoryMetadataMap.clear();
            repositoryMetadataMap.putAll(repositoryMetada);
        }
    }

    private Map<String, String> getRepositoryMetadata() {
        return repositoryMetadataMap;
    }

    public MigrationHandlerDispatcher getMigrationHandlerDispatcher() {
        return migrationHandlerDispatcher;
    }

}
