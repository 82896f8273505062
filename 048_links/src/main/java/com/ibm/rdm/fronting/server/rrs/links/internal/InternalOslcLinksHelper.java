/*
 * Lets other server code create and delete links in one call each. Each create method derives the
 * links service URL from the configured front-side URL, hands it to a fresh LinkModelBuilder, and
 * builds and runs a CreateBasicLinkCommand at once. Deletion runs a DeleteLinkCommand for a given
 * link URL. The last method only builds a POST command and leaves running it to the caller.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.rrs.links.oslc.CreateBasicLinkCommand;
import com.ibm.rdm.fronting.server.rrs.links.oslc.DeleteLinkCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.links.IInternalLinksHelper;
import com.ibm.rdm.fronting.server.services.links.IInternalOslcLinksHelper;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.Map;

public class InternalOslcLinksHelper implements IInternalOslcLinksHelper, IInternalLinksHelper {

	IInternalServiceProvider serviceProvider;

	public InternalOslcLinksHelper( IInternalServiceProvider serviceProvider ) {
		this.serviceProvider = serviceProvider;
	}

	@Override
	public void createLink( IInternalHttpServiceExecutionContext context,
			String sourceUrl, String destUrl, String linkDefUrl )
					throws Exception {
		IConfig config = context.getService( IConfig.class );
		// The result has the form "<front-side URL>/<links service name>"; LinkModelBuilder
		// appends a trailing "/" if needed and then a placeholder link name.
		String serviceUrl = 
				config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();		
		IRRSServiceCommand cmd = CreateBasicLinkCommand.create( context, 
				new LinksService20Internal(), 
				new LinkModelBuilder(serviceUrl),
				sourceUrl, destUrl, null, linkDefUrl, null, null);
		cmd.call();		
	}

	@Override
	public void createLink(IInternalHttpServiceExecutionContext context, String sourceUrl,
			String destUrl, String linkDefUrl, Map<String, String> attrValuesMap)
			throws Exception {
		
		IConfig config = context.getService( IConfig.class );
		String serviceUrl = 
				config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();
				// The builder stores this map and falls back to it whenever a build call passes
				// null attributes.
				IRRSServiceCommand cmd = CreateBasicLinkCommand.create( context, 
						new LinksService20Internal(), 
				new LinkModelBuilder(serviceUrl, attrValuesMap),
				sourceUrl, destUrl, null, linkDefUrl, null, null);
		cmd.call();		
	}


	
	
	@Override
	public void deleteLink(IInternalHttpServiceExecutionContext context,
			String linkUrl) throws Exception {
		// Unlike creation, deletion needs no service URL; the command takes the link URL as given.
		IRRSServiceCommand cmd = DeleteLinkCommand.create(context, new LinksService20Internal(), linkUrl);
		cmd.call();
	}

	@Override
	public void createLink(IInternalHttpServiceExecutionContext context,
			String sourceUrl, String destUrl, String linkDefUrl, String subjectElementId, String subjectElementLabel) throws Exception {
		IConfig config = context.getService( IConfig.class );
		String serviceUrl = 
				config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();		
		LinkModelBuilder linkModelBuilder = new LinkModelBuilder(serviceUrl);
		// This matches the three-URL create but also passes the drop-zone element id and label,
		// which the builder adds to the link only when they are non-null.
		IRRSServiceCommand cmd = CreateBasicLinkCommand.create( context, 
				new LinksService20Internal(), 
				linkModelBuilder,
				sourceUrl, destUrl, null, linkDefUrl, subjectElementId, subjectElementLabel);
		cmd.call();			
	}


	public IBatchableCommand getLinkCreationCommand( IInternalHttpServiceExecutionContext context) {
		// Only builds the command, with a null second argument; the caller decides when to run or
		// batch it.
		return (IBatchableCommand) LinkPostRequest.create( context, null);
		
	}


}
