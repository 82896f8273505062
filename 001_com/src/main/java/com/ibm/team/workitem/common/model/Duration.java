package com.ibm.team.workitem.common.model;

/**
 * Duration of work time.
 */
public class Duration {

    /** A duration that represents some invalid duration. */
    public static final Duration INVALID = new Duration(-2);
    
    /** A duration that represents an unspecified duration. */
    public static final Duration UNSPECIFIED = new Duration(-1);
    
    private long fValue;
    
    /**
     * Constructor.
     * @param value the duration value
     */
    public Duration(long value) {
        fValue = value;
    }
    
    /**
     * @return this duration value
     */
    public long longValue() {
        return fValue;
    }
    
    /**
     * @return whether this duration has a specified duration
     */
    public boolean isSpecified() {
        // Any value of zero or more counts as specified; -1 marks unspecified, and values of -2 or
        // below also fail this test.
        return fValue > -1;
    }
    
    /**
     * @return whether this duration is valid
     */
    public boolean isValid() {
        // Only values of -2 or below are invalid, so -1 (unspecified) still counts as valid.
        return fValue > -2;
    }
    
    /**
     * Adds this duration to another one.
     * @param other another duration
     * @return this + other
     */
    public Duration add(Duration other) {
    	// Invalid wins over everything, so the order of these checks matters: an invalid operand
    	// is returned before unspecified is treated as zero.
    	if (!this.isValid()) return this;
    	if (!other.isValid()) return other;
        // Unspecified acts as an identity, e.g. UNSPECIFIED + 3 gives 3, and UNSPECIFIED +
        // UNSPECIFIED gives UNSPECIFIED.
        if (!this.isSpecified()) return other;
        if (!other.isSpecified()) return this;
        // Plain long addition with no overflow check; a sum of two specified values may wrap
        // negative and then read as unspecified or invalid.
        return new Duration(fValue + other.fValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match keeps equals symmetric should a subclass add state; a subclass
        // instance never equals a plain Duration.
        if (getClass() != obj.getClass())
            return false;
        Duration other = (Duration) obj;
        if (fValue != other.fValue)
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the long so that values equal under equals hash alike,
        // for example 1 and 2^32+1 hash differently only by the fold.
        return (int) (fValue ^ (fValue >>> 32));
    }
    
    /**
     * @return the string form of the duration
     */
    public String stringValue() {
    	return Long.toString(fValue);
    }

}
