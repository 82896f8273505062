package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list over the elements of a collection (in its iteration order).
 */
public class ListWrapper extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public ListWrapper(Collection<?> elements) {
        // The elements are copied once; later changes to the collection are not seen.
        super(elements);
    }
}
