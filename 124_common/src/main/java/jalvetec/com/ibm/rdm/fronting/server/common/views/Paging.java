/*
 * Turns a one-based page number and a page size into a limit and an offset; a page without a size
 * is rejected, and a size without a page gives a limit with no offset.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

public class Paging {
	private Long limit;
	private Long offset;

	public Paging(Long page, Long size) {
		if(size != null){
			this.limit = size;
		}
		if(page != null && size != null){
			// Page numbers start at 1, so zero or a negative page throws.
			if(page < 1){
				throw new RuntimeException("Invalid paging value: " + page); //$NON-NLS-1$
			}
			// Example: page 3 and size 20 give offset 40 and limit 20; page 1 gives offset 0.
			this.offset = (page - 1) * limit;
		}else if(page != null && size == null){
			throw new RuntimeException("Page number supplied, but no page size supplied"); //$NON-NLS-1$
		}
	}

	public boolean isPaged(){
		// An offset is set only together with a limit, so this is true exactly when a size was
		// given.
		if(limit == null && offset == null){
			return false;
		}
		return true;
	}

	public Long getLimit(){
		return limit;
	}

	public Long getOffset(){
		return offset;
	}
}
