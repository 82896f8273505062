/*
 * Drives a pluggable writer through rendering one result set. The constructor copies the paging
 * settings, count, partial flag, reason, grid state and output stream into the writer. execute
 * then always calls, in this order, the header, the paging links, one countAndRender per solution
 * and the footer. ViewQueryResultsWriter is the base that concrete writers extend. Its setters for
 * stream, grid state, paging, page and size are private, so only the enclosing executor can set
 * them.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results;

import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewState;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

public class ViewQueryResultsWriterExecutor {
	protected final ViewQueryResults queryResults;
	protected final ViewQueryResultsWriter viewQueryResultsWriter;

	public ViewQueryResultsWriterExecutor(
			ViewQueryResults queryResults,
			GridViewState gridViewState,
			OutputStream outputStream,
			ViewQueryResultsWriter viewQueryResultsWriter) {
		this.queryResults = queryResults;
		this.viewQueryResultsWriter = viewQueryResultsWriter;
		// Page and size are read from a new GridViewState built from the given state's params. The
		// original gridViewState object is the one handed to the writer.
		ViewState state = new GridViewState(gridViewState.getParams());
		// Paging counts as enabled when either page or size is given. Page defaults to 1 and size
		// to 0.
		this.viewQueryResultsWriter.setPagingEnabled(state.getPage() != null || state.getSize() != null);
		this.viewQueryResultsWriter.setPage(state.getPage() == null ? 1 : state.getPage());
		this.viewQueryResultsWriter.setSize(state.getSize() == null ? 0 : state.getSize());
		// This is the explicitly set count if there is one, otherwise the number of solutions
		// held.
		this.viewQueryResultsWriter.setCount(queryResults.getCount());
		this.viewQueryResultsWriter.setGridViewState(gridViewState);
		this.viewQueryResultsWriter.setOutputStream(outputStream);
		this.viewQueryResultsWriter.setPartialResult(queryResults.getPartialResult());
		this.viewQueryResultsWriter.setReason(queryResults.getReason());
	}

	public void execute() throws IOException {
		viewQueryResultsWriter.renderHeader(queryResults);
		viewQueryResultsWriter.renderPagingLinks();
		renderRows();
		viewQueryResultsWriter.renderFooter();
	}

	protected void renderRows() throws IOException {
		// Row numbering starts at the page's offset: page 3 with size 20 starts at 40. Without
		// paging, page 1 and size 0 start at 0.
		long row = (viewQueryResultsWriter.getPage() - 1) * viewQueryResultsWriter.getSize();
		for (Iterator <ViewQuerySolution> it = queryResults.iterator(); it.hasNext();) {
			ViewQuerySolution solution = it.next();
			viewQueryResultsWriter.countAndRender(solution, row);
			row++;
		}
	}

	/**
	 * Base class for output formats. Subclasses implement render and may override the empty
	 * header, paging-link and footer hooks.
	 */
	public static abstract class ViewQueryResultsWriter {
		private OutputStream outputStream;
		protected GridViewState gridViewState;

		private boolean pagingEnabled;
		private long page;
		private long size;
		private Long count;
		private boolean isPartialResult;
		private String reason;

		public void renderHeader(ViewQueryResults results)
				throws IOException {}

		public void setPartialResult(boolean partialResult) {
			isPartialResult = partialResult;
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
		
		public void renderPageLink(String kind, String url) throws IOException {}
		public void renderPagingLinks() throws IOException {}
		public void renderFooter() throws IOException {}

		// Subclasses do not implement or override this method. It is called instead once per row.
		public final void countAndRender(ViewQuerySolution solution, long row) throws IOException {
			// Records the row on the grid state before rendering. gridViewState is only set by the
			// executor, so a writer used without it throws NullPointerException here.
			getGridViewState().row(row);
			render(solution, row);
		}

		protected abstract void render(ViewQuerySolution solution, long row)
				throws IOException;

		private void setOutputStream(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		protected OutputStream getOutputStream() {
			return outputStream;
		}

		/**
		 * Encodes the text as UTF-8 and wraps any failure, including an IOException from the
		 * stream, in a RuntimeException, so render code need not declare it.
		 */
		protected void write(String s) {
			try {
				byte[] bytes = s.getBytes("UTF8");
				getOutputStream().write(bytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		private void setGridViewState(GridViewState gridViewState) {
			this.gridViewState = gridViewState;
		}

		public GridViewState getGridViewState() {
			return gridViewState;
		}

		private void setPagingEnabled(boolean pagingEnabled) {
			this.pagingEnabled = pagingEnabled;
		}

		protected boolean getPagingEnabled() {
			return pagingEnabled;
		}

		private void setPage(long page) {
			this.page = page;
		}

		protected long getPage() {
			return page;
		}

		private void setSize(long size) {
			this.size = size;
		}

		protected long getSize() {
			return size;
		}
		
		public Long getCount() {
			return count;
		}

		public void setCount(Long count) {
			this.count = count;
		}
	}
}
