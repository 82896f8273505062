/*
 * Discovery handler for OSLC 2.0 requests. It returns an OSLC service provider catalog, and for
 * each project it extends the base descriptor with one requirement creation factory per object
 * type the project defines. The cast in buildProjectServicesDescriptorDoc relies on the base
 * method returning an OSLC20ServiceDescriptor, which this class's getServiceDescriptor supplies.
 */
package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.ibm.rdm.fronting.server.common.discovery.OSLC20ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.OSLCServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.util.List;

public class OSLC20DiscoveryService extends DiscoveryServiceInternal {

    @Override
	protected ServiceProviderCatalog getServiceProviderCatalog() {
		return new OSLCServiceProviderCatalog();
	}
    @Override
    protected ServiceDescriptor getServiceDescriptor() {
        return new OSLC20ServiceDescriptor();
    }
    
    @Override
    protected ServiceDescriptor buildProjectServicesDescriptorDoc(IInternalHttpServiceExecutionContext context, String jfsProjectAreaId) throws Exception {
    	OSLC20ServiceDescriptor des = (OSLC20ServiceDescriptor)super.buildProjectServicesDescriptorDoc(context, jfsProjectAreaId);
    	//This is where we attempt to read the contained types - and add them as requirement factories !
    	String projectAreasUrl = getJfsProjectAreasURL();
		// For example, a projectAreasUrl of "P" and an id of "abc" give "P/abc"; this URL keys
		// both the type query and the type system lookup.
		String projectUrl =  projectAreasUrl+"/"+jfsProjectAreaId;
		
		
		QueryResults query = OSLCUtil.getAllProjectObjectTypes(context, projectUrl);

		List<Result> results = query.getResults();
		// Null results leave the descriptor with only what the base method put in it.
		if (results==null){
			return des;
		}
		
		for (Result result : results) {
			Binding uri = result.getBindingByName("uri");
			Binding title = result.getBindingByName("title");
			Binding format = result.getBindingByName("format");

			// Looked up inside the loop, so it is fetched again for every result, even one skipped
			// just below.
			String collectionURI = context.getProjectTypeSystem(projectUrl).getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context).getURI();

			// A result missing any of the three bindings adds no factory.
			if (uri == null || title == null || format==null) {
				continue;
			}

			//Add an OSLC requirement creation factory for this type
			String reqFactoryUrl = des.getRequirementFactoryUrl() +"&amp;objectType="+UriUtil.encode(uri.getUri());	

		    // Only a format URI exactly equal to the project's collection format counts as
		    // Collection; every other format is registered as Text.
		    RRMType.ArtifactFormats artifactFormat = RRMType.ArtifactFormats.Text;
			if(format.getUri().equals(collectionURI)) {
				artifactFormat = RRMType.ArtifactFormats.Collection;
			}

			// The factory is named by the title literal, and its URL is the descriptor's base
			// requirement factory URL with the literal text "&amp;objectType=" and the encoded
			// type URI appended.
			des.addCreationFactory(title.getLiteral().getContent(), reqFactoryUrl, uri.getUri(), artifactFormat);
		}
    	
    	return des;
    }
}
