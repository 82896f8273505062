package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemHandle;
import java.util.List;

/**
 * A page of an item query's results.
 */
public interface IItemQueryPage extends IQueryPage {

    /** The handles on this page. */
    List getItemHandles();

    /** The handles on this page, as an array. */
    IItemHandle[] handlesAsArray();
}
