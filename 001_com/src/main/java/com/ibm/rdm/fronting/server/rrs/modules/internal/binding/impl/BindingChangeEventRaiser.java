/*
 * Builds change events for module bindings, posts them to the event dispatcher service obtained
 * from the activator, and deletes the links attached to a removed binding. Created and updated
 * events carry an RDF payload made by createPayload. It works on a binding rebuilt from the given
 * binding's model, sets its identifier, overlays the bound artifact kept in the execution context,
 * and adds the module URI and title. Deleted events carry only URLs and a timestamp. The execution
 * context is shared state: its request gets an owning-context header, its response supplies the
 * last-modified user and time, and its object store supplies the bound artifact and receives the
 * stored model. Link deletion queries for link statements, deletes them in bulk batches and
 * announces those that got a response.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinksFromDeletedReqDeleted;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.ChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormaliserCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.PrimaryTextToTitleSummaryCommand;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

public class BindingChangeEventRaiser  extends ChangeEventRaiser implements IBindingChangeEventRaiser{
	private static Log logger = LogFactory.getLog(BindingChangeEventRaiser.class);
	public BindingChangeEventRaiser(InternalHttpExecutionContext context,
			IModuleStorage storage) {
		super(context,storage);
	}
	
	public IModuleStorage getStorage() {
		return storage;
	}

	/**
	 * Builds the event through createCreatedEvent and posts it at once; an exception while
	 * building the payload propagates before anything is posted.
	 */
	public void raiseCreatedEvent(Module module, Binding binding,
			String bindingVersionUrl, String resourceContext) throws Exception {

		BindingCreatedEvent reqCreatedEvent = createCreatedEvent(module, binding,
				bindingVersionUrl, resourceContext);
		((RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(reqCreatedEvent); 
	}
	

	/**
	 * Public, so callers can build the event without posting it. The payload includes the bound
	 * artifact overlay. The last-modified user and time come from response headers already set on
	 * the context, and each is null when its header is absent.
	 */
	public BindingCreatedEvent createCreatedEvent(Module module, Binding binding,
			String bindingVersionUrl, String resourceContext) throws Exception {

		Model payload = createPayload(module, binding, resourceContext, true);
		String moduleTitle = getModuleTitleForChangeEvent(module);
		Header lastModifiedUserHeader=context.getResponse().getFirstHeader("X-Last-Modified-User");
		String lastModifiedUser = lastModifiedUserHeader == null ? null : lastModifiedUserHeader.getValue();
		Header lastModifiedTimeHeader=context.getResponse().getFirstHeader("X-Last-Modified-XSD");
		String lastModifiedTime = lastModifiedTimeHeader == null ? null : lastModifiedTimeHeader.getValue();
		return new BindingCreatedEvent(binding.getUrl(), bindingVersionUrl, payload, resourceContext, false, lastModifiedUser, lastModifiedTime, moduleTitle, module.getUrl(), context.getConfiguration(),binding.getBoundArtifact());
	}

	/**
	 * Builds the new payload with the bound artifact overlay. It then loads the previous bound
	 * version from storage and builds a second payload from it without the overlay, so the event
	 * carries both the old and the new state.
	 */
	@Override
	public void raiseUpdatedEvent(Module module, Binding binding,
			String newBindingVersionURL, String previousVersionURL,
			String previousBoundVersionURL, String newBoundVersionURL,
			String boundArtifact, String resourceContext) throws Exception {
		Model payload = createPayload(module, binding, resourceContext, true);
		String moduleTitle = getModuleTitleForChangeEvent(module);
		Header lastModifiedUserHeader=context.getResponse().getFirstHeader("X-Last-Modified-User");
		String lastModifiedUser = lastModifiedUserHeader == null ? null : lastModifiedUserHeader.getValue();
		Header lastModifiedTimeHeader=context.getResponse().getFirstHeader("X-Last-Modified-XSD");
		String lastModifiedTime = lastModifiedTimeHeader == null ? null : lastModifiedTimeHeader.getValue();
		// The previous bound version is read as a preauthorized user rather than as the requesting
		// user.
		StorageParams sp = new StorageParams();
		sp.setPreauthorizedUser();
		IServiceRequest previousGet = IStorageService.RETRIEVE.create(sp.setURI(previousBoundVersionURL));
		IServiceResponse previousSR = previousGet.execute();
		Model previousModel = null;
		// A fresh RRM model is filled with the stored statements only when a response came back;
		// otherwise previousModel is still null when it reaches Binding.fromModel.
		if(previousSR != null){
			previousModel = RRMModel.initialiseRRMModel();
			previousModel.add((Model)previousSR.getAdapter(Model.class));
		}
		Binding previousBinding = Binding.fromModel(previousModel, previousBoundVersionURL);
		// The variable is reused: it now holds the old binding's event payload, built with the
		// same context headers as the new payload, but without the bound artifact overlay.
		previousModel = createPayload(module, previousBinding, resourceContext, false);
		// createPayload also puts its model into the context under STORED_MODEL, so after this
		// method that entry holds the previous-version payload, not the new one.
		BindingUpdatedEvent reqUpdatedEvent = new BindingUpdatedEvent(binding.getUrl(), newBindingVersionURL, payload, previousVersionURL, binding.getBoundArtifact(), previousBoundVersionURL, newBoundVersionURL, previousModel, false, resourceContext, lastModifiedUser, lastModifiedTime, moduleTitle,  module.getUrl(), context.getConfiguration());
		((RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(reqUpdatedEvent); 
	}

	/**
	 * Deleted events carry no payload: only the binding URL, the resource context, a current
	 * timestamp, the configuration and the bound artifact.
	 */
	public void raiseDeletedEvent(Module module, Binding binding,
			String resourceContext) throws Exception {

		String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
		BindingDeletedEvent reqDeletedEvent = new BindingDeletedEvent(
				binding.getUrl(), resourceContext, timeStamp, context.getConfiguration(), binding.getBoundArtifact());
		((RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(reqDeletedEvent);
	}

	/**
	 * Sets the owning-context request header to the resource context only when the request has
	 * none, so a value already on the request wins; then delegates the model building.
	 */
	private Model createPayload(Module module, Binding binding,
			String resourceContext, boolean withBoundArtifact) throws Exception {

		if (!context.getRequest().containsHeader(
				"net.galbenia.jfs.owning-context")) {
			context.getRequest().setHeader("net.galbenia.jfs.owning-context",
					resourceContext);
		}

		Model bindingModel = createBindingModelForChangeEvent(module, binding, withBoundArtifact);

		return bindingModel;
	}

	/**
	 * Edits a binding rebuilt by Binding.fromModel from the passed binding's model and URL, not
	 * the passed object itself.
	 */
	private Model createBindingModelForChangeEvent(Module module,
			Binding binding, boolean withBoundArtifact) throws Exception {
		Binding bindingForChangeEvent = Binding.fromModel(
				binding.getModel(), binding.getUrl());
		
		// The identifier is the bound identifier if set, else the storage state's last identifier.
		// For example, a null bound identifier and a last identifier of 42 give the attribute
		// value "42". If both are null, the identifier attribute is left as it was.
		BigInteger identifier = binding.getBoundIdentifier();
		if(identifier==null)
			identifier = storage.getStorageState().getLastIdentifier();
		if (identifier != null) {
			IProjectTypeSystem projectTypes = Activator.getInstance().getProjectTypeSystem(context);
			String identifierAd = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
			bindingForChangeEvent.removeAttribute(identifierAd);
			bindingForChangeEvent.addAttrVal(identifierAd, String.valueOf(identifier));
		}

		//now, the updated attributes should be completely replaced with existing binding attributes
		Binding boundArtifact = withBoundArtifact ? (Binding)context.getObject("BOUND_ARTIFACT") : null;
		if(boundArtifact!=null){
			// if the ofTypes have not changed, they may exist, but with null value, so they need replacing too
			if ((bindingForChangeEvent.getOfTypeList() == null || bindingForChangeEvent.getOfTypeList().size() == 0) &&
					boundArtifact.getOfTypeList() != null && boundArtifact.getOfTypeList().size() > 0) {
				for (String ofType : boundArtifact.getOfTypeList()) {
					bindingForChangeEvent.addOfType(ofType);
				}
			}
			//Now, the updated attributes should be completely replaced with existing binding attributes
			for(Attribute attribute:boundArtifact.getAttrValList()){
				bindingForChangeEvent.removeAllAttributes(attribute.getAttrDef());
				bindingForChangeEvent.addAttrVal(attribute);
			}
		}

		// The logical single-binding view is put into the context as STORED_MODEL before the two
		// commands are created from that same context. The module properties below are added to
		// this same model object, which is the one returned.
		Model bindingModel = bindingForChangeEvent.getModel(Binding.BindingModelView.LogicalSingleBinding);
		context.putObject("STORED_MODEL", bindingModel);

		PrimaryTextToTitleSummaryCommand.create(context).call();
		AttributeDenormaliserCommand.create(context, true).call();

		// Add module title and module URI to payload
		Resource bindingResource = bindingModel.getResource(binding
				.getUrl());
		bindingResource.addProperty(bindingModel.getProperty(RRMModules.module.getURI()),
				bindingModel.getResource(module.getUrl()));
		String moduleTitle = getModuleTitleForChangeEvent(module);
		bindingResource.addProperty(bindingModel.getProperty(RRMModules.moduleTitle.getURI()),
				moduleTitle);
		return bindingModel;
	}

	/**
	 * The title falls back in order: the module's Title attribute value, then its Identifier
	 * attribute value, then the literal "module" when the module has neither attribute.
	 */
	private String getModuleTitleForChangeEvent(Module module) throws Exception {
		String moduleTitle;
		IProjectTypeSystem projectTypes = Activator.getInstance().getProjectTypeSystem(context);
		String titleAd = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
		Attribute moduleTitleAttr = module.getAttributeIfExists(titleAd);
		if (moduleTitleAttr != null)
			moduleTitle = moduleTitleAttr.getAttrValue();
		else {
			String identifierAd = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
			Attribute moduleIdentifierAttr = module.getAttributeIfExists(identifierAd);
			if (moduleIdentifierAttr != null)
				moduleTitle = moduleIdentifierAttr.getAttrValue();
			else
				moduleTitle = "module";
		}
		return moduleTitle;
	}

	/**
	 * Finds every link statement whose subject or object is the binding, deletes those links in
	 * bulk batches and announces the ones that were deleted.
	 */
	public void raiseDeletedLinkEvent(Binding binding, String resourceContext){
		List<String> links = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sb.append("SELECT DISTINCT ?Link \n");
		sb.append("WHERE { \n");
		sb.append("VALUES ?R1{ \n");
		// The binding URL is inserted between angle brackets as the only VALUES entry for ?R1, and
		// the UNION matches links that have it as rdf:subject or as rdf:object.
		sb.append("<" + binding.getUrl() + "> }\n");//$NON-NLS-1$ //$NON-NLS-2$
		sb.append("{ ?Link rdf:subject ?R1 }\n");
		sb.append("UNION { ?Link rdf:object ?R1 }\n");
		sb.append("} \n");
		String query = sb.toString();
		QueryParams params = new QueryParams();
		// Queries within the global configuration unless it is null or equals the default global
		// configuration marker; in those cases the local configuration is used instead.
		if (context.getGlobalConfiguration() != null && !"http://DEFAULT.GC".equals(context.getGlobalConfiguration()))
			params.setGlobalConfigurationUri(context.getGlobalConfiguration()); 
		else 
			params.setConfigurationUri(context.getConfiguration());
		
		// Auto-paging is on so that results beyond one page are returned; the query runs as a
		// preauthorized user in the global project context.
		params.setAutoPage(true).setProjectContext("globalProjectContext");
		params.setQuery(query);
		params.setPreauthorizedUser();
		IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
		IServiceResponse r = queryService.query(params);
		QueryResults res = (QueryResults) r.getAdapter(QueryResults.class);
		// Duplicates are skipped, so each link is deleted once. A null result leaves the list
		// empty and nothing is deleted.
		if(res != null){
			List<Result> results = res.getResults();
			for(Result result : results){
				String linkUrl = result.getBindingByName("Link").getUri();
				if(!links.contains(linkUrl))
					links.add(linkUrl);
			}
		}

		Collection<IServiceExchange> bulkResponses=null;
		List<String> successfullDeletedlinks=new ArrayList<String>();
		// Deletes are sent in batches of at most 512 requests: for 1300 links the loop flushes two
		// batches of 512, and the remaining 276 go in the final call below.
		if(!links.isEmpty()){
			ArrayList<IServiceRequest> bulkDelete = new ArrayList<IServiceRequest>(
					Math.min(512, links.size()));
			// The bulk calls take the query parameters viewed as CoreParams.
			CoreParams coreParams = (CoreParams) params.as(CoreParams.class);
			for (String linkUri : links) {
				StorageParams storageParams = context.getStorageParams();
				storageParams.setURI(linkUri);
				bulkDelete.add(IStorageService.DELETE.create(storageParams));
				if (bulkDelete.size() >= 512) {
					bulkResponses=CoreServices.bulk(coreParams, bulkDelete, false);
					validateBulkDelete(bulkResponses, successfullDeletedlinks);
					// Cleared after each flush so that no request is sent twice.
					bulkDelete.clear();
				}
			}
			if (!bulkDelete.isEmpty()) {
				bulkResponses=CoreServices.bulk(coreParams, bulkDelete, false);
				validateBulkDelete(bulkResponses, successfullDeletedlinks);
			}
		}
		// An event is raised only when at least one link got a response. Without a change set on
		// the params it is posted now; with one, posting waits until that change set commits.
		if(!successfullDeletedlinks.isEmpty()){
			final LinksFromDeletedReqDeleted linksDeletedEvent = new LinksFromDeletedReqDeleted(context.getProjectContext(),context.getConfiguration(), successfullDeletedlinks);
			ChangeSet changeSet = params.getChangeSet();
			if (changeSet == null){ 
				 ((RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(linksDeletedEvent);
			}else{
				changeSet.addListener(new DefaultChangeSetListener() {
					@Override
					public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
						((RRSEventDispatcher) Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(linksDeletedEvent);
					}
				});
			}
		}
	}
	
	/**
	 * Counts a link as deleted when its exchange has any non-null response, reading the link from
	 * the request's uri parameter. Each link is recorded once, and an exception on one entry is
	 * logged at debug level and skips only that entry.
	 */
	private void validateBulkDelete(Collection<IServiceExchange> bulkResponses, List<String> successfullDeletedlinks){
		for(IServiceExchange entry : bulkResponses){
			try{
				IServiceResponse response =entry.getResponse();
				if(response!=null){
					String deletedLink= entry.getRequest().getParameters().internalGetParameter("uri").toString();
					if(!successfullDeletedlinks.contains(deletedLink)){
						successfullDeletedlinks.add(deletedLink);
					}
				}
			}catch(Exception e){
				if(logger.isDebugEnabled()){
					logger.debug("There was an error doing the link bulk deletion");
				}
			}
		}
	}
}
