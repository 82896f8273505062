/*
 * Declares the contract for one table mapping as paired getters and setters for lock need,
 * soft-delete inclusion, delivery type, execution order, map URI, schema, qualified name and
 * surrogate key. Column mappings are reached only through a getter, with no matching setter.
 */
package com.ibm.rational.datacollection.model;

import java.util.List;

public interface TableMapping extends NamedElement {
    
    public boolean needLock();
    
    public void setNeedLock(boolean needLock);
    
    public boolean containSoftDeleted();
    
    public void setContainSoftDeleted(boolean containSoftDeleted);
    
    public DeliveryType getDeliveryType();
    
    public void setDeliveryType(DeliveryType deliveryType);
    
    public int getExecutionOrder();
    
    public void setExecutionOrder(int executionOrder);
    
    public String getMapURI();
    
    public void setMapURI(String mapURI);
    
    public String getDBSchema();
    
    public void setDBSchema(String dbSchema);
    
    public void setQualifiedName(String qualifiedName);
    
    public String getQualifiedName();
    
    public String getSurrogateKey();
    
    public void setSurrogateKey(String surrogateKey);
    
    public List<ColumnMapping> getColumnMappings();
}
