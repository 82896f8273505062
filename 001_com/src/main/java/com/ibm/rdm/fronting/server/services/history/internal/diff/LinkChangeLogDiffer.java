/*
 * Describes one link's change between two revisions. diff fetches both revision models and decides
 * from which ones came back whether the link was added, removed or modified. It then reads the
 * link's subject, predicate and object from the relevant model and hands them to a
 * LinkChangeLogGenerator. The generator's output is returned as a single result under a change log
 * URI that is also registered in the shared Seq.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.links.v20.internal.LinkChangeLogGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinkChangeLogDiffer extends ChangeLogDiffer
{

    
    protected LinkChangeLogDiffer(HistoryParams params, String concept, String currentRevisionUri,
                             String previousRevisionUri, Resource allChangeLogsResource, int versionNumber) {
        super(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);
    }

    @Override
    public List<ChangeLogDifferResults> diff()
    {
        Map<String, ModelDetails> uriToModelMap = getCurrentAndPreviousModels(currentRevisionUri, previousRevisionUri);
        
        ModelDetails currentRevisionDetails = uriToModelMap.get(currentRevisionUri);
        ModelDetails previousRevisionDetails = uriToModelMap.get(previousRevisionUri);
        
        ChangeEntry.ChangeType changeType;
        // A revision missing from the map counts as deleted: a missing previous gives ADDED, a
        // missing current gives REMOVED, and both present gives MODIFIED. The previous check comes
        // first, so the type is ADDED when both are missing.
        if (previousRevisionDetails == null) {
            // Resource deleted to now added:
            changeType = ChangeEntry.ChangeType.ADDED;
        } else if (currentRevisionDetails == null) {
            // Resource now deleted:
            changeType = ChangeEntry.ChangeType.REMOVED;
        } else {
            changeType = ChangeEntry.ChangeType.MODIFIED;
        }

        String modified = null;
        String user = null;
        
        // Time and user come only from the current revision object; they stay null when
        // getInstance set no current revision.
        if (currentRevision != null) {
            modified = currentRevision.getCreationTime();
            user = currentRevision.getCreatorName();
        }
            
        Model model = null;
        if (changeType.equals(ChangeEntry.ChangeType.ADDED) || changeType.equals(ChangeEntry.ChangeType.MODIFIED)) {
            model = currentRevisionDetails.getModel();
        } else {
            // A removed link is read from its previous model, because the current revision was not
            // fetched.
            model = previousRevisionDetails.getModel();
        }
        // The link is taken as the first resource with an rdf:subject property, read as a reified
        // statement. Any further such resources are ignored, and with none all three values stay
        // null.
        ResIterator resIterator = model.listResourcesWithProperty(RDF.subject);
        String locationFrom = null;
        String linkType = null;
        String locationTo = null;
        if (resIterator.hasNext()) {
            
            Resource linkResource = (Resource) resIterator.next();
            locationFrom = linkResource.getProperty(RDF.subject).getResource().getURI();
            linkType = linkResource.getProperty(RDF.predicate).getResource().getURI();
            locationTo = linkResource.getProperty(RDF.object).getResource().getURI();
        }
        
        // The current response is passed only when the current revision was fetched, so for a
        // REMOVED change the generator gets null.
        LinkChangeLogGenerator changeLogGenerator = new LinkChangeLogGenerator(currentRevisionDetails != null ? currentRevisionDetails.getResponse() : null, 
                                                                               concept, 
                                                                               modified, 
                                                                               user, 
                                                                               locationFrom, 
                                                                               locationTo, 
                                                                               linkType, 
                                                                               changeType);

        // With a null change type the URI takes the form base_slug_changelogN. It is added to the
        // Seq before the generator runs, so it stays listed even if the change log model turns out
        // null.
        String changeLogUriToUse = buildChangeLogEntryAndUpdateModel(params.getBaseUri(), allChangeLogsResource, null, versionNumber, concept);
        
        changeLogGenerator.setChangeLogUri(changeLogUriToUse);
        changeLogGenerator.setProjectContext(params.getProjectContext(), params.getConfigurationUri());

        
        // May be null, in which case the single result below pairs a null model with the
        // registered URI.
        Model changeLogModel = changeLogToModel(changeLogGenerator);
        
        List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDifferResults>();
        ChangeLogDifferResults differResult = new ChangeLogDifferResults();
        differResult.changeLogResourceModel = changeLogModel;
        differResult.changeLogUri = changeLogUriToUse; 
        differResults.add(differResult);
        return differResults;
    }
    
}
