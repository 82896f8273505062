/*
 * Serves an HTML report of the counters held by the counter service, with one table per counter
 * group. On activation it reads a stylesheet resource into cssContent, and every page embeds that
 * text in its head. A GET request sets a UTF-8 HTML content type and passes the response stream to
 * writeContentToStream. That method wraps the stream in a UTF-8 writer and runs generateContent,
 * which calls generateCountersTable. Within each group, NameFacetMap arranges the counters by name
 * into rows and by facet into column blocks. The kind of each facet, scalar or range, decides how
 * wide its block is and how its totals row is built.
 */
package com.ibm.team.repository.service.internal.counters.contentservice;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterContentService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.counters.IntegralRangeCounterImpl;
import com.ibm.team.repository.service.internal.counters.RangeCounterImpl;
import com.ibm.team.repository.service.internal.counters.ScalarCounterImpl;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Relies on the inherited activate, getLog and getService members. activate must run before a page
 * is produced, or the stylesheet is not loaded.
 */
public class CounterContentService extends TeamRawService implements ICounterContentService {																							
	// helpers
	private static final String END_TAG_TD = "</td>";

	// style manipulation
	private static final int ValueWidth = 30;
	
	/**
	 * Set once in activate and printed inside the style element of every page. It stays null if
	 * reading the resource failed.
	 */
	protected String cssContent;
	
    // cached decimal formatters
	private static Map DecimalFormatMap = new HashMap();

	/**
	 * Reads the counters.css resource that sits beside this class, 8 KB at a time, and decodes the
	 * collected bytes with the platform default charset. The loop ends on the first read that
	 * returns zero or less, which for a stream means end of input.
	 */
	private static String getCssContent() throws IOException {
		InputStream inputStream = new BufferedInputStream( CounterContentService.class.getResourceAsStream ( "counters.css" ) );
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();		
		byte bytes[] = new byte [ 8192 ];		
	    int read;
	    while ( (read = inputStream.read(bytes)) > 0 ) {
	    	byteStream.write ( bytes, 0, read );
	    }
	    return byteStream.toString();
	}
    
    
	/**
	 * Gives each thread its own grouping formatter, because DecimalFormat instances are not
	 * thread-safe. With the pattern #,### and a comma-grouping locale, 1234567 prints as
	 * 1,234,567, and no fraction digits are shown.
	 */
	private ThreadLocal integralDecimalFormat = new ThreadLocal() {
		protected Object initialValue() {
			return new DecimalFormat("#,###");
		}
	};

	/**
	 * Loads the stylesheet after the base activation. A read failure is only logged as a warning,
	 * so the service still activates, and pages are then produced without the CSS text.
	 */
	@Override
	protected void activate() {
		super.activate();
		try {
			cssContent = getCssContent();
		} catch (IOException e) {
			getLog().warn ( NLS.bind ( "Error loading css content in {0}", CounterContentService.class.getName() ) );
		}
	}


	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The response stream is handed on as is. writeContentToStream closes it through its
		// writer once the page is written, so nothing can be appended after this call.
		OutputStream oStream = response.getOutputStream();
		
		response.setContentType ( "text/html;charset=utf-8" );
		writeContentToStream ( oStream );
	}
	
    /**
     * Closing the PrintWriter flushes the buffered page text and also closes the underlying
     * stream. Callers must therefore not reuse the stream afterwards.
     */
    public void writeContentToStream(OutputStream oStream) {
        PrintWriter pWriter;
		try {
			pWriter = new PrintWriter ( new OutputStreamWriter(oStream,"UTF-8") );
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException ( "UTF-8 should always be supported!", e );
		}
		generateContent(pWriter);
		pWriter.close();
	}
    
    /**
     * Looks up the counter service through the inherited registry on every call. Because it is
     * protected, a subclass may override it to supply a different source of counters.
     */
    protected ICounterService getCounterService() {
    	return (ICounterService) getService ( ICounterService.class );
    }
    
    protected void generateContent(PrintWriter pWriter) {
    	ICounterService counterService = getCounterService();
		generateCountersTable(counterService, pWriter);
	}

	/**
	 * Decides a facet's kind from the first name, in the map's name order, that has a counter
	 * under that facet. It returns false when no name has one. isIntegralRange applies the same
	 * first-found rule, so the headers and totals for a facet follow the kind of that first
	 * counter.
	 */
	private boolean isScalar(String facet, NameFacetMap map) {
		String[] groupCounters = map.getNames();
		for (String name : groupCounters) {
			ICounter counter = map.getCounter(name, facet);
			if (counter != null) {
				return (counter instanceof IScalarCounter);
			}
		}
		return false;
	}
	
	private boolean isIntegralRange(String facet, NameFacetMap map) {
		String[] groupCounters = map.getNames();
		for (String name : groupCounters) {
			ICounter counter = map.getCounter(name, facet);
			if (counter != null) {
				return (counter instanceof IIntegralRangeCounter);
			}
		}
		return false;
	}
	
	private boolean isRange(String facet, NameFacetMap map) {
		String[] groupCounters = map.getNames();
		for (String name : groupCounters) {
			ICounter counter = map.getCounter(name, facet);
			if (counter != null) {
				return (counter instanceof IIntegralRangeCounter);
			}
		}
		return false;
	}
	
	/**
	 * Casts an existing counter, or returns a fresh implementation when given null;
	 * getIntegralRangeCounter and getScalarCounter below work the same way. A non-null counter of
	 * another kind makes the cast throw ClassCastException.
	 */
	private IRangeCounter getRangeCounter(ICounter counter) {
		return (counter != null) ? (IRangeCounter) counter : new RangeCounterImpl();
	}

	private IIntegralRangeCounter getIntegralRangeCounter(ICounter counter) {
		return (counter != null) ? (IIntegralRangeCounter) counter : new IntegralRangeCounterImpl();
	}
	
	private IScalarCounter getScalarCounter(ICounter counter) {
		return (counter != null) ? (IScalarCounter) counter : new ScalarCounterImpl();
	}

	/**
	 * Writes the head once, including the stylesheet. Then, for each group in sorted order, it
	 * writes a heading and a table with two header rows, one row per counter name and a totals
	 * row. Each facet adds a spacer column followed by six cells for range facets or three for
	 * scalar facets. The header colspan comes from isScalar, while each data row picks its cells
	 * by the type of its own counter.
	 */
	protected void generateCountersTable(ICounterService counterService, PrintWriter pWriter) {

	// localizations
		final String HEADER_VALUE = Messages.getClientString("_NoId.CounterContentService.ValueAbv");//$NON-NLS-1$
		final String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");//$NON-NLS-1$
		final String HEADER_TOTALS = Messages.getClientString("_NoId.CounterContentService.TotalsHeader");//$NON-NLS-1$
		final String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");//$NON-NLS-1$
		final String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");//$NON-NLS-1$
		final String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");//$NON-NLS-1$
		final String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");//$NON-NLS-1$
		final String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");//$NON-NLS-1$
		final String HEADER_COUNTER = Messages.getClientString("_NoId.CounterContentService.CounterHeader");//$NON-NLS-1$

	// start HTML
		pWriter.println ( "<html>" );
		pWriter.println ( "<head>" );
		pWriter.println ( "<title>" + getClass().getName() + "</title>" );
		pWriter.println ( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
		pWriter.println ( "<style type='text/css'>" );
		pWriter.println ( cssContent );
		pWriter.println ( "</style>" );
		pWriter.println ( "</head>" );
		pWriter.println ( "<body>\n" );
		
	// process groups
		String[] groups = counterService.getGroups();
		// Sorts the groups alphabetically in place. This fixes groupIndex, which gives each table
		// its CSS class: table-0, table-1 and so on.
		Arrays.sort(groups);
		for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {

			// retrieve group and categorize counters
			String group = groups[groupIndex];
			ICounter[] groupCounters = counterService.getCountersByGroup(group);
			// Used here to look up a counter by name and facet. getNames supplies the row labels
			// and getFacets the column blocks.
			NameFacetMap nameFacetMap = new NameFacetMap(groupCounters);
			String[] names = nameFacetMap.getNames();
			String[] facets = nameFacetMap.getFacets();
			
			// group title
			pWriter.println ( "<h1>" + group + "</h1>" );
			pWriter.println();
			pWriter.println("<table class='table-" + groupIndex + "' frame='border' rules='all' cellpadding='5'>" );
			pWriter.println();
			
			// Process table header. First row names the facets.

			pWriter.println( "   <tr>" );
			pWriter.println(  NLS.bind("      <td class=''header''>{0}</td>", HEADER_COUNTER)  );
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				pWriter.println( "      <td class='header spacer'>&nbsp;</td>" );
				// A facet with no scalar counter, including one with no counters at all, gets six
				// columns: count, average, maximum, minimum, standard deviation and total. A
				// scalar facet gets three: value, maximum and minimum.
				final int columns = (!isScalar(facets[facetIndex], nameFacetMap)) ? 6 : 3;
				pWriter.println ( String.format ( "      <td class='header' colspan='%d'>%s</td>", columns, facets[facetIndex] ) );
			}
			pWriter.println( "   </tr>" );
			pWriter.println();
	
			// Process table header. Second row has sub-headers for various category components.
				
			pWriter.println( "   <tr>" );
			pWriter.println( "      <td>&nbsp;</td>" );
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				pWriter.println ( "      <td class='header spacer'>&nbsp;</td>" );
				if (!isScalar(facets[facetIndex], nameFacetMap)) {
					pWriter.println( "      <td class='header right headercell-count'  >" + HEADER_COUNT + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-average'>" + HEADER_AVERAGE + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-max'    >" + HEADER_MAXIMUM + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-min'    >" + HEADER_MINIMUM + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-stddev' >" + HEADER_DEVIATION + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-total'  >" + HEADER_TOTAL + END_TAG_TD );
				} else {
					pWriter.println( "      <td class='header right headercell-value'  >" + HEADER_VALUE + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-max'    >" + HEADER_MAXIMUM + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-min'    >" + HEADER_MINIMUM + END_TAG_TD );
				}
			}
			pWriter.println( "   </tr>" );
			pWriter.println();

			// process counters including totals per facet
			// totals per facet, used for the totals row
			double[][] totals = new double[facets.length][6];
			for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
				String name = names[nameIndex];
				pWriter.println( "   <tr>" );
				pWriter.println( "      <td class='header'>"+name+END_TAG_TD );

				for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
					pWriter.println( "      <td class='spacer'>&nbsp;</td>" );
					
					String facet = facets[facetIndex];
					ICounter counter = nameFacetMap.getCounter(name, facet);
					
					// Counter may be missing from scope.
					if ( counter == null ) {
						counter = getNewCounter(facet,nameFacetMap);
					}
					
			    	// Integral counters are printed through the long-based overloads, which add
			    	// grouping separators. Other range counters go through the ####.### decimal
			    	// pattern instead.
			    	if ( counter instanceof IIntegralRangeCounter ) {
			    		IIntegralRangeCounter rangeCounter = getIntegralRangeCounter(counter);
			    		pWriter.println( "      <td class='right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD );
			    		totals[facetIndex][0] += rangeCounter.getCount();
			    		
			    		pWriter.println( "      <td class='right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD );
						// Averages are summed here and divided by the number of names in the
						// totals row, which gives the mean of the per-name averages. For example,
						// averages of 10 and 20 sum to 30, and 30 / 2 gives 15.
						totals[facetIndex][1] += rangeCounter.getAverage(); 
						
			    		pWriter.println( "      <td class='right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD );
			    		// Because this slot starts at zero, a facet whose maxima are all negative
			    		// shows 0 as its total maximum.
			    		totals[facetIndex][2] = Math.max(totals[facetIndex][2], rangeCounter.getMax());

			    		pWriter.println( "      <td class='right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD );
						// The first row's minimum seeds the slot and later rows keep the smaller one.
						totals[facetIndex][3] = (nameIndex == 0) ? rangeCounter.getMin() : Math.min(totals[facetIndex][3], rangeCounter.getMin()); 

			    		pWriter.println( "      <td class='right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD );
						totals[facetIndex][4] += rangeCounter.getStdDev();

			    		pWriter.println( "      <td class='right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD );
						totals[facetIndex][5] += rangeCounter.getTotal(); 

			    	} else if ( counter instanceof IRangeCounter ) {
			    		IRangeCounter rangeCounter = getRangeCounter(counter);
			    		pWriter.println( "      <td class='right cell-count'  >" + getCount(rangeCounter) + END_TAG_TD );
			    		totals[facetIndex][0] += rangeCounter.getCount();
			    		
			    		pWriter.println( "      <td class='right cell-average'>" + getAverage(rangeCounter) + END_TAG_TD );
						totals[facetIndex][1] += rangeCounter.getAverage(); 
						
			    		pWriter.println( "      <td class='right cell-max'    >" + getMax(rangeCounter) + END_TAG_TD );
			    		totals[facetIndex][2] = Math.max(totals[facetIndex][2], rangeCounter.getMax());

			    		pWriter.println( "      <td class='right cell-min'    >" + getMin(rangeCounter) + END_TAG_TD );
						totals[facetIndex][3] = (nameIndex == 0) ? rangeCounter.getMin() : Math.min(totals[facetIndex][3], rangeCounter.getMin()); 

			    		pWriter.println( "      <td class='right cell-stddev' >" + getStdDev(rangeCounter) + END_TAG_TD );
						totals[facetIndex][4] += rangeCounter.getStdDev();

			    		pWriter.println( "      <td class='right cell-total'  >" + getTotal(rangeCounter) + END_TAG_TD );
						totals[facetIndex][5] += rangeCounter.getTotal(); 
			    	} else if ( counter instanceof IScalarCounter ) {
			    		IScalarCounter scalarCounter = getScalarCounter(counter);
			    		// The scalar value is printed by plain string concatenation, with no
			    		// decimal pattern and no padding, unlike the range cells.
			    		pWriter.println( "      <td class='right cell-value'  >" + scalarCounter.getValue() + END_TAG_TD );

			    		totals[facetIndex][0] += scalarCounter.getValue();
			    		
			    		pWriter.println( "      <td class='right cell-max'    >" + scalarCounter.getMax() + END_TAG_TD );
			    		// In the scalar layout slot 1 holds the largest maximum, not a summed
			    		// average as it does for range counters.
			    		totals[facetIndex][1] = Math.max(totals[facetIndex][1], scalarCounter.getMax());

			    		pWriter.println( "      <td class='right cell-min'    >" + scalarCounter.getMin() + END_TAG_TD );
			    		// Scalar totals keep the minimum in slot 2, seeded by the first row.
			    		totals[facetIndex][2] = (nameIndex == 0) ? scalarCounter.getMin() : Math.min(totals[facetIndex][2], scalarCounter.getMin());
			    	}
				}
				pWriter.println( "   </tr>" );
				pWriter.println();
				
			}
			
			// build totals row
			pWriter.println("   <tr>");
			pWriter.println(NLS.bind("      <td class=''header''>{0}</td>", HEADER_TOTALS));
			for (int facetIndex = 0; facetIndex < facets.length; facetIndex++) {
				pWriter.println ( "      <td class='header spacer'>&nbsp;</td>" );
			
				String facet = facets[facetIndex];
				
				// The format is looked up with the first name's counter, but getDecimalFormat
				// ignores its argument and always uses the pattern ####.###.
				ICounter counter = nameFacetMap.getCounter(names[0], facet);
				DecimalFormat decimalFormat = getDecimalFormat(counter);
				
				// Integral facets round each total to a whole number and add grouping separators.
				// For example, averages summing to 25 over 2 names give 12.5, which Math.round
				// turns into 13. The summed deviation in slot 4 is not printed, so that cell holds
				// only a space.
				if ( isIntegralRange(facet,nameFacetMap) ) {
					pWriter.println( "      <td class='header right headercell-count'  >" + formatInteger(totals[facetIndex][0])+ END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-average'>" + formatInteger(totals[facetIndex][1] / names.length) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-max'    >" + formatInteger(totals[facetIndex][2]) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-min'    >" + formatInteger(totals[facetIndex][3]) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-stddev' >&nbsp;" + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-total'  >" + formatInteger(totals[facetIndex][5]) + END_TAG_TD );
				} else if ( !isScalar(facet,nameFacetMap) ) {
					pWriter.println( "      <td class='header right headercell-count'  >" + right(decimalFormat.format(totals[facetIndex][0]))+ END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-average'>" + right(decimalFormat.format(totals[facetIndex][1] / names.length)) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-max'    >" + right(decimalFormat.format(totals[facetIndex][2])) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-min'    >" + right(decimalFormat.format(totals[facetIndex][3])) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-stddev' >&nbsp;" + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-total'  >" + right(decimalFormat.format(totals[facetIndex][5])) + END_TAG_TD );
				} else {
					pWriter.println( "      <td class='header right headercell-value'>" + right(decimalFormat.format(totals[facetIndex][0])) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-max'    >" + right(decimalFormat.format(totals[facetIndex][1])) + END_TAG_TD );
					pWriter.println( "      <td class='header right headercell-min'    >" + right(decimalFormat.format(totals[facetIndex][2])) + END_TAG_TD);
				}
			}
			
			// end of row
			pWriter.println( "   </tr>" );
			pWriter.println();
			
			// end of table
			pWriter.println("</table>");
			pWriter.println("</body>");
			pWriter.println("</html>");
			pWriter.println();
		}
	}


	/**
	 * Builds an empty counter matching the facet's kind, as judged from the first existing
	 * counter. When no counter settles the kind, it falls back to a plain range counter, which
	 * fits the six-column layout used for such facets.
	 */
	private ICounter getNewCounter(String facet, NameFacetMap nameFacetMap) {
		if ( isScalar(facet,nameFacetMap) ) {
			return getScalarCounter(null);
		} else if ( isIntegralRange(facet,nameFacetMap) ) {
			return getIntegralRangeCounter(null);
		} else if ( isRange(facet,nameFacetMap) ) {
			return getRangeCounter(null);
		} else {
			return getRangeCounter(null);
		}
	}

	/**
	 * Returns a clone of a cached formatter that shows up to three fraction digits and no
	 * grouping. For example, 1234.56789 becomes 1234.568 under DecimalFormat's default HALF_EVEN
	 * rounding, with the locale's decimal separator. The counter argument is not consulted.
	 */
	private DecimalFormat getDecimalFormat(ICounter counter) {
		// return a copy of the cached instance.
        String decimalFormatString = "####.###";
	    DecimalFormat decimalFormat;
	    synchronized (DecimalFormatMap) {
	        decimalFormat = (DecimalFormat) DecimalFormatMap.get(decimalFormatString);
	        if ( decimalFormat == null ) {
	            // nope, must create and insert it
	            decimalFormat = new DecimalFormat(decimalFormatString);
	            DecimalFormatMap.put(decimalFormatString,decimalFormat);
	        }
	    }
	    // each caller formats with its own copy
		return (DecimalFormat) decimalFormat.clone();
	}

	/**
	 * Prints the count with Long.toString, so, unlike integral counters, no grouping separators
	 * appear. For example, 1234567 stays 1234567 and is then padded to 30 characters.
	 */
	private String getCount(IRangeCounter counter) {
		long count = counter.getCount();
		String value = Long.toString(count);
		return right ( value );
	}

	private String getAverage(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right ( decimalFormat.format(counter.getAverage()) );
	}
	
	private String getMax(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right ( decimalFormat.format(counter.getMax()) );
	}
	
	private String getMin(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right ( decimalFormat.format(counter.getMin()) );
	}
	
	private String getStdDev(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right ( decimalFormat.format(counter.getStdDev()) );
	}

	/**
	 * Protected, unlike the neighbouring helpers, so a subclass may override how range totals are
	 * shown.
	 */
	protected String getTotal(IRangeCounter counter) {
		DecimalFormat decimalFormat = getDecimalFormat(counter);
		return right ( decimalFormat.format(counter.getTotal()) );
	}

	/**
	 * These overloads read long values from integral counters and format them with the per-thread
	 * grouping formatter. For example, 1234567 appears as 1,234,567 under a comma-grouping locale.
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

	/**
	 * Protected, like the range overload, so a subclass may override how integral totals are
	 * shown.
	 */
	protected String getTotal(IIntegralRangeCounter counter) {
		long value = counter.getTotal();
		return formatInteger(value);
	}


	/**
	 * Uses the formatter belonging to the current thread, so concurrent requests never share one
	 * DecimalFormat instance.
	 */
	private String formatInteger(long value) {
		DecimalFormat df = (DecimalFormat)integralDecimalFormat.get();
		String s = df.format(value);
		return right(s);
	}
	
	/**
	 * Rounds half up to the nearest long before formatting. For example, 2.5 becomes 3, -2.5
	 * becomes -2 and NaN becomes 0, which is how the averaged and summed totals turn into whole
	 * numbers.
	 */
	private String formatInteger(double value) {
		long asLong = Math.round(value);
		return formatInteger(asLong);
	}

	/**
	 * Adds spaces in front one at a time until the text is 30 characters long, so every padded
	 * cell value has the same width. For example, "1,234" gains 25 leading spaces, while a string
	 * of 30 or more characters comes back unchanged.
	 */
	private String right(String string) {
		StringBuffer result = new StringBuffer(string);
		while (result.length() < ValueWidth) {
			result.insert(0, ' ');
		}
		return result.toString();
	}

}
