package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

/**
 * Works out the paging state of one publish request and builds the URL of the next page, next
 * project or deletes page. It returns null when nothing more should be fetched.
 */
public class DataPager {
	private static final Log _logger = LogFactory
			.getLog(DataPager.class);

	private static final String SCOPED_PARAM = "scoped";
	private static final String DELETES_PARAM = "deletes";
	private static final String DELS_PRJ_LINKS_PAGE_PARAM = "delPrjLinkPage";
	private static final String OAUTH_TOKEN_PARAM = "oauth_token";
	private static final String SECRET_PARAM = "request_token_secret";

	private static final int MAX_PAGE_SIZE = 1000;
	private static final int DEFAULT_PAGE_SIZE = 100;

	private static final String SIZE_PARAM = "size";
	private static final String PAGE_PARAM = "page";
	private static final String TOKEN_PARAM = "token";
	private static final String POS_PARAM = "pos";

	private final PubResourceContext context;
	private final RequestScope requestScope;

	private final String nextRequestURLTemplate;
	private final boolean scopeDeterminedByUser;
	private final boolean serverGeneratedRequest;
	private final boolean requestInfoForDeletedData;

	private int pageSize = -1;
	private int pagePos = -1;
	private String token;
	private String pageNo;

	private Optional<String> queryResultsNextPage = Optional.absent();

	private boolean projectHasDeletedLinks;
	private int deletedLinksPageNumber = -1;
	private boolean hasMoreDeletedLinksPages;

	private boolean uriValueListNeededPaging;

	public DataPager(PubResourceContext context) {
		this.context = context;
		this.requestScope = context.getRequestScope();

		// See whether the scoped parameter value is present or not
		String scopedParamValue = this.requestScope.getParamValue(SCOPED_PARAM);
		// A missing or blank scoped parameter means a user request, where scope comes from the
		// known reporting parameters. Any value at all means the URL was built by this server, and
		// its boolean text is taken as the scope.
		if (CharUtil.isNullOrBlank(scopedParamValue)) {
			// parameter not present; means that this is a user request
			this.scopeDeterminedByUser = this.requestScope
					.knownReportingParametersArePresentInTheRequest();
			this.serverGeneratedRequest = false;
		} else {
			// parameter present; means that this is a server generated request
			this.scopeDeterminedByUser = Boolean.parseBoolean(scopedParamValue);
			this.serverGeneratedRequest = true;
		}
		// On any request (user or server), see whether request is about deleted
		// data
		String deletesParamValue = this.requestScope
				.getParamValue(DELETES_PARAM);
		this.requestInfoForDeletedData = Boolean.parseBoolean(deletesParamValue);
		// A size above 1000 is capped at 1000, and a missing or non-numeric size falls back to
		// 100. Zero or negative values are kept as given and disable paging.
		String pagingSize = this.requestScope.getParamValue(SIZE_PARAM);
		this.pageSize = -1;
		try {
			this.pageSize = Integer.parseInt(pagingSize);
			// Ensure that exceptional requests do not ask for too much data
			if (this.pageSize > MAX_PAGE_SIZE) {
				this.pageSize = MAX_PAGE_SIZE;
			}
		} catch (NumberFormatException e) {
			this.pageSize = DEFAULT_PAGE_SIZE;
		}
		this.pagePos = 0;
		// Always true here, since size is either parsed or defaulted. A missing, non-numeric or
		// negative pos becomes 0.
		if (this.pageSize > -1) {
			String pagingPosition = this.requestScope.getParamValue(POS_PARAM);
			try {
				this.pagePos = Integer.parseInt(pagingPosition);
				if (this.pagePos < 0) {
					this.pagePos = 0;
				}
			} catch (NumberFormatException e) {
				this.pagePos = 0;
			}
		}
		this.token = this.requestScope.getParamValue(TOKEN_PARAM);
		this.pageNo = this.requestScope.getParamValue(PAGE_PARAM);

		// Must run last, because cleanupCurrentRequestURL reads scopeDeterminedByUser, which is
		// assigned above.
		this.nextRequestURLTemplate = cleanupCurrentRequestURL(this.requestScope
				.getRequest().getRequestLine().getUri());
	}

	public boolean isScopeDeterminedByUser() {
		return this.scopeDeterminedByUser;
	}

	public boolean isServerGeneratedRequest() {
		return this.serverGeneratedRequest;
	}

	/**
	 * Returns null when no token is known. Otherwise it rebuilds "token=T&page=P"; pageNo may
	 * print as "null" if the page parameter was absent.
	 */
	public String getFragmentForCachedSparqlQueryResultsNextPage() {
		return (this.token == null ? null : new StringBuilder(TOKEN_PARAM)
				.append("=").append(this.token).append("&").append(PAGE_PARAM)
				.append("=").append(this.pageNo).toString());
	}

	/**
	 * An empty Optional value means query based paging with no further page, which is distinct
	 * from absent (URI list paging). moreDataPagesToFollow and sparqlQueryResultSetUsedToPage
	 * depend on this difference.
	 */
	public void setQueryResultsNextPage(String queryResultsNextPage) {
		if (CharUtil.isNullOrBlank(queryResultsNextPage)) {
			// An empty value marks query based paging without further pages
			this.queryResultsNextPage = Optional.of("");
		} else {
			this.queryResultsNextPage = Optional.of(queryResultsNextPage);
		}
		updateTokenAndPageNo(queryResultsNextPage);
	}

	/**
	 * A blank value clears both token and pageNo. Otherwise only the fields found among the
	 * "&"-separated parts are overwritten, so a value without page= keeps the previous pageNo.
	 */
	private void updateTokenAndPageNo(String queryNextPage) {
		if (CharUtil.isNullOrBlank(queryNextPage)) {
			this.token = null;
			this.pageNo = null;
			return;
		}
		// XXX - specialize this code if values are unencoded strings
		StringTokenizer tokenizer = new StringTokenizer(queryNextPage, "&");
		String queryTokenParam = TOKEN_PARAM + "=";
		String pageParam = PAGE_PARAM + "=";
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.startsWith(queryTokenParam)) {
				this.token = token.substring(queryTokenParam.length());
			} else if (token.startsWith(pageParam)) {
				this.pageNo = token.substring(pageParam.length());
			}
		}

	}

	public int getPageSize() {
		return this.pageSize;
	}

	public int getPagePos() {
		return this.pagePos;
	}

	public String getPageNo() {
		return this.pageNo;
	}

	public int getDeletedLinksPage() {
		return this.deletedLinksPageNumber;
	}

	public void setProjectHasDeletedLinks(boolean projectHasDeletedLinks) {
		this.projectHasDeletedLinks = projectHasDeletedLinks;
	}

	public void setHasMoreDeletedLinksPages(boolean hasMoreDeletedLinksPages) {
		this.hasMoreDeletedLinksPages = hasMoreDeletedLinksPages;
	}

	public boolean isPagingEnabled() {
		if (this.pageSize > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns one window of pageSize entries starting at pagePos and advances pagePos past it.
	 * pagePos becomes -1 when the list is exhausted, which makes
	 * generateNextPageBasedOnURIvaluesListPosition return null. Lists no longer than pageSize are
	 * returned unchanged and leave uriValueListNeededPaging false.
	 */
	public String[] getPagedUriList(String[] uriValueList) {
		if (uriValueList == null) {
			return uriValueList;
		}

		// XXX - need to check if query interested in deleted data, if yes start
		// from posted pos
		if (this.isPagingEnabled() == true) {
			if (uriValueList.length > this.pageSize) {

				if (uriValueList.length >= this.pagePos) {
					this.uriValueListNeededPaging = true;
					int subSetSize = this.pageSize;
					// Shrinks the last window. For example, with length 250, pos 200 and size 100,
					// the subset size is 50 and the next pos is 250.
					if ((uriValueList.length - this.pagePos) < this.pageSize) {
						if ((uriValueList.length - this.pagePos) < 0) {
							subSetSize = uriValueList.length;
						} else {
							subSetSize = uriValueList.length - this.pagePos;
						}
					}

					// Reached when pos equals length, meaning the previous call consumed the final
					// window.
					if (subSetSize == 0) {
						this.pagePos = -1;
						this.uriValueListNeededPaging = false;
						return new String[0];
					}

					// Math.max below never changes the step, because subSetSize is non-zero here.
					List<String> uriSubList = Arrays.asList(uriValueList)
							.subList(this.pagePos, this.pagePos + subSetSize);
					this.pagePos = this.pagePos + Math.max(subSetSize, 1);
					String[] tempUriList = new String[subSetSize];
					for (int i = 0; i < uriSubList.size(); i++) {
						tempUriList[i] = uriSubList.get(i);
					}
					uriValueList = tempUriList;
				} else {
					uriValueList = new String[] {};
					this.pagePos = -1;
				}
			}
		}
		return uriValueList;
	}

	public boolean requestIsAboutDeletedData() {
		return this.requestInfoForDeletedData;
	}

	public String getNextLinkTypesPageUrl() throws Exception {
		return generateTheURLForNextProjectIfAny();
	}

	/**
	 * Decides the next URL in a fixed order. First come more data pages, then (on server-generated
	 * requests about deletes) deleted links pages, then ETL deletes or the next project. A
	 * user-scoped request stops once its own data is done.
	 */
	public String getTheNextPageURLifAny() throws Exception {
		// No pages possible based on available data
		if (this.requestScope.getAllProjectIdsSorted().size() == 0) {
			_logger.debug("No projects to apply paging to");
			return null;
		}
		// Following occurs as part of a request issued by this server
		if (this.isServerGeneratedRequest()) {
			_logger.debug("1: Server generated request");
			// Will examine deleted data once the other data has been returned
			if (this.requestIsAboutDeletedData()) {
				_logger.debug("2: Deleted data related request");
				/*
				 * Deleted related data scoped to a project; consists of project
				 * deletes or deleted links
				 */

				if (this.thisIsProjectDeletedLinksPage()) {
					_logger.debug("3: Deleted links data page");
					if (this.moreDeletedLinksPagesToFollow()) {
						_logger.debug("4: More deleted links pages");
						return generateNextLinksDeletedPage();
					}
					_logger.debug("4: No more deleted links pages");
					/*
					 * Deleted entities pages and deleted links pages are
					 * strictly ordered, no more pages to follow for this
					 * project
					 */
					if (this.isScopeDeterminedByUser()) {
						_logger.debug("4: User scoped; stop here");
						return null; // user determined scope, no more pages to
										// follow
					}
					_logger.debug("4: Unscoped; switching to next project");
					return generateTheURLForNextProjectIfAny();
				}
				_logger.debug("3: Non deleted links page");
				/*
				 * The latest response is not returning deleted links data; might
				 * be the project entity deletes or no deleted data. A project
				 * can have only deleted links or deleted entities (which can be
				 * one)
				 */
				if (this.shouldDeletedLinksFollow()) {
					_logger.debug("5: Deleted links page should follow");
					return generateFirstLinksDeletedPage();
				}
				if (this.isScopeDeterminedByUser()) {
					_logger.debug("5: User scoped; stop here");
					return null; // user determined scope, no more pages to
									// follow
				}
				_logger.debug("5: Unscoped; switching to next project");
				return generateTheURLForNextProjectIfAny();
			}
			_logger.debug("2: Non-deleted data request");
			// Look for the other pages only if query result set were not
			// completely retrieved.
			if (this.moreDataPagesToFollow()) {
				_logger.debug("6: More data pages");
				if (this.sparqlQueryResultSetUsedToPage()) {
					_logger.debug("7: Query based paging");
					return generateNextPageBasedOnQueryResultSetPages();
				}
				_logger.debug("7: URI based paging");
				return generateNextPageBasedOnURIvaluesListPosition();
			}
			_logger.debug("6: No more data pages");
			// This ETL and non-ETL sequence is repeated below for user requests; keep both copies
			// in step.
			if (this.context.isEtlMode()) {
				_logger.debug("8: ETL mode");
				if (this.context.isFullLoad()) {
					_logger.debug("8: Full load; next project");
					/*
					 * All endpoints (except C&C project guide) do not 'provide'
					 * deleted entities and links; if project is exhausted,
					 * switch to the next one
					 */
					return generateTheURLForNextProjectIfAny();
				}
				_logger.debug("8: Delta load; project deletes page");
				/*
				 * During an incremental load, pausing between project deleted
				 * entities and project deleted links is acceptable; simply
				 * switch to data requested to retrieve the deletes associated
				 * with the same project (note: this view/endpoint has a single
				 * parameter; the project UUID).
				 * 
				 * Switching to the next page carries more complexity as a
				 * deltas are possible; if a project is moved, then a link could
				 * point to a previous or a future project and would be missed
				 */
				String currentProjectURL = this.requestScope.getProjectURL();
				// For CM-enabled projects the delta load skips the deletes page and moves straight
				// to the next project.
				if (!CharUtil.isNullOrBlank(currentProjectURL)
						&& ProjectAreaService.isCMEnabled(currentProjectURL)) {
					// next project for change sets
					return generateTheURLForNextProjectIfAny();
				}
				return generateDeletesPageForProject();
			}
			_logger.debug("8: Non-ETL mode");
			// ETL not active, test if scope determined by user (stop here) or
			// unscoped (switch to next project)
			if (this.isScopeDeterminedByUser()) {
				_logger.debug("8: User scoped; stop here");
				return null; // user determined scope, no more pages to follow
			}
			_logger.debug("8: Unscoped; switching to next project");
			return generateTheURLForNextProjectIfAny();
		}
		/*
		 * The user request handling is done as an ordered series of possible
		 * pages
		 */
		_logger.debug("1: User request");
		if (this.moreDataPagesToFollow()) {
			_logger.debug("6: More data pages");
			if (this.sparqlQueryResultSetUsedToPage()) {
				_logger.debug("7: Query based paging");
				return generateNextPageBasedOnQueryResultSetPages();
			}
			_logger.debug("7: URI based paging");
			return generateNextPageBasedOnURIvaluesListPosition();
		}
		_logger.debug("6: No more data pages");
		if (this.context.isEtlMode()) {
			_logger.debug("8: ETL mode");
			if (this.context.isFullLoad()) {
				_logger.debug("8: Full load; next project");
				/*
				 * All endpoints (except C&C project guide) do not 'provide'
				 * deleted entities and links; if project is exhausted, switch to
				 * the next one
				 */
				return generateTheURLForNextProjectIfAny();
			}
			_logger.debug("8: Delta load; project deletes page");
			/*
			 * During an incremental load, pausing between project deleted
			 * entities and project deleted links is acceptable; simply switch
			 * to data requested to retrieve the deletes associated with the
			 * same project (note: this view/endpoint has a single parameter;
			 * the project UUID).
			 * 
			 * Switching to the next page carries more complexity as a deltas are
			 * possible; if a project is moved, then a link could point to a
			 * previous or a future project and would be missed
			 */
			String currentProjectURL = this.requestScope.getProjectURL();
			if (!CharUtil.isNullOrBlank(currentProjectURL)
					&& ProjectAreaService.isCMEnabled(currentProjectURL)) {
				// next project for change sets
				return generateTheURLForNextProjectIfAny();
			}
			return generateDeletesPageForProject();
		}
		_logger.debug("8: Non-ETL mode");
		// ETL not active, test if scope determined by user (stop here) or
		// unscoped (switch to next project)
		if (this.isScopeDeterminedByUser()) {
			_logger.debug("8: User scoped; stop here");
			return null; // user determined scope, no more pages to follow
		}
		_logger.debug("8: Unscoped; switching to next project");
		return generateTheURLForNextProjectIfAny();
	}

	/**
	 * Analyzes the incoming request searching for the parameter named paramName
	 * and, when found, replaces its value with the one specified by
	 * contextProjectID; also sets the value of the pos parameter (valid only
	 * for data endpoints) to pos + size and returns the resulting URL as a
	 * String.
	 * 
	 * @param request
	 *            The current request
	 * @param paramName
	 *            The project name parameter
	 * @param contextProjectID
	 *            The id of the new project
	 * @param size
	 *            The page size
	 * @param pos
	 *            The current position in the UUID array
	 * @return nextPageUrl The next URL for the project specified by contextProjectID.
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public static String getNextPageUrlByPrjPos(HttpRequest request,
			String paramName, String contextProjectID, int size, int pos)
			throws UnsupportedEncodingException {
		// Deprecated static helper; it works on the raw request URI, not on the cleaned template.
		// It only strips the OAuth parameters before rewriting paramName and pos.
		String nextID = URLEncoder.encode(contextProjectID, CharSet.Utf8
				.getJavaNioCanonicalForm());
		String nextPageUrl = request.getRequestLine().getUri();

		nextPageUrl = removeQueryParams(nextPageUrl, new String[] {
				SECRET_PARAM, OAUTH_TOKEN_PARAM });

		String regExMiddle = "([^\\s]+(" + paramName
				+ "=)[\\S]{1,}[&]+[^\\s]*)";
		boolean match = nextPageUrl.matches(regExMiddle);

		if (match) {
			// we have a parameter on a middle of the query
			nextPageUrl = nextPageUrl.replaceFirst("((" + paramName
					+ "=)[^&\\s]{1,}[&])", paramName + "=" + nextID + "&");

		} else {
			// parameter at the end of the query
			if (nextPageUrl.contains(paramName + "=")) {
				// replace the parameter with the updated value
				nextPageUrl = nextPageUrl.replaceFirst("((" + paramName
						+ "=)[\\S]{1,})", paramName + "=" + nextID);
			} else {
				// does not contain the parameter
				nextPageUrl = addQueryParam(nextPageUrl, paramName, nextID);
			}
		}

		// Now we handle the same for the pos parameter
		regExMiddle = "([^\\s]+(pos=)[0-9]{1,}[^\\s]*)";
		// When pos is absent or not numeric, a new pos is appended, so an existing non-numeric pos
		// is left in place as a duplicate.
		match = nextPageUrl.matches(regExMiddle);

		if (match) {
			// we have the parameter on a middle of the query
			nextPageUrl = nextPageUrl.replaceFirst("((pos=)[0-9]{1,})", "pos="
					+ (pos + size));

		} else {
			// parameter at the end of the query
			nextPageUrl = addQueryParam(nextPageUrl, POS_PARAM, pos + size);
		}

		return nextPageUrl;
	}

	/**
	 * Fails fast with a NullPointerException if the current project UUID is unknown, rather than
	 * emitting a deletes URL without projectURI.
	 */
	private String generateDeletesPageForProject() {
		Preconditions.checkNotNull(this.requestScope.getProjectUUID());
		String nextURL = removeQueryParam(this.nextRequestURLTemplate,
				"projectURI");
		nextURL = addQueryParam(nextURL, "projectURI",
				this.requestScope.getProjectUUID());
		nextURL = addQueryParam(nextURL, SIZE_PARAM, this.pageSize);
		nextURL = addQueryParam(nextURL, DELETES_PARAM, Boolean.TRUE.toString());
		return nextURL;
	}

	/**
	 * Starts the deleted links sequence at page 0; thisIsProjectDeletedLinksPage treats any value
	 * above -1 as a links page.
	 */
	private String generateFirstLinksDeletedPage() {
		String nextURL = addQueryParam(this.nextRequestURLTemplate,
				DELS_PRJ_LINKS_PAGE_PARAM, 0);
		nextURL = addQueryParam(nextURL, DELETES_PARAM, Boolean.TRUE.toString());
		return nextURL;
	}

	/**
	 * For example, if this response was delPrjLinkPage=2, the next URL asks for 3.
	 */
	private String generateNextLinksDeletedPage() {
		String nextURL = removeQueryParam(this.nextRequestURLTemplate,
				DELS_PRJ_LINKS_PAGE_PARAM);
		nextURL = addQueryParam(nextURL, DELS_PRJ_LINKS_PAGE_PARAM,
				this.deletedLinksPageNumber + 1);
		nextURL = addQueryParam(nextURL, DELETES_PARAM, Boolean.TRUE.toString());

		return nextURL;
	}

	/**
	 * Only valid when queryResultsNextPage is present, because get() on an absent Optional throws.
	 * The raw query fragment is appended as is, after a separator.
	 */
	private String generateNextPageBasedOnQueryResultSetPages() {
		String nextURL = addQueryParam(this.nextRequestURLTemplate, SIZE_PARAM,
				this.pageSize);
		if (this.requestScope.isProjectKnown()) {
			/*
			 * For query based paging, the project URL has to be specified to set
			 * explicitly every time
			 */
			nextURL = removeQueryParam(nextURL,
					"projectURI");
			nextURL = addQueryParam(nextURL,
					"projectURI",
					this.requestScope.getProjectUUID());
		}
		nextURL = addParamSeparator(nextURL);
		return nextURL + this.queryResultsNextPage.get();
	}

	private String generateNextPageBasedOnURIvaluesListPosition() {
		// A pagePos of -1 means getPagedUriList consumed the whole list, so there is no next URI
		// page.
		if (-1 == this.pagePos) {
			return null;
		}
		String nextURL = addQueryParam(this.nextRequestURLTemplate, SIZE_PARAM,
				this.pageSize);
		nextURL = addQueryParam(nextURL, POS_PARAM, this.pagePos);
		return nextURL;
	}

	/**
	 * With query paging, more pages exist only while the next-page value is non-empty. Otherwise
	 * it depends on whether the URI list was actually cut.
	 */
	private boolean moreDataPagesToFollow() {
		if (this.queryResultsNextPage.isPresent()) {
			return (""
					.equals(this.queryResultsNextPage.get()) == false);
		}
		return this.uriValueListNeededPaging;
	}

	private boolean shouldDeletedLinksFollow() {
		return this.projectHasDeletedLinks;
	}

	/**
	 * In ETL mode this walks forward through the sorted project ids, skipping those the context
	 * excludes, until one qualifies or the list ends. Outside ETL a user scope stops here, and
	 * otherwise it takes the immediate next id.
	 */
	private String generateTheURLForNextProjectIfAny() throws Exception {
		// Verify that a project URL was specified in the current request
		if (this.requestScope.isProjectKnown() == false) {
			/*
			 * A project URL was not specified; most likely the user is
			 * requesting data verses multiple projects so the end of data has
			 * been reached
			 */
			return null;
		}
		String nextProjectId = null;
		// We need to make sure data for the next project should be returned
		if (this.context.isEtlMode()) {
			do {
				// Skips the projects for which no data should be returned
				nextProjectId = getNextProjectId(nextProjectId);
				if (CharUtil.isNullOrBlank(nextProjectId) == true) {
					/*
					 * All available projects have been exhausted in ETL mode;
					 * stop going to next project
					 */
					return null;
				}
			} while (this.context.shouldReturnDataForProject(RequestScope
					.constructProjectURL(nextProjectId)) == false);
			/*
			 * Found a project for which data should be returned
			 */
		} else {
			if (this.isScopeDeterminedByUser() == true) {
				/*
				 * Not in ETL mode; an explicit scope was given by the caller
				 */
				return null;
			}
			nextProjectId = getNextProjectId(nextProjectId);
			if (CharUtil.isNullOrBlank(nextProjectId) == true) {
				/*
				 * All available projects have been exhausted in CR mode; stop
				 * going to next project
				 */
				return null;
			}
		}

		String nextURL = removeQueryParam(this.nextRequestURLTemplate,
				"projectURI");
		nextURL = addQueryParam(nextURL, "projectURI",
				nextProjectId);
		nextURL = addQueryParam(nextURL, SIZE_PARAM, this.pageSize);
		return nextURL;
	}

	/**
	 * Uses the current project when referenceId is blank. It returns null when there is no seed,
	 * when the seed is last, or when the seed is not in the sorted list.
	 */
	private String getNextProjectId(String referenceId) throws Exception {
		String uuid = referenceId;
		// If referenceId is not given, assumes the search is seeded by the
		// current project
		if (CharUtil.isNullOrBlank(uuid)) {
			uuid = this.requestScope.getProjectUUID();
		}
		// Sequential navigation through the project; stop when the last one is
		// reached
		if (CharUtil.isNullOrBlank(uuid)) {
			return null;
		}
		List<String> uuids = this.requestScope.getAllProjectIdsSorted();
		for (int i = 0; i < uuids.size(); i++) {
			if (uuid.equals(uuids.get(i))) {
				if (uuids.size() > (i + 1)) {
					return uuids.get(i + 1);
				}
				// No next
				return null;
			}
		}
		// ID not found
		return null;
	}

	private boolean moreDeletedLinksPagesToFollow() {
		return this.hasMoreDeletedLinksPages;
	}

	private boolean sparqlQueryResultSetUsedToPage() {
		return this.queryResultsNextPage.isPresent();
	}

	public boolean thisIsProjectDeletedLinksPage() {
		String deletedLinksPageParamValue = this.requestScope
				.getParamValue(DELS_PRJ_LINKS_PAGE_PARAM);
		try {
			this.deletedLinksPageNumber = Integer
					.parseInt(deletedLinksPageParamValue);
		} catch (NumberFormatException e) {
			this.deletedLinksPageNumber = -1;
		}
		if (this.deletedLinksPageNumber > -1) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * routines used to generate the data returned by RRS to the consumer
	 */
	private static String removeQueryParams(String url, String[] names) {
		if (names == null) {
			return url;
		}
		String modifiedUrl = url;
		for (String name : names) {
			if (name != null && name.isEmpty() == false) {
				modifiedUrl = removeQueryParam(modifiedUrl, name);
			}
		}
		return modifiedUrl;
	}

	/**
	 * The match ignores case and only checks the prefix, so removing "page" also removes a
	 * parameter such as "pageX". Only the first occurrence is removed. If it is the last
	 * parameter, everything from its '?' or '&' onward is dropped.
	 */
	private static String removeQueryParam(String url, String name) {
		String lurl = url.toLowerCase();
		String lname = name.toLowerCase();
		boolean firstParam = false;
		int paramStartIdx = lurl.indexOf('?' + lname);
		if (-1 == paramStartIdx) {
			paramStartIdx = lurl.indexOf('&' + lname);
		} else {
			firstParam = true;
		}
		if (-1 == paramStartIdx) {
			return url;
		}
		int paramSeparator = lurl.indexOf('&', paramStartIdx + 1);
		if (-1 == paramSeparator) {
			return url.substring(0, paramStartIdx);
		}
		// When the removed parameter followed '?', the '?' is restored so the remaining parameters
		// stay a valid query.
		return url.substring(0, paramStartIdx) + (firstParam ? '?' : '&')
				+ url.substring(paramSeparator + 1);
	}

	private static String addQueryParam(String url, String name, String value) {
		url = addParamSeparator(url);
		url += name + '=' + value;
		return url;
	}

	private static String addQueryParam(String url, String name, int value) {
		return addQueryParam(url, name, new Integer(value).toString());
	}

	/**
	 * Any '?' in the URL counts as an existing query, so '&' is used as the separator from then
	 * on.
	 */
	private static String addParamSeparator(String nextPageUrl) {
		if (nextPageUrl.contains("?")) {
			// /has parameters, so we just add &parameterName=value at the end
			nextPageUrl += "&";
		} else {
			// does not have query parameters, so we add
			// ?parameterName=parameterValue at
			// the end of the URL
			nextPageUrl += "?";
		}
		return nextPageUrl;
	}

	private String cleanupCurrentRequestURL(String currentRequestURL) {
		// Strips paging, auth and control parameters so each generated next-page URL adds them
		// back exactly once. The scoped flag is then re-added with this request's value, so the
		// chain keeps its scope.
		String currentURL = removeQueryParams(currentRequestURL, new String[] {
				SECRET_PARAM, OAUTH_TOKEN_PARAM, TOKEN_PARAM, SIZE_PARAM,
				PAGE_PARAM, POS_PARAM, DELETES_PARAM,
				DELS_PRJ_LINKS_PAGE_PARAM, SCOPED_PARAM });
		// Runs after scopeDeterminedByUser is assigned in the constructor, so the flag written
		// into the template matches the current request.
		currentURL = addQueryParam(currentURL, SCOPED_PARAM, new Boolean(
				this.scopeDeterminedByUser).toString());
		URIUtil.ParsedURI pURI = URIUtil.parse(currentURL);
		ListMultimap<String, String> allParams = pURI.getAllParams();
		pURI = pURI.setParams(allParams, URIUtil.ParsedURI.Encoding.REPORTING);

		return pURI.toURI2().toString();
	}

}
