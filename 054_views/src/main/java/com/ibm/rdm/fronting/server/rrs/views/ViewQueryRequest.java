/*
 * Builds and runs a SPARQL SELECT that lists stored views, optionally narrowed by creator, scope
 * and resource context taken from the request. validate reads the query parameters, resolves or
 * checks them and stores them in fields. execute then uses those fields to assemble the query
 * text, so validate has to run first. The create factory refuses OSLC requests by returning null,
 * and isQueryRequest tells callers whether a "query" parameter is present.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ViewQueryRequest extends RRSHttpCommandBase {
    
    // used to specify the query text.
    public static final String QUERY_PARAM = "query";   //$NON-NLS-1$

    private static final String CREATOR_PARAM = "creator"; //$NON-NLS-1$
    private static final String SCOPE_PARAM = "scope"; //$NON-NLS-1$
    private static final String CURRENT_USER = "USER"; //$NON-NLS-1$

    private static final String DC = XmlNamespaces.DcTerms.getPrefix();
    private static final String NAV = XmlNamespaces.RRMNavigation.getPrefix();
    private static final String RDF = XmlNamespaces.Rdf.getPrefix();
    
    /**
     * Creator, scope and resourceContext are each null when the request does not supply them;
     * execute adds a filter only for the ones that are set.
     */
    private String creator;
    private String scope;
    private String resourceContext;
    
    protected ViewQueryRequest(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService) {
        super(context, domainService);
    }

    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
            IInternalDomainService domainService) {
    	
        boolean oslc = OslcViewExecutionRequest.hasValidOslcHeader(context);
		if( oslc ) {
			//GET for views is not currently supported for oslc so we force a null command here
			return null;
		}
        return new ViewQueryRequest(context, domainService);
    }
    
    @Override
    protected void validate() throws Exception {
        
        Map<String, String> params = 
            RequestUtils.buildQueryParamsMap( RequestUtils.getRequestURI( httpContext.getRequest()));
        
        // The literal "USER" is replaced by the current user's identifier from
        // IProjectAreaService. Any other value must parse as a java.net.URL and pass isSafeIri, so
        // "bob" fails URL parsing and gets a bad request.
        creator = params.get(CREATOR_PARAM);
        if( creator != null) {
            if( CURRENT_USER.equals(creator)) {
                IProjectAreaService svc =
                	context.getService(IProjectAreaService.class);
                creator = svc.getCurrentUser(httpContext);
            } else {
                try {
                    new URL(creator);
                    if (!isSafeIri(creator)) {
                        throw new MalformedURLException(creator);
                    }
                } catch( Exception e) {
                    throw RRSException.newBadRequestException(Messages.ViewQueryRequest_4+creator);
                }
            }
        }
        scope = params.get(SCOPE_PARAM);
        // The scope must be a value Scope.fromValue recognises; an unknown value makes the request
        // a bad request rather than an empty result.
        if (scope != null && Scope.fromValue(scope) == null) {
            throw RRSException.newBadRequestException(Messages.ViewQueryRequest_5 + scope );
        }
        resourceContext = RequestUtils.getResourceContext(httpContext.getRequest());
        if (resourceContext != null && !isSafeIri(resourceContext)) {
            throw RRSException.newBadRequestException("Invalid resource context: " + resourceContext); //$NON-NLS-1$
        }
    }
    
    // rejects characters that could break out of a SPARQL <IRI> reference
    private static boolean isSafeIri(String iri) {
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void execute() throws Exception {

    	StringBuilder sparql = new StringBuilder();
    	sparql.append( ViewNs.getPrefixBlock() );
                
        sparql.append("SELECT ?url ?created ?creator ?modified ?modifier ?title ?description ?scope ?etag\n"); //$NON-NLS-1$
        sparql.append("WHERE {\n");
        
        // do we want to specify the resouce type? perhaps not
        sparql.append("  ?url "+RDF+":type <"+View.VIEW_TYPE +"> .\n");
    	if (creator != null) {
    		sparql.append("  ?url "+DC+":creator <"+creator+"> .\n");
    	}
    	// An empty resource context adds no filter, which has the same effect as having none.
    	if (resourceContext != null && resourceContext.length() > 0) {
    	    sparql.append("  ?url jfs:resourceContext <"+resourceContext+"> .\n");   //$NON-NLS-1$
    	}
    	if (scope != null) {
    		sparql.append("  ?url "+NAV+":scope \""+scope+"\" .\n");
    	}
        // These triple patterns are required, so a view that lacks any of these properties is left
        // out of the results.
        sparql.append("  ?url "+DC+":created ?created .\n");
        sparql.append("  ?url "+DC+":creator ?creator .\n");
        sparql.append("  ?url "+DC+":modified ?modified .\n");
        sparql.append("  ?url "+DC+":title ?title .\n");
        sparql.append("  ?url "+DC+":description ?description .\n");
        sparql.append("  ?url "+NAV+":scope ?scope . \n");
        sparql.append("  ?url "+XmlNamespaces.Jfs.getPrefix() + ":etag ?etag . \n");
        // Only the modifier is optional, so views that have never been modified still appear, with
        // ?modifier unbound.
        sparql.append("OPTIONAL {\n");
        sparql.append("  ?url "+DC+":modifier ?modifier .\n");
        sparql.append("}\n");
        sparql.append("}\n");
        // DESC(?url) breaks ties between views that share a modification time, which keeps the
        // order stable from one call to the next.
        sparql.append("ORDER BY DESC(?modified) DESC(?url)\n");
    
        String query = sparql.toString();
        
        // The query result is produced by the JFS services for this domain service; the boolean
        // argument is passed to runQuery unchanged.
        httpContext.getJFSServices( domainService).runQuery(query, true);
    }
    
    public static boolean isQueryRequest(IInternalHttpServiceExecutionContext context) {
        Map<String, String[]> params = 
            RequestUtils.getParameterMap( context.getRequest() );
        
        // Any value, including an empty one, counts as a query request, because only the presence
        // of the parameter is checked.
        if( params.get(QUERY_PARAM) != null) {
           return true;
        }
        return false;
    }
    
}
