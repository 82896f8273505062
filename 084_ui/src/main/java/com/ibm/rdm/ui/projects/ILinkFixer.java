package com.ibm.rdm.ui.projects;

import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;

/**
 * Allows broken links within a model to be fixed. Instances
 * are created by its factory {@link ILinkFixerFactory}.
 *
 * @see ILinkFixerFactory
 */
public interface ILinkFixer {

    /**
     * Attempts to fix a link. The link (represented by a URI) is converted
     * into an entry in a manifest file.
     *
     * @param fileMap [inout] the map of links. This map consists of URI a key,
     * value pair.
     * @param manifest [inout] the manifest of links.
     * @param element the EObject
     */
    public void fixLinks(Map<String,URI> fileMap, Manifest manifest, EObject element);

    /**
     * Fixes the links in a raw XML document.
     * @param domDocument a raw XML document.
     * @param newLinks a map of URI value that can be used to maps old values with the new values.
     */
    public void fixDocument(Document domDocument, Map<String, URI> newLinks);

    /**
     * Traverses all nodes in an EObject and applies the link processing specific
     * to the domain-specific factory (see {@link ILinkFixerFactory}).
     * @param rootObject the root object to traverse.
     */
    public void processLinksOnDownload(EObject rootObject);
    
}
