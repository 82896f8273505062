package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;

/**
 * Binds the reference discriminator of an item reference: the DBID of the referenced item's type
 * (NULL when nothing is referenced).
 */
public class SaveItemType implements ISaveFeature {

    private final ColumnMap discriminator;

    private final int parameterIndex;

    public SaveItemType(ColumnMap discriminator, int parameterIndex) {
        this.discriminator = discriminator;
        this.parameterIndex = parameterIndex;
    }

    /**
     * @param referencedItem the referenced item handle, or <code>null</code>
     */
    public void save(PreparedStatement ps, EObject referencedItem) throws TeamRepositoryException {
        try {
            // typeDbId gives the DBID of the referenced item's type, and NULL is bound when
            // nothing is referenced.
            ColumnValues.bind(ps, parameterIndex, discriminator, ColumnValues.typeDbId(referencedItem));
        } catch (SQLException e) {
            // The SQL error is reported against the discriminator's feature path, so the failing
            // column can be traced to the model.
            throw new RepositoryUpdateException(discriminator.computeFeaturePath(), e);
        }
    }

    public void saveNestedRows(EObject eObject, UUID rootUUID, IRowReceiver rr) throws InternalRepositoryException {
        // a type has no nested rows
    }
}
