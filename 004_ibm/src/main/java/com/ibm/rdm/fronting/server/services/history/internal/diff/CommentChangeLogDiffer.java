/*
 * Builds the history change-log entry for one comment between a current and a previous revision.
 * diff() loads both revisions, either through the JAF path or the decorated-URI path, and infers
 * the change type from which revision exists. It reads the resource URIs and resolved flag from
 * the first comment entry, configures a CommentChangeLogGenerator, and registers one entry URI on
 * allChangeLogsResource. It returns a single-element list that pairs that URI with the generated
 * model.
 */
package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry.ChangeType;
import com.ibm.rdm.fronting.server.services.calm.IPublicUriMapper;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentChangeLogGenerator;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommentChangeLogDiffer extends ChangeLogDiffer
{
  /**
   * Shared by every instance; used only for the debug trace of the revision URIs being fetched.
   */
  protected static Log logger = LogFactory.getLog(CommentChangeLogDiffer.class);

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
  protected CommentChangeLogDiffer(HistoryParams params, String concept, String currentRevisionUri,
      String previousRevisionUri, Resource allChangeLogsResource, int versionNumber)
  {
    super(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource,
        versionNumber);
  }

  @Override
  public List<ChangeLogDifferResults> diff() throws Exception
  {
    logger.debug(new StringBuilder("CommentChangeLogDiffer about to RETRIEVE these revisions: ")
        .append(currentRevisionUri).append(", ").append(previousRevisionUri).toString());

    // The "useJAF" user data counts only when it is a Boolean; any other value leaves false. In
    // that case the private overload may still switch to JAF based on the URI slug.
    boolean useJAF = false;
    Object useJafObject = this.params.getUserData("useJAF");
    if (useJafObject != null && useJafObject instanceof Boolean)
    {
      useJAF = (Boolean) useJafObject;
    }
    // Keyed by revision URI; a revision that could not be loaded has no entry, and the whole map
    // may be null.
    Map<String, ModelDetails> uriToModelMap =
        getCurrentAndPreviousModels(currentRevisionUri, previousRevisionUri, useJAF);

    ModelDetails currentRevisionDetails = null;
    ModelDetails previousRevisionDetails = null;

    if (uriToModelMap != null)
    {
      currentRevisionDetails = uriToModelMap.get(currentRevisionUri);
      previousRevisionDetails = uriToModelMap.get(previousRevisionUri);
    }
    ChangeType changeType;
    // Previous is tested first, so both revisions missing (including a null map) yields ADDED.
    // Previous present with current missing yields REMOVED, and both present yields MODIFIED.
    if (previousRevisionDetails == null)
    {
      changeType = ChangeType.ADDED;
    }
    else
      if (currentRevisionDetails == null)
      {
        changeType = ChangeType.REMOVED;
      }
      else
      {
        changeType = ChangeType.MODIFIED;
      }

    CommentChangeLogGenerator changeLogGenerator = null;
    String changeLogUriToUse = null;
    // REMOVED is the only type assigned above that reaches the else branch, which reads from the
    // previous revision instead.
    if (changeType.equals(ChangeType.ADDED) || changeType.equals(ChangeType.MODIFIED) ||
        changeType.equals(ChangeType.MOVED))
    {
      List<CommentEntry> commentEntries = currentRevisionDetails.getCommentEntries();
      List<String> resourceUris = null;
      CommentEntry commentEntry = null;
      if (commentEntries != null && !commentEntries.isEmpty())
      {
        // Only the first comment entry is read. A resolved value of exactly "true" upgrades ADDED
        // or MODIFIED to RESOLVED; any other string, or null, keeps the type.
        commentEntry = commentEntries.get(0);
        Comment comment = commentEntry.getContent().getComment();
        resourceUris = comment.getResourceUri();
        if ("true".equals(comment.getIsResolved()))
        {
          changeType = ChangeType.RESOLVED;
        }
      }

      // outside CM-enabled project areas, map legacy resource uris to their current form
      if (!ProjectAreaService.isCMEnabled(this.params.getProjectContext()) && resourceUris != null)
      {
        // Each URI is looked up in the legacy-to-current correlator and kept as-is when the lookup
        // is absent. Order is preserved. The result goes into a new list, so the comment's own
        // list is not modified.
        List<String> resourceUrisCopy = new ArrayList<String>();
        IPublicUriMapper publicUriMapper = ServiceManager.getService(this, IPublicUriMapper.class);
        for (String resourceUri : resourceUris)
        {
          resourceUri =
              publicUriMapper.getCurrentFromLegacyUriCorrelator().get(resourceUri).or(resourceUri);
          resourceUrisCopy.add(resourceUri);
        }
        resourceUris = resourceUrisCopy;
      }

      // Time and user come from the current revision's response here, whereas the removed branch
      // prefers the revision object.
      String modified = currentRevisionDetails.getResponse().getLastModifiedTime();
      String user = currentRevisionDetails.getResponse().getCreatedUser();

      changeLogGenerator =
          new CommentChangeLogGenerator(this.concept, modified, user, changeType, resourceUris,
              this.params.getProjectContext());

      // The returned URI is given both to the generator and to the result, so the model and the
      // entry attached to allChangeLogsResource name the same change log.
      changeLogUriToUse =
          this.buildChangeLogEntryAndUpdateModel(this.params.getBaseUri(), allChangeLogsResource,
              null, this.versionNumber, this.concept);
      changeLogGenerator.setChangeLogUri(changeLogUriToUse);

      changeLogGenerator.setProjectContext(this.params.getProjectContext(),
          this.params.getConfigurationUri());
      changeLogGenerator.setCommentEntry(commentEntry);
      changeLogGenerator.setCurrentRevision(this.currentRevision);
      changeLogGenerator.setPreviousRevision(this.previousRevision);
    }
    else
      // comment deleted
    {

      // Removed comment: details come from the previous revision, and neither legacy URI mapping
      // nor the resolved check is applied.
      List<CommentEntry> commentEntries = previousRevisionDetails.getCommentEntries();
      List<String> resourceUris = null;
      CommentEntry commentEntry = null;
      if (commentEntries != null && !commentEntries.isEmpty())
      {
        commentEntry = commentEntries.get(0);
        Comment comment = commentEntry.getContent().getComment();
        resourceUris = comment.getResourceUri();
      }

      // only use the revisionDetails if we have not passed this data in previously.
      String modified = null;
      String user = null;
      // A revision object already supplied to the differ wins; the previous response's metadata is
      // only the fallback.
      if (this.currentRevision != null)
      {
        modified = this.currentRevision.getCreationTime();
        user = this.currentRevision.getCreatorName();
      }
      else
      {
        modified = previousRevisionDetails.getResponse().getLastModifiedTime();
        user = previousRevisionDetails.getResponse().getCreatedUser();
      }

      changeLogGenerator =
          new CommentChangeLogGenerator(this.concept, modified, user, changeType, resourceUris,
              this.params.getProjectContext());

      changeLogUriToUse =
          this.buildChangeLogEntryAndUpdateModel(this.params.getBaseUri(), allChangeLogsResource,
              null, this.versionNumber, this.concept);
      changeLogGenerator.setChangeLogUri(changeLogUriToUse);

      changeLogGenerator.setProjectContext(this.params.getProjectContext(),
          this.params.getConfigurationUri());
      changeLogGenerator.setCommentEntry(commentEntry);
      changeLogGenerator.setCurrentRevision(this.currentRevision);
      changeLogGenerator.setPreviousRevision(this.previousRevision);
    }



    // Now get the Model back from the generator.
    Model changeLogModel = changeLogToModel(changeLogGenerator);

    // Take the ChangeLogGenerator output model and put it in the ChangeLogDifferResults List
    List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDifferResults>();
    // Exactly one result is produced per call, whatever the change type.
    ChangeLogDifferResults differResult = new ChangeLogDifferResults();
    differResult.changeLogResourceModel = changeLogModel;
    differResult.changeLogUri = changeLogUriToUse;
    differResults.add(differResult);

    return differResults;
  }

  /**
   * Picks the retrieval path. A caller-supplied true goes straight to JAF. Otherwise the current
   * URI is inspected, or the previous one when the current is null or starts with "<deleted>". The
   * last segment of that URI decides: no decoration means JAF, a decoration keeps the non-JAF
   * path. For example, current "<deleted>…" and previous ".../x" with an undecorated slug leads to
   * JAF. With no usable URI or slug, the non-JAF path stays.
   */
  private Map<String, ModelDetails> getCurrentAndPreviousModels(String currentRevisionUri,
      String previousRevisionUri, boolean useJAF)
  {

    // use the JAF diff when the resource slug carries no uri decoration
    if (!useJAF)
    {
      String uriToCheck = currentRevisionUri;
      if (uriToCheck != null && uriToCheck.startsWith("<deleted>"))
      {
        uriToCheck = null;
      }

      if (uriToCheck == null)
      {
        uriToCheck = previousRevisionUri;
        if (uriToCheck != null && uriToCheck.startsWith("<deleted>"))
        {
          uriToCheck = null;
        }
      }

      if (uriToCheck != null)
      {
        Optional<String> resourceSlug = ConverterUtils.getLastSegmentFromUri(uriToCheck);
        if (resourceSlug.isPresent())
        {
          Optional<Decoration> dec = UriDecorator.getDecoration(resourceSlug.get());
          useJAF = !dec.isPresent();
        }
      }

    }
    Map<String, ModelDetails> ret;
    if (useJAF)
    {
      ret = getCurrentAndPreviousModelsJAF(currentRevisionUri, previousRevisionUri);
    }
    else
    {
      // The two-argument overload serves the non-JAF path.
      ret = getCurrentAndPreviousModels(currentRevisionUri, previousRevisionUri);
    }
    return ret;
  }

}
