package com.ibm.rational.datacollection.model;

import java.util.List;

/**
 * This class is used to define a special column which will 0-n lookup keys, parent table information, not match information and condition information.
 * <p/>
 */
public interface LookupColumnMapping extends ColumnMapping {

    /**
     * Return true if Lookup keys use And relation, return false if Lookup keys use Or.
     * @return
     */
    public boolean isLookupAndCondition();

    /**
     * Set Lookup Condition.
     * @param isLookupAnd
     */
    public void setLookupAnd(boolean isLookupAnd);

    /**
     * Get Not Match Type.
     * @return
     */
    public NotMatchType getNotMatchType();

    /**
     * Set Not Match Type.
     * @param notMatchType
     */
    public void setNotMatchType(NotMatchType notMatchType);

    /**
     * Get Parent Table Mapping object.
     * @return
     */
    public TableMapping getParentTableMapping();

    /**
     * Set Parent Table mapping object.
     * @param parentTable
     */
    public void setParentTableMapping(TableMapping parentTable);

    /**
     * Get parent column name.
     * @return
     */
    public String getParentColumn();

    /**
     * Set parent column name.
     * @param parentColumn
     */
    public void setParentColumn(String parentColumn);

    /**
     * Get LookupKey.
     * @return
     */
    public List<LookupKey> getLookupKeys();
}
