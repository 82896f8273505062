package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemAccessValidator;

import java.util.List;

/**
 * Provides a validator that will run each of the provided validators in
 * sequence.
 */
class CollectiveItemAccessValidator implements IRepositoryItemAccessValidator {

    /**
     * Order matters only for which validator is asked first; evaluation stops at the first grant.
     */
    private List<IRepositoryItemAccessValidator> validators;

    CollectiveItemAccessValidator(List<IRepositoryItemAccessValidator> validators)
    {
        // The list is kept by reference, not copied, so later changes to it affect this validator.
        this.validators = validators;
    }

    /**
     * Returns <code>true</code> to indicate read access, if any of the
     * validators is configured to allow read access to the specified item.
     * 
     * @param serverMode {@inheritDoc}
     * @param item {@inheritDoc}
     * @return <code>true</code> if any of the configured validators returns true;
     *         otherwise <code>false</code>
     * @throws TeamRepositoryException {@inheritDoc}
     */
    public boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) throws TeamRepositoryException
    {
    	// Access is granted if any validator allows it. An empty list always denies, and an
    	// exception from an earlier validator stops the loop.
    	for (IRepositoryItemAccessValidator validator : validators) 
    	{
    		if (validator.isReadAllowed(serverMode, item))
    		{
    			return true;
    		}
		}
    	return false;
    }

    /**
     * Returns <code>true</code> to indicate write access, if any of the validators
     * is configured to allow write access to the specified item.
     * 
     * @param serverMode {@inheritDoc}
     * @param item {@inheritDoc}
     * @return <code>true</code> if any of the configured validators returns true;
     *         otherwise <code>false</code>
     * @throws TeamRepositoryException {@inheritDoc}
     */
    public boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) throws TeamRepositoryException
    {
    	// The same any-of rule as for read, so write is granted if one validator allows it.
    	for (IRepositoryItemAccessValidator validator : validators) 
    	{
    		if (validator.isWriteAllowed(serverMode, item))
    		{
    			return true;
    		}
		}
    	return false;
    }

}
