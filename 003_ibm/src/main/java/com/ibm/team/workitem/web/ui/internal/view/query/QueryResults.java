package com.ibm.team.workitem.web.ui.internal.view.query;

import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.jazz.ui.ResourceLink;
import com.ibm.jdojo.lang.annotations.Stub;
import com.ibm.team.workitem.web.client.dtos.LinkDTO;

/**
 * Declaration of an existing widget's members for typed access; there are no bodies here.
 */
@Stub
public class QueryResults extends _Widget {
	/**
	 * A widget is usually said to have zero or one root elements, meaning it
	 * either has a reference to a single HTMLElement (the widget's "root
	 * element") or does not have any HTMLElement references. <b>QueryResults,
	 * however, is a widget with potentially multiple root elements</b>, since it
	 * has a root HTMLElement for each result query result that may be connected
	 * to event handlers. This <code>_childWidgets</code> array contains those
	 * elements.
	 */
	public ResourceLink[] _childWidgets;

	/**
	 * Gets query rows selected in the table widget.
	 */
	public native QueryResult[] getSelectedRows();

	/**
	 * For the provided LinkDTO array, returns a new unordered list containing the
	 * link type display name and a list of links with named for each
	 * corresponding link.
	 */
	public native HTMLElement _getLinkItemUL(LinkDTO[] links, String sourceWorkItemId, boolean dirty);

		
	/**
	 * One row of query results, carrying the row data and its index strings.
	 */
	@Stub
	public static class QueryResult {
		public ResultRow row;
		public String[] indices;
		
		@Stub
		public static class ResultRow {
			/**
			 * Parallel arrays: iconUrls[i] belongs with labels[i].
			 */
			public String _jazzRowWorkItemItemId;
			public String[] iconUrls;
			public String[] labels;
		}
	}
}
