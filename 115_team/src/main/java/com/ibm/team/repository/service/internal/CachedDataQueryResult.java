package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQuery;

import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Holds one data query's rows (one Object[] of selected values per row) and serves them in pages.
 */
public class CachedDataQueryResult extends CachedQueryResult<Object[]> {

    private static final long serialVersionUID = 1L;

    /**
     * The query is not kept; only the rows are cached.
     */
    public CachedDataQueryResult(IDataQuery query, Object[][] result) {
        super(result);
    }

    protected int getMaximumPageSize() {
        return 512;
    }

    /**
     * Each row entry starts as null until a row array is put in it.
     */
    protected Object[][] createResultArray(int length) {
        return new Object[length][];
    }

    protected DataQueryPage getPage(int startIndex, int pageSize, UUID token) throws TeamRepositoryException {
        Object[][] pageResults = getSubset(startIndex, pageSize);
        DataQueryPage page = RepositoryFactory.eINSTANCE.createDataQueryPage();
        // The size of the whole result, not of this page. For example, with 1200 rows, a page
        // starting at 1024 with 176 rows still reports 1200.
        page.setResultSize(fullResult.length);
        page.setSize(pageResults.length);
        page.setStartPosition(startIndex);
        page.setToken(token);
        for (int i = 0; i < pageResults.length; i++) {
            // rows shared through the result pool are the same instance; the page keeps each of them
            ((InternalEList) page.getRows()).addUnique(pageResults[i]);
        }
        return page;
    }
}
