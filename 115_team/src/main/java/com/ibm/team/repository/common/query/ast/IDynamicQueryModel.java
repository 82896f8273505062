package com.ibm.team.repository.common.query.ast;

import java.util.List;

/**
 * A query model whose fields are looked up by name.
 */
public interface IDynamicQueryModel {

    /** Returns the field of the given name, or null. */
    IField getField(String name);

    /** Returns the names of the fields. */
    List<String> getFieldNames();

    /** Returns the names of the references. */
    List<String> getReferenceNames();

    /** Returns the model reached by the reference of the given name, or null. */
    IDynamicQueryModel getReference(String name);
}
