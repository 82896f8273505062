/*
 * Streams one page of view query results to an output stream through a format-specific writer. The
 * constructor copies paging, offset, count, timeout and partial-result details from the results,
 * and from a grid view state rebuilt from the request params, into the writer, so that state is
 * ready before execute runs. execute writes an optional header with paging links, then every row,
 * then an optional footer. The abstract nested writer holds this shared state, builds the self,
 * first, previous, next and last links, and leaves the row markup to subclasses.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results;

import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.atom.AtomViewQueryResultsFeedWriter;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.json.JsonViewQueryResultsFeedWriter;
import com.ibm.rdm.rql.expr.Params;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewQueryResultsWriterExecutor {
	protected final ViewQueryResults queryResults;
	protected final ViewQueryResultsWriter viewQueryResultsWriter;
	
	public ViewQueryResultsWriterExecutor(ViewQueryResults queryResults, GridViewState gridViewState, OutputStream outputStream, ViewQueryResultsWriter viewQueryResultsWriter) {
		this.queryResults = queryResults;
		this.viewQueryResultsWriter = viewQueryResultsWriter;
		// Page, size, module-structure flag and query token are read from a new GridViewState
		// built from the given state's params. The original instance is the one handed to the
		// writer below and updated per row during rendering.
		GridViewState viewState = new GridViewState(gridViewState.getParams());
		// Paging counts as enabled when either page or size was requested. Missing values default
		// to page 1 and size 0, so a request with only size=25 pages from page 1.
		viewQueryResultsWriter.setPagingEnabled(viewState.getPage() != null || viewState.getSize() != null);
		viewQueryResultsWriter.setPage(viewState.getPage() == null ? 1 : viewState.getPage());
		viewQueryResultsWriter.setSize(viewState.getSize() == null ? 0 : viewState.getSize());
		viewQueryResultsWriter.setOffsetPaging(queryResults.isOffsetPaging());
		viewQueryResultsWriter.setOffset(queryResults.getOffset());
		viewQueryResultsWriter.setNextOffset(queryResults.getNextOffset());
		viewQueryResultsWriter.setPrevOffset(queryResults.getPrevOffset());
		viewQueryResultsWriter.setCount(queryResults.getCount());
        viewQueryResultsWriter.setGridViewState(gridViewState);
		viewQueryResultsWriter.setOutputStream(outputStream);
		viewQueryResultsWriter.setTimeoutReached(queryResults.getTimeoutReached());		
		viewQueryResultsWriter.setPartialResult(queryResults.getPartialResult());
		viewQueryResultsWriter.setReason(queryResults.getReason());
		viewQueryResultsWriter.setIsOptimizedModuleStructure(viewState.isOptimizedModuleStructure());
		viewQueryResultsWriter.setQueryToken(viewState.getQueryToken());
		viewQueryResultsWriter.setMaxLinksResults(queryResults.isMaxLinksResults());
	}
	
	public void execute() throws IOException {
		// Header and paging links are written together. The footer check below uses the same rule
		// because shouldRenderFooter delegates to shouldRenderHeader.
		if (viewQueryResultsWriter.shouldRenderHeader()) {
			viewQueryResultsWriter.renderHeader(queryResults);
			viewQueryResultsWriter.renderPagingLinks();
		}		
		
		renderRows();
		if (viewQueryResultsWriter.shouldRenderFooter()) {						
			viewQueryResultsWriter.renderFooter();
		}
		
	}
	
    protected void renderRows() throws IOException {		
        long row = 0;
        // i is the absolute row index across pages: page 3 with size 20 starts at 40. Without a
        // size (0) it starts at 0 on any page.
        long i = (viewQueryResultsWriter.getPage() - 1) * viewQueryResultsWriter.getSize();
		
		// An empty result in optimized module structure mode still gets an empty structure
		// written, since the loop below then renders nothing.
		if (viewQueryResultsWriter.isOptimizedModuleStructure && queryResults.length() == 0) {
			viewQueryResultsWriter.renderEmptyModuleStructure();
		}
        // row counts from 0 within this page while i continues the absolute index; both advance
        // once per solution.
        for(Iterator<ViewQuerySolution> iterator = queryResults.iterator(); iterator.hasNext(); i++) {
        	
			final ViewQuerySolution solution = iterator.next();
			// hasNext is checked after next() so that only the final solution is flagged as last.
			boolean last = !iterator.hasNext();
			viewQueryResultsWriter.countAndRender(row++, solution, i, last);
        }		
    }
	
	public void setHeaderOnEachPage(boolean value) {
		viewQueryResultsWriter.setHeaderOnEachPage(value);
	}
	
	/**
	 * Overrides the count copied from the results; it must be called before execute to affect the
	 * last-page link.
	 */
	public void setCount(long count) {
		viewQueryResultsWriter.setCount(count);
	}
	
	public static abstract class ViewQueryResultsWriter {
		
		/**
		 * A null accept type, or one without "/json", falls back to Atom. "application/json"
		 * selects the JSON writer.
		 */
		public static ViewQueryResultsWriter getInstance(String requestUri, String acceptType) {
			if(acceptType != null && acceptType.contains("/json")) {
				return new JsonViewQueryResultsFeedWriter(requestUri);
			} else {
				return new AtomViewQueryResultsFeedWriter(requestUri);
			}
		}

		private OutputStream outputStream;
		protected GridViewState gridViewState;
		private boolean pagingEnabled;
		private boolean isOptimizedModuleStructure = false;
		private long page;
		private long size;
		private boolean offsetPaging;
		private Long offset;
		private Long nextOffset;
		private Long prevOffset;
		private Long count;
		private boolean isTimeoutReached;
		private boolean isPartialResult;
		private String reason;
		private boolean headerOnEachPage = true;
		private String queryToken = null;
		private boolean isMaxLinksResults;


		/**
		 * Subclass hook that writes one solution. row is the position within the page and i the
		 * absolute index.
		 */
		protected abstract void render(long row, ViewQuerySolution solution, long i, boolean last, boolean isOptimizedModuleStructure) throws IOException;
		
		public void renderHeader(ViewQueryResults queryResults) throws IOException {
		}
		
		protected void renderEmptyModuleStructure() throws IOException {
		}
		
		public void setTimeoutReached(boolean timeoutReached) {
			this.isTimeoutReached = timeoutReached;
		}
		
		public boolean getTimeoutReached() {
			return isTimeoutReached;
		}		
		
		public void setPartialResult(boolean isPartialResult) {
			this.isPartialResult = isPartialResult;
		}
		
		public boolean getPartialResult() {
			return isPartialResult;
		}		
		
		public void setReason(String reason) {
			this.reason = reason;
		}
		
		public String getReason() {
			return reason;
		}
		
		public void renderPageLink(String relation, String uri, boolean isLast) throws IOException {			
		}
		
		public void renderPagingLinks() throws IOException {			
		}
		
		public void renderFooter() throws IOException {			
		}
		
		public void setHeaderOnEachPage(boolean value) {
			this.headerOnEachPage = value;
		}
		
		/**
		 * The optimized module structure never gets a header. Otherwise it is skipped only on
		 * pages after the first when headerOnEachPage has been turned off; that flag defaults to
		 * true.
		 */
		public boolean shouldRenderHeader() {
			if ((!this.headerOnEachPage && page > 1) || isOptimizedModuleStructure) {
				return false;
			}
			
			return true;
		}
		
		public boolean shouldRenderFooter() {
			return shouldRenderHeader();
		}
		
		/**
		 * Records the absolute index on the grid view state before rendering. This relies on the
		 * constructor having set that state.
		 */
		public final void countAndRender(long row, ViewQuerySolution solution, long i, boolean last) throws IOException {
			this.getGridViewState().row(i);
			render(row, solution, i, last, isOptimizedModuleStructure);
		}
		
		/**
		 * Builds the paging links from the request URI's own query params and writes them in the
		 * fixed order self, first, previous, next, last. A single GridViewState is mutated between
		 * links, so each link inherits the params the earlier steps set.
		 */
		public static void renderPagingLinks(ViewQueryResultsWriter viewQueryResultsWriter, String requestUri) throws IOException {
			
			// parse request URI query string parameters
			Params params = new Params(RequestUtils.getQueryParameterMapFromUrl(requestUri));
			final GridViewState gridViewState = new GridViewState(params);
			gridViewState.setQueryToken(viewQueryResultsWriter.queryToken);

			// extract url without query string
			requestUri = requestUri.split("\\?")[0];

			// collect additional values from writer
			final List<String[]> links = new ArrayList<String[]>();

			// Page and size override the request's params only when positive, so a size of 0
			// leaves any requested size in place.
			if (viewQueryResultsWriter.getPage() > 0) {
				gridViewState.setPage(viewQueryResultsWriter.getPage());
			}
			if (viewQueryResultsWriter.getSize() > 0) {
				gridViewState.setSize(viewQueryResultsWriter.getSize());
			}
			boolean isOffsetPaging = viewQueryResultsWriter.isOffsetPaging();
			// The current offset goes into the self link only in offset-paging mode.
			if (isOffsetPaging && viewQueryResultsWriter.getOffset() != null) {
				gridViewState.setOffset(viewQueryResultsWriter.getOffset());
			}
			// set up the "self" link
			final String self = requestUri + "?" + gridViewState.getParams().toString(true);
			links.add(new String[] {"self", self});

			
			// set up the "first" link
			gridViewState.setPage(1L);
			// The first link clears any offset and resets to page 1 while keeping size.
			gridViewState.setOffset(null);
			final String first = requestUri + "?" + gridViewState.getParams().toString(true);
			links.add(new String[] {"first", first});
			
			// set up the "previous" link
			Long prevOffset = viewQueryResultsWriter.getPrevOffset();
			// In offset mode a previous link needs a known prevOffset; in page mode it needs page
			// > 1. Both modes set page to page - 1.
			if ((isOffsetPaging && prevOffset != null) || (!isOffsetPaging && viewQueryResultsWriter.getPage() > 1)) {
				if (isOffsetPaging) {
					gridViewState.setOffset(prevOffset);
				}
				gridViewState.setSize(viewQueryResultsWriter.getSize());				
				gridViewState.setPage(viewQueryResultsWriter.getPage() - 1);
				final String previous = requestUri + "?" + gridViewState.getParams().toString(true);
				links.add(new String[] {"previous", previous});
			}

			Long lastPage = null;
			if (viewQueryResultsWriter.getCount() != null && viewQueryResultsWriter.getSize() > 0) {
				// Ceiling division: count 45 with size 20 gives 2 with remainder 5, so lastPage is
				// 3. A null count or a zero size leaves lastPage null, and no last link is
				// written.
				lastPage = viewQueryResultsWriter.getCount() / viewQueryResultsWriter.getSize();
				if (viewQueryResultsWriter.getCount() % viewQueryResultsWriter.getSize() != 0) {
					lastPage++;
				}
			}

			// set up the "next" link
			Long next = null;
			// With lastPage 3, page 2 yields next 3 and page 3 yields none. An unknown lastPage
			// always yields page + 1.
			if (lastPage == null || viewQueryResultsWriter.getPage() + 1 <= lastPage) {
				next = viewQueryResultsWriter.getPage() + 1;
			}
			Long nextOffset = viewQueryResultsWriter.getNextOffset();
			// In offset mode the next link depends only on nextOffset, and page is still set to
			// next, which may be null.
			if ((isOffsetPaging && nextOffset != null) || (!isOffsetPaging && next != null)) {
				if (isOffsetPaging) {
					gridViewState.setOffset(nextOffset);
				}
				gridViewState.setSize(viewQueryResultsWriter.getSize());
				gridViewState.setPage(next);
				final String nextLink = requestUri + "?" + gridViewState.getParams().toString(true);
				links.add(new String[] {"next", nextLink});
			}

			// set the "last" link
			if (lastPage != null) {
				// The state still carries the size and any offset set by the previous or next
				// step.
				gridViewState.setPage(lastPage);
				final String last = requestUri + "?" + gridViewState.getParams().toString(true);
				links.add(new String[] {"last", last});
			}

			// pass already generated links to writer, one by one
			for (int i = 0; i < links.size(); i++) {
				final String[] relAndHref = links.get(i);
				// isLast is true only for the final link written, whichever relations were
				// included.
				final boolean isLast = i == links.size() - 1;
				viewQueryResultsWriter.renderPageLink(relAndHref[0], relAndHref[1], isLast);
			}
		}

		private void setOutputStream(OutputStream outputStream) {
			this.outputStream = outputStream;
		}
		
		protected OutputStream getOutputStream() {
			return this.outputStream;
		}
		
		protected void write(String value) {
			try {
				// Encodes as UTF-8 and wraps any failure, including write IOExceptions, in a
				// RuntimeException, so callers need not declare it.
				byte[] bytes = value.getBytes("UTF8");
				getOutputStream().write(bytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		private void setGridViewState(GridViewState gridViewState) {
			this.gridViewState = gridViewState;
		}
		
		public GridViewState getGridViewState() {
			return this.gridViewState;
		}
		
		private void setPagingEnabled(boolean pagingEnabled) {
			this.pagingEnabled = pagingEnabled;
		}
		
		private void setIsOptimizedModuleStructure(boolean isOptimizedModuleStructure) {
			this.isOptimizedModuleStructure = isOptimizedModuleStructure;
		}
		
		protected boolean getPagingEnabled() {
			return pagingEnabled;
		}
		
		private void setPage(long page) {
			this.page = page;
		}
		
		public long getPage() {
			return page;
		}
		
		public void setSize(long size) {
			this.size = size;
		}
		
		public long getSize() {
			return size;
		}

		public void setOffsetPaging(boolean offsetPaging) {
			this.offsetPaging = offsetPaging;
		}

		public boolean isOffsetPaging() {
			return offsetPaging;
		}

		public void setOffset(Long offset) {
			this.offset = offset;
		}

		public Long getOffset() {
			return offset;
		}

		public void setNextOffset(Long offset) {
			nextOffset = offset;
		}

		public Long getNextOffset() {
			return nextOffset;
		}

		public void setPrevOffset(Long offset) {
			prevOffset = offset;
		}

		public Long getPrevOffset() {
			return prevOffset;
		}

		public Long getCount() {
			return count;
		}

		public void setCount(Long count) {
			this.count = count;
		}
		
		public void setQueryToken(String queryToken) {
			this.queryToken = queryToken;
		}

		public void setMaxLinksResults(boolean maxLinksResults) {
			this.isMaxLinksResults = maxLinksResults;
		}

		public boolean isMaxLinksResults() {
			return isMaxLinksResults;
		}

	}


}
