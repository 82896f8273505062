/*
 * Writes each collected Lucene hit straight to the output stream given at construction through
 * StreamingQueryResults instead of keeping pages. collect reads the document, drops it when the
 * configuration scope check rejects it, counts it, and writes it when the baselines include its
 * URI. The page size is set to -1, and close, doneCollecting and writePage do nothing, so length,
 * the running count from collect, is the only result kept. Read and repository errors are logged
 * and collection goes on with the next document.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.service.internal.nls.Messages;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

public class StreamingAllDocsCollector extends AllDocsCollector {
    private OutputStream outputStream;
    private int length = 0;

    public StreamingAllDocsCollector(IndexSearcher searcher, String queryString,
            ISearchContext context, OutputStream outputStream, boolean errorsRequested,
            Baselines baselines, List<String> vvcConfigs) {
        super(context, errorsRequested, baselines, vvcConfigs);
        // The caller's stream is never closed here.
        this.outputStream = outputStream;
        results = new StreamingQueryResults(searcher, queryString, this);
        results.setPageSize(-1);
    }

    @Override
    public void close() {
    }

    @Override
    public void doneCollecting() {
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public void writePage(int i, OutputStream outputStream) {
    }

    @Override
    public void collect(int doc) {
        try {
            Document document = reader.document(doc);
            if(qfExecutor != null) {
        		String uri = document.get("uri");
				String componentUri = document.get(JFSConstants.OSLC_CONFIG_COMPONENT);
				// The stored URI is checked with the repository URL put in front of it, together
				// with the document's component.
				if(!qfExecutor.checkQueryScopeFor(context.getRepositoryURL()+uri, componentUri)) {
        			return;
        		}
        	}

            // Counted before the baseline check and before writing, so documents the baselines
            // exclude and hits whose write failed are included in length.
            length++;
            String configErrorUri = null;
            String syntaxErrorUri = null;

            if (errorsRequested) {
                configErrorUri = document.get("configError");
                syntaxErrorUri = document.get("syntaxError");
            }
            String uri = document.get("uri");
            if ((baselines == null) || baselines.includes(uri)) {
                results
                        .write(outputStream, uri, UUID.generate().getUuidValue(),
                                document.get("frontSideUri"), scorer.score(), configErrorUri,
                                syntaxErrorUri, context);
            }
        } catch (IOException e) {
            // Logging instead of rethrowing lets the search go on to the next document.
            context.getLog().warn(Messages
                            .getServerString("StreamingAllDocsCollector.ExceptionReportingResults"),
                            e); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            context.getLog().warn(Messages
                            .getServerString("StreamingAllDocsCollector.ExceptionReportingResults"),
                            e); //$NON-NLS-1$
        }
    }
}
