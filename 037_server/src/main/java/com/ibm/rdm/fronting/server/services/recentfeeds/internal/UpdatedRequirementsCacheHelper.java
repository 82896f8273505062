/*
 * Keeps the one cache helper for recently updated requirements, plugging a requirement query, a
 * modified-since window in days and the UpdatedRequirementsProjectEntry type into the generic
 * UpdatedResourcesCacheHelper. Add, update and delete notifications first fetch the project's
 * entry through the base class. They then change it while holding that entry's monitor, so events
 * for one project do not interleave with each other. A deletion is also passed on to the comments
 * cache helper after the lock is released.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.common.recentartifact.Entry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

public class UpdatedRequirementsCacheHelper extends UpdatedResourcesCacheHelper<UpdatedRequirementsProjectEntry, Entry>{
	
	/**
	 * Built eagerly in the static block; with the constructor private, this is the only instance
	 * the class makes.
	 */
	public final static UpdatedRequirementsCacheHelper INSTANCE; 
	
	static{
		INSTANCE = new UpdatedRequirementsCacheHelper();
	}
	
	
	private UpdatedRequirementsCacheHelper(){
		
	}

	/**
	 * Selects each resource that is an rm:Artifact, or that is bound to one found in another named
	 * graph, with its project context, newest modification first. The ${MOIDIFIED_SINCE_FILTER}
	 * token stays literal in this text; nothing here replaces it.
	 */
	private final String LOAD_INITIAL_ENTRIES_QUERY =
			"PREFIX  dc:   <http://purl.org/dc/terms/>  \n" +
			" PREFIX  rm:   <http://www.ibm.com/xmlns/rdm/rdf/> \n" +
			" PREFIX  jazz: <http://galbenia.net/xmlns/foundation/1.0/> \n" +
			" PREFIX  owl:  <http://www.w3.org/2002/07/owl#> \n" +
			" PREFIX  xsd:  <http://www.w3.org/2001/XMLSchema#> \n" +
			" PREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n" +
			" PREFIX  rmTypes: <http://www.ibm.com/xmlns/rdm/types/> \n" +
			" SELECT  ?resource ?resourceContext  \n" +
			"  WHERE \n" +
			"  {   { ?resource rdf:type rm:Artifact . \n" +
			"       ?resource dc:modified ?modified \n" +
			"    } \n" +
			" UNION \n" +
			"  { ?resource rm:boundArtifact ?boundArtifact1 \n" +
			"   GRAPH ?g2 \n" +
			"    { ?boundArtifact1 rdf:type rm:Artifact . \n" +
			"     ?boundArtifact1 dc:modified ?modified \n" +
			"  } \n" +
			" } \n" +
			"  ${MOIDIFIED_SINCE_FILTER}  \n" +
	"  ?resource jazz:resourceContext ?resourceContext \n" +
	" } \n" +
	"  ORDER BY DESC(?modified) ";
			
	@Override
	protected String getInitialEntriesQuery() {
		return LOAD_INITIAL_ENTRIES_QUERY;
	}

	@Override
	protected int getDaysModifiedSince() {
		// Window length comes from configuration on every call, so a configuration change applies
		// to later queries.
		return Config.getInstance().getRDMRecentRequirementsQueryModifiedSinceDuaration();
	}
	
	/**
	 * Passes an empty resourceUrl because createEntry reads the requirement's data from the Jena
	 * model in the context, not from that argument.
	 */
	public void requirementAdded(String requirementUrl, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		UpdatedRequirementsProjectEntry updatedRequirementsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		// Locking the project entry serializes this create-and-add against other events on the
		// same project; different projects proceed in parallel.
		synchronized(updatedRequirementsProjectEntry){
			Entry e = updatedRequirementsProjectEntry.createEntry(requirementUrl, "" , context);
			updatedRequirementsProjectEntry.addEntry(e, context);
		}
	}
	
	/**
	 * Same steps as requirementAdded: the entry is rebuilt from the current model and handed to
	 * addEntry, so how an older entry for the same URL is treated depends on addEntry.
	 */
	public void requirementUpdated(String requirementUrl, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		UpdatedRequirementsProjectEntry updatedRequirementsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		synchronized(updatedRequirementsProjectEntry){
			Entry e = updatedRequirementsProjectEntry.createEntry(requirementUrl, "" , context);
			updatedRequirementsProjectEntry.addEntry(e, context);
		}
	}
	
	public void requirementDeleted(String requirementUrl, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		UpdatedRequirementsProjectEntry updatedRequirementsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		synchronized(updatedRequirementsProjectEntry){
			updatedRequirementsProjectEntry.deleteEntry(requirementUrl, context);
		}
		// Runs outside the synchronized block, so the project entry's lock is not held while the
		// comments helper works.
		UpdatedCommentsCacheHelper.INSTANCE.artifactDeleted(requirementUrl, projectUrl, context);
		
	}

	@Override
	protected UpdatedRequirementsProjectEntry primCreateUpdatedResourceProjectEntry(
			String projectUrl) {
		// Factory the base class uses when a project has no entry yet.
		return new UpdatedRequirementsProjectEntry(projectUrl);
	}

	@Override
	protected String getUpdated(Entry e) {
		// Exposes the entry's updated timestamp string to the generic base class.
		return e.getUpdated();
	}
	

}
