package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes one single-valued feature of an object: binds its column(s) in the statement that
 * inserts the object's row, and writes the rows of collections nested in it.
 */
public interface ISaveFeature {

    /**
     * Binds the feature's value(s) of the object (a <code>null</code> object binds NULLs).
     */
    void save(PreparedStatement ps, EObject eObject) throws TeamRepositoryException;

    /**
     * Writes the rows of the collections held by the feature's value.
     */
    void saveNestedRows(EObject eObject, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException;

    /**
     * @return the savers of the collections held by the feature's value (none for attributes)
     */
    default List<ISaveCollection> getEmbeddedCollections() {
        // Attributes hold no collections, so only reference savers override this.
        return Collections.emptyList();
    }
}
