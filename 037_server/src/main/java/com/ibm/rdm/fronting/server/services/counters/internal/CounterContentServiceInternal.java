/*
 * Serves an admin-only HTTP GET endpoint that renders the counters kept by ICounterService in one
 * of four forms: an HTML table per counter group, a CSV export, a plain-text top-ten list, or an
 * HTML list of recently updated counters. It can also reset every counter before rendering.
 * doGetInternal checks the caller's repository role, picks the format from the URI suffix, and
 * hands a fresh StringBuffer to generateContent, which dispatches to one generator. The result is
 * encoded as UTF-8 and set as the response entity. The stylesheet read once by activate is
 * embedded in every HTML page, and all numeric cells go through shared helpers that format and
 * left-pad values to a fixed width; every other HTTP method is refused.
 */
package com.ibm.rdm.fronting.server.services.counters.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.ICounterService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.counters.CounterContentService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

/**
 * Instance state is limited to the stylesheet text and a per-thread integer formatter; every
 * table, totals array and counter list is a local built anew on each request.
 */
public class CounterContentServiceInternal extends InternalDomainServiceBase {

	/**
	 * Closes every data and total cell, so each appended cell string ends in one well-formed td
	 * element.
	 */
	private static final String END_TAG_TD = "</td>";
	/**
	 * The format is chosen by doGetInternal from the URI suffix. HTML and RECENT both produce HTML
	 * pages, CSV produces comma-separated text and TEN produces plain text.
	 */
	public static enum COUNTER_CONTENT_FORMAT {HTML, CSV, TEN, RECENT};
	
	/**
	 * Holds the contents of the counters.css resource, read by activate and pasted into the style
	 * element of every HTML page. It stays null if loading fails in the constructor.
	 */
	protected String cssContent;

	/**
	 * Target length of every padded numeric cell. right() prefixes spaces until a value is this
	 * many characters long, and longer values are left untouched.
	 */
	private static final int ValueWidth = 30;

	/**
	 * Loads the stylesheet right away so every page can embed it. Any exception is only printed,
	 * so construction always succeeds even when the resource cannot be read.
	 */
	public CounterContentServiceInternal() {

		try {
			activate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Returns null; this service exposes no service descriptor of its own.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {

		return null;
	}

	/**
	 * Only GET is supported, so DELETE is rejected with a method-not-allowed error.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Serves every supported request. It checks the caller's role, maps the path suffix to a
	 * format and optionally resets counters. It then renders the whole body into memory and sends
	 * it with an exact Content-Length and a Content-Type that matches the chosen format.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		// The role check comes first, so a caller without the required repository role can neither
		// read nor reset counters.
		if(!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(request);
		// Drops any query string before the suffix checks. For example,
		// "/counters/recent?elapsed=60" becomes "/counters/recent", which still matches "/recent".
		String requestUriSegment = requestURI.split("\\?")[0];

		COUNTER_CONTENT_FORMAT format = COUNTER_CONTENT_FORMAT.HTML;
		String contentType = "text/html;charset=utf-8";
		// The suffixes are tested in order and only the first match counts. A path matching none
		// of them keeps the default HTML table format.
		if (requestUriSegment.endsWith(".csv")) {
			format = COUNTER_CONTENT_FORMAT.CSV;
			contentType = "text/csv";
		} else if (requestUriSegment.endsWith("/reset")) {
			// A reset has no format of its own. After clearing the counters, the request falls
			// through to the default HTML table, which shows the freshly reset values.
			resetCounters(context);
		} else if (requestUriSegment.endsWith("/topTen")) {
			format = COUNTER_CONTENT_FORMAT.TEN;
			contentType = "text/plain";
		} else if (requestUriSegment.endsWith("/recent")) {
			// The recent view is HTML too, so it keeps the default text/html content type set
			// above.
			format = COUNTER_CONTENT_FORMAT.RECENT;
		}

		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContentType(contentType);

		// The whole body is built in memory before anything is written, so the length header can
		// be computed from the finished bytes.
		StringBuffer responseContent = new StringBuffer();
		generateContent(requestURI, format, responseContent, context);
		// Content-Length must count UTF-8 bytes rather than characters. A name containing "é" adds
		// two bytes but only one character.
		byte[] bytes = responseContent.toString().getBytes("UTF-8");
		outEntity.setContent(new ByteArrayInputStream(bytes));
		response.setHeader("Content-Length", String.valueOf(bytes.length));
		response.setHeader("Content-Type", contentType);

	}

	/**
	 * HEAD is not supported and is rejected like every method other than GET.
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {


		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * POST is rejected; resets are reached through a GET on a path ending in "/reset".
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * PUT is rejected with a method-not-allowed error.
	 */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		throw RRSException.newMethodNotAllowException();


	

	}



	/**
	 * Query requests are rejected; query parameters are read only inside GET handling for the
	 * recent view.
	 */
	@Override
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context,
			String queryString) throws Exception {

		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Static cache shared by all instances, keyed by format pattern. Access goes through
	 * getDecimalFormat, which synchronizes on the map itself.
	 */
	private static Map<String, DecimalFormat> DecimalFormatMap = new HashMap<String, DecimalFormat>();;

	/**
	 * Reads counters.css from the same package as this class into a string in 8 KB chunks. The
	 * bytes are decoded with the platform default charset by ByteArrayOutputStream.toString().
	 */
	private static String getCssContent() throws IOException {
		InputStream iStream = new BufferedInputStream(CounterContentServiceInternal.class.getResourceAsStream("counters.css"));
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 at end of stream, so the loop stops there. A zero-length read would also
		// end it.
		while((read = iStream.read(buffer)) > 0) {
			baoStream.write(buffer, 0, read);
		}
		return baoStream.toString();
	}

	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own "#,###" formatter for whole
	 * numbers. With that pattern, 1234567 prints as "1,234,567".
	 */
	private ThreadLocal<DecimalFormat> integralDecimalFormat = new ThreadLocal<DecimalFormat>() {
		@Override
		protected DecimalFormat initialValue()  {
			return new DecimalFormat("#,###");
		}
	};


	/**
	 * Called by the constructor; caches the stylesheet so the resource is not re-read on every
	 * request.
	 */
	protected void activate() throws Exception {
		cssContent = getCssContent();


	}



	/**
	 * Clears every counter through the service found in the execution context. It runs during GET
	 * before the table is rendered.
	 */
	private void resetCounters(IInternalHttpServiceExecutionContext context) {
		ICounterService counterService = context.getService(ICounterService.class);
		counterService.resetAllCounters();
	}
	/**
	 * Looks up the counter service once and dispatches on the format. Only the recent view reads
	 * request parameters, and each generator appends to the same buffer that doGetInternal later
	 * encodes.
	 */
	private void generateContent(String uri, COUNTER_CONTENT_FORMAT format, StringBuffer contentBuffer, IInternalHttpServiceExecutionContext context) {
		final ICounterService counterService = context.getService(ICounterService.class);

		if (format == COUNTER_CONTENT_FORMAT.HTML) {
			generateCountersTable(counterService, contentBuffer);
		}
		else if (format == COUNTER_CONTENT_FORMAT.CSV) {
			generateCSV(counterService, contentBuffer);
		}
		else if (format == COUNTER_CONTENT_FORMAT.TEN) {
			generateTen(counterService, contentBuffer);
		} else if (format == COUNTER_CONTENT_FORMAT.RECENT) {
			// Without an "elapsed" parameter the value stays 0, which getRecentCounters treats as
			// no time limit.
			long elapsedValue = 0;
			if (RequestUtils.containsParameter(context.getRequest(), "elapsed")) {
				String elapsed = RequestUtils.getFirstParameterValue(context.getRequest(), "elapsed");
				// The parameter must be a decimal integer of seconds. Text such as "abc" makes the
				// Long constructor throw NumberFormatException, which ends the request before any
				// content is generated.
				elapsedValue = new Long(elapsed);
			}
			generateRecent(counterService, contentBuffer, elapsedValue);
		}
	}

	/**
	 * Decides a whole facet column's type from the first counter found for that facet, walking
	 * names in map order. A facet with no counters at all counts as not scalar.
	 */
	private boolean isScalar(String facet, NameFacetMap map) {
		for (String name : map.getNames()) {
			ICounter counter = map.getCounter(name, facet);
			if (counter != null) {
				return counter instanceof IScalarCounter;
			}
		}
		return false;
	}

	/**
	 * Like isScalar, only the first non-null counter in the facet decides. The rendering code
	 * assumes every counter in one facet has the same kind.
	 */
	private boolean isIntegralRange(String facet, NameFacetMap map) {
		for (String name : map.getNames()) {
			ICounter counter = map.getCounter(name, facet);
			if (counter != null) {
				return counter instanceof IIntegralRangeCounter;
			}
		}
		return false;
	}

	/**
	 * A name with no counter for a facet gets a new default instance, so its row still has the
	 * same number of cells as the others. A non-null counter of another kind would fail the cast.
	 */
	private IRangeCounter getRangeCounter(ICounter counter) {
		if (counter != null) {
			return (IRangeCounter) counter;
		} else {
			return new RangeCounterImpl();
		}
	}
	/**
	 * Same as getRangeCounter, but callers use it only after isIntegralRange has confirmed the
	 * facet's kind.
	 */
	private IIntegralRangeCounter getIntegralRangeCounter(ICounter counter) {
		if (counter != null) {
			return (IIntegralRangeCounter) counter;
		} else {
			return new IntegralRangeCounterImpl();
		}
	}
	/**
	 * Same pattern for scalar facets; the default instance fills cells for names that lack a
	 * counter in that facet.
	 */
	private IScalarCounter getScalarCounter(ICounter counter) {
		if (counter != null) {
			return (IScalarCounter) counter;
		} else {
			return new ScalarCounterImpl();
		}
	}
	/**
	 * Builds one HTML table per counter group. Each table has a header row of facet titles, a row
	 * of statistic labels, one row per counter name and a totals row. Range facets take six
	 * columns and scalar facets three, and every facet is preceded by a spacer cell so the columns
	 * line up across rows.
	 */
	protected void generateCountersTable(ICounterService counterService, StringBuffer htmlBuffer) {

		final String HEADER_VALUE = Messages.getClientString("_NoId.CounterContentService.ValueAbv");
		final String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");
		final String HEADER_TOTALS = Messages.getClientString("_NoId.CounterContentService.TotalsHeader");
		final String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");
		final String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");
		final String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");
		final String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");
		final String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");
		final String HEADER_COUNTER = Messages.getClientString("_NoId.CounterContentService.CounterHeader");

		htmlBuffer.append("\n<html>");
		htmlBuffer.append("\n<head>");
		htmlBuffer.append("\n<title>" + this.getClass().getName() + "</title>");
		htmlBuffer.append("\n<style type='text/css'>");
		htmlBuffer.append(cssContent);
		htmlBuffer.append("\n</style>");
		htmlBuffer.append("\n</head>");
		htmlBuffer.append("\n<body>\n");

		// With no groups, the page explains how to enable collection, but only when the counter
		// service is disabled in configuration. An enabled service with no data yields an empty
		// body.
		final String[] groups = counterService.getGroups();
		if (groups.length == 0 && !Config.getInstance().getRDMCounterServiceEnablement()) {
			htmlBuffer.append("\nEnable com.ibm.rdm.fronting.server.RDMCountersService in fronting.properties to collect counter data");
		}
		// The group index is also used in the table's CSS class, so the first table gets
		// "table-0", the second "table-1", and so on.
		for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
			final String group = groups[groupIndex];
			final ICounter[] counters = counterService.getCountersByGroup(group);

			// NameFacetMap arranges the group's counters as a grid: names become rows and facets
			// become column blocks. A lookup returns null where a name has no counter for a facet.
			final NameFacetMap nameFacetMap = new NameFacetMap(counters);
			final String[] names = nameFacetMap.getNames();
			final String[] facets = nameFacetMap.getFacets();

			// {names,facets}: {0,*} service names and facets
			htmlBuffer.append("\n<h2 class='com-ibm-rdm-admin-h2'>" + group + "</h2>");
			// Table title
			htmlBuffer.append("\n");
			// frame and rules draw borders around every cell, and cellpadding spaces the padded
			// values.
			htmlBuffer.append("\n<table class='table-" + groupIndex + "' frame='border' rules='all' cellpadding='5'>");
			htmlBuffer.append("\n");
			htmlBuffer.append("\n   <tr>");
			htmlBuffer.append(NLS.bind("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header'>{0}</td>",
					HEADER_COUNTER));
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				// Spacer
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-spacer'>&nbsp;</td>");

				// The colspan must equal the number of statistic cells emitted for this facet in
				// every later row, six for range facets and three for scalar ones, or the header
				// would not line up.
				int columns;
				if (isScalar(facets[facetIndex], nameFacetMap) == false) {
					columns = 6;
				} else {
					columns = 3;
				}
				// Facet
				htmlBuffer.append(String.format("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header' colspan='%d'>%s</td>", columns, facets[facetIndex]));
			}
			htmlBuffer.append("\n   </tr>");
			htmlBuffer.append("\n");
			htmlBuffer.append("\n   <tr>");
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td'>&nbsp;</td>");
			// This second header row repeats the same per-facet decision, so its label cells match
			// the colspan chosen above.
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-header com-ibm-rdm-admin-spacer'>&nbsp;</td>");

				if (isScalar(facets[facetIndex], nameFacetMap) == false) {
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-count'  >" + HEADER_COUNT + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-average'>" + HEADER_AVERAGE + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + HEADER_MAXIMUM + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + HEADER_MINIMUM + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-stddev' >" + HEADER_DEVIATION + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-total'  >" + HEADER_TOTAL + "</td>");
				} else {
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-value'  >" + HEADER_VALUE + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + HEADER_MAXIMUM + "</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + HEADER_MINIMUM + "</td>");
				}
			}
			htmlBuffer.append("\n   </tr>");
			htmlBuffer.append("\n");

			// Table content
			double totals[][] = new double[facets.length][6]; // each facet has 6 columns
			// The totals array keeps six slots per facet. Range facets store count, sum of
			// averages, max, min, sum of std devs and total; scalar facets use only the first
			// three slots, for sum of values, max and min.
			for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
				String name = names[nameIndex];
				htmlBuffer.append("\n   <tr>");
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header'>" + name + END_TAG_TD);
				for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-spacer'>&nbsp;</td>");
					String facet = facets[facetIndex];
					// The counter may be null when this name has no entry for the facet; the
					// get*Counter helpers supply a default in that case.
					ICounter counter = nameFacetMap.getCounter(name, facet);
					// The integral check comes before the scalar check, so integral facets are
					// printed as rounded whole numbers with grouping rather than with the
					// three-decimal pattern.
					if (isIntegralRange(facet, nameFacetMap)) {
						IIntegralRangeCounter rangeCounter = getIntegralRangeCounter(counter);
						
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD);
						totals[facetIndex][0] += rangeCounter.getCount();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD);
						// Averages are summed here and divided by the number of names in the
						// totals row. Averages of 10 and 20 over two names therefore show 15.
						totals[facetIndex][1] += rangeCounter.getAverage();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD);
						// The column maximum is kept by comparing each row's max against the
						// running value.
						totals[facetIndex][2] = Math.max(totals[facetIndex][2], rangeCounter.getMax());
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD);
						// The first row's minimum is taken as is; later rows keep the smaller one.
						totals[facetIndex][3] = nameIndex == 0 ? 
								rangeCounter.getMin() :
									Math.min(totals[facetIndex][3], rangeCounter.getMin());
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD);
						totals[facetIndex][4] += rangeCounter.getStdDev();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD);
						totals[facetIndex][5] += rangeCounter.getTotal();						
					}
					else if (isScalar(facet, nameFacetMap) == false) {
						// Non-integral range counters print through the "####.###" pattern. For
						// example, an average of 12.34567 shows as "12.346".
						IRangeCounter rangeCounter = getRangeCounter(counter);

						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD);
						totals[facetIndex][0] += rangeCounter.getCount();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD);
						totals[facetIndex][1] += rangeCounter.getAverage();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD);
						totals[facetIndex][2] = Math.max(totals[facetIndex][2], rangeCounter.getMax());
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD);
						totals[facetIndex][3] = nameIndex == 0 ? 
								rangeCounter.getMin() :
									Math.min(totals[facetIndex][3], rangeCounter.getMin());
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD);
						totals[facetIndex][4] += rangeCounter.getStdDev();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD);
						totals[facetIndex][5] += rangeCounter.getTotal();
					}
					else {
						// Scalar facets show value, max and min, so only three totals slots are
						// used.
						IScalarCounter scalarCounter = getScalarCounter(counter);

						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-value'  >" + scalarCounter.getValue() + END_TAG_TD);
						// Scalar totals use slot 0 for the sum of values, 1 for the maximum and 2
						// for the minimum, a different layout from range facets.
						totals[facetIndex][0] += scalarCounter.getValue();
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-max'    >" + scalarCounter.getMax() + END_TAG_TD);
						totals[facetIndex][1] = Math.max(totals[facetIndex][1], scalarCounter.getMax());
						htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-min'    >" + scalarCounter.getMin() + END_TAG_TD);
						totals[facetIndex][2] = nameIndex == 0 ? 
								scalarCounter.getMin() :
									Math.min(totals[facetIndex][2], scalarCounter.getMin());
					}
				}
				htmlBuffer.append("\n   </tr>");
				htmlBuffer.append("\n");
			}
			// The totals row reuses each facet's kind so its cell count matches the columns above.
			htmlBuffer.append("\n   <tr>");
			htmlBuffer.append(NLS.bind("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header'>{0}</td>",
					HEADER_TOTALS));
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-spacer'>&nbsp;</td>");
				String facet = facets[facetIndex];
				// The counter of the first name is passed only to obtain a formatter;
				// getDecimalFormat returns the same pattern regardless.
				final ICounter counter = nameFacetMap.getCounter(names[0], facet);
				DecimalFormat decimalFormat = getDecimalFormat(counter);
				
				if (isIntegralRange(facet, nameFacetMap)) {
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-count'  >" + formatInteger(totals[facetIndex][0]) + END_TAG_TD);				
					// The averages column shows the mean of the per-name averages, rounded to a
					// whole number by formatInteger(double).
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-average'>" + formatInteger(totals[facetIndex][1] / names.length) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + formatInteger(totals[facetIndex][2]) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + formatInteger(totals[facetIndex][3]) + END_TAG_TD);
					// Standard deviations cannot be combined by adding, so the totals row leaves
					// this cell blank even though the sums are collected.
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-stddev' >&nbsp;</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-total'  >" + formatInteger(totals[facetIndex][5]) + END_TAG_TD);
				}
				else if (isScalar(facet, nameFacetMap) == false) {
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-count'  >" + right(decimalFormat.format(totals[facetIndex][0])) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-average'>" + right(decimalFormat.format(totals[facetIndex][1] / names.length)) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + right(decimalFormat.format(totals[facetIndex][2])) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + right(decimalFormat.format(totals[facetIndex][3])) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-stddev' >&nbsp;</td>");
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-total'  >" + right(decimalFormat.format(totals[facetIndex][5])) + END_TAG_TD);
				}
				else {
					// For scalar facets the three totals are the sum of values and the overall
					// maximum and minimum, read from slots 0, 1 and 2.
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-value'>" + right(decimalFormat.format(totals[facetIndex][0])) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + right(decimalFormat.format(totals[facetIndex][1])) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + right(decimalFormat.format(totals[facetIndex][2])) + END_TAG_TD);
				}
			}
			htmlBuffer.append("\n   </tr>");
			htmlBuffer.append("\n");

			htmlBuffer.append("\n</table>");
			htmlBuffer.append("\n");
		}
		htmlBuffer.append("\n</body>\n");
		htmlBuffer.append("\n</html>");
	}

	/**
	 * Only non-scalar counters are kept, and only those updated within the last elapsedTime
	 * seconds; 0 means no limit. Counters whose name contains CounterContentService's class name
	 * are left out. The result is sorted by last update, oldest first. Counters with the same
	 * update time are all kept, in their input order.
	 */
	private ICounter[] getRecentCounters(ICounter[] counters, long elapsedTime) {
		List<ICounter> recentCounters = new ArrayList<ICounter>();
		long currentTime = System.currentTimeMillis();
		elapsedTime = elapsedTime * 1000; // convert seconds to ms

		for (int counterIndex = 0; counterIndex < counters.length; counterIndex++) {
			final ICounter counter = counters[counterIndex];
			if (!(counter instanceof IScalarCounter) &&
					(elapsedTime == 0 || currentTime - counter.getLastUpdate() <= elapsedTime) && 
					counter.getName().indexOf(CounterContentService.class.getName()) == -1) {
				recentCounters.add(counter);
			}
		}
		Collections.sort(recentCounters, new Comparator<ICounter>() {
			public int compare(ICounter a, ICounter b) {
				return Long.compare(a.getLastUpdate(), b.getLastUpdate());
			}
		});
		return recentCounters.toArray(new ICounter[recentCounters.size()]);
	}
	/**
	 * Renders a single HTML table of all non-scalar counters updated within the last elapsedTime
	 * seconds, newest first. Each row shows the counter's name, how many whole seconds ago it
	 * changed, and its six range statistics.
	 */
	protected void generateRecent(ICounterService counterService, StringBuffer htmlBuffer, long elapsedTime) {

		final String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");
		final String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");
		final String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");
		final String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");
		final String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");
		final String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");
		final String HEADER_SECONDS = Messages.getClientString("_NoId.CounterContentService.SecondsAbv");
		final String HEADER_COUNTER = Messages.getClientString("_NoId.CounterContentService.CounterHeader");


		// All counters are fetched regardless of group; filtering by age and kind happens in
		// getRecentCounters.
		ICounter[] counters = counterService.getAllCounters();

		htmlBuffer.append("\n<html>");
		htmlBuffer.append("\n<head>");
		htmlBuffer.append("\n<title>" + this.getClass().getName() + "</title>");
		htmlBuffer.append("\n<style type='text/css'>");
		htmlBuffer.append(cssContent);
		htmlBuffer.append("\n</style>");
		htmlBuffer.append("\n</head>");
		htmlBuffer.append("\n<body>\n");
		htmlBuffer.append("\n<h1>Recent counts</h1>");
		htmlBuffer.append("\n");
		// The enable hint appears only when no counters exist and collection is disabled. With
		// collection enabled and nothing recorded, the page has just the heading.
		if (counters.length == 0) {
			if (!Config.getInstance().getRDMCounterServiceEnablement()) {
				htmlBuffer.append("\nEnable com.ibm.rdm.fronting.server.RDMCountersService in fronting.properties to collect counter data");
			}
		} else {
			htmlBuffer.append("\n<table class='table-1' frame='border' rules='all' cellpadding='5'>");
			htmlBuffer.append("\n");
			htmlBuffer.append("\n   <tr>");
			htmlBuffer.append(NLS.bind("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header'>{0}</td>",HEADER_COUNTER));
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-spacer'>&nbsp;</td>");

			// Seven columns: the seconds cell plus six range statistics.
			int columns = 7;
			// The facet title comes from the first counter returned by the service, which need not
			// be among the recent rows shown below.
			htmlBuffer.append(String.format("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header' colspan='%d'>%s</td>", columns, counters[0].getFacet()));
			htmlBuffer.append("\n   </tr>");
			htmlBuffer.append("\n");
			htmlBuffer.append("\n   <tr>");
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td'>&nbsp;</td>");
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-spacer'>&nbsp;</td>");
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-seconds'>" + HEADER_SECONDS + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-count'  >" + HEADER_COUNT + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-average'>" + HEADER_AVERAGE + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-max'    >" + HEADER_MAXIMUM + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-min'    >" + HEADER_MINIMUM + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-stddev' >" + HEADER_DEVIATION + END_TAG_TD);
			htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header com-ibm-rdm-admin-right headercell-total'  >" + HEADER_TOTAL + END_TAG_TD);

		
			htmlBuffer.append("\n   </tr>");
			htmlBuffer.append("\n");
			// One timestamp is taken for the whole table so every row's age is measured from the
			// same instant.
			long currentTime = System.currentTimeMillis();

			
			
			// getRecentCounters returns oldest first, so walking the array backwards lists the
			// most recently updated counter at the top.
			ICounter[] recentCounters = getRecentCounters(counters, elapsedTime);
			for (int counterIndex = recentCounters.length - 1; counterIndex >= 0; counterIndex--) {
				final ICounter counter = recentCounters[counterIndex];
				// Integer division drops partial seconds, so a counter updated 59,999 ms ago shows
				// 59.
				long seconds = (currentTime - counter.getLastUpdate()) / 1000;
				htmlBuffer.append("\n   <tr>");
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-header'>" + counter.getName() + END_TAG_TD);

			
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-spacer'>&nbsp;</td>");
				htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-seconds'  >" + seconds + END_TAG_TD);

				// Integral counters use the long-valued overloads and print rounded with digit
				// grouping; other range counters use the three-decimal pattern.
				if (counter instanceof IIntegralRangeCounter) {
					IIntegralRangeCounter rangeCounter = (IIntegralRangeCounter)counter;

					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD);
				}
				else if (!(counter instanceof IScalarCounter)) {
					// Scalar counters were already excluded by getRecentCounters, so every row
					// fills this branch or the integral one and gets all seven cells.
					IRangeCounter rangeCounter = getRangeCounter(counter);

					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD);
					htmlBuffer.append("\n      <td class='com-ibm-rdm-admin-td com-ibm-rdm-admin-right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD);
				}
				htmlBuffer.append("\n   </tr>");
				htmlBuffer.append("\n");
			}
				
			htmlBuffer.append("\n</table>");
			htmlBuffer.append("\n");
		}
	}

	/**
	 * Writes a CSV with a header row and one row per name for each integral range facet, in group,
	 * name and facet order. Counters of other kinds produce no rows.
	 */
	protected void generateCSV(ICounterService counterService, StringBuffer csvBuffer) {

		final String HEADER_GROUP = Messages.getClientString("_NoId.CounterContentService.ServiceGroup");
		final String HEADER_NAME = Messages.getClientString("_NoId.CounterContentService.ServiceName");
		final String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");
		final String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");
		final String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");
		final String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");
		final String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");
		final String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");

		// The column order here must match the order of values in each data row built below.
		final String[] header = {
				HEADER_GROUP,
				HEADER_NAME,
				HEADER_COUNT,
				HEADER_AVERAGE,
				HEADER_MAXIMUM,
				HEADER_MINIMUM,
				HEADER_DEVIATION,
				HEADER_TOTAL
		};
		// The header is written even when there are no groups, so an empty export still has one
		// line.
		appendRow(header, csvBuffer);

		final String groups[] = counterService.getGroups();
		for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
			String group = groups[groupIndex];

			final ICounter[] counters = counterService.getCountersByGroup(group);

			final NameFacetMap nameFacetMap = new NameFacetMap(counters);
			final String[] names = nameFacetMap.getNames();
			final String[] facets = nameFacetMap.getFacets();

			// The totals array follows the same six-slot layout as the HTML table.
			double totals[][] = new double[facets.length][6]; // each facet has 6 columns

			for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
				String name = names[nameIndex];

				for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
					String facet = facets[facetIndex];

					final ICounter counter = nameFacetMap.getCounter(name, facet);
					

					// Only integral range facets produce output. For a name without a counter in
					// the facet, the default instance from getIntegralRangeCounter fills the row.
					if (isIntegralRange(facet, nameFacetMap)) {
						IIntegralRangeCounter rangeCounter = getIntegralRangeCounter(counter);
						final String count = String.valueOf(rangeCounter.getCount());
						totals[facetIndex][0] += rangeCounter.getCount();
						final String average = String.valueOf(rangeCounter.getAverage());
						totals[facetIndex][1] += rangeCounter.getAverage();
						final String max = String.valueOf(rangeCounter.getMax());
						totals[facetIndex][2] = Math.max(totals[facetIndex][2], rangeCounter.getMax());
						final String min = String.valueOf(rangeCounter.getMin());
						// Unlike the HTML table, a stored minimum of 0 here is treated as unset,
						// so the next row's minimum replaces it.
						totals[facetIndex][3] = totals[facetIndex][3] == 0 ? 
								rangeCounter.getMin() :
									Math.min(totals[facetIndex][3], rangeCounter.getMin());
						final String stdDev = String.valueOf(rangeCounter.getStdDev());
						totals[facetIndex][4] += rangeCounter.getStdDev();
						final String total = String.valueOf(rangeCounter.getTotal());
						totals[facetIndex][5] += rangeCounter.getTotal();

						// Values are written as String.valueOf output without quoting or grouping
						// separators, so a count of 1234 appears as "1234".
						String[] row = {
								group,
								name,
								count,
								average,
								max,
								min,
								stdDev,
								total
						};

						appendRow(row, csvBuffer);
					}
				}
			}
		}
	}

	/**
	 * Joins the values with commas and ends the row with a newline by overwriting the trailing
	 * comma. The array must be non-empty; otherwise the character already at the end of the buffer
	 * would be the one replaced.
	 */
	protected void appendRow(String[] columns, StringBuffer stringBuffer) {
		for (String column : columns) {
			stringBuffer.append(column);
			stringBuffer.append(",");
		}

		//Replace the last comma with new line
		stringBuffer.replace(stringBuffer.toString().length() - 1, stringBuffer.toString().length(), "\n");
	}
	/**
	 * The map key is always the same pattern, so one shared DecimalFormat is built once; each call
	 * gets its own copy of it.
	 */
	private DecimalFormat getDecimalFormat(ICounter counter) {
		// The "####.###" pattern prints at most three fraction digits and no grouping. For
		// example, 1234.5 prints as "1234.5" and 0.12345 as "0.123".
		String decimalFormatString = "####.###";
		DecimalFormat decimalFormat;
		synchronized (DecimalFormatMap) {
			decimalFormat = DecimalFormatMap.get(decimalFormatString);
			if (decimalFormat == null) {
				decimalFormat = new DecimalFormat(decimalFormatString);
				DecimalFormatMap.put(decimalFormatString, decimalFormat);
			}
		}
		return (DecimalFormat) decimalFormat.clone();
	}
	/**
	 * Counts are whole numbers, so they skip the decimal pattern and are only padded.
	 */
	private String getCount(IRangeCounter counter) {
		long count = counter.getCount();
		String value = Long.toString(count);
		return right(value); 
	}
	/**
	 * The remaining IRangeCounter helpers all format their value with a cloned "####.###"
	 * formatter and pad it to ValueWidth.
	 */
	private String getAverage(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right(decimalFormat.format(counter.getAverage())); 
	}
	private String getMax(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right(decimalFormat.format(counter.getMax())); 
	}
	private String getMin(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right(decimalFormat.format(counter.getMin())); 
	}
	private String getStdDev(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right(decimalFormat.format(counter.getStdDev())); 
	}
	protected String getTotal(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right(decimalFormat.format(counter.getTotal())); 
	}

	/**
	 * These IIntegralRangeCounter overloads read long values and format them with the per-thread
	 * "#,###" formatter. Callers holding a variable of that static type get these rather than the
	 * decimal versions.
	 */
	private String getCount(IIntegralRangeCounter counter) {
		long value = counter.getCount();
		return formatInteger(value);
	}
	private String getAverage(IIntegralRangeCounter counter) {
		long value = counter.getAverage();
		return formatInteger(value);
	}
	private String getMax(IIntegralRangeCounter counter) {
		long value = counter.getMax();
		return formatInteger(value);
	}
	private String getMin(IIntegralRangeCounter counter) {
		long value = counter.getMin();
		return formatInteger(value);
	}
	private String getStdDev(IIntegralRangeCounter counter) {
		long value = counter.getStdDev();
		return formatInteger(value);
	}
	protected String getTotal(IIntegralRangeCounter counter) {
		long value = counter.getTotal();
		return formatInteger(value);
	}
	/**
	 * Formats with grouping and then pads, so 1234567 becomes "1,234,567" preceded by 21 spaces to
	 * reach 30 characters.
	 */
	private String formatInteger(long value) {
		DecimalFormat df = integralDecimalFormat.get();
		String s = df.format(value);
		return right(s);
	}
	/**
	 * Rounds before formatting so totals rows show whole numbers. Math.round sends 2.5 to 3 and
	 * -2.5 to -2.
	 */
	private String formatInteger(double value) {
		long asLong = Math.round(value);
		return formatInteger(asLong);		
	}
	/**
	 * Left-pads with spaces to ValueWidth; for example "42" gets 28 leading spaces. Browsers
	 * collapse that whitespace in HTML cells, while the padding survives in raw output.
	 */
	private String right(String string) {
		StringBuffer result = new StringBuffer(string);
		while (result.length() < ValueWidth) {
			result.insert(0, ' ');
		}
		return result.toString();
	}
	/**
	 * Writes one line per entry of the service's top-ten list. A null list yields an empty body
	 * rather than an error.
	 */
	protected void generateTen(ICounterService counterService, StringBuffer textBuffer) {
		final String[] topTen = counterService.getTopTen();
		if (topTen != null) {
			for (String string : topTen) {
				textBuffer.append(string + "\n");
			}
		}
	}



	/**
	 * This endpoint is not subject to the license check applied by the base class.
	 */
	@Override
	public boolean requiresLicenseCheck() {

		return false;
	}

}
