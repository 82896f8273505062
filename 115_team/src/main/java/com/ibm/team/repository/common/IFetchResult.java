package com.ibm.team.repository.common;

import java.util.List;

/**
 * The outcome of fetching several items: the items found and the handles of those that were
 * not found or could not be read.
 */
public interface IFetchResult {

    List<IItem> getRetrievedItems();

    /**
     * Missing items and unreadable items are reported separately, as handles.
     */
    List<IItemHandle> getNotFoundItems();

    List<IItemHandle> getPermissionDeniedItems();
}
