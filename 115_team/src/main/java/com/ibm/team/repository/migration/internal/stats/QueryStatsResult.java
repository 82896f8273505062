package com.ibm.team.repository.migration.internal.stats;

/**
 * The database figures of one item type: how many items and item states it has, and the size of
 * the contents they refer to (in kilobytes).
 */
public class QueryStatsResult {

    /**
     * Plain holder with no checks; a figure never set reads as 0. contentSize is in kilobytes, not
     * bytes.
     */
    private long itemCount;
    private long stateCount;
    private long contentSize;

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getStateCount() {
        return stateCount;
    }

    public void setStateCount(long stateCount) {
        this.stateCount = stateCount;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }
}
