/*
 * Turns HTTP requests on requirement resources into artifact service requests, and writes the
 * finished exchanges back to HTTP. Each create*ISR method copies the RestParams into a new
 * ArtifactParams and carries over the storage change set. It then picks an IArtifactService
 * factory or, for a cache-only delete, a DeleteModuleCache. Copy requests pass a folder update
 * permission check first, and a PUT with isRestoreRevision swaps in params built by restore, which
 * reads the old revision's content. serializeISR passes bridge requests straight through and
 * otherwise uses a serializer that saves the Jena model in the HTTP context under "STORED_MODEL"
 * and turns a ValidationException into a 403.
 */
package com.ibm.rdm.fronting.server.services.requirements;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.DefaultExchangeHTTPSerializer;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.exception.ValidationException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.DeleteModuleCache;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.permissions.FolderUpdatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.requirements.internal.ServiceRequestToCommandBridge;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

public class RequirementService extends RMRestService {
	
	private static final String URL_PARAM_DETAILS = "details"; //$NON-NLS-1$
	/**
	 * Query parameter read by createGetISR with Boolean.parseBoolean, so any value other than a
	 * case-insensitive "true", or no value at all, means not expanded.
	 */
	public static final String URL_PARAM_EXPANDED = "expanded"; //$NON-NLS-1$


	public static final String X_RM_IDENTIFIER = "X-RM-identifier"; //$NON-NLS-1$
	
	/**
	 * Marks this service as the Resources entry of RRCConstants.Service.
	 */
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.Resources;
	}
	
	/**
	 * Builds a READ request for the resource named by the URI, optionally pinned to a revision.
	 */
	public IServiceRequest createGetISR(RestParams restParams) {
		URIUtil.ParsedURI t = restParams.getURI();
		String revision = t.getFirstParamValue("revision"); //$NON-NLS-1$
		// With a revision the fragment and whole query are dropped and only that revision is put
		// back, so ".../abc?revision=3&details=1" becomes ".../abc?revision=3"; without one the
		// base URI is used.
		String revisionURI = revision == null ? t.getBaseUri().toString() :
			t.stripFragment().stripQuery().setQuery(("revision=") + revision).toString(); //$NON-NLS-1$
		boolean addDetails = false;
		// Any value of details, not only "true", turns details on.
		if (t.getFirstParamValue("details") != null) { //$NON-NLS-1$
			addDetails = true;
		}
		ArtifactParams params;
		params = (ArtifactParams)restParams.copy(new ArtifactParams());
		params.setChangeSet((ChangeSet)restParams.internalGetParameter("storageChangeSet")); //$NON-NLS-1$
		params.setURI(revisionURI);
		params.setAddDetails(addDetails);
		params.setIsExpanded(Boolean.parseBoolean(t.getFirstParamValue(URL_PARAM_EXPANDED)));
		// The original RestParams go along as user data under "restParamsForModule", so code
		// further down the chain can reach the raw request.
		params.setUserData("restParamsForModule",restParams); //$NON-NLS-1$
		
		return IArtifactService.READ.create(params);
	}
	
	/**
	 * Builds a create or copy request for a POST; the resource mapping of the request URI decides
	 * which.
	 */
	public IServiceRequest createPostISR(RestParams restParams) {
		try {
			ArtifactParams params = (ArtifactParams)restParams.copy(new ArtifactParams());
			params.setChangeSet((ChangeSet)restParams.internalGetParameter("storageChangeSet")); //$NON-NLS-1$
			params.setFolderURI(restParams.getURI().getFirstParamValue("targetFolder")); //$NON-NLS-1$
			// The params get no URI; the request's base URI is passed as the placeholder instead.
			params.setURI((URIUtil.ParsedURI)null);
			params.setPlaceholder(RequestUtils.getBaseUri(restParams.getURI(),true));
			
			// needCRresponse is copied only when it is set, so a missing flag stays missing.
			if ( restParams.internalGetParameter("needCRresponse") != null ){ //$NON-NLS-1$
				params.internalSetParameter("needCRresponse", restParams.internalGetParameter("needCRresponse")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			params.setUserData("restParamsForModule",restParams); //$NON-NLS-1$
			// Module and binding context are attached only when the copied params already carry a
			// concept URI.
			if(params.getConceptUri()!=null){
				params.setModuleUrl(restParams.getModuleContext());
				params.setModuleBindingUrl(restParams.getBindingContext());
			}
			// The artifact copier mapping is tested before the module copy policy mapping, and
			// each copy path runs the folder permission check before its request is built; every
			// other POST becomes a CREATE.
			if(isArtifactCopyRequest(restParams)){
				// do permissions check...
				checkPermissionsForUpdatingFolder(params);
				
				return IArtifactService.COPY_ARTIFACT.create(params);
			} else if (isModuleCopyRequest(restParams)) {
				// do permissions check...
				checkPermissionsForUpdatingFolder(params);
				
				return IArtifactService.COPY_MODULE.create(params);
			}
			return IArtifactService.CREATE.create(params);
		} catch (Exception e) {
			// Checked exceptions come back wrapped in a RuntimeException, and unchecked ones are
			// rethrown as they are.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Builds an UPDATE request for a PUT, using the same revision URI rule as createGetISR.
	 */
	public IServiceRequest createPutISR(RestParams restParams) {
		try {
			String firstParameterValue = restParams.getURI().getFirstParamValue("isRestoreRevision"); //$NON-NLS-1$
			URIUtil.ParsedURI t = restParams.getURI();
			String revision = t.getFirstParamValue("revision"); //$NON-NLS-1$
			String revisionURI = revision == null ? t.getBaseUri().toString() :
				t.stripFragment().stripQuery().setQuery(("revision=") + revision).toString(); //$NON-NLS-1$
			ArtifactParams params = (ArtifactParams)restParams.copy(new ArtifactParams());
			params.setChangeSet((ChangeSet)restParams.internalGetParameter("storageChangeSet")); //$NON-NLS-1$
			params.setURI(revisionURI);
			params.setIfMatches(restParams.getIfMatches());
			// On a restore the params are replaced by what restore returns, so the module context
			// and restParamsForModule set on the other branch are not added here.
			if(firstParameterValue != null){				
				params = restore(params);
			}else{
				params.setModuleUrl(restParams.getModuleContext());
				params.setModuleBindingUrl(restParams.getBindingContext());
				params.setUserData("restParamsForModule",restParams); //$NON-NLS-1$
			}
			// Configuration control is overwritten only when the request carries one.
			if (restParams.getConfigurationControl() != null)
				params.setConfigurationControl(restParams.getConfigurationControl());
			
			return IArtifactService.UPDATE.create(params);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Builds a CHECK request for HEAD; unlike PUT, the isRestoreRevision parameter is only
	 * recorded as a flag and no restore is run.
	 */
	public IServiceRequest createHeadISR(RestParams restParams) {
		String firstParameterValue = restParams.getURI().getFirstParamValue("isRestoreRevision"); //$NON-NLS-1$
		URIUtil.ParsedURI t = restParams.getURI();
		String revision = t.getFirstParamValue("revision"); //$NON-NLS-1$
		String revisionURI = revision == null ? t.getBaseUri().toString() :
			t.stripFragment().stripQuery().setQuery(("revision=") + revision).toString(); //$NON-NLS-1$
		ArtifactParams params = (ArtifactParams)restParams.copy(new ArtifactParams());
		params.setChangeSet((ChangeSet)restParams.internalGetParameter("storageChangeSet")); //$NON-NLS-1$
		params.setURI(revisionURI);
		params.setWrapperRestoreRevision(firstParameterValue!=null);
		params.setModuleUrl(restParams.getModuleContext());
		params.setModuleBindingUrl(restParams.getBindingContext());
		params.setUserData("restParamsForModule",restParams); //$NON-NLS-1$
		if (restParams.getConfigurationControl() != null)
			params.setConfigurationControl(restParams.getConfigurationControl());
		
		return IArtifactService.CHECK.create(params);	
	}


	public IServiceRequest createDeleteISR(RestParams restParams) {
		ArtifactParams params;
		params = (ArtifactParams)restParams.copy(new ArtifactParams());
		// Parsed from the URI copied into params, which is also where the reportUnboundArtifacts
		// parameter is read later.
		URIUtil.ParsedURI parsedUri = URIUtil.parse(params.getURI());	
		
		String fromCacheOnly = parsedUri.getFirstParamValue("fromModuleCacheOnly");
		// fromModuleCacheOnly=true, in any case, returns at once with a module cache delete,
		// before the change set or URI are set.
		if (fromCacheOnly!=null && fromCacheOnly.equalsIgnoreCase("true")){
			return new DeleteModuleCache(params);
		}
		
			
		// The delete targets the URI without query or fragment, so any revision parameter is
		// ignored.
		String uri = restParams.getURI().stripFragment().stripQuery().toString();		
		params.setChangeSet((ChangeSet)restParams.internalGetParameter("storageChangeSet")); //$NON-NLS-1$
		params.setURI(uri);	
		// Asynchronous unless the "async" user data says otherwise; see getBoolean.
		params.setExecuteAsync(getBoolean(params, "async", true)); //$NON-NLS-1$
		String reportUnboundArtifactsParam = parsedUri.getFirstParamValue("reportUnboundArtifacts"); //$NON-NLS-1$
		// A missing parameter parses as false.
		params.setReportUnboundArtifacts(Boolean.parseBoolean(reportUnboundArtifactsParam));
		return IArtifactService.DELETE.create(params);
	}




	/**
	 * Serializes an exchange into the HTTP response held by httpContext.
	 */
	@Override
	public void serializeISR(IServiceExchange service,final InternalHttpExecutionContext httpContext) {
		
		// SPECIAL CASE
		if (service.getRequest() instanceof ServiceRequestToCommandBridge){
			ServiceRequestToCommandBridge s = (ServiceRequestToCommandBridge)service.getRequest();
			s.passthruresponse(httpContext.getResponse(), service.getResponse());
		}else{
			DefaultExchangeHTTPSerializer t = new DefaultExchangeHTTPSerializer(){
				private static final long serialVersionUID = -2441687762815179406L;
		
				@Override
				public void serialize(final IServiceExchange exchange,HttpResponse http) {
					String method= httpContext.getRequest().getRequestLine().getMethod();
					
					// On GET the model is saved only when one is returned, and a RuntimeException
					// from getAdapter is ignored so the response is still written.
					if(HttpConstants.HttpMethod.GET.name().equalsIgnoreCase(method)){
						try{
							Model model = (Model)exchange.getResponse().getAdapter(Model.class);
							if(model!=null){
								httpContext.putObject("STORED_MODEL",model); //$NON-NLS-1$
							}
						}catch(RuntimeException re){
							//No action required, may not need to expose the store model
						}
					}else if(HttpConstants.HttpMethod.DELETE.name().equalsIgnoreCase(method) || HttpConstants.HttpMethod.POST.name().equalsIgnoreCase(method) || HttpConstants.HttpMethod.PUT.name().equalsIgnoreCase(method)){
						// On PUT the model is saved as returned, with no null check; DELETE and
						// POST save nothing.
						if(HttpConstants.HttpMethod.PUT.name().equalsIgnoreCase(method)){
							try{
								//ArtifactService will attach the jena model as adapter only on PUT. On PUT creation or editing time always null resource mapping
								httpContext.putObject("STORED_MODEL",exchange.getResponse().getAdapter(Model.class)); //$NON-NLS-1$
							}catch(Exception ex){
								//No action required
							}
						}
					}		
					// The default serialization runs in every case once the model has been
					// handled.
					super.serialize(exchange, http);
				};
			
				
				@Override
				public void serializeException(RuntimeException e, HttpResponse http) {
					// A ValidationException becomes a 403, written to httpContext's response and
					// not to the http argument; the body is the exception's model as RDF/XML, or
					// empty when it has no model.
					if((Object)e instanceof ValidationException){
						httpContext.getResponse().setStatusCode(403);
						ValidationException validationException = (ValidationException)(Object)e;
						Model jenaModelObject = validationException.getModel();
						if(jenaModelObject!=null){
							BasicHttpEntity responseEntity = new BasicHttpEntity();
							responseEntity.setContent(RDFWriterUtil.serializeModelToUTF8Stream(jenaModelObject, "")); //$NON-NLS-1$
							responseEntity.setContentType(HttpContentTypes.RdfXml.getMimeType());
							httpContext.getResponse().setEntity(responseEntity);
						}else{
							httpContext.getResponse().setEntity(null);
						}
					}else{
						// Every other exception gets the default handling.
						super.serializeException(e, http);
					}
				}
			};
			t.serialize(service, httpContext.getResponse());
		}			
	}

	
	/**
	 * A Boolean is returned as it is and a String is parsed, so "TRUE" gives true and "yes" gives
	 * false; null or any other type gives def.
	 */
	private boolean getBoolean(ServiceParams params, String property, boolean def) {
		Object o = ((ServiceParams)params).getUserData(property);
		if (o instanceof Boolean) {
			return (Boolean)o;
		}
		if (o instanceof String) {
			return Boolean.parseBoolean((String)o);
		}
		return def;
	}

	/**
	 * Parses the wrapper document from the PUT body and builds the params for the update that
	 * restores it.
	 */
	private ArtifactParams restore(ArtifactParams params) {
		ArtifactParams aparams = (ArtifactParams)params.init(new ArtifactParams());
		Model model = RRMModel.initialiseRRMModel();
		try {
			// An IOException here ends the restore, so no update is built from an unread model.
			InputStream original = StreamUtil.copy(params.getStream(), true);
			model.read(original,""); //$NON-NLS-1$
		} catch (IOException e) {
			throw new RuntimeException(e);
		}	
		Resource reqResource = model.getResource(""); //$NON-NLS-1$
		Statement property;
		String wrappedResourceRevision = null;
		String wrappedResource = null;
		String contentType = params.getContentType();
		// Both wrapper links are optional; when one is absent its URI stays null.
		if(reqResource.hasProperty(RRMWrapperResource.wrappedResourceRevisionURI)){
			property = reqResource.getProperty(RRMWrapperResource.wrappedResourceRevisionURI);
			wrappedResourceRevision = property.getResource().getURI();			
		}
		if(reqResource.hasProperty(RRMWrapperResource.wrappedResourceURI)){
			property = reqResource.getProperty(RRMWrapperResource.wrappedResourceURI);
			wrappedResource = property.getResource().getURI();			
		}
	
		// A model with a property in the module namespace and no wrapped resource is treated as a
		// module: the original params come back with their own URI as concept URI and the parsed
		// model attached, and aparams is dropped.
		if(model.getProperty(RRMModules.module.getNameSpace())!=null && wrappedResource == null){
			//MODULE
			params.setURI(params.getURI());
			params.setConceptUri(params.getURI());
			params.setModel(model);
			return params;
		}
		//fetch content from revisionURI
		aparams.setURI(wrappedResourceRevision);		
		aparams.setConceptUri(params.getConceptUri());

		IServiceRequest request = IArtifactService.READ.create(aparams);
		IServiceResponse response = request.execute();
		InputStream stream = (InputStream)response.getAdapter(InputStream.class);		
		// The update targets the wrapped resource and keeps the wrapper's concept URI as
		// "wrapper"; it is flagged as a restore, format validation is off, and the original
		// content type is kept.
		ArtifactParams artyparams = (ArtifactParams)aparams.init(new ArtifactParams());
		artyparams.internalSetParameter("wrapper", params.getConceptUri()); //$NON-NLS-1$
		artyparams.internalSetParameter("responseMimeType", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		artyparams.setArtifactFormatValidationEnabled(false);
		artyparams.setContentType(contentType);
		artyparams.setWrapperRestoreRevision(true);
		artyparams.setURI(wrappedResource);		
		artyparams.setConceptUri(wrappedResource);		
		// If the content cannot be copied, the stream from the read response is used as it is.
		try {
			artyparams.setBinaryData(StreamUtil.copy(stream, true));
		} catch (IOException e) {
			artyparams.setBinaryData(stream);
		}
		return artyparams;
	}
	
	/**
	 * True only when the fronting resource name of the URI's mapping is exactly "artifactcopier";
	 * a mapping lookup failure is rethrown unchecked.
	 */
	private boolean isArtifactCopyRequest(RestParams restParams){

		IRRSResourceMapping mapping;
		try {
			
			mapping = RequestUtils.getResourceMapping(Activator.getInstance(), restParams.getURI().toString());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return mapping.getFrontingResourceName().equals("artifactcopier"); //$NON-NLS-1$
	}
		

	/**
	 * True when the fronting resource name ends with "copyPolicy"; lookup failures are rethrown
	 * unchecked, as in isArtifactCopyRequest.
	 */
	private boolean isModuleCopyRequest(RestParams restParams){
			
		IRRSResourceMapping mapping;
		try {			
			mapping = RequestUtils.getResourceMapping(Activator.getInstance(), restParams.getURI().toString());			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return mapping.getFrontingResourceName().endsWith("copyPolicy");
	}


	/**
	 * Checks update permission on the target folder, or on the project's root folder when no
	 * targetFolder was given, using the configuration and the folder's own process area.
	 */
	private void checkPermissionsForUpdatingFolder(ArtifactParams params){
		Folder folder = null;
		if(params.getFolderURI()!=null){
			folder = ((IFolderHelper)Activator.getInstance().getService(IFolderHelper.class)).readFolder(params.getFolderURI(), params.getConfigurationUri());
		}else{
			folder = ((IFolderHelper)Activator.getInstance().getService(IFolderHelper.class)).getRootFolder(params.getProjectContext(), params.getConfigurationUri());
		}
		FolderUpdatePermissionsHandler handler = new FolderUpdatePermissionsHandler(Activator.getInstance(), params.getProjectContext(), 
				params.getConfigurationUri(), folder.getProcessArea(), folder);
		handler.handlePermissions();
	}
	
	

}
