/*
 * Holds one lookup column's settings on top of a plain column mapping: whether its keys join with
 * AND or OR, what to do on no match, the parent table and column, and a list of lookup keys. Plain
 * setters fill the fields, and the key list is made on first request. toString and equals extend
 * the superclass versions with these fields.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to define a special column which will 0-n lookup keys, parent table information, not match information and condition information.
 */
public class LookupColumnMappingImpl extends ColumnMappingImpl implements LookupColumnMapping {
	
	/**
	 * A new instance joins its keys with AND and uses INSERT when nothing matches; parent table,
	 * parent column and keys start null.
	 */
	private boolean lookupAndCondition = true;			/* Lookup Condition, default is And*/
	private NotMatchType notMatchType = NotMatchType.INSERT;
	private String parentColumn = null;
	private TableMapping parentTable = null;
	/**
	 * Stays null until getLookupKeys is first called, and toString uses that to tell a list never
	 * touched from an empty one.
	 */
	private List<LookupKey> lookupKeys = null;
	
	public LookupColumnMappingImpl(){

	}

    public LookupColumnMappingImpl(String name) {
        super(name);
    }

	/**
	 * Get Lookup Condition, default is 'And', return true.
	 * @return
	 */
	public boolean isLookupAndCondition(){
		return this.lookupAndCondition;
	}
	
	/**
	 * Set Lookup Condition.
	 * @param isLookupAnd
	 */
	public void setLookupAnd(boolean isLookupAnd){
		this.lookupAndCondition = isLookupAnd;
	}
	
	/**
     * {@inheritDoc}
     */
	public NotMatchType getNotMatchType(){
		return this.notMatchType;
	}
	
	/**
     * {@inheritDoc}
     */
	public void setNotMatchType(NotMatchType notMatchType){
		this.notMatchType = notMatchType;
	}
	
	/**
     * {@inheritDoc}
     */
    public String getParentColumn() {
        return parentColumn;
    }

    /**
     * {@inheritDoc}
     */
    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
	
	public TableMapping getParentTableMapping(){
		return this.parentTable;
	}
	
	public void setParentTableMapping(TableMapping parentTableName){
		this.parentTable = parentTableName;
	}
	
	/**
	 * Creates the list on the first call and returns that same live list afterwards; with no
	 * setter, callers add keys by changing the returned list.
	 */
	public List<LookupKey> getLookupKeys(){
		if(null == this.lookupKeys){
			this.lookupKeys = new ArrayList<LookupKey>();
		}
		return this.lookupKeys;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if(null != this.parentTable){
			// Prints the parent's qualified name, not its plain name, so a parent with no
			// qualified name set shows as null.
			sb.append(" | Parent Table Name: ").append(this.parentTable.getQualifiedName());
		}
		if(null != this.parentColumn){
			sb.append(" | Parent Column Name: ").append(this.parentColumn);
		}
		// The value printed after this label is the AND flag: true for AND, false for OR.
		sb.append(" | Lookup Add: ").append(this.lookupAndCondition).append(" | Not Match Type: ").append(this.notMatchType);
		if(null != this.lookupKeys){
			sb.append(" | Lookup Keys: [");
			for(LookupKey key: this.lookupKeys){
				// Each key prints as name : predicate plus a comma, and the last comma is removed
				// below; keys A/p1 and B/p2 give [A : p1,B : p2], an empty list gives [], and a
				// list never created prints nothing.
				sb.append(key.getName()).append(" : ").append(key.getPredicate()).append(",");
			}
			if(!this.lookupKeys.isEmpty()){
				sb.deleteCharAt(sb.length()-1);
			}
		    sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Equal only when the superclass check passes and parent table, parent column, AND flag and
	 * not-match type all match, counting two nulls as a match; lookup keys take no part.
	 */
	public boolean equals(Object otherColumn) {
        boolean result = false;
        if((otherColumn != null) && (otherColumn instanceof LookupColumnMapping)) {
            LookupColumnMapping column = (LookupColumnMapping)otherColumn;
            if(super.equals(otherColumn) && 
            		((column.getParentTableMapping() == null && this.parentTable == null) ||
            		 (this.parentTable != null && this.parentTable.equals(column.getParentTableMapping()))) &&
            		((column.getParentColumn() == null && this.parentColumn == null) ||
            		(this.parentColumn != null && this.parentColumn.equals(column.getParentColumn()))) &&
            		column.isLookupAndCondition() == this.lookupAndCondition &&
           		    (column.getNotMatchType() == null && this.notMatchType == null ||
           		     this.notMatchType != null && this.notMatchType.equals(column.getNotMatchType()))) {
                result = true;
            }
        }
		if (result && super.equals(otherColumn)) {
			return true;
		} else {
			return false;
		}
	}
}
