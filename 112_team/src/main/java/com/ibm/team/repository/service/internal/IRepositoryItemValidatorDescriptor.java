package com.ibm.team.repository.service.internal;

import java.util.Set;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidator;

/**
 * An item access validator contributed by a component, for some server modes.
 */
public interface IRepositoryItemValidatorDescriptor {

    /**
     * The id of the component that contributed the validator.
     */
    String getComponentId();

    /**
     * The server modes in which the validator applies.
     */
    Set<IRepositoryItemAccessValidationService.ServerMode> getModes();

    /**
     * Returns the validator, made on first use; null when it cannot be made.
     */
    IRepositoryItemAccessValidator getValidator();

    /**
     * Starts the extension service that provides the validator.
     */
    void startExtensionService() throws TeamServiceRegistryException;

    /**
     * Stops that extension service.
     */
    void stopExtensionService() throws TeamServiceRegistryException;
}
