package com.ibm.team.repository.service.vvc;

/**
 * Represents an element which is to be checked for inclusion in a query filter executor's scope
 */
public interface IQueryFilterExecutorBulkElement {

    /**
     * @return the storage URI of this element
     */
    String getStorageURI();

    /**
     * @return the component URI of this element
     */
    String getComponentURI();

}
