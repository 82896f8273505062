package com.ibm.team.repository.service.internal.dataaccess;

/**
 * What an import knows about an item before writing it: already imported in an earlier run,
 * possibly present (the repository must be checked), or certainly new.
 */
public enum ItemImportStatus {
    ITEM_ALREADY_IMPORTED,
    /**
     * The repository must be checked before writing an item with this status.
     */
    ITEM_MAY_EXIST,
    ITEM_IS_NEW
}
