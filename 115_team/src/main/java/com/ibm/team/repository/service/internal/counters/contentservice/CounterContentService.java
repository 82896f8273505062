/*
 * Renders every counter known to the counter service as either an HTML page of tables or an XML
 * document, chosen by what the GET request accepts. Control runs from perform_GET to
 * writeContentToStream, which wraps the response in a UTF-8 writer, then to generateContent, which
 * fetches the ICounterService and calls the XML or HTML table writer. Both writers walk the groups
 * in sorted order, build a NameFacetMap per group, and write the scenario-specific counters first
 * and then the counters looked up without a scenario. Where a name has no counter for a facet,
 * getNewCounter supplies an empty counter of that facet's kind, so every row or element has the
 * same shape. State shared across calls is the stylesheet text loaded in activate, a static cache
 * of one decimal pattern that is cloned per use, and a per-thread integer formatter.
 */
package com.ibm.team.repository.service.internal.counters.contentservice;

import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterContentService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;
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
 * An instance holds the stylesheet text read at activation; the only other state is the two number
 * formatters, one static and shared by all instances and threads, the other kept per thread.
 */
public class CounterContentService extends TeamRawService implements ICounterContentService
{

    /**
     * Reads the resource counters.css, resolved relative to this class's package, into memory in
     * chunks and returns the whole content as one string; activate is its only caller here.
     */
    private static String getCssContent() throws IOException
    {
        @SuppressWarnings("resource")
		InputStream inputStream = new BufferedInputStream(CounterContentService.class.getResourceAsStream("counters.css"));
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The chunk size only bounds how much each read call may return; the assembled result is
        // the same whatever the size.
        int chunk = 8192;
        byte[] buffer = new byte[chunk];
        int read;
        // read returns -1 at end of stream, which ends the loop; each pass appends exactly the
        // bytes that call delivered, so a short read near the end adds no stale buffer contents.
        while ((read = inputStream.read(buffer)) > 0)
        {
            byteStream.write(buffer, 0, read);
        }

        return byteStream.toString();
    }

    /**
     * Closing tag added after the body of every HTML cell written below.
     */
    private static final String END_TAG_TD = "</td>";

    /**
     * Minimum width that right() pads values to, with spaces on the left; for example "42" becomes
     * 28 spaces followed by "42", and a value of 30 or more characters is left as it is.
     */
    private static final int ValueWidth = 30;

    /**
     * Set by activate and written unchanged inside the style element of every HTML page; it stays
     * null when the stylesheet could not be read.
     */
    protected String cssContent;

    /**
     * Static, so one map serves every instance and thread; getDecimalFormat, the only code that
     * reads or writes it, locks on it. It is keyed by pattern string, and the shown code stores a
     * single pattern.
     */
    private static Map<String, DecimalFormat> DecimalFormatMap = new HashMap<String, DecimalFormat>();

    /**
     * Each thread gets its own "#,###" formatter on first use, since a DecimalFormat holds mutable
     * state and is not synchronized; it formats whole numbers with the default locale's grouping
     * separator, for example 1234567 as "1,234,567".
     */
    private ThreadLocal<DecimalFormat> integralDecimalFormat = new ThreadLocal<DecimalFormat>() {
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,###");
        };
    };

    @Override
    protected void activate()
    {
        // The superclass activation runs first; the stylesheet is loaded afterwards, once per
        // activation.
        super.activate();

        try
        {
            // A read failure does not stop activation: the warning is logged and cssContent keeps
            // its previous value, null on a first activation, so HTML output still renders but
            // without the stylesheet.
            cssContent = getCssContent();
        }
        catch (IOException e)
        {
            getLog().warn(NLS.bind("Error loading css content in {0}", CounterContentService.class.getName())); //$NON-NLS-1$
        }
    }

    /**
     * Writes the counters as HTML or XML, depending on the mime types the
     * request accepts; answers 406 if neither is acceptable.
     */
    public void perform_GET(String URI, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // HTML is tested first, so a request that accepts both HTML and XML always gets HTML.
        boolean htmlOk = ServletRequestUtil.isMimeTypeAcceptable(req, "text/html", null);

        if (htmlOk)
        {
            // The content type, including the charset, is set before the output stream is fetched
            // and written; the charset matches the UTF-8 writer built in writeContentToStream.
            resp.setContentType("text/html;charset=utf-8");
            
            OutputStream outputStream = resp.getOutputStream();
            writeContentToStream(outputStream, false);
        }
        
        else if (ServletRequestUtil.isMimeTypeAcceptable(req, "application/xml", null))
        {
            resp.setContentType("application/xml;charset=utf-8");
            
            OutputStream outputStream = resp.getOutputStream();
            writeContentToStream(outputStream, true);
        }
        
        else 
        {
            // Only the status is set; no body is written in this case.
            resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    }
    
    /**
     * Convenience overload that always writes the HTML form.
     */
    public void writeContentToStream(OutputStream outputStream)
    {
        writeContentToStream(outputStream, false);
    }

    /**
     * Wraps the caller's stream in a UTF-8 PrintWriter, lets generateContent write the whole
     * document, then closes the writer; closing flushes the buffered text and also closes the
     * caller's stream, so nothing can be written to it afterwards.
     */
    public void writeContentToStream(OutputStream outputStream, boolean asXml)
    {
        PrintWriter p;
        try {
            p = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run; the checked exception is rethrown unchecked, which keeps this method's
            // signature free of IOException.
            throw new RuntimeException("UTF-8 should always be supported!", e);
        }
            
        generateContent(p, asXml);
        p.close();
    }

    /**
     * Looks the counter service up on every call rather than caching it; the method is protected,
     * so a subclass can supply a different service.
     */
    protected ICounterService getCounterService()
    {
        return getService(ICounterService.class);
    }

    /**
     * Single-argument overload that always produces HTML.
     */
    protected void generateContent(PrintWriter out)
    {
        generateContent(out, false);
    }
    
    /**
     * Chooses the output format only; both table writers read the same service and write to the
     * same writer, and neither closes it.
     */
    protected void generateContent(PrintWriter out, boolean asXml)
    {
        ICounterService counters = getCounterService();
        if (asXml)
        {
            generateXmlCountersTable(counters, out);
        }
        else
        {
            generateHtmlCountersTable(counters, out);
        }
    }

    /**
     * Decides a facet's kind from one sample: the first name in getNames() that has a non-null
     * counter for the facet; later names are not examined. If no name has a counter for the facet
     * the answer is false, so getNewCounter then falls through to a range counter.
     */
    private boolean isScalar(String facet, NameFacetMap nameFacetMap)
    {
        String[] names = nameFacetMap.getNames();
        for (String name : names)
        {
            ICounter counter = nameFacetMap.getCounter(name, facet);

            if (counter != null)
            {
                // The sample decides for every name in the group, including names whose own
                // counter for this facet is missing.
                return (counter instanceof IScalarCounter);
            }
        }
        return false;
    }

    /**
     * Same first-hit search as isScalar, answering whether the sampled counter is an integral
     * range counter; the HTML totals rows use it to pick whole-number formatting.
     */
    private boolean isIntegralRange(String facet, NameFacetMap nameFacetMap)
    {
        String[] names = nameFacetMap.getNames();
        for (String name : names)
        {
            ICounter counter = nameFacetMap.getCounter(name, facet);
            if (counter != null)
            {
                return (counter instanceof IIntegralRangeCounter);
            }
        }
        return false;
    }

    /**
     * Same first-hit search as isScalar and isIntegralRange; getNewCounter consults it only after
     * both of those have answered false.
     */
    private boolean isRange(String facet, NameFacetMap nameFacetMap)
    {
        String[] names = nameFacetMap.getNames();
        for (String name : names)
        {
            ICounter counter = nameFacetMap.getCounter(name, facet);
            if (counter != null)
            {
                return (counter instanceof IIntegralRangeCounter);
            }
        }
        return false;
    }

    /**
     * Casts a real counter, which throws ClassCastException if it is some other kind, or for null
     * returns a new, empty RangeCounterImpl that serves as a placeholder. The callers pass either
     * a counter that has already passed the matching instanceof test or the null from
     * getNewCounter.
     */
    private IRangeCounter getRangeCounter(ICounter counter)
    {
        if (counter != null)
        {
            return (IRangeCounter) counter;
        }
        return new RangeCounterImpl();
    }

    /**
     * Same contract as getRangeCounter, with an empty IntegralRangeCounterImpl as the placeholder
     * for null.
     */
    private IIntegralRangeCounter getIntegralRangeCounter(ICounter counter)
    {
        if (counter != null)
        {
            return (IIntegralRangeCounter) counter;
        }
        return new IntegralRangeCounterImpl();
    }

    /**
     * Same contract as getRangeCounter, with an empty ScalarCounterImpl as the placeholder for
     * null.
     */
    private IScalarCounter getScalarCounter(ICounter counter)
    {
        if (counter != null)
        {
            return (IScalarCounter) counter;
        }
        return new ScalarCounterImpl();
    }

    /**
     * Builds a string of n copies of c; n of zero gives an empty string. The XML writer uses it
     * for indentation, three spaces for each nesting level.
     */
    private String repeat(char c, int n)
    {
        char[] carr = new char[n];
        Arrays.fill(carr, c);
        return new String(carr);
    }

    /**
     * Writes one CounterGroup element per group in sorted order. Inside each group come one
     * Scenario element per scenario, holding a Counter element per name of that scenario, followed
     * by Counter elements for the names looked up without a scenario. Every Counter element lists
     * every facet of the group, with FacetElement children whose name attributes are the localized
     * labels fetched below.
     */
    protected void generateXmlCountersTable(ICounterService counters, PrintWriter out)
    {
        String HEADER_VALUE = Messages.getClientString("_NoId.CounterContentService.ValueAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");//$NON-NLS-1$//$NON-NLS-2$

        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");//$NON-NLS-1$    
        out.println("<jazz:Counters xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\">");//$NON-NLS-1$    
        String[] groups = counters.getGroups();
        // Sorts the array returned by getGroups in place by natural String order, which is
        // case-sensitive, so "B" comes before "a".
        Arrays.sort(groups);
        String group;
        for (int i = 0; i<groups.length; i++)
        {
            group = groups[i];
            out.print(repeat(' ', 3));//$NON-NLS-1$
            // The group name is passed through XmlUtil.xmlSafe before being placed in the
            // attribute; scenario, counter and facet names below get the same treatment.
            out.println("<jazz:CounterGroup name=\""+XmlUtil.xmlSafe(group)+"\">");//$NON-NLS-1$//$NON-NLS-2$    
            IScenarioCounter[] scenarioCounters = counters.getScenarioCountersByGroup(group);
            // One NameFacetMap per group holds that group's scenario counters; the scenarios,
            // names, facets and counters used below all come from it.
            NameFacetMap nameFacetMap = new NameFacetMap(scenarioCounters);
            
            String[] scenarios = nameFacetMap.getScenarios();
            for (String scenario : scenarios)
            {
                out.print(repeat(' ', 6));//$NON-NLS-1$
                out.println("<jazz:Scenario name=\""+XmlUtil.xmlSafe(scenario)+"\">");//$NON-NLS-1$//$NON-NLS-2$    

                String[] names = nameFacetMap.getNames(scenario);
                for (String name : names)
                {
                    out.print(repeat(' ', 9));//$NON-NLS-1$
                    out.println("<jazz:Counter name=\""+XmlUtil.xmlSafe(name)+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                    // Facets are taken for the whole group rather than per scenario or name, so
                    // every Counter element has the same list of Facet children.
                    String[] facets = nameFacetMap.getFacets();
                    for (String facet : facets)
                    {
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.println("<jazz:Facet name=\""+XmlUtil.xmlSafe(facet)+"\">");//$NON-NLS-1$//$NON-NLS-2$    

                        // Scenario-specific lookup; null means this scenario has no counter for
                        // this name and facet.
                        ICounter counter = nameFacetMap.getCounter(scenario, name, facet);
                        if (counter == null)
                        {
                            // The placeholder's kind follows the facet, so a missing counter still
                            // yields the elements its facet's kind prints; for a scalar facet
                            // these are the Value, Maximum and Minimum elements of a new
                            // ScalarCounterImpl.
                            counter = getNewCounter(facet, nameFacetMap);
                        }
                        // The integral test comes before the plain range test, so a counter that
                        // satisfies both takes the integral branch; that branch writes six
                        // elements: count, average, maximum, minimum, standard deviation and
                        // total.
                        if (counter instanceof IIntegralRangeCounter)
                        {
                            IIntegralRangeCounter irc = getIntegralRangeCounter(counter);
                            
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_COUNT+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            // PrintWriter.print writes the number via String.valueOf, without the
                            // grouping, rounding or padding used in the HTML output.
                            out.print(irc.getCount());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_AVERAGE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getAverage());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                        
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getMax());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getMin());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_DEVIATION+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getStdDev());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_TOTAL+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getTotal());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                        
                        }
                        else if (counter instanceof IRangeCounter)
                        {
                            // Same six elements as the integral branch, read through
                            // IRangeCounter.
                            IRangeCounter irc = getRangeCounter(counter);
                            
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_COUNT+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getCount());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_AVERAGE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getAverage());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                        
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getMax());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getMin());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_DEVIATION+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getStdDev());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_TOTAL+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(irc.getTotal());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                        
                        }                        
                        else if (counter instanceof IScalarCounter)
                        {
                            // Scalar counters write only three elements: value, maximum and
                            // minimum.
                            IScalarCounter isc = getScalarCounter(counter);
                            
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_VALUE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(isc.getValue());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(isc.getMax());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                    
                            out.print(repeat(' ', 15));//$NON-NLS-1$
                            out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                            out.print(isc.getMin());
                            out.println("</jazz:FacetElement>");//$NON-NLS-1$
                        
                        }                        
                        // The Facet element is closed whatever the counter's kind; a counter
                        // matching none of the three tests leaves it with no children.
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.println("</jazz:Facet>");//$NON-NLS-1$    
                    }
                    
                    out.print(repeat(' ', 9));//$NON-NLS-1$
                    out.println("</jazz:Counter>");//$NON-NLS-1$    
                }
                
                out.print(repeat(' ', 6));//$NON-NLS-1$
                out.println("</jazz:Scenario>");//$NON-NLS-1$    
            }


            // Second pass over the group: names looked up without a scenario, written directly
            // under CounterGroup at six spaces of indent instead of inside a Scenario element.
            String[] names = nameFacetMap.getNames();
            for (String name : names)
            {
                out.print(repeat(' ', 6));//$NON-NLS-1$
                out.println("<jazz:Counter name=\""+XmlUtil.xmlSafe(name)+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                String[] facets = nameFacetMap.getFacets();
                for (String facet : facets)
                {
                    out.print(repeat(' ', 9));//$NON-NLS-1$
                    out.println("<jazz:Facet name=\""+XmlUtil.xmlSafe(facet)+"\">");//$NON-NLS-1$//$NON-NLS-2$    

                    // Lookup without a scenario; null again gets a placeholder of the facet's
                    // kind.
                    ICounter counter = nameFacetMap.getCounter(name, facet);
                    if (counter == null)
                    {
                        counter = getNewCounter(facet, nameFacetMap);
                    }
                    // Same three-way dispatch as the scenario pass, only indented three spaces
                    // less.
                    if (counter instanceof IIntegralRangeCounter)
                    {
                        IIntegralRangeCounter irc = getIntegralRangeCounter(counter);
                        
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_COUNT+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getCount());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_AVERAGE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getAverage());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                    
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getMax());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getMin());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_DEVIATION+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getStdDev());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_TOTAL+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getTotal());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                    
                    }
                    else if (counter instanceof IRangeCounter)
                    {
                        IRangeCounter irc = getRangeCounter(counter);
                        
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_COUNT+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getCount());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_AVERAGE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getAverage());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                    
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getMax());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getMin());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_DEVIATION+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getStdDev());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_TOTAL+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(irc.getTotal());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                    
                    }                        
                    else if (counter instanceof IScalarCounter)
                    {
                        IScalarCounter isc = getScalarCounter(counter);
                        
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_VALUE+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(isc.getValue());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$            

                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MAXIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(isc.getMax());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                                                                
                        out.print(repeat(' ', 12));//$NON-NLS-1$
                        out.print("<jazz:FacetElement name=\""+HEADER_MINIMUM+"\">");//$NON-NLS-1$//$NON-NLS-2$    
                        out.print(isc.getMin());
                        out.println("</jazz:FacetElement>");//$NON-NLS-1$
                    
                    }                        
                    out.print(repeat(' ', 9));//$NON-NLS-1$
                    out.println("</jazz:Facet>");//$NON-NLS-1$    
                }
                
                out.print(repeat(' ', 6));//$NON-NLS-1$
                out.println("</jazz:Counter>");//$NON-NLS-1$    
            }
            
            out.print(repeat(' ', 3));//$NON-NLS-1$
            out.println("</jazz:CounterGroup>");//$NON-NLS-1$    
        }
        // The root element is closed after all groups; with no groups the document is just the
        // declaration and an empty root.
        out.println("</jazz:Counters>");//$NON-NLS-1$    
    }

    /**
     * Writes an HTML page with one heading and table per group in sorted order. Each table has two
     * header rows, then per sorted scenario a row for each of its names followed by a totals row,
     * then rows for the names looked up without a scenario under a "*" cell and a final totals
     * row. Totals for every block are accumulated in the totals array while the data rows are
     * written, so a totals row must come after its block's rows.
     */
    protected void generateHtmlCountersTable(ICounterService counters, PrintWriter out)
    {
        String HEADER_VALUE = Messages.getClientString("_NoId.CounterContentService.ValueAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_TOTAL = Messages.getClientString("_NoId.CounterContentService.TotalAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_TOTALS = Messages.getClientString("_NoId.CounterContentService.TotalsHeader");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_DEVIATION = Messages.getClientString("_NoId.CounterContentService.StandardDeviationAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_MINIMUM = Messages.getClientString("_NoId.CounterContentService.MinimumAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_MAXIMUM = Messages.getClientString("_NoId.CounterContentService.MaximumAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_AVERAGE = Messages.getClientString("_NoId.CounterContentService.AverageAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_COUNT = Messages.getClientString("_NoId.CounterContentService.CountAbv");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_COUNTER = Messages.getClientString("_NoId.CounterContentService.CounterHeader");//$NON-NLS-1$//$NON-NLS-2$
        String HEADER_SCENARIO = Messages.getClientString("_NoId.CounterContentService.ScenarioHeader");//$NON-NLS-1$//$NON-NLS-2$

        out.println("<html>");//$NON-NLS-1$    
        out.println("<head>");//$NON-NLS-1$    
        // The runtime class name is used, so a subclass's name appears in the title.
        out.println("<title>" + getClass().getName() + "</title>");//$NON-NLS-1$//$NON-NLS-2$    
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");//$NON-NLS-1$
        out.println("<style type='text/css'>");//$NON-NLS-1$
        // The stylesheet text loaded in activate is inserted verbatim.
        out.println(cssContent);
        out.println("</style>");//$NON-NLS-1$
        out.println("</head>");//$NON-NLS-1$    
        out.println("<body>\n");//$NON-NLS-1$    
        String[] groups = counters.getGroups();
        Arrays.sort(groups);
        for (int i = 0; i<groups.length; i++)
        {
            String group = groups[i];
            IScenarioCounter[] scenarioCounters = counters.getScenarioCountersByGroup(group);
            NameFacetMap nameFacetMap = new NameFacetMap(scenarioCounters);
            String[] names = nameFacetMap.getNames();
            String[] facets = nameFacetMap.getFacets();
            String[] scenarios = nameFacetMap.getScenarios();
            // Scenarios are sorted here, in the HTML output only; iScenario indexes this sorted
            // array, and the totals slot for a scenario follows that index.
            Arrays.sort(scenarios);
            
            out.println("<h1>" + group + "</h1>");//$NON-NLS-1$//$NON-NLS-2$
            out.println();
            // The class suffix is the group's position in sorted order, so the third group gets
            // table-2.
            out.println("<table class='table-" + i + "' frame='border' rules='all' cellpadding='5'>");//$NON-NLS-1$//$NON-NLS-2$
            out.println();
            out.println("   <tr>");//$NON-NLS-1$
            // One empty cell spans the scenario and counter-name columns of the rows below.
            out.println("      <td colspan=2 >&nbsp;</td>");
            for (int f = 0; f<facets.length; f++)
            {
                out.println("      <td class='header spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                // The span equals the number of data columns for the facet: 3 for a scalar (value,
                // max, min), 6 otherwise. A spacer cell precedes each facet's block in every row,
                // so the columns line up.
                int span = 3;
                if (!isScalar(facets[f], nameFacetMap))
                    span = 6;
                out.println(String.format("      <td class='header' colspan='%d'>" + "%s" + END_TAG_TD,span, facets[f]));//$NON-NLS-1$                                                                       //$NON-NLS-2$    
            }
            out.println("   </tr>");//$NON-NLS-1$
            out.println();
            out.println("   <tr>");//$NON-NLS-1$

            // The {0} placeholder in each cell template is filled with the localized label by
            // NLS.bind.
            out.println(NLS.bind("      <td class=''header''>" + "{0}" + END_TAG_TD, HEADER_SCENARIO));//$NON-NLS-1$
            out.println(NLS.bind("      <td class=''header''>" + "{0}" + END_TAG_TD, HEADER_COUNTER));//$NON-NLS-1$

            for (int f = 0; f<facets.length; f++)
            {
                out.println("      <td class='header spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                // Column headings follow the same kind test as the span above, so their number
                // matches the span for each facet.
                if (!isScalar(facets[f], nameFacetMap))
                {
                    out.println("      <td class='header right headercell-count'  >" + HEADER_COUNT + END_TAG_TD);//$NON-NLS-1$      
                    out.println("      <td class='header right headercell-average'>" + HEADER_AVERAGE + END_TAG_TD);//$NON-NLS-1$      
                    out.println("      <td class='header right headercell-max'    >" + HEADER_MAXIMUM + END_TAG_TD);//$NON-NLS-1$
                    out.println("      <td class='header right headercell-min'    >" + HEADER_MINIMUM + END_TAG_TD);//$NON-NLS-1$
                    out.println("      <td class='header right headercell-stddev' >" + HEADER_DEVIATION + END_TAG_TD);//$NON-NLS-1$      
                    out.println("      <td class='header right headercell-total'  >" + HEADER_TOTAL + END_TAG_TD);//$NON-NLS-1$      
                }
                else
                {
                    out.println("      <td class='header right headercell-value'  >" + HEADER_VALUE + END_TAG_TD);//$NON-NLS-1$      
                    out.println("      <td class='header right headercell-max'    >" + HEADER_MAXIMUM + END_TAG_TD);//$NON-NLS-1$
                    out.println("      <td class='header right headercell-min'    >" + HEADER_MINIMUM + END_TAG_TD);//$NON-NLS-1$
                }
            }
            out.println("   </tr>");//$NON-NLS-1$
            out.println();

            // Index of the extra totals slot used for the rows looked up without a scenario;
            // scenario slots occupy 0 to scenarios.length - 1.
            int iTotal = scenarios.length;
            // Indexed as totals[slot][facet][k]. For range kinds, k holds 0 the summed count, 1
            // the sum of average times count, 2 the maximum, 3 the minimum, 4 the summed standard
            // deviations and 5 the summed totals; scalar facets use only 0 the summed value, 1 the
            // maximum and 2 the minimum. Java zero-fills the new array, so maxima start from 0.
            double[][][] totals = new double[iTotal+1][facets.length][6];

            // Ok, now let's generate rows for the scenarios...
            for (int iScenario = 0; iScenario<scenarios.length; iScenario++)
            {
                String scenario = scenarios[iScenario];
                // Only the names that have counters in this scenario, so scenarios can have
                // different row counts.
                String[] snames = nameFacetMap.getNames(scenario);
                out.println("   <tr>");//$NON-NLS-1$
                for (int iname = 0; iname<snames.length; iname++)
                {
                    String sname = snames[iname];

                    out.println("   <tr>");//$NON-NLS-1$
                    if (iname == 0)
                    {
                        // Written only on a scenario's first name row; rowspan is the name count
                        // plus one, so the cell also covers the totals row. For two names the
                        // rowspan is 3.
                        out.println("      <td rowspan=" + (snames.length+1) + " class='header'>" + scenarios[iScenario] + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                    }
                    out.println("      <td class='header'>" + sname + END_TAG_TD);//$NON-NLS-1$

                    for (int f = 0; f<facets.length; f++)
                    {
                        out.println("      <td class='spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$

                        String facet = facets[f];

                        // Same scenario-specific lookup as in the XML output; a missing counter
                        // again gets a placeholder of the facet's kind.
                        ICounter counter = nameFacetMap.getCounter(scenarios[iScenario], sname, facet);
                        if (counter == null)
                        {
                            counter = getNewCounter(facet, nameFacetMap);
                        }
                        if (counter instanceof IIntegralRangeCounter)
                        {
                            IIntegralRangeCounter irc = getIntegralRangeCounter(counter);
                            // The overload is picked by the static type IIntegralRangeCounter, so
                            // counts here get grouping, for example "1,234"; in the range branch
                            // the same count prints as "1234".
                            out.println("      <td class='right cell-count'  >" + getCount(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][0] += irc.getCount();      

                            out.println("      <td class='right cell-average'>" + getAverage(irc) + END_TAG_TD); //$NON-NLS-1$
                            // Stores average times count so that the totals row can divide by the
                            // summed count and get an average weighted by count.
                            totals[iScenario][f][1] += (irc.getAverage()*irc.getCount());

                            out.println("      <td class='right cell-max'    >" + getMax(irc) + END_TAG_TD); //$NON-NLS-1$
                            // Because the slot starts at 0, a maximum below zero never replaces
                            // it.
                            totals[iScenario][f][2] = Math.max(totals[iScenario][f][2], irc.getMax());

                            out.println("      <td class='right cell-min'    >" + getMin(irc) + END_TAG_TD); //$NON-NLS-1$
                            // The first counter row's minimum is stored as it is and later ones go
                            // through Math.min.
                            totals[iScenario][f][3] = iname == 0 ? irc.getMin() : Math.min(totals[iScenario][f][3], irc.getMin());

                            out.println("      <td class='right cell-stddev' >" + getStdDev(irc) + END_TAG_TD); //$NON-NLS-1$
                            // Standard deviations are summed, but the totals rows print a blank
                            // cell in their place.
                            totals[iScenario][f][4] += irc.getStdDev();

                            out.println("      <td class='right cell-total'  >" + getTotal(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][5] += irc.getTotal();
                        }
                        else if (counter instanceof IRangeCounter)
                        {
                            IRangeCounter irc = getRangeCounter(counter);
                            out.println("      <td class='right cell-count'  >" + getCount(irc) + END_TAG_TD); //$NON-NLS-1$
                            // Same accumulation into slots 0 to 5 as the integral branch, but the
                            // cells use the decimal "####.###" formatting of the IRangeCounter
                            // overloads.
                            totals[iScenario][f][0] += irc.getCount();      

                            out.println("      <td class='right cell-average'>" + getAverage(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][1] += irc.getAverage()*irc.getCount();

                            out.println("      <td class='right cell-max'    >" + getMax(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][2] = Math.max(totals[iScenario][f][2], irc.getMax());

                            out.println("      <td class='right cell-min'    >" + getMin(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][3] = iname == 0 ? irc.getMin() : Math.min(totals[iScenario][f][3], irc.getMin());

                            out.println("      <td class='right cell-stddev' >" + getStdDev(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][4] += irc.getStdDev();

                            out.println("      <td class='right cell-total'  >" + getTotal(irc) + END_TAG_TD); //$NON-NLS-1$
                            totals[iScenario][f][5] += irc.getTotal();
                        }
                        else if (counter instanceof IScalarCounter)
                        {
                            IScalarCounter isc = getScalarCounter(counter);
                            out.println("      <td class='right cell-value'  >" + isc.getValue() + END_TAG_TD); //$NON-NLS-1$
                            // For scalars, slot 0 sums values, slot 1 keeps the maximum and slot 2
                            // the minimum, so positions differ from the range layout.
                            totals[iScenario][f][0] += isc.getValue();      

                            out.println("      <td class='right cell-max'    >" + isc.getMax() + END_TAG_TD);//$NON-NLS-1$
                            totals[iScenario][f][1] = Math.max(totals[iScenario][f][1], isc.getMax());

                            out.println("      <td class='right cell-min'    >" + isc.getMin() + END_TAG_TD);//$NON-NLS-1$
                            // As for range counters, the first name row stores its minimum
                            // unchanged and later rows take Math.min.
                            totals[iScenario][f][2] = iname == 0 ? isc.getMin() : Math.min(totals[iScenario][f][2], isc.getMin());
                        }
                    }
                    out.println("   </tr>");//$NON-NLS-1$
                    out.println();
                }
                // Now let's do the totals stuff.
                out.println("   <tr>");//$NON-NLS-1$
                out.println(NLS.bind("      <td class=''header''>" + "{0}" + END_TAG_TD, HEADER_TOTALS));//$NON-NLS-1$
                for (int f = 0; f<facets.length; f++)
                {
                    out.println("      <td class='header spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                    String facet = facets[f];
                    // Every call returns a copy of the cached instance for the pattern.
                    DecimalFormat df = getDecimalFormat();
                    // The totals row's formatting follows the facet's sampled kind: integral
                    // facets get rounded, grouped whole numbers; other non-scalar facets get the
                    // "####.###" pattern; scalar facets get three cells.
                    if (isIntegralRange(facet, nameFacetMap))
                    {
                        // Weighted average: counters with count 2 and average 10 and count 3 and
                        // average 20 leave slot 1 at 20 + 60 = 80 and slot 0 at 5, giving 16. A
                        // count of 0 yields 0 instead of dividing, since 0.0 / 0.0 would give NaN.
                        double avg = totals[iScenario][f][0] == 0 ? 0 : totals[iScenario][f][1] / totals[iScenario][f][0];
                        out.println("      <td class='header right headercell-count'  >" + formatInteger(totals[iScenario][f][0]) + END_TAG_TD); //$NON-NLS-1$      
                        // formatInteger(double) rounds first, so an average of 16.4 prints as
                        // "16".
                        out.println("      <td class='header right headercell-average'>" + formatInteger(avg) + END_TAG_TD); //$NON-NLS-1$
                        out.println("      <td class='header right headercell-max'    >" + formatInteger(totals[iScenario][f][2]) + END_TAG_TD); //$NON-NLS-1$            
                        out.println("      <td class='header right headercell-min'    >" + formatInteger(totals[iScenario][f][3]) + END_TAG_TD); //$NON-NLS-1$      
                        // The stddev column of a totals row is left blank even though slot 4 holds
                        // a sum.
                        out.println("      <td class='header right headercell-stddev' >" + "&nbsp;" + END_TAG_TD); //$NON-NLS-1$
                        out.println("      <td class='header right headercell-total'  >" + formatInteger(totals[iScenario][f][5]) + END_TAG_TD); //$NON-NLS-1$
                    }
                    else if (!isScalar(facet, nameFacetMap))
                    {
                        double avg = totals[iScenario][f][0] == 0 ? 0 : totals[iScenario][f][1] / totals[iScenario][f][0];
                        // The pattern has no grouping and at most three fraction digits, so 1234.5
                        // prints as "1234.5" and 3.14159 as "3.142".
                        out.println("      <td class='header right headercell-count'  >" + right(df.format(totals[iScenario][f][0])) + END_TAG_TD); //$NON-NLS-1$      
                        out.println("      <td class='header right headercell-average'>" + right(df.format(avg)) + END_TAG_TD); //$NON-NLS-1$
                        out.println("      <td class='header right headercell-max'    >" + right(df.format(totals[iScenario][f][2])) + END_TAG_TD); //$NON-NLS-1$            
                        out.println("      <td class='header right headercell-min'    >" + right(df.format(totals[iScenario][f][3])) + END_TAG_TD); //$NON-NLS-1$      
                        out.println("      <td class='header right headercell-stddev' >" + "&nbsp;" + END_TAG_TD); //$NON-NLS-1$
                        out.println("      <td class='header right headercell-total'  >" + right(df.format(totals[iScenario][f][5])) + END_TAG_TD); //$NON-NLS-1$
                    }
                    else
                    {
                        // Scalar totals: slot 0 sums the values, slot 1 is the largest maximum and
                        // slot 2 the smallest minimum.
                        out.println("      <td class='header right headercell-value'>" + right(df.format(totals[iScenario][f][0])) + END_TAG_TD); //$NON-NLS-1$
                        out.println("      <td class='header right headercell-max'    >" + right(df.format(totals[iScenario][f][1])) + END_TAG_TD); //$NON-NLS-1$            
                        out.println("      <td class='header right headercell-min'    >" + right(df.format(totals[iScenario][f][2])) + END_TAG_TD); //$NON-NLS-1$
                    }
                }
                out.println("   </tr>");//$NON-NLS-1$
                out.println();
            }

            // Ok, now let's generate remaining rows.
            for (int iname = 0; iname<names.length; iname++)
            {
                String name = names[iname];

                out.println("   <tr>");//$NON-NLS-1$
                if (iname == 0)
                {
                    // The "*" cell stands in the scenario column and spans all these name rows
                    // plus the final totals row.
                    out.println("      <td rowspan=" + (names.length + 1) + " class='header'>" + "*" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                }
                out.println("      <td class='header'>" + name + END_TAG_TD);//$NON-NLS-1$

                for (int f = 0; f<facets.length; f++)
                {
                    out.println("      <td class='spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$

                    String facet = facets[f];

                    // Lookup without a scenario, the same call the XML writer uses in its second
                    // pass.
                    ICounter counter = nameFacetMap.getCounter(name, facet);
                    if (counter == null)
                    {
                        counter = getNewCounter(facet, nameFacetMap);
                    }
                    if (counter instanceof IIntegralRangeCounter)
                    {
                        IIntegralRangeCounter irc = getIntegralRangeCounter(counter);
                        out.println("      <td class='right cell-count'  >" + getCount(irc) + END_TAG_TD); //$NON-NLS-1$
                        // Slot iTotal collects these rows only, so the final totals row does not
                        // include the scenario blocks above it.
                        totals[iTotal][f][0] += irc.getCount();      

                        out.println("      <td class='right cell-average'>" + getAverage(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][1] += (irc.getAverage() * irc.getCount());

                        out.println("      <td class='right cell-max'    >" + getMax(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][2] = Math.max(totals[iTotal][f][2], irc.getMax());

                        out.println("      <td class='right cell-min'    >" + getMin(irc) + END_TAG_TD); //$NON-NLS-1$
                        // iname counts the rows of this block, so the first row again stores its
                        // minimum unchanged.
                        totals[iTotal][f][3] = iname == 0 ? irc.getMin() : Math.min(totals[iTotal][f][3], irc.getMin());

                        out.println("      <td class='right cell-stddev' >" + getStdDev(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][4] += irc.getStdDev();

                        out.println("      <td class='right cell-total'  >" + getTotal(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][5] += irc.getTotal();
                    }
                    else if (counter instanceof IRangeCounter)
                    {
                        IRangeCounter irc = getRangeCounter(counter);
                        out.println("      <td class='right cell-count'  >" + getCount(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][0] += irc.getCount();      

                        out.println("      <td class='right cell-average'>" + getAverage(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][1] += irc.getAverage() * irc.getCount();

                        out.println("      <td class='right cell-max'    >" + getMax(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][2] = Math.max(totals[iTotal][f][2], irc.getMax());

                        out.println("      <td class='right cell-min'    >" + getMin(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][3] = iname == 0 ? irc.getMin() : Math.min(totals[iTotal][f][3], irc.getMin());

                        out.println("      <td class='right cell-stddev' >" + getStdDev(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][4] += irc.getStdDev();

                        out.println("      <td class='right cell-total'  >" + getTotal(irc) + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][5] += irc.getTotal();
                    }
                    else if (counter instanceof IScalarCounter)
                    {
                        IScalarCounter isc = getScalarCounter(counter);
                        out.println("      <td class='right cell-value'  >" + isc.getValue() + END_TAG_TD); //$NON-NLS-1$
                        totals[iTotal][f][0] += isc.getValue();      

                        out.println("      <td class='right cell-max'    >" + isc.getMax() + END_TAG_TD);//$NON-NLS-1$
                        totals[iTotal][f][1] = Math.max(totals[iTotal][f][1], isc.getMax());

                        out.println("      <td class='right cell-min'    >" + isc.getMin() + END_TAG_TD);//$NON-NLS-1$
                        totals[iTotal][f][2] = iname == 0 ? isc.getMin() : Math.min(totals[iTotal][f][2], isc.getMin());
                    }
                }
                out.println("   </tr>");//$NON-NLS-1$
                out.println();
            }

            // Totals.
            out.println("   <tr>");//$NON-NLS-1$
            // Final totals row for the "*" block, read from slot iTotal with the same layout as
            // the scenario totals rows.
            out.println(NLS.bind("      <td class=''header''>" + "{0}" + END_TAG_TD, HEADER_TOTALS));//$NON-NLS-1$
            for (int f = 0; f<facets.length; f++)
            {
                out.println("      <td class='header spacer'>" + "&nbsp;" + END_TAG_TD);//$NON-NLS-1$//$NON-NLS-2$
                String facet = facets[f];
                nameFacetMap.getCounter(names[0], facet);
                DecimalFormat df = getDecimalFormat();
                if (isIntegralRange(facet, nameFacetMap))
                {
                    // Same weighted average as in the scenario totals, with 0 when the summed
                    // count is 0.
                    double avg = totals[iTotal][f][0] == 0 ? 0 : totals[iTotal][f][1] / totals[iTotal][f][0];
                    out.println("      <td class='header right headercell-count'  >" + formatInteger(totals[iTotal][f][0]) + END_TAG_TD); //$NON-NLS-1$      
                    out.println("      <td class='header right headercell-average'>" + formatInteger(avg) + END_TAG_TD); //$NON-NLS-1$
                    out.println("      <td class='header right headercell-max'    >" + formatInteger(totals[iTotal][f][2]) + END_TAG_TD); //$NON-NLS-1$            
                    out.println("      <td class='header right headercell-min'    >" + formatInteger(totals[iTotal][f][3]) + END_TAG_TD); //$NON-NLS-1$      
                    out.println("      <td class='header right headercell-stddev' >" + "&nbsp;" + END_TAG_TD); //$NON-NLS-1$
                    out.println("      <td class='header right headercell-total'  >" + formatInteger(totals[iTotal][f][5]) + END_TAG_TD); //$NON-NLS-1$
                }
                else if (!isScalar(facet, nameFacetMap))
                {
                    double avg = totals[iTotal][f][0] == 0 ? 0 : totals[iTotal][f][1] / totals[iTotal][f][0];
                    out.println("      <td class='header right headercell-count'  >" + right(df.format(totals[iTotal][f][0])) + END_TAG_TD); //$NON-NLS-1$      
                    out.println("      <td class='header right headercell-average'>" + right(df.format(avg)) + END_TAG_TD); //$NON-NLS-1$
                    out.println("      <td class='header right headercell-max'    >" + right(df.format(totals[iTotal][f][2])) + END_TAG_TD); //$NON-NLS-1$            
                    out.println("      <td class='header right headercell-min'    >" + right(df.format(totals[iTotal][f][3])) + END_TAG_TD); //$NON-NLS-1$      
                    out.println("      <td class='header right headercell-stddev' >" + "&nbsp;" + END_TAG_TD); //$NON-NLS-1$
                    out.println("      <td class='header right headercell-total'  >" + right(df.format(totals[iTotal][f][5])) + END_TAG_TD); //$NON-NLS-1$
                }
                else
                {
                    out.println("      <td class='header right headercell-value'>" + right(df.format(totals[iTotal][f][0])) + END_TAG_TD); //$NON-NLS-1$
                    out.println("      <td class='header right headercell-max'    >" + right(df.format(totals[iTotal][f][1])) + END_TAG_TD); //$NON-NLS-1$            
                    out.println("      <td class='header right headercell-min'    >" + right(df.format(totals[iTotal][f][2])) + END_TAG_TD); //$NON-NLS-1$
                }
            }
            out.println("   </tr>");//$NON-NLS-1$
            out.println();
            // Each group's table is closed before the next group's heading is written.
            out.println("</table>");//$NON-NLS-1$
            out.println();
        }

        out.println("</body>");//$NON-NLS-1$

        out.println("</html>");//$NON-NLS-1$

    }

    /**
     * Creates an empty counter of the kind used by the given facet.
     */
    private ICounter getNewCounter(String facet, NameFacetMap nameFacetMap)
    {
        // The scalar test runs first, then the integral one, then the range one, and each test
        // samples the facet the same way; when none answers true, for instance when no name has a
        // counter for the facet, an empty range counter is returned. Each call returns a new
        // placeholder instance, so the writers' rows never share one.
        if (isScalar(facet, nameFacetMap))
        {
            return getScalarCounter(null);
        }
        if (isIntegralRange(facet, nameFacetMap))
        {
            return getIntegralRangeCounter(null);
        }
        if (isRange(facet, nameFacetMap))
        {
            return getRangeCounter(null);
        }
        return getRangeCounter(null);
    }


    /**
     * The only pattern used is "####.###". Its formatter is created on first request inside the
     * lock and then kept in the static map, and the clone is made from it after the lock is
     * released, so callers format without holding the lock.
     */
    private DecimalFormat getDecimalFormat()
    {
        String s = "####.###";//$NON-NLS-1$
        DecimalFormat result;
        synchronized (DecimalFormatMap)
        {
            result = DecimalFormatMap.get(s);
            if (result == null)
            {
                result = new DecimalFormat(s);
                DecimalFormatMap.put(s, result);
            }
        }
        return (DecimalFormat) result.clone();
    }

    /**
     * Plain Long.toString without grouping, padded by right(); a count of 1234 becomes "1234"
     * preceded by 26 spaces.
     */
    private String getCount(IRangeCounter counter)
    {
        long value = counter.getCount();
        String s = Long.toString(value);
        return right(s);
    }

    /**
     * Formats the average with the "####.###" pattern, so 3.14159 becomes "3.142", then pads it to
     * ValueWidth.
     */
    private String getAverage(IRangeCounter counter)
    {
        String s;
        DecimalFormat df = getDecimalFormat();
        s = df.format(counter.getAverage());
        return right(s);
    }

    /**
     * Same "####.###" formatting and padding as getAverage, applied to the maximum.
     */
    private String getMax(IRangeCounter counter)
    {
        String s;
        DecimalFormat df = getDecimalFormat();
        s = df.format(counter.getMax());
        return right(s);
    }

    /**
     * Same formatting and padding, applied to the minimum.
     */
    private String getMin(IRangeCounter counter)
    {
        String s;
        DecimalFormat df = getDecimalFormat();
        s = df.format(counter.getMin());
        return right(s);
    }

    /**
     * Same formatting and padding, applied to the standard deviation.
     */
    private String getStdDev(IRangeCounter counter)
    {
        String s;
        DecimalFormat df = getDecimalFormat();
        s = df.format(counter.getStdDev());
        return right(s);
    }

    /**
     * Same formatting as the other range getters; this one is protected, so a subclass may change
     * how totals are shown.
     */
    protected String getTotal(IRangeCounter counter)
    {
        String s;
        DecimalFormat df = getDecimalFormat();
        s = df.format(counter.getTotal());
        return right(s);
    }

    /**
     * The integral overloads read long values and format them with the thread's grouped formatter,
     * so 1234567 becomes "1,234,567" before padding.
     */
    private String getCount(IIntegralRangeCounter counter)
    {
        long value = counter.getCount();
        return formatInteger(value);
    }

    private String getAverage(IIntegralRangeCounter counter)
    {
        long value = counter.getAverage();
        return formatInteger(value);
    }

    private String getMax(IIntegralRangeCounter counter)
    {
        long value = counter.getMax();
        return formatInteger(value);
    }

    private String getMin(IIntegralRangeCounter counter)
    {
        long value = counter.getMin();
        return formatInteger(value);
    }

    private String getStdDev(IIntegralRangeCounter counter)
    {
        long value = counter.getStdDev();
        return formatInteger(value);
    }

    /**
     * Protected like the range version of getTotal, so it too can be overridden.
     */
    protected String getTotal(IIntegralRangeCounter counter)
    {
        long value = counter.getTotal();
        return formatInteger(value);
    }

    /**
     * Uses the calling thread's own "#,###" formatter, so no lock is needed, and pads the result
     * with right().
     */
    private String formatInteger(long value)
    {
        DecimalFormat df = integralDecimalFormat.get();
        String s = df.format(value);
        return right(s);
    }

    /**
     * Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2, before the long
     * overload formats the value.
     */
    private String formatInteger(double value)
    {
        long value2 = Math.round(value);
        return formatInteger(value2);
    }

    /**
     * Assumes no multi line text.
     */
    private String right(String s)
    {
        // Inserts spaces at the front one at a time until the length reaches ValueWidth; "3.142"
        // gains 25 spaces.
        StringBuffer sb = new StringBuffer(s);

        while (sb.length() < ValueWidth)//$NON-NLS-1$
        {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }
    
    /**
     * Escapes text for HTML. The ampersand is replaced first so that the ampersands of the
     * entities added afterwards are not escaped again; "a<b" becomes "a&lt;b". With full set,
     * double quotes, apostrophes and slashes are escaped too, so "x/y" becomes "x&#x2F;y".
     * replaceAll takes a regular expression, but none of these characters has a special meaning
     * there.
     */
    protected String encode(String value, boolean full) {
        value = value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        if (full) {
            value = value.replaceAll("\"", "&quot;").replaceAll("'", "&#x27;").replaceAll("/", "&#x2F;");
        }
        return value;
    };
}
