/*
 * Builds list labels for repository glossary entries as the short name followed by the project
 * path in parentheses, shortening long paths from the left. No image is supplied.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.query.model.Entry;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for glossary repository entries.
 */
public class GlossaryEntryLabelProvider extends BaseLabelProvider implements ILabelProvider {

	// If the project name is too long, then truncate it a bit
	protected static final int MAX_CHAR = 80;

	public Image getImage(Object element) {
		return null;
	}

	public String getText(Object element) {		
		Entry entry = (Entry) element;
		StringBuffer buf = new StringBuffer();
		
		if (entry.getShortName() == null) {
			return Messages.GlossaryEntryLabelProvider_0;
		}
		
		buf.append(entry.getShortName());
		
		if (entry.getProjectName() != null) {
			buf.append(RDMConstants.SPACE + RDMConstants.OPEN_PAREN);
			StringBuffer projectBuf = new StringBuffer(entry.getProjectName());
			// Appends a slash unless the path already ends with one, so a project name like proj
			// becomes proj/.
			if (projectBuf.lastIndexOf(RDMConstants.FORWARD_SLASH) != projectBuf.length() - 1) {
				projectBuf.append('/');
			}
			String projectPath = projectBuf.toString();
			
			// this is potentially a costly operation, but the strings are short anyways.
			if (projectPath.length() > MAX_CHAR) {
				// Keeps roughly the last MAX_CHAR characters, starting at a slash where possible.
				// For a 100-character path the search begins at index 20, and a slash found at 27
				// yields ... followed by the final 73 characters.
				int idx = projectPath.indexOf('/', projectPath.length()-MAX_CHAR);
				if (idx == -1) {
					idx = projectPath.length()-MAX_CHAR;
				}
				projectPath = "..." + projectPath.substring(idx);
			}
			buf.append(projectPath);
			buf.append(RDMConstants.CLOSE_PAREN);
		}

		return buf.toString();
	}
}
