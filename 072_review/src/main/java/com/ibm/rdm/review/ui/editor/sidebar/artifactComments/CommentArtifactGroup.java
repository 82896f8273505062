/*
 * Groups comments under one artifact, titled with the artifact's name, and picks the group's icon
 * from the artifact's MIME type and the file extension registered for it.
 */
package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.utils.DocumentUtil;

public class CommentArtifactGroup extends CommentGroup {
  private String contentType;

  public CommentArtifactGroup(RecentActivityUtil.ResourceEntry artifactEntry) {
    super(CommentsList.GroupBy.ARTIFACT, artifactEntry, artifactEntry.name);
    contentType = artifactEntry.contentType;
    String artifactContentTypeFileExtension = MimeTypeRegistry.findExtensionForMimeType(contentType);
    // The icon lookup wants a file name, so the extension is put on a placeholder base name: an
    // extension of "txt" gives "a.txt". When no extension is registered, the name is empty and the
    // lookup uses the content type alone.
    String fileName = artifactContentTypeFileExtension == null ? "" : "a." + artifactContentTypeFileExtension;
    setIcon(DocumentUtil.lookupImageDescriptor(contentType, fileName));
  }
  
  public String getContentType() {
    return contentType;
  }
  
}
