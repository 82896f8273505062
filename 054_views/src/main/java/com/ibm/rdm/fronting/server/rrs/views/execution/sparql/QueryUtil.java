/*
 * Runs SPARQL queries and turns their answers into QueryResults, where each Result row holds
 * bindings keyed by variable name. A query can go over HTTP to the JFS query URL built from
 * Config, or run locally against a Jena Model; both paths parse with ARQ syntax. The remaining
 * helpers rewrite query text line by line, such as numbering lines, stripping numbers or leading
 * blanks, dropping FILTER lines and widening SELECT lines, or write debug dumps. All members are
 * static, and the logger is the only shared state.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class QueryUtil {
	
	private static Log logger = LogFactory.getLog(QueryUtil.class);
	private static final boolean PREVALIDATE = false; 
	
	/**
	 * Built once, when the class loads, from the prefix block that ViewNs supplies.
	 */
	public static final String PREFIX = ViewNs.getPrefixBlock();
	
	/**
	 * Runs a SPARQL query against a JFS.
	 * @param context
	 * @param sparql
	 * @param baselineUrl
	 * @param setContext whether the owning context is added to the query URL
	 */
	public static QueryResults runQueryAgainstJfs(IInternalHttpServiceExecutionContext context, String sparql, String baselineUrl, boolean setContext)  {
		
		IHttpClientWrapperService httpClient = null;
		HttpResponse jfsResponse = null;
		QueryResults results;
		try
		{
			
			prevalidate(sparql);
			
			httpClient = context.getService(IHttpClientWrapperService.class);
			
			// Each parameter is joined with '&', so the URL returned by Config is expected to
			// already carry a query part; ARQ syntax matches the syntax used to parse queries
			// locally.
			String queryURL = Config.getInstance().getJFSQueryUrl(context, baselineUrl);
			queryURL = queryURL + "&syntax=ARQ";
			queryURL = queryURL + "&size=" + 1000000;
			if (setContext) {
				// Leave out if blank
				String project = context.getJfsOwningContext();
				if (project != null && !project.equals("")) {
					queryURL = queryURL + "&context=" + project;
				}
			}
			
            
			jfsResponse = httpClient.query(queryURL, sparql, context.getRequest());
			
			// The header is copied to the outgoing response before the status is checked, so error
			// responses forward it too.
			Header lastModifiedHeader = jfsResponse.getFirstHeader("X-Last-Modified-XSD");
			if (lastModifiedHeader != null) {
				context.getResponse().setHeader(lastModifiedHeader);
			}
			
			StatusLine statusLine = jfsResponse.getStatusLine();
			// Only 200 and 206 count as success; any other status throws, and the catch below
			// rewraps it, so callers get a RuntimeException whose cause is the
			// UnexpectedResponseException for 401 or the message exception for other codes.
			if(statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					throw new UnexpectedResponseException(jfsResponse);
				} else {
					InputStream input = jfsResponse.getEntity().getContent();
					// The body is decoded with the platform default charset, and the message ends
					// with the SPARQL numbered by addLineNumbers so reported line positions can be
					// matched.
					String body = new String(StreamUtil.toBytes(input));
					String msg = Messages.QueryUtil_1 + statusLine + ": " + body + Messages.QueryUtil_3 + addLineNumbers(sparql);
					throw new RuntimeException(msg);	
				}
			}
			
			InputStream input = jfsResponse.getEntity().getContent();
			
			QueryResultsParser qrp = new QueryResultsParser(input);
			QueryResults queryResults = qrp.getQueryResults();
			// If the parser yields nothing, an empty result list is substituted, so callers get a
			// non-null list.
			if (queryResults == null) {
				queryResults = new QueryResults();
				queryResults.setResults(new ArrayList<Result>());	
			}
			// A 206 reply marks the results as partial and is not treated as an error.
			queryResults.setPartialResult(statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT);
			
			results = queryResults;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			// The response is released only when both the client and the response were obtained; a
			// failure while releasing is printed rather than thrown, so it cannot replace the
			// result or an exception already in flight.
			try {
				if (jfsResponse != null) {
					if (httpClient != null) {
						httpClient.finalizeResponse(jfsResponse);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return results;
		
	}
	
	/**
	 * Parses the text, executes it as a SELECT on the model and copies each solution into a
	 * Result. Parse errors are thrown before any execution exists to close, and the execution is
	 * closed in finally on every later path.
	 */
	public static QueryResults runQueryAgainstModel(Model model, String queryString) {
		
		if (logger.isDebugEnabled()) logger.debug(addLineNumbers(queryString));
		
		prevalidate(queryString);
		
		Query query = QueryFactory.create(queryString, Syntax.syntaxARQ);
		QueryExecution qe = null;
		try
		{
			qe = QueryExecutionFactory.create(query, model);
			QueryExecutionFactory.create(query, model);
			
			ResultSet rs = qe.execSelect();
			
			QueryResults qr = new QueryResults();
			
			List<Result> results = new ArrayList<Result>();
			
			while (rs.hasNext()) {
				
				Result result = new Result();
				
				QuerySolution res = rs.next();
				
				// Bindings are added through the map that getBindingsMap returns rather than set
				// on the Result.
				Map<String, Binding> bm = result.getBindingsMap();
				
				for (Iterator<String> varIt=res.varNames(); varIt.hasNext();) {
					String resVar = varIt.next();
					bm.put(resVar, nodeToBinding(resVar, res.get(resVar)));
				}
				
				results.add(result);
				
			}
			
			qr.setResults(results);
			
			dumpResults(qr);
			
			return qr;
			
		}
		finally
		{
			if (qe != null) {
				qe.close();
			}
		}
		
	}
	
	// Pre-validation is disabled
	private static void prevalidate(String queryString) {
	}
	
	/**
	 * The whole report is built as one message and only when debug logging is on; a null results
	 * object or list logs the alternative message instead of a count.
	 */
	public static void dumpResults(QueryResults results) {
		
		if (logger.isDebugEnabled())
		{

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(Messages.QueryUtil_7);
			if (results != null && results.getResults() != null) {
				sb.append(results.getResults().size()+Messages.QueryUtil_9);		
				for (Result result : results.getResults()) {
					sb.append(String.valueOf(result.getBindings()));
					sb.append("\n");
				}
			} else {
				sb.append(Messages.QueryUtil_8);			
			}
			sb.append(Messages.QueryUtil_11);
		
			logger.debug(sb.toString());
			
		}
		
	}
	
	/**
	 * Literals keep their datatype URI only when typed, and their content is the text of the Java
	 * value Jena parsed, not the lexical form. URI resources keep their URI, and any other node,
	 * such as a blank node, throws.
	 */
	private static Binding nodeToBinding(String name, RDFNode value) {

		Binding binding = new Binding();
		binding.setName(name);
		
		if (value.isLiteral()) {
			
			Literal literal = new Literal();
			Node node = value.asNode();
			RDFDatatype datatype = node.getLiteral().getDatatype();
			if (datatype!=null) {
			    literal.setDatatype(datatype.getURI());
			}
			// String.valueOf(Object) makes a null literal value come out as "null" instead of failing.
			literal.setContent(String.valueOf(node.getLiteralValue()));
			binding.setLiteral(literal);
			binding.setBindingType(Binding.BINDING_TYPE.LITERAL);
			
		} else if (value.isURIResource()) {
			
			binding.setUri(value.asNode().getURI());
            binding.setBindingType(Binding.BINDING_TYPE.URI);
			
		} else {
			
			throw new RuntimeException(Messages.QueryUtil_12);
			
		}
		
		return binding;
		
	}
	
	/**
	 * Add line numbers so that error messages can make sense :)
	 */
	public static String addLineNumbers(String sparql) {
		
		// For example, "SELECT ?a\nWHERE {}" becomes "1: SELECT ?a\n2: WHERE {}\n"; every line,
		// the last included, ends with a newline, and trailing empty lines are dropped by split.
		String[] lines = sparql.split("\n");
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<lines.length; i++) {
			
			sb.append((i+1)+": "+lines[i]+"\n");
			
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Clear out line numbers (if any).
	 */
	public static String removeLineNumbers(String sparql) {
		
		// Carriage returns are folded into plain newlines first because '.' does not match '\r',
		// so a line ending in '\r' would fail the full-line match and keep its number.
		sparql = sparql.replaceAll("\n\r", "\n");
		sparql = sparql.replaceAll("\r\n", "\n");
		Pattern lineNumPattern = Pattern.compile("^(\\d+):(.*)$"); //$NON-NLS-1$
		
		String[] lines = sparql.split("\n"); //$NON-NLS-1$
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<lines.length; i++) {
			
			String line = lines[i];
			
			Matcher m = lineNumPattern.matcher(line);
			if (m.matches()) {
				// Everything after the colon is kept, so "12: SELECT ?a" becomes " SELECT ?a" with
				// its leading space; any line that starts with digits and a colon is stripped,
				// whether it came from addLineNumbers or not.
				line = m.group(2);
			}
			
			sb.append(line);
			sb.append("\n"); //$NON-NLS-1$
			
		}
		
		return sb.toString();
		
	}
	
    public static String removeSpace(String sparql) {
        sparql = sparql.replaceAll("\n\r", "\n");
        sparql = sparql.replaceAll("\r\n", "\n");
        Pattern nbsp = Pattern.compile("^([\\s\\u00a0]+)(.*)$"); //$NON-NLS-1$

        String[] lines = sparql.split("\n"); //$NON-NLS-1$

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {

            String line = lines[i];

            Matcher m = nbsp.matcher(line);
            if (m.matches()) {
                line = m.group(2);
            }

            sb.append(line);
            sb.append("\n"); //$NON-NLS-1$

        }

        return sb.toString();

    }
	
	/**
	 * Serialises the whole model into memory as abbreviated RDF/XML, only when debug logging is
	 * on.
	 */
	public static void dumpAsRdfXml(Model model) {
		
		if (logger.isDebugEnabled())
		{
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			model.write(bos, "RDF/XML-ABBREV");  //$NON-NLS-1$
			logger.debug(bos.toString());
			
		}
		
	}
	
	public static void dumpStatements(Model model) {
		if (logger.isDebugEnabled())
		{
			StmtIterator statementIterator = model.listStatements();
			while(statementIterator.hasNext()) {
				Statement statement = statementIterator.next();
				logger.debug("statement = "+statement); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Any line containing "FILTER" (case-sensitive) is dropped whole, including any other pattern
	 * text on that line, while continuation lines of a filter spanning several lines are kept.
	 */
	public static final String removeFilters(String s) {
		
		String[]    lines = s.split("\n");
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<lines.length; i++) {
			
			String line = lines[i];
			
			if (!line.contains("FILTER")) {
			    
			    sb.append(line+"\n");
			    
			}
			
		}
		
		return sb.toString();
		
	}

    /**
     * Every line that contains "SELECT" gets the vars appended, including subquery selects; for
     * example "SELECT ?a" with "?b" becomes "SELECT ?a ?b".
     */
    public static final String addSelectVars(String s, String vars) {
        
        String[]    lines = s.split("\n");
        StringBuilder sb = new StringBuilder();
        
        for (int i=0; i<lines.length; i++) {
            
            String line = lines[i];
            
            if (line.contains("SELECT")) {
                
                line = line+" "+vars;
                
            }
            
            sb.append(line+"\n");
            
        }
        
        return sb.toString();
        
    }
    
}
