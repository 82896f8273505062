package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;

import java.sql.Connection;
import java.util.List;

/**
 * Fetches item documents whatever the item types: mediator services of types kept in the common
 * item states table hand out one such service, so that handles of many types are fetched together.
 */
public interface IGenericMediatorService {

    /**
     * @return the states the handles name (states that do not exist are left out)
     */
    List<Item> fetchStates(Connection connection, List<IItemHandle> stateHandles) throws InternalRepositoryException;

    /**
     * @return the current states of the items (items that do not exist are left out)
     */
    List<Item> fetchItems(Connection connection, List<? extends IManagedItemHandle> itemHandles) throws InternalRepositoryException;
}
