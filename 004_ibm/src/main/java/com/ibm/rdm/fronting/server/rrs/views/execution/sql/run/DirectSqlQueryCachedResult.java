/*
 * Keeps the results of a direct SQL query in insertion order, each tagged with a UUID, and hands
 * them out in pages. An item is reported as unprocessed only the first time it appears in any
 * page.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.run;

import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectSqlQueryCachedResult {

	private static class ResultItem {
		private final UUID uuid;
		private final Result result = new Result();
		private boolean bProcessed = false;

		protected ResultItem(UUID uuid) {
			this.uuid = uuid;
		}
		
		protected UUID getUuid() {
			return uuid;
		}
		
		protected Result getResult() {
			return result;
		}

		protected boolean isProcessed() {
			return bProcessed;
		}

		protected void setProcessed(boolean bProcessed) {
			this.bProcessed = bProcessed;
		}
	}
	
	private final ArrayList<ResultItem> listResultItems = new ArrayList<ResultItem>();
	
	protected DirectSqlQueryCachedResult() {}
	
	/**
	 * Returns the new item's empty Result for the caller to fill; duplicate UUIDs are kept as
	 * separate items.
	 */
	protected Result newItem(UUID uuid) {
		ResultItem item = new ResultItem(uuid);
		listResultItems.add(item);
		
		return item.getResult();
	}
	
	protected long getSize() {
		return listResultItems.size();
	}
	
	/**
	 * Appends items from nOffset up to nOffset+nLimit, clipped to the list size. For example,
	 * offset 10 and limit 5 with 12 items yield items 10 and 11. Items on the page that are not
	 * yet processed are put into the map and marked as processed.
	 */
	protected void fetchPage(int nOffset, int nLimit, ArrayList<Result> results, HashMap<UUID, Result> mapUnprocessedRows) {
		int nEnd = nOffset+nLimit;
		for (int nPos=nOffset; nPos<nEnd && nPos<listResultItems.size(); ++nPos) {
			ResultItem resultItem = listResultItems.get(nPos);
			results.add(resultItem.getResult());
			if (!resultItem.isProcessed()) {
				mapUnprocessedRows.put(resultItem.getUuid(), resultItem.getResult());
				resultItem.setProcessed(true);
			}
		}
	}
}
