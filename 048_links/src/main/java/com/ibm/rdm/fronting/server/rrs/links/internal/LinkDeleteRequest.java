/*
 * Deletes a link while recording what was deleted. It first GETs the link from the repository and
 * reads its subject, object and predicate. It then runs the inherited delete, fires a LinkDeleted
 * event on HTTP 200, and writes a REMOVED change-log entry. The read comes before super.execute()
 * so the link's details are captured before the delete is forwarded.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkDeleted;
import com.ibm.rdm.fronting.server.core.internal.HttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class LinkDeleteRequest extends RRSDeleteRequest{

	protected LinkDeleteRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext serviceExecutionContext, IInternalDomainService domainService ) {
		return new LinkDeleteRequest(serviceExecutionContext, domainService);
	}

	/**
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.internal.request.AbstractRRSMethodRequest#execute()
	 */
    protected void execute() throws Exception {
        HttpRequest request = ((IInternalHttpServiceExecutionContext)context).getRequest();
        
        String requestURI = RequestUtils.getRequestURI(request);
        
        // link details

		String locationFrom = "";
		String locationTo = "";
		// This stays empty if the timestamp lookup throws ParseException, which is swallowed
		// below.
		String timeStamp = "";
		String linkType = "";
       
        // Read the link information from the repository before deleting it
        // Strip out any If- headers that could cause a 304
        List<Header> cacheConditionalHeaders = new ArrayList<Header>();
        // The headers are gathered into a list before removal because the same Header objects must
        // be added back for the forwarded DELETE.
        cacheConditionalHeaders.addAll(Arrays.asList(request.getHeaders("If-None-Match")));
        cacheConditionalHeaders.addAll(Arrays.asList(request.getHeaders("If-Match")));
        cacheConditionalHeaders.addAll(Arrays.asList(request.getHeaders("If-Modified-Since")));
        cacheConditionalHeaders.addAll(Arrays.asList(request.getHeaders("If-Unmodified-Since")));
        for (Header header : cacheConditionalHeaders) {
            request.removeHeader(header);
        }
        HttpClientWrapperService httpClient = (HttpClientWrapperService)context.getService(IHttpClientWrapperService.class);
        // The GET uses the incoming request and its URI, so the repository returns this link's own
        // RDF.
        HttpResponse internalResponse = httpClient.getResource(requestURI, request);
        // add the If- headers back
        for (Header header : cacheConditionalHeaders) {
            // Putting the headers back lets the DELETE still honour the client's preconditions,
            // such as If-Match.
            request.addHeader(header);
        }

        // get the details out of the repository response and parse
        // it into a model
        Model createdLinkModel = RRS30.createModel();
        try
        {
        	// requestURI is also the base URI, so relative references in the body resolve against
        	// the link, and getResource(requestURI) then finds the link node.
        	createdLinkModel.read(internalResponse.getEntity().getContent(), requestURI, null);
			Resource linkResource = createdLinkModel.getResource(requestURI);
			
			Statement prop = linkResource.getProperty(RDF.subject);
			// If a property is absent, getProperty returns null and the call on it throws; that
			// falls into the catch below.
			locationFrom = prop.getResource().getURI();
			
			prop = linkResource.getProperty(RDF.object);
			locationTo = prop.getResource().getURI();
			
			prop = linkResource.getProperty(RDF.predicate);
			linkType = prop.getResource().getURI();
		}
        catch (Exception e)
        {
        	// Every failure in the block becomes the same 400 error and the cause is dropped; this
        	// includes a response with no entity, unparsable RDF, and a missing or literal
        	// subject, object or predicate.
        	throw RRSException.newBadRequestException(LinkService20Messages.Invalid_Rdf_Xml);
        }
        
        try
        {
        	timeStamp = PubUtils.getInstance().getCurrentTimestamp();
        }
        catch (ParseException e) {}
        
        // get the project context
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		String projectUrl = projectContext.getOwningContextUrl();
        
    	// The inherited request forwards the DELETE and sets frontingServerResponse, which the
    	// steps below read.
    	super.execute();

        // Dispatch a LinkDeleted event once the delete has succeeded
        if (frontingServerResponse.getStatusLine().getStatusCode() == 200) {
            // Only status 200 triggers the event; any other code, including other 2xx codes, skips
            // it.
            LinkDeleted linkDeletedEvent = new LinkDeleted( locationFrom, locationTo, projectUrl, timeStamp );
            ChangeEventDispatcher.processAsyncEvent(linkDeletedEvent);
        }
    	ChangeSet changeSet = null;
    	
        // build the change log model
        IChangeLogGenerator changeLogGenerator = new LinkChangeLogGenerator((IInternalHttpServiceExecutionContext)context, frontingServerResponse, locationFrom, locationTo, linkType, ChangeEntry.ChangeType.REMOVED);
        // The change log is written whatever the delete's status code was, with a null change set.
        ChangeLogGeneratorCommand.create((IInternalHttpServiceExecutionContext)context, new LinksService20Internal(), changeLogGenerator, changeSet).call();
    	
    }
	


}
