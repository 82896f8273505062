/*
 * Declares finding change events by filters, saving and deleting them, scrubbing them by expiry
 * time or by a per-category count, and setting and reading expiration values overall, by item type
 * and by category.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;
import java.util.List;
public interface IChangeEventService {

    /**
     * Filters by categories, item type, author, contributor, process area and a since timestamp,
     * with at most maxResults entries; authorOrContrib is a flag passed alongside the two
     * contributor handles.
     */
    List findByQuery(List categories, IItemType itemType, IContributorHandle author, IContributorHandle contrib, boolean authorOrContrib, UUID processAreaId, Timestamp since, int maxResults) throws TeamRepositoryException;

    IChangeEvent save(IChangeEvent workingCopy) throws TeamRepositoryException;

    int scrub() throws TeamRepositoryException;

    /**
     * Deletes the change events that expire at or before the time.
     *
     * @return the number of deleted change events
     */
    int scrubWithTime(Timestamp scrubTime) throws TeamRepositoryException;

    /**
     * Takes a category and a cap on its entries, and returns an int count.
     */
    int scrubExcessiveEntries(String category, int maxEntries) throws TeamRepositoryException;

    /**
     * The three values set here are read back by the matching getters below.
     */
    void setExpiration(Integer expiration, String expirationByType, String expirationByCategory);

    String getExpirationByCategory();

    String getExpirationByType();

    Integer getExpiration();

    void delete(IChangeEventHandle event) throws TeamRepositoryException;

    /**
     * Give an expiration Timestamp for a category, an item type, or the default.
     */
    Timestamp changeEventExpirationByCategory(String category);

    Timestamp changeEventExpirationByType(IItemType itemType);

    Timestamp changeEventExpirationDefault();
}
