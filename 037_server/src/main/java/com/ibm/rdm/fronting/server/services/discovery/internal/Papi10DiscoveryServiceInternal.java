/*
 * Discovery handler used when the request-type header reads "public 1.0". It returns an OSLC
 * service provider catalog, and for each project a Papi10ProjectServiceProviderResource. Building
 * the project document first takes the base result and gives it the folder service's fronting URL
 * as the folders query base. It then queries the project's object types and adds one requirement
 * creation factory per type, as the OSLC 2.0 handler does.
 */
package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.ibm.rdm.fronting.server.common.discovery.OSLCServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.discovery.Papi10ProjectServiceProviderResource;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.util.List;

public class Papi10DiscoveryServiceInternal extends DiscoveryServiceInternal {

    @Override
    protected ServiceProviderCatalog getServiceProviderCatalog() {
        return new OSLCServiceProviderCatalog();
    }
    
    @Override
    protected ServiceDescriptor getServiceDescriptor() {
        return new Papi10ProjectServiceProviderResource();
    }
    @Override
    protected ServiceDescriptor buildProjectServicesDescriptorDoc(IInternalHttpServiceExecutionContext context, String jfsProjectAreaId) throws Exception {
    	
    	// The cast relies on the base method returning the object that getServiceDescriptor here
    	// supplies.
    	Papi10ProjectServiceProviderResource papaiProjectServiceProvider = (Papi10ProjectServiceProviderResource)super.buildProjectServicesDescriptorDoc(context, jfsProjectAreaId);
    	
    	//This is where we attempt to read the contained types - and add them as requirement factories !
    	String projectAreasUrl = getJfsProjectAreasURL();
		// For example, a projectAreasUrl of "P" and an id of "abc" give "P/abc", which is used for
		// both the type query and the type system lookup.
		String projectUrl =  projectAreasUrl+"/"+jfsProjectAreaId;
    	
    	//BEGIN foldersQueryCapabilityBaseUrl initialization
    	IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
        // The folders mapping is looked up by the Folders constant's string form, and its fronting
        // resource URL becomes the base of the folders query capability.
        IRRSResourceMapping folderServiceMapping = serviceInfoReg.getServiceMapping(RRCConstants.Service.Folders.toString());
        String foldersFrontingUrl = folderServiceMapping.getRRSFrontingResourceUrl();
    	// Set before the type query, so the resource keeps this URL even when the early return
    	// below is taken.
    	papaiProjectServiceProvider.setFoldersQueryCapabilityBaseUrl(foldersFrontingUrl);
    	//END foldersQueryCapabilityBaseUrl initialization
    	
		QueryResults query = OSLCUtil.getAllProjectObjectTypes(context, projectUrl);

		List<Result> results = query.getResults();
		// Null results return the resource with the folders URL but no creation factories.
		if (results==null){
			return papaiProjectServiceProvider;
		}
		for (Result result : results) {
			Binding uri = result.getBindingByName("uri");
			Binding title = result.getBindingByName("title");
			Binding format = result.getBindingByName("format");

			// Fetched again on each pass of the loop, even for results skipped just below.
			String collectionURI = context.getProjectTypeSystem(projectUrl).getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context).getURI();

			// A result missing its uri, title or format binding is skipped, so it gets no factory.
			if (uri == null || title == null || format==null) {
				continue;
			}

			//Add an OSLC requirement creation factory for this type
			String reqFactoryUrl = papaiProjectServiceProvider.getRequirementFactoryUrl() +"&amp;objectType="+UriUtil.encode(uri.getUri());	

		    // Text is the default; only a format URI exactly equal to the project's collection
		    // format switches it to Collection.
		    RRMType.ArtifactFormats artifactFormat = RRMType.ArtifactFormats.Text;
			if(format.getUri().equals(collectionURI)) {
				artifactFormat = RRMType.ArtifactFormats.Collection;
			}

			// The title literal names the factory, and its URL appends the literal text
			// "&amp;objectType=" and the encoded type URI to the resource's base requirement
			// factory URL.
			papaiProjectServiceProvider.addCreationFactory(title.getLiteral().getContent(), reqFactoryUrl, uri.getUri(), artifactFormat);
		}

    	
    	return papaiProjectServiceProvider;
    }
}
