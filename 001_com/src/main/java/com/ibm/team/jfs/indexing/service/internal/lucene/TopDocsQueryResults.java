/*
 * Serves search hits from a TopDocs result, one LuceneHit at a time through an iterator that
 * starts at a given position. When the iterator passes the last loaded score, the query is run
 * again with the filter for twice as many top documents and the shared topDocs field is replaced,
 * so later reads see the larger set. Hits whose URI the baselines exclude are skipped, and config
 * and syntax error values are read only when errors were requested. length reports the total hit
 * count from TopDocs.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Lucene queries results from a TopDocs object
 */
public class TopDocsQueryResults extends AbstractLuceneQueryResults {

    class TopDocsQueryResultsIterator extends AbstractLuceneQueryResultsIterator {
        public TopDocsQueryResultsIterator(int current) {
            super(current);
        }

        @Override
        public LuceneHit next() {
            // Stays null when every remaining document is skipped or a read fails, and null is
            // then returned.
            LuceneHit hit = null;
            try {
                do {
                    // fetch more hits once the current ones are used up
                    if (current >= topDocs.scoreDocs.length) {
                        // The search starts over with a limit of twice the position, e.g. position
                        // 10 with 10 scores loaded asks for the top 20.
                        topDocs = searcher.search(query, filter, current * 2);
                    }
                    ScoreDoc scoreDoc = topDocs.scoreDocs[current];
                    Document document = searcher.doc(scoreDoc.doc);
                    String configErrorUri = null;
                    String syntaxErrorUri = null;

                    if (errorsRequested) {
                        // Only if errors were requested.
                        configErrorUri = document.get("configError");
                        syntaxErrorUri = document.get("syntaxError");
                    }
                    String uri = document.get("uri");
                    if ((baselines == null) || baselines.includes(uri)) {
                        hit = new LuceneHit(uri, document
                                .get("frontSideUri"), document.get(JFSConstants.OSLC_CONFIG_COMPONENT),
                                scoreDoc.score, configErrorUri, syntaxErrorUri);
                        break;
                    } else {
                        // An excluded document is skipped and the loop goes on while hasNext
                        // reports more.
                        ++current;
                    }
                } while (hasNext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Moves past the hit just returned, or past the last document looked at when none was
            // returned.
            ++current;
            return hit;
        }
    }

    /**
     * Replaced by the iterator whenever it fetches more results, and set to null by close.
     */
    TopDocs topDocs = null;
    Query query = null;
    Filter filter = null;
    boolean errorsRequested = false;
    Baselines baselines;

    public TopDocsQueryResults(IndexSearcher searcher, String queryString, Query query, TopDocs topDocs,
            Filter filter, boolean errorsRequested, Baselines baselines) {
        super(searcher, queryString);
        this.query = query;
        this.topDocs = topDocs;
        this.filter = filter;
        this.errorsRequested = errorsRequested;
        this.baselines = baselines;
    }

    @Override
    public void close() {
        super.close();
        topDocs = null;
    }

    @Override
    public Iterator<LuceneHit> iterator(int position) {
        return new TopDocsQueryResultsIterator(position);
    }

    @Override
    public int length() {
        // The total from TopDocs, which also counts documents the baselines would skip.
        return topDocs.totalHits;
    }

    @Override
    public void writePage(int i, OutputStream outputStream) {
    }

}
