package com.ibm.rdm.ui.base.facade;

import java.io.File;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Hooks for a file drop target: turning a location into URIs, collecting URIs from a folder,
 * refreshing the target request and deciding per URI whether to upload.
 */
public interface FileUploadDropTargetListenerFacade {

    public URI[] createURI(String location);

    public void addSubFiles(File folder, List<URI> dropUris);

    public void updateTargetRequest();

    public boolean shouldUpload(URI uri);

    /**
     * Default that adds no sub-files, returns a null URI array and never uploads.
     */
    public class DefaultFileUploadDropTargetListenerFacade implements
            FileUploadDropTargetListenerFacade {

        public void addSubFiles(File folder, List<URI> dropUris) {

        }

        public URI[] createURI(String location) {
            return null;
        }

        public boolean shouldUpload(URI uri) {
            return false;
        }

        public void updateTargetRequest() {
        }

    }

}
