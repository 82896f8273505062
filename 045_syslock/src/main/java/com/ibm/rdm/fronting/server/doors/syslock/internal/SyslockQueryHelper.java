/*
 * Builds SPARQL queries that find syslock resources, runs them through
 * QueryServiceUtil.querySparql and renders the bound resource URIs as a SyslockList XML fragment.
 * One query matches every subject that has a syslock-entry property. The other matches syslocks
 * whose entry record carries a given session ID, built as fixed prefix, escaped ID, then fixed
 * suffix. A failed query is logged and becomes null, which the renderer turns into an empty list.
 */
package com.ibm.rdm.fronting.server.doors.syslock.internal;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslockQueryHelper {

    private static Log logger = LogFactory.getLog( SyslockQueryHelper.class );
    
    /**
     * Both SELECT clauses and the binding lookup in syslockQueryResultsToString use this variable
     * name, so all three must change together.
     */
    private static final String RESOURCE_RESULT_IN_QUERY = "resource";
    
  /**
   * SELECT has no DISTINCT, so a resource with three syslock-entry triples yields three rows and
   * three Syslock elements.
   */
  private static String getAllSyslocksQueryString = new StringBuilder()
    .append("PREFIX doors:  <")
    .append(DoorsRdfConstants.DOORS.getNamespace())
    .append(">\n")
    .append("PREFIX rdf:    <")
    .append(DoorsRdfConstants.RDF.getNamespace())
    .append(">\n")
    .append("PREFIX dcterm: <")
    .append(DoorsRdfConstants.DublinCore.getNamespace())
    .append(">\n")                
    .append("SELECT ")
    .append("?")
    .append(RESOURCE_RESULT_IN_QUERY)
    .append(" \n")
    .append("WHERE {\n")
    .append("?")
    .append(RESOURCE_RESULT_IN_QUERY)
    .append(" doors:")
    .append(DoorsRdfConstants.DOORS.SYSLOCKENTRY.getShortTerm())
    .append(" ?anything.\n")
    .append("}")
    .toString();
  
  /**
   * Ends inside an open double-quoted literal; getLocksForSession appends the session ID and then
   * the suffix, which closes the quote, the triple and the WHERE block.
   */
  private static String getSessionSyslocksQueryPrefix = new StringBuilder()
    .append("PREFIX doors:  <")
    .append(DoorsRdfConstants.DOORS.getNamespace())
    .append(">\n")
    .append("PREFIX rdf:    <")
    .append(DoorsRdfConstants.RDF.getNamespace())
    .append(">\n")
    .append("PREFIX dcterm: <")
    .append(DoorsRdfConstants.DublinCore.getNamespace())
    .append(">\n")                
    .append("SELECT ")
    .append("?")
    .append(RESOURCE_RESULT_IN_QUERY)
    .append(" \n")
    .append("WHERE {\n")
    .append("?")
    .append(RESOURCE_RESULT_IN_QUERY)
    .append(" rdf:type doors:")
    .append(DoorsRdfConstants.DOORS.SYSLOCK.getShortTerm())
    .append(";\n")
    .append(" doors:")
    .append(DoorsRdfConstants.DOORS.SYSLOCKENTRY.getShortTerm())
    .append(" ?record.\n")
    .append("?record doors:")
    .append(DoorsRdfConstants.DOORS.SESSIONID.getShortTerm())   
   // the prefix ends here, the sessionID goes after it
    .append(" \"")
    .toString();
  
  private static String getSessionSyslocksQuerySuffix = "\" .\n}";
  
  private static final String SYSLOCK_LIST_ELEMENT = "SyslockList"; //$NON-NLS-1$
  private static final String SYSLOCK_ELEMENT = "Syslock"; //$NON-NLS-1$

  
  public static String getAllLocks(IInternalHttpServiceExecutionContext context) throws Exception {
    QueryResults results = executeSyslockQuery(context, getAllSyslocksQueryString);
    return syslockQueryResultsToString(results);
  }
  
  public static String getLocksForSessionAsString(IInternalHttpServiceExecutionContext context, String sessionID) throws Exception {
    
    QueryResults results = getLocksForSession(context, sessionID);
    return syslockQueryResultsToString(results);
  }
  
  public static QueryResults getLocksForSession(IInternalHttpServiceExecutionContext context, String sessionID) throws Exception {
    
      // For session ID abc"1 the tail of the query becomes ?record doors:<session term> "abc\"1" .
      // } so the quote cannot end the literal early.
      StringBuffer buf = new StringBuffer();
      buf.append(getSessionSyslocksQueryPrefix);
      buf.append(escapeSparqlLiteral(sessionID));
      buf.append(getSessionSyslocksQuerySuffix);
      
      String queryString = buf.toString();
      
      return executeSyslockQuery(context, queryString);   
      
  }

  // escapes a value for use inside a double-quoted SPARQL string literal
  private static String escapeSparqlLiteral(String value) {
      // String.valueOf turns a null session ID into the text null, which is then queried as a
      // literal instead of throwing. Backslashes are replaced first so the backslashes added by
      // the later replacements are not doubled again.
      return String.valueOf(value)
          .replace("\\", "\\\\")
          .replace("\"", "\\\"")
          .replace("\n", "\\n")
          .replace("\r", "\\r");
  }

  /**
   * Any exception from the query service is caught and logged here, so callers never see it; they
   * get null instead.
   */
  private static QueryResults executeSyslockQuery(
    IInternalHttpServiceExecutionContext context, String queryString) throws Exception {
    
    try{        
      return QueryServiceUtil.querySparql(queryString, context, true);
      
    }
    catch(Exception e) {
        logger.error(new StringBuilder()
            .append(Messages.getString("SyslockQueryHelper.FailureExecutingSysLockQuery"))
            .append(e)
            .toString());
    }
    // Reached only when the query threw; getLocksForSession hands this null on to its own callers
    // unchanged.
    return null;
  }
  /**
   * Two rows bound to u1 and u2 give <SyslockList><Syslock uri="u1" />\n<Syslock uri="u2"
   * />\n</SyslockList>, and null results give <SyslockList></SyslockList>.
   */
  private static String syslockQueryResultsToString(QueryResults queryResults) throws Exception {
      StringBuilder sb = new StringBuilder();

      // create begin tag for SyslockList
      sb.append( "<" ).append( SYSLOCK_LIST_ELEMENT ).append( ">"); //$NON-NLS-1$ //$NON-NLS-2$

      if (queryResults != null) {
          List<Result> results = queryResults.getResults();

          for (Result res : results) {
              // Both queries bind resource in a required pattern, so every returned row carries
              // this binding.
              Binding uriBinding = res.getBindingByName(RESOURCE_RESULT_IN_QUERY);
              sb.append( "<" ) //$NON-NLS-1$
                  .append( SYSLOCK_ELEMENT )
                  .append( " uri=\"" ) //$NON-NLS-1$
                  .append( uriBinding.getUri() )
                  .append( "\" />\n" ); //$NON-NLS-1$
          }
      }
      // create end tag for SyslockList
      sb.append( "</" ).append( SYSLOCK_LIST_ELEMENT ).append( ">" ); //$NON-NLS-1$ //$NON-NLS-2$
      
      return sb.toString();
    }

  
}
