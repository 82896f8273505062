/*
 * Supplies the editor input name for a resource shown through a baseline. Artifacts found in the
 * baseline get a name that may include the baseline's name; other resources get null.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.utils.IEditorInputNameProvider;

import java.text.MessageFormat;

import org.eclipse.emf.common.util.URI;

public class BaselineEditorInputNameProvider implements IEditorInputNameProvider {

	private BaselineLoader baselineLoader;

	public BaselineEditorInputNameProvider(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	public String getName(URI uri) {
		// The query part is trimmed from the URI, so lookup uses only the resource address.
		Entry baselineArtifact = baselineLoader.getBaselineArtifact(uri.trimQuery());

		if (baselineArtifact != null) {
			// Non-foreign mime types get the formatted message with the artifact's and the
			// baseline's short names; any other mime type gets the artifact's short name alone.
			return (MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST.contains(
					MimeTypeRegistry.findMimeTypeForMimeTypeString(baselineArtifact.getMimeType())))
				?	
				MessageFormat.format(Messages.BaselineEditorInputNameProvider_artifactNameBaselineName,
					new Object[] { baselineArtifact.getShortName(),  baselineLoader.getBaseline().getShortName()})
				:
					baselineArtifact.getShortName();
		}
		// null means the resource is not in this baseline.
		return null;
	}
}
