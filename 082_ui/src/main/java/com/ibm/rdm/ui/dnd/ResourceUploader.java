/*
 * Defines the upload contract that ResourceImporter obtains from the platform adapter manager and
 * forwards its synchronous and asynchronous calls to.
 */
package com.ibm.rdm.ui.dnd;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;

public interface ResourceUploader {
  public IStatus syncUpload(List<URI> external, List<String> types, URI base, URI relativeURI, IProgressMonitor monitor, List<URI> createdResources);
  /**
   * ResourceImporter calls this without a progress monitor and expects no status back.
   */
  public void asyncUPload(List<URI> external, List<String> types, URI base, URI relativeURI);
}
