/*
 * Keeps a table mapping's settings in protected fields that subclasses can reach, with plain
 * getters and setters, a column list created on first request, and a toString that writes a header
 * line plus column and trigger sections. No method here writes triggerMap, so it is read only in
 * toString and stays null unless a subclass sets it.
 */
package com.ibm.rational.datacollection.model.impl;

import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.TableMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableMappingImpl extends NamedElementImpl implements TableMapping {

	/**
	 * A new mapping has needLock false, containSoftDeleted true and execution order 0; every
	 * reference field starts null.
	 */
	protected boolean needLock = false;
    protected boolean containSoftDeleted = true;
    protected DeliveryType deliveryType = null;
    protected static final int DEFAULT_EXECUTION_ORDER = 0;
    protected int executionOrder = DEFAULT_EXECUTION_ORDER;
    protected String mapURI = null;
    protected String dbSchema = null;
    protected String surrogateKey = null;
    protected String qualifiedName = null;
    protected List<ColumnMapping> columnMappings = null;
    protected Map<String, List<ColumnMapping>> triggerMap = null;

    public TableMappingImpl(String name) {
        super(name);
    }
    
    public boolean needLock(){
    	return this.needLock;
    }
    
    public void setNeedLock(boolean needLock){
    	this.needLock = needLock;
    }

    public boolean containSoftDeleted(){
    	return this.containSoftDeleted;
    }
    
    public void setContainSoftDeleted(boolean containSoftDeleted){
    	this.containSoftDeleted = containSoftDeleted;
    }
    
    public DeliveryType getDeliveryType(){
    	return this.deliveryType;
    }
    
    public void setDeliveryType(DeliveryType deliveryType){
    	this.deliveryType = deliveryType;
    }
    
    public int getExecutionOrder(){
    	return this.executionOrder;
    }
    
    public void setExecutionOrder(int executionOrder){
    	this.executionOrder = executionOrder;
    }
	
    public String getMapURI() {
        return this.mapURI;
    }
    
    public void setMapURI(String mapURI) {
        this.mapURI = mapURI;
    }
    
    public String getDBSchema() {
        return this.dbSchema;
    }
    
    public void setDBSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }
    
    public String getQualifiedName() {
		return this.qualifiedName;
	}

	public void setQualifiedName(String fullName) {
		this.qualifiedName = fullName;
	}
    
    public String getSurrogateKey(){
    	return this.surrogateKey;
    }
    
    public void setSurrogateKey(String surrogateKey){
    	this.surrogateKey = surrogateKey;
    }
    
    /**
     * Lazily creates the list and returns the same live instance each time, so callers add columns
     * by changing it; toString skips the section while it is null or empty.
     */
    public List<ColumnMapping> getColumnMappings() {
        if(this.columnMappings == null) {
        	this.columnMappings = new ArrayList<ColumnMapping>();
        }
        return this.columnMappings;
    }
    
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	// Null strings print as empty, but a null delivery type prints as null because it is
    	// appended as an object; the header ends with a newline.
    	sb.append("Full Name: ").append(this.qualifiedName==null?"":this.qualifiedName)
        .append(" | DB Schema: ").append(this.dbSchema==null?"":this.dbSchema)
        .append(" | Name: ").append(this.name==null?"":this.name)
        .append(" | Map Name: ").append(this.mapURI==null?"":this.mapURI)
        .append(" | Delivery Type: ").append(this.deliveryType)
        .append(" | Contain ISSOFTDELETED: ").append(this.containSoftDeleted)
        .append(" | Need Lock: ").append(this.needLock)
        .append(" | Surrogate Key: ").append(this.surrogateKey==null?"":this.surrogateKey).append("\n");
        
        if((this.columnMappings != null) && this.columnMappings.size() > 0) {
            sb.append("Column Mappings: ");
            for(ColumnMapping columnMapping : this.columnMappings) {
                // Each column uses its own toString followed by a newline and a tab, so the
                // section ends with a trailing tab.
                sb.append(columnMapping).append("\n\t");
            }
        }
        
        if((this.triggerMap != null) && (this.triggerMap.size() > 0)) {

            Set<String> keys = this.triggerMap.keySet();

            if(keys.size() > 0) {
                sb.append("Trigger Column Mappings: ");

                // Keys whose list is null or empty are skipped; column names are appended with no
                // separator, so key k with columns a and b gives [k: ab] followed by a space.
                for(String key : keys) {
                    List<ColumnMapping> triggerColumns = this.triggerMap.get(key);
                    if((triggerColumns != null) && (triggerColumns.size() > 0)) {
                        sb.append("[").append(key).append(": ");

                        for(ColumnMapping triggerColumn : triggerColumns) {
                            sb.append(triggerColumn.getName());
                        }
                        sb.append("] ");
                    }
                }
            }
        }
        
        return sb.toString();
    }
}
