/*
 * Builds an RDF change-log model for a folder change, such as moving an artifact between folders,
 * from a bookmark and the fronting server's HTTP response. The constructor stores the context,
 * response, bookmark, change type and optional old parent. createChangeLog then reads the id, user
 * and modification time from the response, records the affected artifacts and adds one change
 * entry built by createChangeEntry. A HEAD request on the new parent folder supplies its revision
 * URI, and stripOffFragment cleans the old parent URI before it is listed as an artifact.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.history.ChangeLogUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

/**
 * Converts the Folder bookmark and http response into a ChangeLog
 */
public class FolderChangeLogGenerator implements IChangeLogGenerator {

  private final Bookmark bookmark;

  /**
   * Folder the item left, or null when there was no move; createChangeLog overwrites it with its
   * resolved absolute form.
   */
  private String                                oldParentFolder;
  /**
   * Type given to the change entry, replaced by MOVED whenever an old parent folder is present.
   */
  private ChangeEntry.ChangeType                changeType;

  private IInternalHttpServiceExecutionContext  context;
  private HttpMessage frontingServerResponse;

  /**
   * Sets the servlet context and fronting server response for the calling servlet request
   * 
   * @param context
   * @param frontingServerResponse
   */
  public FolderChangeLogGenerator( IInternalHttpServiceExecutionContext context,
                                   HttpMessage frontingServerResponse,
                                   Bookmark bookmark,
                                   ChangeEntry.ChangeType changeType,
                                   String oldParentFolder ) {
    this.context = context;
    this.frontingServerResponse = frontingServerResponse;
    this.bookmark = bookmark;
    this.changeType = changeType;
    this.oldParentFolder = oldParentFolder;
  }
  
  /**
   * Create a Model that contains the reconciliation information for the
   * bookmark/response in this creator
   * 
   * @return
   * @throws Exception 
   */
  public Model createChangeLog() throws Exception {
    Model model = null;

    ChangeLog changeLog = new ChangeLog();

    String previousRevisionUri = null;

    // Location of the changed resource taken from the response; it becomes the entry's source URI.
    String location = ChangeLogUtil.getLocationFromResponse( frontingServerResponse, context );

    // We have the location so set the id
    ChangeLogUtil.setIdFromResponse( frontingServerResponse, changeLog );
    ChangeLogUtil.setUserFromResponse( frontingServerResponse, changeLog );
    ChangeLogUtil.setModifiedFromResponse( frontingServerResponse, changeLog );
    changeLog.setOriginatedFrom(ChangeLog.OriginatedFrom.Client);

    String resourceUrl = bookmark.getResourceUrl();
    if (resourceUrl != null) {
      // Relative bookmark values are resolved against the requirement base URL so the log lists
      // absolute artifact URIs.
      resourceUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), resourceUrl);
      changeLog.addArtifact(resourceUrl);
    }

    String parentFolder = bookmark.getParentFolder();
    if (parentFolder != null){
      parentFolder = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parentFolder);
      changeLog.addArtifact(parentFolder);
    }
    
    String jfsOwningContext = context.getJfsOwningContext();
    changeLog.setOwningContext(jfsOwningContext);

    // previousRevisionUri is still null here, so the entry gets no previous source URI.
    ChangeEntry changeEntry = createChangeEntry( location, previousRevisionUri );

    // We are moving req from folder to folder, so link to the new folder revision
    String folderRevision = parentFolder;
    IHttpClientWrapperService httpClient = context.getService( IHttpClientWrapperService.class);
    HttpResponse headResponse = null;
    try {
      // HEAD on the new parent: a non-empty Content-Location header names the folder revision to
      // link to, otherwise the plain folder URL is kept.
      headResponse = httpClient.headResource(parentFolder, context.getRequest());

      Header firstHeader = headResponse.getFirstHeader("Content-Location");
      if( firstHeader != null ) {
        String value = firstHeader.getValue();

        if( value != null && value.length() > 0 ) {
          folderRevision = value;
        }
      }
    } finally {
      if( headResponse != null ) {
        // Releasing the response in finally frees it even when reading the header throws.
        httpClient.finalizeResponse( headResponse );
      }
    }

    changeEntry.setValueResource( folderRevision );
    if (oldParentFolder != null){
      oldParentFolder = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), oldParentFolder);
      changeEntry.setPreviousValueResource(oldParentFolder);
      // An old parent means the change is a move, so this overrides the change type given to the
      // constructor.
      changeEntry.setChangeType(ChangeEntry.ChangeType.MOVED);
      // The old folder is listed as an artifact without any query or fragment part.
      changeLog.addArtifact(stripOffFragment(oldParentFolder));
    }

    changeLog.getChangeEntries().add( changeEntry );

    model = changeLog.getModel();
    
    return model;
  }
  
  /**
   * Cuts at the last '?' and then at the last '#'; for example "f/1#a?b" becomes "f/1#a" and then
   * "f/1", while a URI with neither is returned unchanged.
   */
  private String stripOffFragment(String uri) {
    int index = uri.lastIndexOf("?");
    if (index != -1) {
      uri = uri.substring(0, index);
    }
    index = uri.lastIndexOf("#");
    if (index !=  -1) {
      uri = uri.substring(0, index);
    }
    return uri;
  }

  private ChangeEntry createChangeEntry( String location, String previousRevisionUri ) {
    ChangeEntry changeEntry = new ChangeEntry();

    // A random UUID gives each entry its own urn:uuid identifier.
    String id = UUID.randomUUID().toString();

    changeEntry.setIdentifier( "urn:uuid:" + id );
    changeEntry.setChangeEvent( RRMHistory.CHANGE_EVENT.FOLDER );
    changeEntry.setChangeType( changeType );
    changeEntry.setSourceUri( location );
    changeEntry.setPreviousSourceUri( previousRevisionUri );

    return changeEntry;
  }
}
