/*
 * Base for query transformers that combine a grid view's row query with a text search. The
 * constructor extracts the search string from the view's top-level text-match terms. It also reads
 * an optional maximum result count from the view state, defaulting to 1024. Subclasses create
 * textSearch when they run it, and cleanup releases it only if it was created.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.textsearch;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.QueryTransformer;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearch;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.List;

public abstract class TextSearchQueryTransformer<R> extends QueryTransformer {

	protected IInternalHttpServiceExecutionContext context;
	protected IInternalDomainService domainService;
	protected String textSearchQuery;
	protected TextSearch<R> textSearch = null;
	protected int maxTextSearchResults = 1024;

	public TextSearchQueryTransformer(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, View view) {
		this.context = context;
		this.domainService = domainService;
		this.textSearchQuery = getTextSearch(view);
		ViewState viewState = view.getViewState();
		// With no view state, or no maximum set in it, the 1024 default stays.
		if (viewState != null) {
			Integer maxResults = viewState.getMaxTextSearchResults();
			if (maxResults != null) {
				maxTextSearchResults = maxResults;
			}
		}
	}

	@Override
	public void cleanup() {
		if (textSearch != null) {
			textSearch.cleanup();
		}
	}

	/**
	 * Only a GridView yields a search; any other view gives null. Each text-match MatchesOp on no
	 * named field contributes its second operand. For example, terms "foo" and bar give (foo) AND
	 * (bar). A single term is used bare, and no terms give null.
	 */
	private String getTextSearch(View view) {
		String textSearch = null;
		if (view instanceof GridView) {
			GridView gridView = (GridView) view;
			RqlQuery rowQuery = gridView.getRowQuery();
			WhereExpr where = rowQuery.getWhere();
			List<Op> ops = where.getOps();
			List<String> textTerms = new ArrayList<String>();
			for (Op op : ops) {
				if (op instanceof MatchesOp) {
					MatchesOp matchesOp = (MatchesOp) op;
					if (matchesOp.isTextMatch()) {
						FieldValue field = op.getE1AsField();
						// only top-level text search terms
						if (field.getField() == null) {
							String s = op.getE2AsString();
							// A value wrapped in double quotes loses the outer pair, and each
							// backslash-escaped quote inside becomes a plain quote.
							if (s.startsWith("\"") && s.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
								s = s.substring(1, s.length() - 1);
								s = s.replaceAll("\\\\\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
							}
							textTerms.add(s);
						}
					}
				}
			}
			if (textTerms.size() == 1) {
				textSearch = textTerms.get(0);
			} else if (textTerms.size() > 1) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < textTerms.size(); i++) {
					if (i > 0) {
						sb.append(" AND "); //$NON-NLS-1$
					}
					String term = textTerms.get(i);
					// TODO should filter special characters in text term
					sb.append("("); //$NON-NLS-1$
					sb.append(term);
					sb.append(")"); //$NON-NLS-1$
				}
				textSearch = sb.toString();
			}
		}
		return textSearch == null ? null : textSearch.toString();
	}

}
