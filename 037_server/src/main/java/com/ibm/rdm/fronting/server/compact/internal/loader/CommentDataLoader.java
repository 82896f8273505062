package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.CommentDetails;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Loads the comment counts of the resource whose URI is in the context: all its comments, and
 * those changed in the last 24 hours (by the Last-Modified date each comment carries in its
 * updated element).
 */
public class CommentDataLoader extends DataLoader<CommentDetails> {

	private static Log logger = LogFactory.getLog(CommentDataLoader.class);

	private static final String COMMENT_START = "<comment xmlns=\"http://com.ibm.rdm.comments\">"; //$NON-NLS-1$

	private static final Pattern UPDATED = Pattern.compile("<updated>([^<]*)</updated>"); //$NON-NLS-1$

	/**
	 * 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * A single shared instance; the class keeps no per request state.
	 */
	private static CommentDataLoader instance = new CommentDataLoader();

	public static CommentDataLoader getInstance() {
		return instance;
	}

	private CommentDataLoader() {
	}

	@Override
	public CommentDetails load(IInternalHttpServiceExecutionContext context) throws Exception {
		String resourceURI = CompactRenderer.getBaseRequestURI(context);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		String comments = context.getService(ICommentsHelper.class).getCommentsForResource(resourceURI, httpClient, context);
		return countComments(comments, System.currentTimeMillis());
	}

	/**
	 * Counts the comment elements of the comments document, and those whose updated date lies
	 * less than a day before now.
	 */
	static CommentDetails countComments(String comments, long now) {
		CommentDetails details = new CommentDetails();
		// Pattern.quote is needed because the start tag holds dots and quotes. With limit -1,
		// trailing empty pieces are kept, so n start tags always give n+1 pieces. Example:
		// "x<comment…>a<comment…>" gives 3 pieces, so the count is 2, even when the text ends
		// right after a tag.
		details.setCount(comments.split(Pattern.quote(COMMENT_START), -1).length - 1);
		int recent = 0;
		Matcher updated = UPDATED.matcher(comments);
		while (updated.find()) {
			String value = updated.group(1).trim();
			// An empty updated element is skipped without a log entry.
			if (value.length() == 0) {
				continue;
			}
			try {
				Date date = DateUtils.parseDate(value);
				// A date after now gives a negative difference and counts as recent. A comment
				// exactly one day old does not count.
				if (now - date.getTime() < ONE_DAY) {
					recent++;
				}
			} catch (DateParseException e) {
				logger.debug("Comment with an unreadable updated date: " + value); //$NON-NLS-1$
			}
		}
		details.setCountSinceYesterday(recent);
		return details;
	}
}
