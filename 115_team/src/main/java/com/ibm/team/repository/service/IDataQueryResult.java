/*
 * A query result, extending IQueryResult, that is read one IDataRow at a time through nextDataRow.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IQueryResult;
import com.ibm.team.repository.common.query.IDataRow;
public interface IDataQueryResult extends IQueryResult {

    IDataRow nextDataRow() throws TeamRepositoryException;
}
