/*
 * Builds the change log for a module by merging requirement-level and module-structure
 * differences. Each constructor captures both revisions' models and service responses: the first
 * fetches them by URI, the second copies them from supplied RevisionDetails. diff() derives
 * CREATED, REMOVED or MODIFIED from which models exist and registers one entry URI. It configures
 * a requirement generator and a structure generator against that URI and wraps both in an
 * anonymous generator. That generator merges their entries, falling back to a MODULE event when
 * there are none.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry.ChangeType;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.rrs.modules.internal.history.StructureChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.history.BaseChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementChangeLogGenerator06;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModuleChangeLogDiffer extends ChangeLogDiffer
{

  /**
   * Set once by either constructor; null marks an absent revision, which diff() relies on to
   * choose the change type.
   */
  private final Model previousModel;
  private final Model currentModel;
  private final IServiceResponse currentRevisionResponse;
  private final IServiceResponse previousRevisionResponse;

  /**
   * 
   * @param params
   * @param concept
   * @param currentRevisionUri
   * @param previousRevisionUri
   * @param allChangeLogsResource The Jena Resource object that all the ChangeLog entities should
   *          get attached to
   * @param versionNumber
   * @throws IOException
   */
  public ModuleChangeLogDiffer(HistoryParams params, String concept,
      String currentRevisionUri, String previousRevisionUri,
      Resource allChangeLogsResource, int versionNumber)
      throws IOException
  {
    super(params, concept, currentRevisionUri, previousRevisionUri,
        allChangeLogsResource, versionNumber);
    // Models are fetched eagerly at construction time, so diff() works only from these fields.
    Map<String, ModelDetails> uriToModelMap =
        getCurrentAndPreviousModels(currentRevisionUri, previousRevisionUri);

    ModelDetails currentRevisionDetails = uriToModelMap.get(currentRevisionUri);
    if (currentRevisionDetails != null)
    {
      this.currentModel = currentRevisionDetails.getModel();
      this.currentRevisionResponse = currentRevisionDetails.getResponse();
    }
    else
    {
      this.currentModel = null;
      this.currentRevisionResponse = null;
    }

    ModelDetails previousRevisionDetails = uriToModelMap.get(previousRevisionUri);
    if (previousRevisionDetails != null)
    {
      this.previousModel = previousRevisionDetails.getModel();
      this.previousRevisionResponse = previousRevisionDetails.getResponse();
    }
    else
    {
      this.previousModel = null;
      this.previousRevisionResponse = null;
    }
  }

  /**
   * Revision URLs are taken from the supplied details (null when a details object is absent). When
   * a details object carries no response, its revision object is stored in the inherited revision
   * field, so the generators still receive its metadata.
   */
  public ModuleChangeLogDiffer(HistoryParams params, String concept,
      RevisionDetails currentRevisionDetails,
      RevisionDetails previousRevisionDetails, Resource allChangeLogsResource,
      int versionNumber)
  {
    super(params, concept,
        (currentRevisionDetails != null ? currentRevisionDetails.getRevision().getRevisionUrl() : null),
        (previousRevisionDetails != null ? previousRevisionDetails.getRevision().getRevisionUrl() : null),
        allChangeLogsResource, versionNumber);

    if (currentRevisionDetails != null)
    {
      this.currentModel = currentRevisionDetails.getModel();
      this.currentRevisionResponse = currentRevisionDetails.getResponse();
      if (this.currentRevisionResponse == null)
      {
        this.currentRevision = currentRevisionDetails.getRevision();
      }
    }
    else
    {
      this.currentModel = null;
      this.currentRevisionResponse = null;
    }

    if (previousRevisionDetails != null)
    {
      this.previousModel = previousRevisionDetails.getModel();
      this.previousRevisionResponse = previousRevisionDetails.getResponse();
      if (this.previousRevisionResponse == null)
      {
        this.previousRevision = previousRevisionDetails.getRevision();
      }
    }
    else
    {
      this.previousModel = null;
      this.previousRevisionResponse = null;
    }
  }

  /**
   * Building this generator computes the structure difference immediately, parsing both models
   * into Module structures.
   */
  private StructureChangeLogGenerator getStructureChangeLogGenerator(ChangeType changeType,
      String changeLogUriToUse) throws Exception
  {
    StructureChangeLogGenerator structureChangeLogGenerator =
        new StructureChangeLogGenerator(this.currentRevisionResponse,
            this.params.getProjectContext(), this.params.getConfigurationUri(),
            getStructureDifference(), this.concept, this.params);
    
    structureChangeLogGenerator.setChangeLogUri(changeLogUriToUse);
    structureChangeLogGenerator.setCurrentRevision(this.currentRevision);
    structureChangeLogGenerator.setPreviousRevision(this.previousRevision);
    
    return structureChangeLogGenerator;
  }

  private RequirementChangeLogGenerator getRequirementChangeLogGenerator(ChangeType changeType,
      String changeLogUriToUse)
  {
    RequirementChangeLogGenerator requirementChangeLogGenerator;
    // Repositories that are not 06-aware use the base generator. Otherwise the 06 variant also
    // gets each revision's "Parent-Folder" response property, which is null for an absent
    // revision.
    if (!RepositoryVersion.is06Aware())
    {
      requirementChangeLogGenerator = new RequirementChangeLogGenerator(changeType);
    }
    else
    {
      String currentParentFolder = null;
      String previousParentFolder = null;

      if (this.currentRevisionResponse != null)
      {
        currentParentFolder = (String) this.currentRevisionResponse
            .getProperty("Parent-Folder");
      }
      if (this.previousRevisionResponse != null)
      {
        previousParentFolder = (String) this.previousRevisionResponse
            .getProperty("Parent-Folder");
      }

      requirementChangeLogGenerator = new RequirementChangeLogGenerator06(
          changeType, currentParentFolder, previousParentFolder);
    }
    
    // Both models and both revision URIs are handed over; the generator compares them itself.
    requirementChangeLogGenerator.setPreviousModel(this.previousModel);
    requirementChangeLogGenerator.setCurrentModel(this.currentModel);
    requirementChangeLogGenerator.setServiceResponse(this.currentRevisionResponse);
    requirementChangeLogGenerator.setConceptUrl(this.concept);
    requirementChangeLogGenerator.setProjectContext(this.params.getProjectContext(), this.params.getConfigurationUri());
    requirementChangeLogGenerator.setPreviousRevisionUri(this.previousRevisionUri);
    requirementChangeLogGenerator.setCurrentRevisionUri(this.currentRevisionUri);
    requirementChangeLogGenerator.setChangeLogUri(changeLogUriToUse);
    requirementChangeLogGenerator.setCurrentRevision(this.currentRevision);

    requirementChangeLogGenerator.setCurrentRevisionComponentId(this.currentRevisionComponentId);

    // The component id is the last segment of the request's component URI, parsed as a UUID.
    UUID currentComponentId =
        UUID.valueOf(Jaf06Util.uriToLastSegment(this.params.getComponent()));

    requirementChangeLogGenerator.setCurrentComponentId(currentComponentId);

    return requirementChangeLogGenerator;
  }

  @Override
  public List<ChangeLogDifferResults> diff() throws Exception
  {

    // set the ChangeType using the current/previous model/revision
    // details.
    ChangeType changeType;
    // This tests models rather than details, so a revision with details but a null model counts as
    // absent. Both absent gives CREATED.
    if (this.previousModel == null)
    {
      changeType = ChangeType.CREATED;
    }
    else
    {
      if (this.currentModel == null)
      {
        changeType = ChangeType.REMOVED;
      }
      else
      {
        changeType = ChangeType.MODIFIED;
      }
    }

    // A single entry URI is shared by both generators and the result, so their entries land in one
    // change log.
    String changeLogUriToUse =
        this.buildChangeLogEntryAndUpdateModel(this.params.getBaseUri(), allChangeLogsResource,
            null, this.versionNumber, this.concept);

    StructureChangeLogGenerator structureChangeLogGenerator =
        getStructureChangeLogGenerator(changeType, changeLogUriToUse);

    RequirementChangeLogGenerator requirementChangeLogGenerator =
        getRequirementChangeLogGenerator(changeType, changeLogUriToUse);

    /* Combine the requirement and structure generators into one change log generator. */
    BaseChangeLogGenerator combinedChangeLogGenerator = new BaseChangeLogGenerator() {
      @Override
      public ChangeLog createChangeLog() throws Exception
      {
        // do not show the initial baseline if a) it is not a diffTwoVersions request,
        // and b) a changeSet url is specified
        boolean entriesForInitialModel = params.isDiffTwoVersionsRequest();
        // Initial-model entries are included for a diff-two-versions request. Otherwise they are
        // included only when no changeset URL is given. For example, a non-diff request with a
        // changeset URL yields false.
        if (!entriesForInitialModel)
          entriesForInitialModel = (params.getChangesetUrl() == null);

        // Requirement Elements differential
        ChangeLog reqChangeLog = requirementChangeLogGenerator.createChangeLog(
            Optional.<RRMHistory.CHANGE_EVENT> absent(),
            entriesForInitialModel);

        // Module Structure differential
        ChangeLog structChangeLog = structureChangeLogGenerator.createChangeLog(false);
        // Structure entries, generated without initial-model entries, are appended into the
        // requirement log's own entry list, so reqChangeLog becomes the merged result.
        reqChangeLog.getChangeEntries().addAll(structChangeLog.getChangeEntries());

        // If there is no change, fall back to a MODULE change event
        if (reqChangeLog.getChangeEntries().isEmpty())
        {
          // The requirement generator is asked a second time with the MODULE event, and the empty
          // merged log is discarded.
          Optional<RRMHistory.CHANGE_EVENT> defaultEvent = Optional.of(RRMHistory.CHANGE_EVENT.MODULE);
          return requirementChangeLogGenerator.createChangeLog(defaultEvent, entriesForInitialModel);
        }
        else
        {
          return reqChangeLog;
        }
      }
    };

    // Now get the Model back from the generator.
    Model changeLogModel = changeLogToModel(combinedChangeLogGenerator);

    // Take the ChangeLogGenerator output model and put it in the ChangeLogDifferResults List
    List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDifferResults>();
    // One result per call, holding the merged model and the shared entry URI.
    ChangeLogDifferResults differResult = new ChangeLogDifferResults();
    differResult.changeLogResourceModel = changeLogModel;
    differResult.changeLogUri = changeLogUriToUse;
    differResults.add(differResult);

    return differResults;
  }

  /**
   * Each present model is converted into a Module for this concept, and an absent one becomes
   * null. The static analyser then compares the two structures together with the revision URIs and
   * version number.
   */
  private ModuleStructureChangeLogDiffer.ModuleStructureDifference getStructureDifference() throws Exception
  {
    Module currentStructure =
        this.currentModel != null ? Module.fromModel(this.currentModel, this.concept) : null;
    Module previousStructure =
        this.previousModel != null ? Module.fromModel(this.previousModel, this.concept) : null;

    return ModuleStructureChangeLogDiffer.analyzeModuleStructureDifferences(this.params,
        currentStructure, previousStructure, this.currentRevisionUri, this.previousRevisionUri,
        this.versionNumber);
  }
}
