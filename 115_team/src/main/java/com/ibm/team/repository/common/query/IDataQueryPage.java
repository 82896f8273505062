package com.ibm.team.repository.common.query;

import java.util.List;

/**
 * A page of a data query's results.
 */
public interface IDataQueryPage extends IQueryPage {

    /** The rows on this page ({@link IDataRow}). */
    List getRows();
}
