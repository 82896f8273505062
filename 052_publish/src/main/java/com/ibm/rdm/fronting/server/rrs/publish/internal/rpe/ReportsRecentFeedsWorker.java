package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the feed of the recently generated reports: the report runners add each report they
 * store, and deleting a stored report takes it out of the feed again.
 */
public class ReportsRecentFeedsWorker {

	/**
	 * The one shared feed. The plain ArrayList is only touched while holding its own lock.
	 */
	public static final ReportsRecentFeedsWorker INSTANCE = new ReportsRecentFeedsWorker();

	private final List<RecentReportsFeedItem> feedItems = new ArrayList<RecentReportsFeedItem>();

	/**
	 * Adds a report at the end of the feed (the feed is in generation order).
	 */
	public void addRecentReportFeedItem(RecentReportsFeedItem item) {
		// Runners adding and requests deleting reach the list through INSTANCE, so each access
		// locks the list itself.
		synchronized (feedItems) {
			feedItems.add(item);
		}
		// The log call sits outside the lock, which only covers the list change.
		PublishService.logger.debug("Report " + item.getReportLocation() + " added to the recent reports feed"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Takes a report out of the feed.
	 * 
	 * @param reportUri the URI of the report as requested, e.g. "/rdm/publish/report/1234?x=y"
	 *            or the full URL; the report is found by its last path segment
	 * @param context the context of the delete request
	 * @return true when the feed held the report
	 */
	public boolean removeReportFromRecentReportFeed(String reportUri, IInternalHttpServiceExecutionContext context) {
		String reportId = lastSegment(reportUri);
		// An empty id comes from null, "" or a query-only URI like "?x". It is refused because it
		// would match every item whose location has no last segment.
		if (reportId.length() == 0) {
			return false;
		}
		boolean removed = false;
		synchronized (feedItems) {
			// Every item with the same last segment is removed, not just the first, so duplicates
			// go too.
			for (Iterator<RecentReportsFeedItem> it = feedItems.iterator(); it.hasNext();) {
				RecentReportsFeedItem item = it.next();
				if (reportId.equals(lastSegment(item.getReportLocation()))) {
					it.remove();
					removed = true;
				}
			}
		}
		return removed;
	}

	/**
	 * "/a/b/c?d" gives "c"; null gives "".
	 */
	private static String lastSegment(String uri) {
		if (uri == null) {
			return ""; //$NON-NLS-1$
		}
		int query = uri.indexOf('?');
		String path = query >= 0 ? uri.substring(0, query) : uri;
		// Trailing slashes are stripped so "/a/b/c/" gives "c" rather than "".
		while (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
