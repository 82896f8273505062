/*
 * Restricts a resource query dialog to image MIME types. The static block builds the list of MIME
 * strings once from MimeTypeRegistry.IMAGE_TYPES. The constructor then writes that list into the
 * caller's criteria object after the superclass constructor has run.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class ImageQueryDialog extends ResourceQueryDialog {

	private static List<String> IMAGE_TYPE_STRINGS = new ArrayList<String>(
			MimeTypeRegistry.IMAGE_TYPES.length);
	static {
		for (MimeType type : MimeTypeRegistry.IMAGE_TYPES) {
			IMAGE_TYPE_STRINGS.add(type.getMimeType());
		}
	}

	public ImageQueryDialog(Shell parentShell, ResourceQueryUtil.ResourceQueryCriteria criteria,
			boolean multiSelect, Project defaultProject) {
		super(parentShell, criteria, multiSelect, defaultProject);
		criteria.setMimeTypes(IMAGE_TYPE_STRINGS);
	}
}
