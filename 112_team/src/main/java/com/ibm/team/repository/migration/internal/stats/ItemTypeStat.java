package com.ibm.team.repository.migration.internal.stats;

/**
 * Keeps track of how many instances per item type are being processed.
 */
public class ItemTypeStat {

	/**
	 * Definition of the item type that is the subject of this kind of statistics
	 */
	protected String itemTypeName;

	/**
	 * Item count (AKA also percentage of progress when compared to the total
	 * amount of items to process)
	 */
	protected long itemCount;

	/**
	 * item states count (AKA also percentage of progress when compared to the
	 * total amount of item states to process)
	 */
	protected long itemStatesCount;

	/**
	 * Number of items that were skipped
	 */
	protected long itemsSkippedCount;

	/**
	 * Number of item states that were skipped
	 */
	protected long itemStatesSkippedCount;

	/**
	 * The total number of items we were not able to process because of some
	 * errors occurred during the migration
	 */
	protected long itemErrorCount;

	/**
	 * The total number of itemstates we were not able to process because of
	 * some errors occurred during the migration
	 */
	protected long itemStatesErrorCount;

	/**
	 * Duration of the process these statistics describe
	 */
	protected long duration;

	public long getItemStatesCount() {
		return itemStatesCount;
	}

	public void setItemStatesCount(long itemStatesCount) {
		this.itemStatesCount = itemStatesCount;
	}

	public long getItemsSkippedCount() {
		return itemsSkippedCount;
	}

	public void setItemsSkippedCount(long itemsSkippedCount) {
		this.itemsSkippedCount = itemsSkippedCount;
	}

	public long getItemStatesSkippedCount() {
		return itemStatesSkippedCount;
	}

	public void setItemStatesSkippedCount(long itemStatesSkippedCount) {
		this.itemStatesSkippedCount = itemStatesSkippedCount;
	}

	public long getItemErrorCount() {
		return itemErrorCount;
	}

	public void setItemErrorCount(long itemErrorCount) {
		this.itemErrorCount = itemErrorCount;
	}

	public long getItemStatesErrorCount() {
		return itemStatesErrorCount;
	}

	public void setItemStatesErrorCount(long itemStatesErrorCount) {
		this.itemStatesErrorCount = itemStatesErrorCount;
	}

	public long getItemCount() {
		return itemCount;
	}

	public void setItemCount(long itemCount) {
		this.itemCount = itemCount;
	}

	public String getItemTypeName() {
		return itemTypeName;
	}

	/**
	 * The setter name differs from the getter; it stores the value read by getItemTypeName.
	 */
	public void setItemType(String name) {
		itemTypeName = name;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The unit of duration is whatever the caller supplies; nothing here converts it.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Equality compares only the item count and the sum of processed plus skipped item states, so
	 * two stats whose totals match are equal even with different splits, names, errors or
	 * durations. Example: 8 states plus 2 skipped equals 10 states plus 0 skipped.
	 */
	public boolean equals(ItemTypeStat another) {

		if (this == another) {
			return true;
		}
		// Total count considers all sorts of items/item states, both the ones
		// being processed, as well as the ones being skipped.
		return (itemCount == another.getItemCount())
				&& (itemStatesCount + itemStatesSkippedCount == another.getItemStatesCount()
						+ another.getItemStatesSkippedCount());
	}

}
