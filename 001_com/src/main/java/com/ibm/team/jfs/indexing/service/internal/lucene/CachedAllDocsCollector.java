/*
 * Collects Lucene search hits into cached pages, each page a CachedContent obtained from the
 * cached content service and filled through CachedQueryResults. The first hit of a page opens a
 * new CachedContent and keeps its output stream; each later hit that passes the configuration
 * scope check and the baseline filter is written to that stream, and when the page holds pageSize
 * hits the stream is closed and the counter reset. doneCollecting closes a partly filled last
 * page, writePage copies a stored page to a caller's stream, and close expires every page.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

public class CachedAllDocsCollector extends AllDocsCollector {
    /**
     * Hits counted into the page being filled; zero means the next counted hit opens a new page.
     */
    private int hitNumber = 0;
    /**
     * One entry per page in the order pages were opened, so writePage's index is the page number.
     */
    private ArrayList<CachedContent> cachedContents = new ArrayList<CachedContent>();
    /**
     * Stream of the page being filled; doneCollecting sets it to null after closing it.
     */
    private OutputStream outputStream;
    private ICachedContentService cachedContentService;

    /**
     * 
     * @param searcher The searcher being used
     * @param queryString The original query string
     * @param context The search context
     * @param pageSize The maximum page size for a single page in the cache
     * @param errorsRequested Whether the error fields are included in the hits
     * @param cachedContentService The service for caching the results of the query
     * @param baselines Any baseline selections made for the query
     * @param vvcConfigs The configurations used to filter the hits, or null
     */
    public CachedAllDocsCollector(IndexSearcher searcher, String queryString, ISearchContext context,
            int pageSize, boolean errorsRequested, ICachedContentService cachedContentService,
            Baselines baselines, List<String> vvcConfigs) {
        super(context, errorsRequested, baselines, vvcConfigs);
        // The results object gets this collector and takes the page size that drives the counter
        // in collect and the arithmetic in length.
        results = new CachedQueryResults(searcher, queryString, this);
        results.setPageSize(pageSize);
        this.cachedContentService = cachedContentService;
    }

    @Override
    public void close() {
        // Each cached page is marked expired; the pages are not removed from the list.
        Iterator<CachedContent> iter = cachedContents.iterator();
        while (iter.hasNext()) {
            CachedContent cachedContent = (CachedContent) iter.next();
            cachedContent.expired();
        }
    }

    @Override
    public void doneCollecting() {
        // Nothing is open when no hit was collected or doneCollecting already ran.
        if (outputStream == null) {
            return;
        }
        try {
            // Finishes a partly filled last page; an exception on close is ignored.
            outputStream.close();
            outputStream = null;
        } catch (IOException e) {
        }

    }

    /**
     * With pageSize 50, three pages and hitNumber 20 this gives (3 - 1) * 50 + 20 = 120; with
     * hitNumber 0 the last page is full and it gives 3 * 50 = 150.
     */
    @Override
    public int length() {
        int pageSize = results.getPageSize();
        if (hitNumber == 0) {// last was not a partial
            return cachedContents.size() * pageSize;
        }
        return ((cachedContents.size() - 1) * pageSize) + hitNumber;
    }

    @Override
    public void writePage(int i, OutputStream outputStream) {
        // The index must lie between zero and the page count minus one, otherwise ArrayList.get
        // throws.
        CachedContent cachedContent = cachedContents.get(i);
        InputStream inputStream = cachedContent.getInputStream();
        try {
            StreamUtil.copyAllBytes(inputStream, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }
    }

    @Override
    public void collect(int doc) {
        try {
            Document document = reader.document(doc);
            if(qfExecutor != null) {
        		String uri = document.get("uri");
        		String component = document.get(JFSConstants.OSLC_CONFIG_COMPONENT);
        		// A document outside the configuration scope returns here before the counter at
        		// the end is advanced, so it takes no place in a page.
        		if(!qfExecutor.checkQueryScopeFor(context.getRepositoryURL()+uri, component)) {
        			return;
        		}
        	}
            
            // start a new cached page
            if (hitNumber == 0) {
                try {
                    CachedContent cachedContent = cachedContentService.createCachedContent(-1L);
                    cachedContents.add(cachedContent);
                    outputStream = cachedContent.getOutputStream();
                } catch (IOException e) {
                    // On failure the warning is logged and outputStream keeps whatever it held
                    // before.
                    context.getLog().warn(Messages
                            .getServerString("CachedAllDocsCollector.ExceptionCachingResults"), //$NON-NLS-1$
                            e);
                }
            }
            String configErrorUri = null;
            String syntaxErrorUri = null;

            if (errorsRequested) {
                configErrorUri = document.get("configError");
                syntaxErrorUri = document.get("syntaxError");
            }
            String uri = document.get("uri");
            // A document the baselines exclude is not written but is still counted toward the page
            // below.
            if ((baselines == null) || baselines.includes(uri)) {
                results
                        .write(outputStream, uri, UUID.generate().getUuidValue(),
                                document.get("frontSideUri"), scorer.score(), configErrorUri,
                                syntaxErrorUri, context);
            }
        } catch (IOException e) {
            context.getLog().warn(Messages
                    .getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e);
        } catch (TeamRepositoryException e) {
            context.getLog().warn(Messages
                    .getServerString("CachedAllDocsCollector.ExceptionCachingResults"), e); //$NON-NLS-1$
        }
        // The counter advances after the try, so it also counts hits whose write failed; once it
        // reaches the page size the page stream is closed and the next hit opens a new page.
        if (++hitNumber == results.getPageSize()) {
            try {
                outputStream.close();
            } catch (IOException e) {}
            hitNumber = 0;
        }
    }
}
