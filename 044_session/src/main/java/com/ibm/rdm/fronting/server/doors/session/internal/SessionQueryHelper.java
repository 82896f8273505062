/*
 * Lists every stored session whose state literal is not CLOSED and returns them as an XML
 * document. getAllUnclosedSessions runs the fixed SPARQL query through QueryServiceUtil and passes
 * the results to sessionQueryToString, which writes one Session element per result row inside a
 * SessionList root. A failing query is logged and turned into null, so the caller then gets an
 * empty SessionList instead of an exception. The public name constants serve both as SPARQL
 * variable names and as the binding names read back from each row.
 */
package com.ibm.rdm.fronting.server.doors.session.internal;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionQueryHelper {
	private static Log logger = LogFactory.getLog(SessionQueryHelper.class);
	/**
	 * Each name is both a variable in queryString and the key passed to getBindingByName, so
	 * renaming one changes both the query and the lookup.
	 */
	public static final String RESOURCE_URI_NAME = "resource";
	public static final String SESSION_ID_NAME = "sessionid";
	public static final String CREATED_NAME = "created";
	public static final String MODIFIED_NAME = "modified";
	public static final String HOSTNAME_NAME = "hostname";
	public static final String USER_ID_NAME ="userid";
	public static final String STATE_NAME ="state";
	public static final String CLOSED_TIME_NAME ="closedtime";

	/**
	 * Every triple pattern is required and none is OPTIONAL, so a session missing any of the seven
	 * properties is left out of the results, and each returned row binds all eight variables. The
	 * FILTER compares against the literal CLOSED, which is the text SessionRecord.getRdfXml writes
	 * for State.CLOSED, so OPEN and EXPIRED sessions pass.
	 */
	private static final String queryString =
		"PREFIX doors:  <" + DoorsRdfConstants.DOORS.getNamespace() +">\n" +
		"PREFIX rdf:    <" + DoorsRdfConstants.RDF.getNamespace() +">\n" +
		"PREFIX dcterm: <" + DoorsRdfConstants.DublinCore.getNamespace() +">\n" +
		"SELECT DISTINCT ?"+RESOURCE_URI_NAME + "?"+SESSION_ID_NAME + "?"+CREATED_NAME + "?"+MODIFIED_NAME + "?" + HOSTNAME_NAME + "?" + USER_ID_NAME + "?" + STATE_NAME + "?" + CLOSED_TIME_NAME + "\n"+
		"WHERE {\n"+
			"?"+RESOURCE_URI_NAME + " rdf:type doors:"+DoorsRdfConstants.DOORS.SESSION.getShortTerm()+".\n"+
			"?"+RESOURCE_URI_NAME + " dcterm:"+DoorsRdfConstants.DublinCore.CREATED.getShortTerm()+" ?"+CREATED_NAME+".\n"+
			"?"+RESOURCE_URI_NAME + " dcterm:"+DoorsRdfConstants.DublinCore.MODIFIED.getShortTerm()+" ?"+MODIFIED_NAME+".\n"+
			"?"+RESOURCE_URI_NAME + " doors:"+DoorsRdfConstants.DOORS.SESSIONID.getShortTerm()+" ?"+SESSION_ID_NAME + ".\n" +
			"?"+RESOURCE_URI_NAME + " doors:"+DoorsRdfConstants.DOORS.HOSTNAME.getShortTerm()+" ?"+HOSTNAME_NAME + ".\n" +
			"?"+RESOURCE_URI_NAME + " doors:"+DoorsRdfConstants.DOORS.USERID.getShortTerm()+" ?"+USER_ID_NAME + ".\n" +
			"?"+RESOURCE_URI_NAME + " doors:"+DoorsRdfConstants.DOORS.SESSION_STATE.getShortTerm()+" ?"+STATE_NAME + ".\n" +
			"?"+RESOURCE_URI_NAME + " doors:"+DoorsRdfConstants.DOORS.CLOSED_TIME.getShortTerm()+" ?"+CLOSED_TIME_NAME + ".\n" +
			"FILTER ( !(?"+STATE_NAME +" = \"CLOSED\" ) )." +
		"}";
	
	/**
	 * Root and child element names of the document built by sessionQueryToString.
	 */
	private static final String SESSION_LIST_ELEMENT="SessionList";
	private static final String SESSION_ELEMENT = "Session";

	
	/**
	 * The result is a complete document even when the query fails, because executeSessionQuery
	 * returns null and sessionQueryToString treats null as having no rows.
	 */
	public static String getAllUnclosedSessions(IInternalHttpServiceExecutionContext context) throws Exception {
        QueryResults qr = executeSessionQuery(context, queryString);
        return sessionQueryToString(qr);
	}


    private static QueryResults executeSessionQuery(IInternalHttpServiceExecutionContext context, String queryString) throws Exception {
        try {
        return QueryServiceUtil.querySparql(queryString, context, true);
        }catch (Exception e) {
        	// Only the exception's string form goes to the log, not its stack trace; the null
        	// returned below is how failure reaches sessionQueryToString.
        	logger.error(Messages.getString("SessionQueryHelper.FailureExecutingSessionQuery") + e); //$NON-NLS-1$
        }
        return null;
    }

	
    private static String sessionQueryToString(QueryResults qr) throws Exception{
        //walk the list of results, each result becomes one Session element
        StringBuilder sb = new StringBuilder();
        // The declaration and root are written unconditionally, so a null or empty result still
        // yields a complete, empty SessionList.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<"+SESSION_LIST_ELEMENT + ">");

        if(qr != null){
            List<Result> results = qr.getResults();
            for (Result r : results) {   

            	Binding id = r.getBindingByName(RESOURCE_URI_NAME); 
            	Binding sessionid = r.getBindingByName(SESSION_ID_NAME);
            	Binding createdOn = r.getBindingByName(CREATED_NAME);
            	Binding modifiedOn = r.getBindingByName(MODIFIED_NAME);
            	Binding hostname = r.getBindingByName(HOSTNAME_NAME);
            	Binding userID = r.getBindingByName(USER_ID_NAME);
            	Binding state = r.getBindingByName(STATE_NAME);
            	Binding closedOn = r.getBindingByName(CLOSED_TIME_NAME);

                // Attributes come in a fixed order: uri, sessionid, createdon, modifiedon,
                // hostname, userid, state, closedon. The uri is the resource binding's URI and the
                // rest are literal contents, each escaped so that a quote or ampersand cannot end
                // an attribute early. A record that was never closed stores closed time -1, so its
                // element ends with closedon="-1" />.
                sb.append("<"+SESSION_ELEMENT + " uri=\"").append(escapeXml(id.getUri())).
                    append("\" sessionid=\"").append(escapeXml(sessionid.getLiteral().getContent())).
                    append("\" createdon=\"").append(escapeXml(createdOn.getLiteral().getContent())).
                    append("\" modifiedon=\"").append(escapeXml(modifiedOn.getLiteral().getContent())).
                    append("\" hostname=\"").append(escapeXml(hostname.getLiteral().getContent())).
                    append("\" userid=\"").append(escapeXml(userID.getLiteral().getContent())).
                    append("\" state=\"").append(escapeXml(state.getLiteral().getContent())).
                    append("\" closedon=\"").append(escapeXml(closedOn.getLiteral().getContent())).
                    append("\" />\n");
            }
        }
        sb.append("</"+SESSION_LIST_ELEMENT + ">");

        return sb.toString();
    }

    /**
     * String.valueOf writes a null value as the text "null" instead of failing. For example, a&"b
     * becomes a&amp;&quot;b.
     */
    private static String escapeXml(Object value) {
        // Five characters become entities and every other character is copied as is.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    

}
