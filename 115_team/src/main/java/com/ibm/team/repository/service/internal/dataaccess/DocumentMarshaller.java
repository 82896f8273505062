package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;

/**
 * The marshaller of item documents: the form in which item values are stored in the ITEM_VALUE
 * column of the item states table and in the repository's caches.
 */
public class DocumentMarshaller extends EObjectMarshaller {

    /**
     * All marshalling behaviour comes from EObjectMarshaller; this constructor adds nothing to it.
     */
    public DocumentMarshaller() {
        super();
    }
}
