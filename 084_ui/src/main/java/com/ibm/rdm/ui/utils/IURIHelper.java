package com.ibm.rdm.ui.utils;

import org.eclipse.emf.common.util.URI;

/**
 * If the RDM project plugin that implements the URIHandler has a corresponding 
 * UI plugin, this interface should be contributed as an extension point to this UI plugin. 
 *
 */
public interface IURIHelper {

    /**
     * Strip query and fragment info from the URI for opening an editor.
     * @param uri
     * @return the URI for open an editor
     */
    URI getURIForEditing(URI uri);

}
