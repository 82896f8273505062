/*
 * Produces the change-log entry for one link between two revisions. It loads both revision models,
 * derives ADDED, REMOVED or MODIFIED from which one exists, and reads the link's reified subject,
 * predicate and object from the surviving model. It passes these, with revision and component
 * identifiers, to a LinkChangeLogGenerator and returns one result holding the generated model and
 * its entry URI.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry.ChangeType;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.links.v20.internal.LinkChangeLogGenerator;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinkChangeLogDiffer extends ChangeLogDiffer
{
  /**
   *
   * @param params
   * @param concept
   * @param currentRevisionUri
   * @param previousRevisionUri
   * @param allChangeLogsResource The Jena Resource object that all the ChangeLog entities should
   *          get attached to
   * @param versionNumber
   */
  protected LinkChangeLogDiffer(HistoryParams params, String concept,
      String currentRevisionUri, String previousRevisionUri,
      Resource allChangeLogsResource, int versionNumber)
  {
    super(params, concept, currentRevisionUri, previousRevisionUri,
        allChangeLogsResource, versionNumber);
  }

  @Override
  public List<ChangeLogDifferResults> diff() throws Exception
  {
    // The map is dereferenced without a null check, unlike in the comment differ.
    Map<String, ModelDetails> uriToModelMap =
        getCurrentAndPreviousModels(this.currentRevisionUri, this.previousRevisionUri);

    ModelDetails currentRevisionDetails =
        uriToModelMap.get(this.currentRevisionUri);
    ModelDetails previousRevisionDetails =
        uriToModelMap.get(this.previousRevisionUri);

    // set the ChangeType using the current/previous model/revision
    // details.
    ChangeType changeType;
    // Both revisions missing falls into ADDED because previous is checked first.
    if (previousRevisionDetails == null)
    {
      changeType = ChangeType.ADDED;
    }
    else
    {
      if (currentRevisionDetails == null)
      {
        changeType = ChangeType.REMOVED;
      }
      else
      {
        changeType = ChangeType.MODIFIED;
      }
    }

    String modified = null;
    String user = null;
    // Time and user are taken only from a supplied revision object; without one they stay null and
    // are not read from the response.
    if (this.currentRevision != null)
    {
      modified = this.currentRevision.getCreationTime();
      user = this.currentRevision.getCreatorName();
    }
    
    Model model = null;
    // Added or modified links are read from the current model; a removed link only exists in the
    // previous model.
    if (changeType.equals(ChangeType.ADDED) || changeType.equals(ChangeType.MODIFIED))
    {
      model = currentRevisionDetails.getModel();
    }
    else
    {
      model = previousRevisionDetails.getModel();
    }

    String locationFrom = null;
    String linkType = null;
    String locationTo = null;
    if (model != null)
    {
      // The link is stored as a reified statement: the first resource carrying rdf:subject is
      // used. Its subject, predicate and object must each be present and resource-valued. With no
      // model or no such resource, the three endpoints remain null.
      ResIterator resIterator = model.listResourcesWithProperty(RDF.subject);
      if (resIterator.hasNext())
      {
        Resource linkResource = resIterator.next();
        locationFrom = linkResource.getProperty(RDF.subject).getResource().getURI();
        linkType = linkResource.getProperty(RDF.predicate).getResource().getURI();
        locationTo = linkResource.getProperty(RDF.object).getResource().getURI();
      }
    }

    // The current response is passed only when the current revision exists, so a removed link gets
    // null.
    LinkChangeLogGenerator changeLogGenerator =
        new LinkChangeLogGenerator(currentRevisionDetails != null ? currentRevisionDetails
            .getResponse() : null, this.concept, modified, user, locationFrom, locationTo,
            linkType, changeType);

    String changeLogUriToUse =
        this.buildChangeLogEntryAndUpdateModel(this.params.getBaseUri(), allChangeLogsResource,
            null, this.versionNumber, this.concept);
    changeLogGenerator.setChangeLogUri(changeLogUriToUse);
    changeLogGenerator.setProjectContext(this.params.getProjectContext(),
        this.params.getConfigurationUri());

    changeLogGenerator.setCurrentRevision(this.currentRevision);
    changeLogGenerator.setPreviousRevision(this.previousRevision);

    changeLogGenerator.setCurrentRevisionComponentId(this.currentRevisionComponentId);

    // The component id is the last segment of the request's component URI, parsed as a UUID.
    UUID currentComponentId =
        UUID.valueOf(Jaf06Util.uriToLastSegment(this.params.getComponent()));

    changeLogGenerator.setCurrentComponentId(currentComponentId);

    // Now get the Model back from the generator.
    Model changeLogModel = changeLogToModel(changeLogGenerator);

    // Take the ChangeLogGenerator output model and put it in the ChangeLogDifferResults List
    List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDifferResults>();
    ChangeLogDifferResults differResult = new ChangeLogDifferResults();
    differResult.changeLogResourceModel = changeLogModel;
    differResult.changeLogUri = changeLogUriToUse;
    differResults.add(differResult);

    return differResults;
  }
}
