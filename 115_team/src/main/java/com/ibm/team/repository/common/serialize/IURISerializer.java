package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IType;

import java.net.URI;

/**
 * Converts between objects (items, their handles and types) and the URIs that stand for them in
 * serialized documents.
 */
public interface IURISerializer {

    /**
     * @return the handle of the item the URI names
     */
    IItemHandle getItemHandle(URI uri) throws SerializeException;

    /**
     * @return the URI of the object
     */
    URI getUri(Object object) throws SerializeException;

    /**
     * @return the type of the object the URI names
     */
    IType getType(URI uri) throws SerializeException;
}
