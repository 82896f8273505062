package com.ibm.rdm.ui.gef.editor;

import java.net.URI;

/**
 * Provides information about a fragment of a resource, see {@link #getResourceURI()},
 * {@link #getLocationDescription()} and {@link #getLocationId()}
 */
public interface IFragment {

	/**
	 * The resource containing this fragment.
	 */
	public URI getResourceURI();

	public String getLocationId();

	public String getLocationDescription();
}
