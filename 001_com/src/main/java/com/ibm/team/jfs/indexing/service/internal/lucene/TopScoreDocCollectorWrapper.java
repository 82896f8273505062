/*
 * Wraps a Lucene TopDocsCollector and passes on only documents that fall inside the configuration
 * scope of the given vvcConfigs. The scope check reads each document's URI through the reader kept
 * by setNextReader, so that call must come before collect for each segment. The scorer, reader
 * changes, out-of-order setting, top documents and total hit count are all delegated to the
 * wrapped collector.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;

public class TopScoreDocCollectorWrapper extends Collector {
	
	TopDocsCollector<ScoreDoc> collector;
	protected IndexReader reader;
	ISearchContext context;
	IQueryFilterExecutor qfExecutor = null;

	public TopScoreDocCollectorWrapper(TopDocsCollector<ScoreDoc> collector, ISearchContext context, List<String> vvcConfigs) {
		this.collector = collector;
		this.context = context;
		// With null configurations, or when the executor cannot be obtained, qfExecutor stays null
		// and every document is collected.
		if(vvcConfigs!=null) {
			try {
				qfExecutor = context.getInternalLocalConfigMgmtService().getQueryFilterExecutor(vvcConfigs);
			} catch (TeamRepositoryException e) {
				context.getLog().error(e);
			}
		}
	}
	
	public TopDocs topDocs() {
		return collector.topDocs();
	}
	
	public int getTotalHits() {
		return collector.getTotalHits();
	}
    
	/**
	 * Unlike the all-docs collectors, the scope check passes null for the component.
	 */
	public void collect(int doc) throws IOException {
		// don't collect if it is not in the vvc
        try{
        		if(qfExecutor!=null) {
        			Document d = reader.document(doc);
        			String uri = d.get("uri");
        			if(!qfExecutor.checkQueryScopeFor(context.getRepositoryURL() + uri, null))
        				return;
        		}
        }catch (TeamRepositoryException e) {
        		// After a failed scope check the error is logged and the document is still
        		// collected.
        		context.getLog().error(e);
        }
        collector.collect(doc);
	}

	public boolean acceptsDocsOutOfOrder() {
		return collector.acceptsDocsOutOfOrder();
	}

	public void setScorer(Scorer scorer) throws IOException {
		collector.setScorer(scorer);
	}

	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		// Kept for the document lookups in collect, since document numbers are relative to this
		// reader.
		this.reader = reader;
		collector.setNextReader(reader, docBase);
	}
	
	
}
