package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import java.util.List;

/**
 * Gives access by name to the fields and references of a generated query model.
 */
public class DynamicQueryModel implements IDynamicItemQueryModel {

    private final AbstractQueryPathModel model;

    public DynamicQueryModel(AbstractQueryPathModel model) {
        this.model = model;
    }

    /**
     * Returns the generated model behind this one; it is the model to build queries on.
     */
    public AbstractQueryPathModel getModel() {
        // Queries are built on this model; the wrapper only looks things up by name.
        return model;
    }

    public IField getField(String name) {
        return model.getField(name);
    }

    public List<String> getFieldNames() {
        return model.getFieldNames();
    }

    public List<String> getReferenceNames() {
        return model.getReferenceNames();
    }

    public IDynamicQueryModel getReference(String name) {
        AbstractQueryPathModel reference = model.reference(name);
        // A new wrapper is built on every call, so two calls never return the same object. An
        // unknown name gives null, not an empty model.
        return reference == null ? null : new DynamicQueryModel(reference);
    }
}
