/*
 * Derives a limit and offset from a one-based page and a page size; for example, page 3 with size
 * 20 gives limit 20 and offset 40. A size alone sets only the limit, while a page without a size,
 * or a page below 1, throws.
 */
package com.ibm.rdm.fronting.server.common.views;

/**
 * Paging parameters for a view.
 */
public class Paging {
	private Long limit;
	private Long offset;

	public Paging(Long page, Long size) {
		if (size != null) {
			limit = size;
		}

		if (page != null && size != null) {
			if (page < 1) {
				throw new RuntimeException("Invalid paging value: " + page);
			}

			offset = (page - 1) * limit;
		} else if (page != null && size == null) {
			throw new RuntimeException(
					"Page number supplied, but no page size supplied");
		}
	}

	public boolean isPaged() {
		if (limit == null && offset == null) {
			return false;
		}
		return true;
	}

	public Long getLimit() {
		return limit;
	}

	public Long getOffset() {
		return offset;
	}
}
