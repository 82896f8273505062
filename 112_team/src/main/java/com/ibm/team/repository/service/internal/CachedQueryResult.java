package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.common.model.QueryPage;

import java.io.Serializable;

/**
 * Shared base for a query result held in memory between page requests. It tracks how far clients
 * have read so callers can see how many cached rows were never returned.
 */
public abstract class CachedQueryResult<E> implements ObjectSizer.Sizeable, Serializable {
	
	private static final long serialVersionUID = 7131223952514950775L;
	/**
	 * Identity is this generated id alone, so two results with equal rows are still different
	 * entries.
	 */
	private final UUID id = UUID.generate();

	/**
	 * The complete and actual result of the query.
	 */
	protected final E[] fullResult;
	
	/**
	 * the most any client has requested at one time.
	 */
	private int highWaterMark;
	
	protected CachedQueryResult(E[] result){
		this.fullResult=result;
		this.highWaterMark=0;
	}
	
	/**
	 * @return the total size of the result.
	 */
	public int getFullResultLength(){
		return fullResult.length;
	}
	
	/**
	 * @return the number of result items this cached entry occupies in memory that are never
	 *  going to be returned to the client. This can non-zero when {@code page.size<total size}.
	 */
	public int getUnfetchedCount(){
		// Locks on the result array, the same lock getSubset uses, so concurrent page reads see a
		// consistent high-water mark.
		synchronized(fullResult){
			return getFullResultLength()-highWaterMark;
		}
	}
	
	/**
	 * @param startIndex first result index to include.
	 * @param pageSize must be greater than 0.
	 * @return results starting from {@code startIndex} inclusive until the {@code pageSize}th result
	 * following {@code startIndex}.
	 * @throws IndexOutOfBoundsException when startIndex&lt;0 or startIndex+length&gt;fullResultLength
	 */
	protected E[] getSubset(int startIndex, int pageSize){
		int checkedPageSize=checkPageSize(pageSize);
		// Clamps to both the maximum page size and the rows left, e.g. 100 rows with start 90 and
		// page size 50 give length 10. A start beyond the end makes this negative and the array
		// creation fails.
		int length=Math.min(checkedPageSize, getFullResultLength()-startIndex);
		Object[] subset=createResultArray(length);
		System.arraycopy(fullResult, startIndex, subset, 0, length);
		synchronized(fullResult){
			// The mark only ever moves forward, so re-reading an earlier page does not lower it.
			if (highWaterMark>=(startIndex+length))
				return (E[]) subset;
			highWaterMark=startIndex+length;
			return (E[]) subset;
		}
	} 
	
	private int checkPageSize(int pageSize){
		int maximumPageSize=getMaximumPageSize();
		if (pageSize>maximumPageSize)
			return maximumPageSize;
		return pageSize;
	}
	
	/**
	 * @return the largest allowed query page size. If larger page is requested, it should be silently
	 * truncated to this value.
	 */
	protected abstract int getMaximumPageSize();
	
	protected abstract <QP extends QueryPage> QP getPage(int startIndex, int pageSize, UUID token) throws TeamRepositoryException;
	
	protected abstract E[] createResultArray(int length);

	public long getObjectSize(ObjectSizer objectSizer) {
		// 16 is a fixed allowance for this object's own fields, added to the measured size of the
		// result array.
		long baseSize=16;
		long resultSize=objectSizer.getSize(fullResult, 0);
		long totalSize=baseSize+resultSize;
		return totalSize;
	}

	public long getObjectSize() {
		return ObjectSizer.getSize( this );
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CachedQueryResult other = (CachedQueryResult) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}	
}
