/*
 * Builds at most one change-log entry for a requirement by comparing its model at the current
 * revision with its model at the previous revision. diff() loads both revisions and picks ADDED,
 * REMOVED or MODIFIED from which side is missing. It then fills a requirement change-log generator
 * with the models, revision URIs, project context, binding and module URLs and component ids,
 * using the 06 variant when the repository is 06-aware. The generator is turned into a change-log
 * model. Only when that model is non-null is the entry URI recorded and returned as the single
 * result.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementChangeLogGenerator06;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.artifacts.model.IBinding;
import com.ibm.rdm.service.artifacts.model.IModuleHandle;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequirementChangeLogDiffer extends ChangeLogDiffer
{
    private static final Log logger = LogFactory.getLog(RequirementChangeLogDiffer.class);

    /**
     * Passes every argument to the base differ; diff() later reads params, concept, the two
     * revision URIs and versionNumber from the base class.
     */
    protected RequirementChangeLogDiffer(HistoryParams params, String concept, String currentRevisionUri,
                                         String previousRevisionUri, Resource allChangeLogsResource, int versionNumber)
    {
        super(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
    }

    @Override
    public List<ChangeLogDifferResults> diff() throws Exception
    {
        // Either revision may be missing from the map. A null entry marks a side with no model,
        // and that decides the change type below.
        Map<String, ModelDetails> uriToModelMap = getCurrentAndPreviousModels(currentRevisionUri, previousRevisionUri);
        ModelDetails currentRevisionDetails = uriToModelMap.get(currentRevisionUri);
        ModelDetails previousRevisionDetails = uriToModelMap.get(previousRevisionUri);

        ChangeEntry.ChangeType changeType;
        // The previous side is checked first, so when neither side was found the type is still
        // ADDED. A new requirement has only a current side and a deleted one only a previous side.
        if ( previousRevisionDetails == null)
            changeType = ChangeEntry.ChangeType.ADDED;
        else if ( currentRevisionDetails == null)
            changeType = ChangeEntry.ChangeType.REMOVED;
        else
            changeType = ChangeEntry.ChangeType.MODIFIED;

        RequirementChangeLogGenerator requirementChangeLogGenerator = null;
        
        Object changeLogGenerator;
        if ( !RepositoryVersion.is06Aware() ){
        	changeLogGenerator = new RequirementChangeLogGenerator( changeType);
        }
        else
        {
        	// A missing side leaves its parent folder null, so an ADDED change passes only the
        	// current folder and a REMOVED change only the previous one.
        	String currentParentFolder = null;
        	String previousParentFolder = null;
        	if( currentRevisionDetails != null) currentParentFolder = (String)currentRevisionDetails.getResponse().getProperty("Parent-Folder");
        	if( previousRevisionDetails != null) previousParentFolder = (String)previousRevisionDetails.getResponse().getProperty("Parent-Folder");
 
            changeLogGenerator = new RequirementChangeLogGenerator06( changeType, currentParentFolder, previousParentFolder );
        }
        
        // Each model is set only when its side exists, and the service response always comes from
        // the current revision.
        if ( previousRevisionDetails != null) ((RequirementChangeLogGenerator)changeLogGenerator).setPreviousModel(previousRevisionDetails.getModel() );
        if ( currentRevisionDetails != null)
        {
            ((RequirementChangeLogGenerator)changeLogGenerator).setCurrentModel(currentRevisionDetails.getModel() );
            ((RequirementChangeLogGenerator)changeLogGenerator).setServiceResponse(currentRevisionDetails.getResponse() );
        }
        ((RequirementChangeLogGenerator)changeLogGenerator).setConceptUrl(concept);
        ((RequirementChangeLogGenerator)changeLogGenerator).setProjectContext(params.getProjectContext(), params.getConfigurationUri() );
        ((RequirementChangeLogGenerator)changeLogGenerator).setPreviousRevisionUri(previousRevisionUri);
        ((RequirementChangeLogGenerator)changeLogGenerator).setCurrentRevisionUri(currentRevisionUri);

        // The entry URI is built from the base URI, version number and concept. It is given to the
        // generator and also used as the result's URI, so the two always match.
        String changeLogUriToUse = buildChangeLogEntry(params.getBaseUri(), null, versionNumber, concept);
        ((RequirementChangeLogGenerator)changeLogGenerator).setChangeLogUri(changeLogUriToUse);
        ((RequirementChangeLogGenerator)changeLogGenerator).setCurrentRevision(currentRevision);

        //Get Binding and Module data, if available
        if(RepositoryVersion.is06Aware()){
    		// The 06-aware path reads the binding as an item object and resolves its module to a
    		// fronting URI. Without a binding item, neither the binding URL nor the module URL is
    		// set.
    		IBinding bindingItem = (IBinding)params.internalGetParameter("binding.item");
    		if( null != bindingItem ){
    			//this will set binding requirement to Ui Bind's To
    			String bindingConcept = (String)params.internalGetParameter("binding.concept");
    			((RequirementChangeLogGenerator)changeLogGenerator).setBindingUrl(bindingConcept);		//this will set binding requirement
    			    			
    			IModuleHandle moduleItem = bindingItem.getModule();
    			if(null != moduleItem){
    				//this will set module to binding's parent
    				String moduleUri = getUriConverter().getFrontingUri(moduleItem);
    				((RequirementChangeLogGenerator)changeLogGenerator).setModuleUrl(moduleUri);
    			}
    		}    		
    	}
    	else{
    		// Other repositories supply the binding as an RDF model. The module is the object of
    		// the binding concept's RRMModules.module property and is skipped when that property
    		// is absent.
    		Model bindingModel = (Model)params.internalGetParameter("binding.model");
    		if( null != bindingModel ){
    			//this will set binding requirement to Ui Bind's To
    			String bindingConcept = (String)params.internalGetParameter("binding.concept");
    			((RequirementChangeLogGenerator)changeLogGenerator).setBindingUrl(bindingConcept);		//this will set binding requirement
    			    			
    			Resource bindingResource = bindingModel.getResource(bindingConcept);
    			Statement moduleStatement =  bindingResource.getProperty(RRMModules.module);
    			
    			if( null != moduleStatement){
    				//this will set module to binding's parent
    				String moduleUri = moduleStatement.getResource().getURI();
    				((RequirementChangeLogGenerator)changeLogGenerator).setModuleUrl(moduleUri);
    			}
    		}
    	}
        
        ((RequirementChangeLogGenerator)changeLogGenerator).setCurrentRevisionComponentId(currentRevisionComponentId);
        // The component id is the last segment of the component URI parsed as a UUID, so that URI
        // must end in a UUID string.
        UUID currentComponentId = UUID.valueOf(Jaf06Util.uriToLastSegment(params.getComponent()));
        ((RequirementChangeLogGenerator)changeLogGenerator).setCurrentComponentId(currentComponentId);

        // A null model means the generator found nothing to record.
        Model changeLogModel = changeLogToModel((BaseChangeLogGenerator) changeLogGenerator);
        List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDifferResults>();
        if ( changeLogModel != null)
        {
            // The entry URI is recorded only when a model was produced, so a revision without
            // changes leaves no entry.
            addChangeLogEntryToModel(changeLogUriToUse);
            ChangeLogDifferResults differResult = new ChangeLogDifferResults();
            differResult.changeLogResourceModel = changeLogModel;
            differResult.changeLogUri = changeLogUriToUse;
            differResults.add(differResult);
        }
        else
        {
            logger.debug("Requirements differ didn't find any changes, so skipping a change log: " + concept +
                         ", change type was " + changeType);
        }

        // The list is empty when nothing changed and otherwise holds exactly one result.
        return differResults;
    }
}
