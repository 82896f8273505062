/*
 * Exposes a requirement source's URI, title, description and the links helper that manages it.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;

import org.eclipse.emf.common.util.URI;

public interface IRequirementSource {

	public URI getURI();

	public String getTitle();

	public String getDescription();

	public AbstractLinksHelper getAbstractLinksHelper();
}
