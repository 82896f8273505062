package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the generated query models: a step of a query path with the fields and
 * references of the item type or helper it ranges over. Subclasses create their fields in
 * {@link #initProperties(List, List, Map)} and their references, lazily, in their accessors.
 */
public abstract class AbstractQueryPathModel implements IQueryPath {

    /** The path of this model. */
    protected final QueryPath _implementation;

    /**
     * Filled only by initProperties; the getters hand out unmodifiable views of these same lists,
     * not copies.
     */
    private final List allFieldNames = new ArrayList();
    private final List allReferenceNames = new ArrayList();
    private final Map allFields = new HashMap();

    protected AbstractQueryPathModel(IQueryPath anExtent, String aField) {
        this._implementation = new QueryPath(anExtent, aField);
        // This runs from the constructor, before any subclass constructor body, so overrides must
        // not rely on subclass fields. The three collections are already set because field
        // initializers run first.
        initProperties(allFieldNames, allReferenceNames, allFields);
    }

    /**
     * Creates the fields of this model and records the names of its fields and references.
     */
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
        // the base has no properties
    }

    /**
     * Returns the model reached by the reference of the given name, or null.
     */
    protected AbstractQueryPathModel getReference(String name) {
        // The base has no references, so reference() returns null, and DynamicQueryModel maps that
        // to a null model.
        return null;
    }

    /**
     * Returns the path behind the given model.
     */
    protected static QueryPath getImplementation(AbstractQueryPathModel model) {
        return model._implementation;
    }

    /**
     * Returns the field of the given name, or null.
     */
    public IField getField(String name) {
        return (IField) allFields.get(name);
    }

    public List<String> getFieldNames() {
        return Collections.unmodifiableList(allFieldNames);
    }

    public List<String> getReferenceNames() {
        return Collections.unmodifiableList(allReferenceNames);
    }

    /**
     * Returns the model reached by the named reference; for the dynamic query model.
     */
    public AbstractQueryPathModel reference(String name) {
        return getReference(name);
    }

    public String pathStep() {
        return _implementation.pathStep();
    }

    public IItemType getPathRootItemType() {
        return _implementation.getPathRootItemType();
    }

    /**
     * Returns the item type this model ranges over.
     */
    public IItemType getItemType() {
        return _implementation.getItemType();
    }

    /**
     * Returns the condition that the reference leading to this model holds nothing.
     */
    public IPredicate _isNull() {
        IsNull p = QueryastFactory.eINSTANCE.createIsNull();
        // The path is typed as an item handle, and "not" is left false, so this means "holds
        // nothing".
        p.setFeature(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
        return p;
    }

    /**
     * Returns an AST node for the path of this model.
     */
    public QueryDataElement toQueryDataElement() {
        // A fresh node on every call, so the result can be added to a new tree without copying.
        return QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL);
    }
}
