package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;

/**
 * Reads a deferred item state (columns: current flag, value encoding, value) as it was exported:
 * an auditable as an exported auditable carrying whether it is the current state, other items as
 * an exported item.
 */
public class DeferredItemFetcher extends BlackboardItemFetcher {

    public DeferredItemFetcher(DocumentMarshaller marshaller, ResultSet resultSet) {
        super(marshaller, resultSet);
    }

    @Override
    protected Object readRow() throws SQLException, InternalRepositoryException {
        boolean isCurrent = resultSet.getInt(1) == 1;
        EObject item = (EObject) readDocument(2);
        if (item == null) {
            return null;
        }
        ExportedItem exportedItem;
        if (item instanceof IAuditable) {
            ExportedAuditable exportedAuditable = ExportFactory.eINSTANCE.createExportedAuditable();
            exportedAuditable.setCurrent(isCurrent);
            exportedItem = exportedAuditable;
        } else {
            exportedItem = ExportFactory.eINSTANCE.createExportedItem();
        }
        exportedItem.setItem(item);
        return exportedItem;
    }
}
