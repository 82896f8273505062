package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.IItemType;

/**
 * The path behind a query model: the step it extends, the name of its reference, the item type
 * it ranges over and whether the reference holds one item or many.
 */
public class QueryPath implements IQueryPath {

    private final IQueryPath extent;
    private final String field;
    private String itemTypeName;
    private String itemTypeNamespace;
    /**
     * Single-valued unless setSingleValueRef(false) is called.
     */
    private boolean singleValueRef = true;

    public QueryPath(IQueryPath extent, String field) {
        this.extent = extent;
        this.field = field;
    }

    /**
     * Sets the item type this step ranges over, by name and namespace URI of its package.
     */
    public void setItemType(String name, String namespaceURI) {
        this.itemTypeName = name;
        this.itemTypeNamespace = namespaceURI;
    }

    public IItemType getItemType() {
        // The registry is asked again on every call. With no name set, the result is null and the
        // registry is not asked.
        return itemTypeName == null ? null : IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setSingleValueRef(boolean singleValueRef) {
        this.singleValueRef = singleValueRef;
    }

    public boolean isSingleValueRef() {
        return singleValueRef;
    }

    public IQueryPath getExtent() {
        return extent;
    }

    public String getField() {
        return field;
    }

    public String pathStep() {
        return QueryPaths.join(extent, field);
    }

    public IItemType getPathRootItemType() {
        // Only the step with no extent answers with its own item type; every other step asks the
        // step above it.
        return extent == null ? getItemType() : extent.getPathRootItemType();
    }
}
