/*
 * Handles an HTTP DELETE of a folder by extending the generic storage delete with bookkeeping of
 * folder containment. execute looks up the folder's project, storage location and current record,
 * lets the superclass perform the delete, then removes the folder from its parent's
 * contained-resource list and drops the folder's own contained-resources entry.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

public class FolderDeleteRequest extends RRSDeleteRequest {

  protected FolderDeleteRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
    super(context, domainService);
  }

  /**
   * Factory that callers use instead of the protected constructor.
   */
  public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
      IInternalDomainService domainService) {
    return new FolderDeleteRequest(context, domainService);
  }

  @Override
  protected void validate() throws Exception {
    super.validate();
  }
  
  @Override
  protected void execute() throws Exception {
    String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext) context).getRequest());

    String projectUrl = context.getService( IProjectAreaService.class ).getProjectForResource(requestURI,
      (IInternalHttpServiceExecutionContext) context);
    // The project context is passed to the containment update on the parent below.
    ProjectContext projectContext = new ProjectContext(projectUrl);

    String storageUrl = domainService.getStorageLocation((IInternalHttpServiceExecutionContext) context, requestURI);
    Folder currFolder = context.getService( IFolderHelper.class ).doGetFolderPojo(requestURI,
      (IInternalHttpServiceExecutionContext) context, storageUrl);

    // With no folder record found, nothing is deleted and no containment is changed.
    if (currFolder == null) {
      return;
    }

    // The parent is captured before super.execute runs the delete, so the containment update below
    // does not need to read the deleted folder.
    String currParent = currFolder.getParent().getResource();

    super.execute();

    // The folder is named in the removal by its URI relative to the folder base URL.
    String relativeFolderUrl = RelativeUriUtil.getRelativeUri(requestURI, RelativeUriHelper.getFolderUrl());

    // The parent is resolved to an absolute folder URL before its list of contained resources is
    // updated.
    context.getService(IContainedResourcesService.class).removeFromContainedResources(
      RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), currParent),
      null,
      new String[]{relativeFolderUrl},
      (IInternalHttpServiceExecutionContext) context,
      projectContext );

    // The deleted folder's own contained-resources record is dropped last, after its parent no
    // longer lists it.
    context.getService(IContainedResourcesService.class).deleteContainedResources(requestURI,
      (IInternalHttpServiceExecutionContext) context);
  }

}
