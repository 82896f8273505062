/*
 * Works out which artifacts and attribute definitions belong to one module's saved view, for use
 * during ReqIF export. The five-argument constructor is the one to use: processModuleView runs the
 * view against the module and records each row's R1 binding URI, then calls processViewAttributes.
 * processViewAttributes loads the view's definition model through getViewModel and turns each data
 * column into an attribute definition via getAttributeDefinitionForColumn. Definitions and
 * bindings collect in the shared ReqIfModuleViewResult, and bindingUrls backs contains. Entries
 * from addReferencedArtifact let contains match wrapper artifacts too, so they must be added
 * before those artifacts are checked.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.views;

import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A class that processes the module view associated with a module. It collects the attribute
 * definitions that are part of the view.
 *
 */
@SuppressWarnings("restriction")
public class ReqIfModuleViewScope {

	/**
	 * Shared by all instances; processModuleView logs each binding at info level and any failure
	 * at error level.
	 */
	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfModuleViewScope.class);

	private IProjectTypeSystem projectTypeSystem;
	private InternalHttpExecutionContext context;
	private String projectUrl;
	private String moduleUrl;
	private String viewUri;
	private ReqIfModuleViewResult viewResult;
	/**
	 * Binding URIs gathered by processModuleView; it stays empty when there is no view, so
	 * contains then returns false for every artifact.
	 */
	private List<String> bindingUrls = new ArrayList<String>();
	/**
	 * Maps a referenced (wrapped) resource URL to the URL of the artifact that references it,
	 * filled by addReferencedArtifact.
	 */
	private HashMap<String, String> reverseLookup = new HashMap<String, String>();

	/**
	 * Leaves context, viewResult and the type system null, so only contains and the URL getters
	 * work on an instance built this way, and getResult returns null.
	 */
	public ReqIfModuleViewScope(String moduleUrl) {
		this.moduleUrl = moduleUrl;
	}

	public ReqIfModuleViewScope(	InternalHttpExecutionContext					context,
									IProjectTypeSystem projectTypeSystem,
									String projectUrl,
									String moduleUrl,
									String viewUri) {

		this.context = context;
		this.projectUrl = projectUrl;
		this.moduleUrl = moduleUrl;
		this.viewUri = viewUri;
		this.projectTypeSystem = projectTypeSystem;
		this.viewResult = new ReqIfModuleViewResult(this.moduleUrl);
	}

	/**
	 * Fetches the view definition as an RDF model from storage within the context's configuration.
	 */
	public Model getViewModel(){
		
		String retrieveUrl = this.viewUri;
		MappingParameters	mp			= new MappingParameters();
		mp.setConceptUri(retrieveUrl);
		mp.setConfigurationUri(context.getConfiguration());
		
		IMappingService mappingService = (IMappingService)Activator.getInstance().getService(IMappingService.class);
		// In a versioned storage area the concept URI is swapped for the version URI that the
		// configuration cache resolves; if none is found the concept URI is kept.
		if(mappingService.isStorageAreaVersioned(mp)){
			IConfigurationCacheService list = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
			String versionUri = list.getVersion((CoreParams) mp.init( new QueryScopeParameters()));
			if (versionUri != null) {
				retrieveUrl = versionUri;
			}
		}
		
		Storage06Params sp = Storage06Params.builder()
				.configurationUri(Storage06Params.makeConfigSpecForUri(context.getConfiguration()))
				.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.precondition(Storage06Params.noPreconditionGiven())
				.uri(retrieveUrl)
				.item(Storage06Params.CHECK_RETRIEVE_ITEM)
				.build();
	
		IServiceResponse response = IStorageService.RETRIEVE.create(sp).execute();
		return (Model) response.getAdapter(Model.class);
	}

	/**
	 * Assumes getViewModel has returned a model and that viewResult exists. Columns with no
	 * matching definition are not added.
	 */
	public void processViewAttributes(){
		Model viewDefinitionModel = getViewModel();

		GridView gridView = new GridView(viewDefinitionModel);
		
		// Get a list of all data columns we need to know about
		List<Resource> columns = gridView.getClientDataColumns(viewUri);
		List<GridView.GridColumnProperties> columnProperties = new ArrayList<GridView.GridColumnProperties>();
		for (Resource res : columns) {

			// store the column properties
			columnProperties.add(gridView.getPropertiesFromColumn(res));

		    AttributeDefinition attributeDefinition = getAttributeDefinitionForColumn(gridView.getPropertiesFromColumn(res));
		    if(attributeDefinition != null){
		    	logger.debug("Filtered IN attribute definition with name : " + attributeDefinition.getTitle() + " in module view : " + attributeDefinition.getUrl());
		    	viewResult.getAttributeDefinitions().add(attributeDefinition);
		    }
		}
	}

	/**
	 * Column type "a" is looked up directly as a project attribute definition. Type "s" is mapped
	 * to a well-known definition when possible, else looked up by URI. Any other type, or an
	 * exception from the type system, gives null.
	 */
	protected AttributeDefinition getAttributeDefinitionForColumn(GridView.GridColumnProperties columnProperties)
	{
		AttributeDefinition attrDefResource = null;
		
		String columnUri = columnProperties.columnUri;
		if ("a".equalsIgnoreCase(columnProperties.columnType)) {
			// standard AD
			try {
				attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
			}catch(Exception e){
			}
		} else if ("s".equalsIgnoreCase(columnProperties.columnType)) {
			RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			if ("http://com.ibm.rdm/viewdata#moduleContentColumn".equals(columnUri)) {
				// the module content column maps to the primary text attribute definition
		    	wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.PrimaryText;
		    } else {
		    	wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(columnUri);
		    }
		    
		    if (wellKnownAttributeDefinition != null) {
		    	try{
			    	attrDefResource = projectTypeSystem.getWellKnownAttributeDefinition(wellKnownAttributeDefinition);
		    	}catch(Exception e){
    				
		    	}
		    }else{
		    	try {
					attrDefResource = projectTypeSystem.getAttributeDefinition(columnUri);
				}catch(Exception e){
		    	}
		    }
		}
		
		return attrDefResource;
	}

	public void processModuleView(){

		try{
			
			// With a null or empty view URI nothing is done and hasView stays unset.
			if(!Strings.isNullOrEmpty(this.viewUri)){
				this.viewResult.setHasView(true);
				MaterializedViewExecutor executor = new MaterializedViewExecutor(this.viewUri, this.context.getRestParams(), this.moduleUrl);
				final ViewQueryResults structureResults = executor.executeToRetrieveStructure();
				Iterator<ViewQuerySolution> it = structureResults.iterator();

				while (it.hasNext()) {
					ViewQuerySolution result = it.next();

					// Each structure row is expected to carry an R1 binding. A failure partway is
					// caught below, so bindings recorded before it are kept.
					Binding r1Binding = (Binding)result.get("R1");
					this.viewResult.addViewBinding(r1Binding.getUri());
					this.bindingUrls.add(r1Binding.getUri());
					logger.info("Filtered IN binding in module view : " + r1Binding.getUri());
				}

				this.processViewAttributes();
				return;
			}
		}catch(Exception ex){
			logger.error("Exception processing module view", ex);
		}

	}

	/**
	 * A null artifact gives false. A wrapper whose own URL is not bound still counts if the
	 * resource it wraps was registered with addReferencedArtifact and points to a bound URL.
	 */
	public boolean contains(	Artifact									artifact){
		boolean contained = false;
		if(artifact != null){
			contained = bindingUrls.contains(artifact.getUrl());
			if(!contained && artifact.isWrapperAtifact()){
				String bindingURL = reverseLookup.get(artifact.getWrappedResourceUrl());
				if(!Strings.isNullOrEmpty(bindingURL)){
					contained = bindingUrls.contains(bindingURL);
				}
			}
		}
		return contained;
	}

	public InternalHttpExecutionContext getContext() {
		return context;
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public String getModuleUrl() {
		return moduleUrl;
	}

	public String getViewUri() {
		return viewUri;
	}

	public ReqIfModuleViewResult getResult() {
		return viewResult;
	}

	/**
	 * A later call with the same reference replaces the artifact stored for it.
	 */
	public void addReferencedArtifact(	String	artifact,
										String	reference) {
		reverseLookup.put(reference, artifact);
	}
}
