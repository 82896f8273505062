package com.ibm.rdm.fronting.server.services.history.internal.textdiff;

/**
 * An IRangeComparator splits its input into ranges and compares a range
 * with a range of another IRangeComparator.
 * @see RangeComparatorLCS
 * @see RangeDifference
 * 
 */interface IRangeComparator {

    /**
     * Returns the number of ranges this object has.
     *
     * @return the number of ranges
     */
    public int getRangeCount();
    
    /**
     * Compares a range in this range comparator with another range in other range comparator.
     * Range comparator must not be null.
     *
     * @param thisIndex
     *            index of some range in this range comparator
     * @param other
     *            IRangeComparator
     * @param otherIndex
     *            index of some range in other range comparator                 
     * @return <code>true</code> if ranges are equal.
     */
    public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex);
    
    /**
     * Returns the starting location of the given index
     *
     * @param index
     *            index of range
     * @return int the starting character location of the range element.
     */
    public int getRangeStart(int index);
    
    /**
     * Returns the length of the given index
     *
     * @param index
     *            index of range
     * @return int the length of the range element.
     */
    public int getRangeLength(int index);    
}
