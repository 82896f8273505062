package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * This request will take a template resource and update it, re-importing the template if 
 * the dc:source for the updated version of the template points at a different service URL than
 * the service URL currently on the template in the repository. An optional overrideSource
 * query parameter may be specified to force the re-import even when the URL is unchanged.
 */
public class ArtifactTemplateUpdateRequest extends RRSHttpCommandBase {
    /**
     * Name of the query parameter that forces a re-import from dc:source even when the source URL
     * is unchanged.
     */
    private static Log logger = LogFactory.getLog(ArtifactTemplateUpdateRequest.class);
    private static String OVERRIDE_SOURCE_QUERY_PARAM="overrideSource";
    private Model updatedTemplateGraphModel;
    private IRRSResourceMapping templatesResourceMapping;
    private boolean isOverrideSource=false;

    /**
     * Parses the PUT payload and the override flag up front, so execute only works on an already
     * built model; any failure here is rethrown unchecked.
     */
    protected ArtifactTemplateUpdateRequest(IInternalHttpServiceExecutionContext context) {
        super(context, null);
        try {
            templatesResourceMapping = RequestUtils.getResourceMapping(httpContext);
            updatedTemplateGraphModel = RRS30.createModel();
            // Registers the RRS types prefix so the model keeps it when written back out as
            // RDF/XML.
            PrefixMapping rmTypesPrefixMapping = updatedTemplateGraphModel.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
            updatedTemplateGraphModel.setNsPrefixes(rmTypesPrefixMapping);

            // Build a Model containing the payload of the PUT. It is expected that this will be in RRS 3.0 RDF/XML format.
            BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest) httpContext.getRequest();
            BasicHttpEntity entity = (BasicHttpEntity) request.getEntity();

            InputStream content = entity.getContent();
            // Relative URIs in the payload resolve against the template's fronting URL, so they
            // match the URIs of the stored template.
            updatedTemplateGraphModel.read(content, templatesResourceMapping.getRRSFrontingResourceUrl());

            Map<String,String> queryParams = RequestUtils.buildQueryParamsMap(RequestUtils.getRequestURI(context.getRequest()));       
            if (queryParams.containsKey(OVERRIDE_SOURCE_QUERY_PARAM)) {
                String isOverrideSourceParamValue = queryParams.get(OVERRIDE_SOURCE_QUERY_PARAM);

                // A bare "overrideSource" or "overrideSource=" counts as true; any other value
                // goes through Boolean.parseBoolean, so only a case-insensitive "true" enables it.
                if (isOverrideSourceParamValue == null || isOverrideSourceParamValue.length() == 0) {
                    isOverrideSource = true;
                }
                else isOverrideSource = Boolean.parseBoolean(isOverrideSourceParamValue);                    
            }
	    }
	    catch (Exception e) {
	        // Wrapping keeps the constructor free of checked exceptions, so the create factory can
	        // call it directly.
	        throw new RuntimeException (e);
	    }
    }

    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
        return new ArtifactTemplateUpdateRequest(context);
    }

    /**
     * Merges the updated template with its current members, or re-imports them from dc:source,
     * then stores the result and reports where it was saved.
     */
    protected void execute() throws Exception {

    	this.publishStatus(TemplateServiceMessages.UpdatingArtifactTemplate, 1);

        // Takes the first resource typed as an artifact template graph; if the payload has none,
        // nextResource throws.
        Resource updatedTemplateResource = updatedTemplateGraphModel.listResourcesWithProperty(RDF.type, RRS30.ArtifactTemplateGraphClass).nextResource();

        // Get the dc:source URI from the updated template.
        String updatedSourceUrl = updatedTemplateResource.getRequiredProperty(DCTerms.source).getResource().getURI();

        // pull the current template from the store, checking dc:source
        HttpResponse existingTemplateResponse = httpContext.getJFSServices(null).getResource(templatesResourceMapping);

        // Read with the same base URL as the payload so the existing template resource can be
        // looked up by the fronting URL below.
        Model existingTemplateModel = RRS30.createModel();;
        existingTemplateModel.read(existingTemplateResponse.getEntity().getContent(), templatesResourceMapping.getRRSFrontingResourceUrl());

        Resource existingTemplateResource = existingTemplateModel.getResource(templatesResourceMapping.getRRSFrontingResourceUrl());
        // getRequiredProperty throws if the stored template has no dc:source, which aborts the
        // update.
        String existingSourceUrl = existingTemplateResource.getRequiredProperty(DCTerms.source).getResource().getURI();

        // The dc:source attribute of the template resource specifies the URL of the origin service and decides whether
        // the template is re-imported: a) dc:source hasn't changed, do not reimport the service 
        // b) dc:source has changed, reimport the entire service definition c) service definition has not changed, but override specified.

        if(updatedSourceUrl.equals(existingSourceUrl) && !isOverrideSource) {
        	
            // Re-attach the existing member resources and everything reachable from them to the updated template.
            StmtIterator memberProperties = existingTemplateResource.listProperties(RDFS.member);
            // Copies the member links and each member's reachable closure, so the saved graph
            // keeps the full member content and not just dangling links.
            while (memberProperties.hasNext()) {
                Statement memberStmt = memberProperties.nextStatement();
                updatedTemplateResource.addProperty(RDFS.member, memberStmt.getResource());
                updatedTemplateGraphModel.add(ResourceUtils.reachableClosure(memberStmt.getResource()));
            }
        }
        else {
        	
            // Drop the members of the updated template and import them again from the dc:source service.
            this.removeExistingMembersFrom(updatedTemplateResource);
            // The re-import adds new members to the updated template resource inside
            // updatedTemplateGraphModel, which is the model written out below.
            IArtifactTemplateHelper artifactTemplateHelper = httpContext.getService(IArtifactTemplateHelper.class);
            IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem();        
            artifactTemplateHelper.addResourceToTemplate(httpContext, updatedTemplateResource, updatedSourceUrl, projectTypeSystem, null);
        }

        // Progress moves from 1 to 70 once the members are settled; only the save remains.
        this.publishStatus(TemplateServiceMessages.SavingArtifiactTemplate, 70);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        updatedTemplateGraphModel.write(bos, "RDF/XML", templatesResourceMapping.getRRSFrontingResourceUrl());
        
        HttpResponse createTemplateResponse = httpContext.getJFSServices(null).updateResource(templatesResourceMapping, null, 
                HttpContentTypes.RdfXml.getMimeType(), bos.toByteArray());
        // The store reports the saved location in Content-Location; completion is published
        // against the mapping for that location.
        String artifactTemplateStorageLocation = createTemplateResponse.getFirstHeader("Content-Location").getValue();

        IRRSResourceMapping templateResourceMapping = RequestUtils.getResourceMapping(httpContext, artifactTemplateStorageLocation);
        
        this.publishCompletion(TemplateServiceMessages.ArtifactTemplateUpdated, templateResourceMapping.getRRSFrontingResourceUrl());
    }


    /**
     * Removes every member statement and everything reachable from each member, so the re-import
     * starts from a template with no member data.
     */
    private void removeExistingMembersFrom(Resource updatedTemplateResource) {
        // Copy the member statements first, the model is modified while they are processed.
        List<Statement> memberStmts = updatedTemplateResource.listProperties(RDFS.member).toList();
        for (Statement memberStmt : memberStmts) {
            // Removing the closure of one member also removes statements of other members it
            // reaches.
            updatedTemplateGraphModel.remove(ResourceUtils.reachableClosure(memberStmt.getResource()));
        }
        // Member links are dropped last, because the loop needs them to find each closure.
        updatedTemplateResource.removeAll(RDFS.member);
    }


    protected void validate() throws Exception {
    }
}
