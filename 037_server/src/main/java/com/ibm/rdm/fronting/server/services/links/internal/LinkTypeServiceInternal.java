package com.ibm.rdm.fronting.server.services.links.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.Map;

/**
 * Internal service for link types; only GET with an aggregateFormat parameter is handled here, and
 * everything else goes to the base class.
 */
public class LinkTypeServiceInternal extends InternalDomainServiceBase {
  
  public static final String FRONTING_LINK_TYPES_FRAGMENT = "/linkTypes";

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {
		
		// get the request URI
		String requestURI = RequestUtils.getRequestURI(internalServiceExecContext.getRequest());
		// build the query parameters map
		Map<String, String> queryParamsMap = RequestUtils.buildQueryParamsMap(requestURI);
	
		// handle different types of requests
		if (queryParamsMap.containsKey("aggregateFormat")) {
			// get aggregate format
			String aggregateFormat = queryParamsMap.get("aggregateFormat");
			
			// baseline param if defined
			String baselineUri = null;
			// Without a baseline parameter, baselineUri stays null and the query runs against the
			// default.
			if (queryParamsMap.containsKey("baseline")) {
				baselineUri = queryParamsMap.get("baseline");
				
			}
			
			// this is a get all link types request
			queryAllLinkTypes(internalServiceExecContext, aggregateFormat, baselineUri);
		
		} else {
			// Requests without aggregateFormat fall through to the base class, for example a GET
			// of a single link type.
			super.doGetInternal(internalServiceExecContext);
		}
		
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext domainServiceExecContext)
			throws Exception {
		super.doHeadInternal(domainServiceExecContext);
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext domainServiceExecContext)
			throws Exception {
		super.doPostInternal(domainServiceExecContext);
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext domainServiceExecContext)
			throws Exception {
		super.doPutInternal(domainServiceExecContext);
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext domainServiceExecContext)
			throws Exception {
		super.doDeleteInternal(domainServiceExecContext);
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.LinkTypes;
	}

	/**
	 * Query all link types.  Based on the aggregateFormat, the query will either describe
	 * each link type or return a subset of the link type info in a (summary) tabular format.
	 *  
	 * @param internalServiceExecContext
	 * @param aggregateFormat the format of the aggregate of linkTypes
	 * @param baselineUri the baseline URI if one is specified; null if default
	 * @throws Exception
	 */
	private void queryAllLinkTypes(IInternalHttpServiceExecutionContext internalServiceExecContext, 
			String aggregateFormat, String baselineUri) throws Exception {
		
		// Any aggregateFormat other than "summary" or "describe" runs no query and writes no
		// response here.
		if ("summary".equals(aggregateFormat)) {
			// Only link types that have a title and a description appear in the summary rows.
			String queryString = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
								 "PREFIX rrm: <http://www.ibm.com/xmlns/rrm/1.0/>\n"+
								 "PREFIX dc: <http://purl.org/dc/terms/>\n\n"+
								 "SELECT ?uri ?title ?desc\n"+
								 "WHERE { ?uri rdf:type rrm:LinkType; dc:title ?title; dc:description ?desc }";
			
			// execute the query
			super.doQueryInternal(internalServiceExecContext, queryString, baselineUri);
			
		} else if ("describe".equals(aggregateFormat)) {
			String queryString = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
								 "PREFIX rrm: <http://www.ibm.com/xmlns/rrm/1.0/>\n\n"+
								 "DESCRIBE ?uri\n"+
								 "WHERE { ?uri rdf:type rrm:LinkType }";
			
			// execute the query
			super.doQueryInternal(internalServiceExecContext, queryString, baselineUri);
		}
	}

  /**
   * Both link services return true here.
   */
  @Override
  public boolean requiresLicenseCheck() {
    return true;
  }
	
}
