package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.common.model.QueryPage;

import java.io.Serializable;

/**
 * Caches the whole query result once and serves it in pages. highWaterMark records how far into
 * the result any page has reached.
 */
public abstract class CachedQueryResult<E> implements ObjectSizer.Sizeable, Serializable {

    private static final long serialVersionUID = 7131223952514950775L;

    private final UUID id;
    
    /**
     * The array is never replaced, and it also serves as the lock that guards highWaterMark.
     */
    protected final E[] fullResult; 
    private int highWaterMark;
    
    protected CachedQueryResult(E[] result)
    {
        super();
        this.id = UUID.generate();
        this.fullResult = result;
        this.highWaterMark = 0;
    }
    
    public int getFullResultLength()
    {
        // direct access is ok, fullResult never updated
        return fullResult.length;
    }

    /**
     * This counts the elements past the furthest page served, not pages skipped in between. With
     * 100 results and a page 40..59 fetched, 40 are reported unfetched.
     */
    public int getUnfetchedCount()
    {
        synchronized (fullResult)
        {
            return getFullResultLength() - highWaterMark;
        }
    }
    
    /**
     * Creates a new array containing up to pageSize elements starting at startIndex.
     * If getFullResultLength() - startIndex is less than pageSize then this method creates a new array containing getFullResultLength() - startIndex
     * elements.
     * 
     * This method does no additional range checking on the parameters startIndex and pageSize; it is the caller's
     * responsibility to determine whether these values are logical.
     * 
     * @param startIndex first element in the result to return; if startIndex equals getFullResultLength() then this returns an empty array. 
     * @param pageSize the maximum number of elements to return
     * @return new array containing a subset of the result 
     * @throws IllegalArgumentException
     */
    protected E[] getSubset(int startIndex, final int pageSize)
    {
        // startIndex equal to the length is allowed and returns an empty page. A negative
        // startIndex is not checked here.
        if (startIndex > getFullResultLength())
        {
            throw new IllegalArgumentException("startIndex is out of range:  " + startIndex + " > " + getFullResultLength());
        }
        final int checkedPageSize = checkPageSize(pageSize);
        // Example: with length 25, startIndex 20 and pageSize 10 after clamping, 5 elements are
        // copied.
        final int length = Math.min(checkedPageSize, getFullResultLength() - startIndex);

        // The subclass supplies an array of the concrete element type, so the cast on return
        // holds.
        Object[] subset = createResultArray(length);
        
        System.arraycopy(fullResult, startIndex, subset, 0, length);
        
        // The mark only ever rises, so fetching an earlier page never lowers the unfetched count.
        synchronized (fullResult)
        {
            if (highWaterMark < startIndex + length)
            {
                highWaterMark = startIndex + length;
            }
        }
        return (E[]) subset;
    }
    
    /**
     * Clamps only from above. Zero or negative sizes pass through unchanged.
     */
    private int checkPageSize(int pageSize)
    {
        final int maximumPageSize = getMaximumPageSize();
        return (pageSize > maximumPageSize) ? maximumPageSize : pageSize;
    }

    protected abstract int getMaximumPageSize();

    protected abstract <QP extends QueryPage> QP getPage(final int pageSize, final int startIndex, final UUID queryId)
        throws TeamRepositoryException;
    
    protected abstract E[] createResultArray(int arraySize);

    public long getObjectSize(ObjectSizer objectSizer)
    {
        // A fixed overhead is added to the measured size of the result array.
        long baseSize = 16L;

        long resultSize = objectSizer.getSize(fullResult, 0L);
        
        return baseSize + resultSize;
    }

    public long getObjectSize()
    {
        return ObjectSizer.getSize(this);
    }
    
    /**
     * Identity rests on the generated UUID alone, so two caches of equal content are still
     * distinct.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CachedQueryResult other = (CachedQueryResult) obj;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }
    
}
