package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads project structure information kept beside a baseline.
 */
public class ProjectStructureInfo {

	private static final String EXTERNAL_PROJECT_ELEMENT_NAME = "ExternalProject"; //$NON-NLS-1$

	/**
	 * The projects a baseline traces into, from its ExternalProjects.XML: one ExternalProject
	 * element per project, its GUID and Prefix attributes giving the project GUID and the tag
	 * prefix of the project's requirements.
	 * 
	 * @param externalProjectsFile the path of ExternalProjects.XML
	 * @return the prefix of each external project by project GUID; empty when the baseline has no
	 *         ExternalProjects.XML
	 */
	public Map<String, String> getExtProjPrefixInfo(String externalProjectsFile) throws Exception {
		// A LinkedHashMap keeps the projects in the order they appear in the file.
		final Map<String, String> prefixes = new LinkedHashMap<String, String>();
		File file = new File(externalProjectsFile);
		// A missing file is a normal case and gives an empty map. Any other read or parse failure
		// is thrown to the caller.
		if (!file.exists()) {
			return prefixes;
		}
		SAXParserUtil.getDocumentBuilder().parse(file, new DefaultHandler() {
			@Override
			public void startElement(String uri, String local, String raw, Attributes attributes) {
				// Names are matched by qualified name, ignoring case. So "externalproject"
				// matches, but a prefixed name such as "x:ExternalProject" does not.
				if (raw.equalsIgnoreCase(EXTERNAL_PROJECT_ELEMENT_NAME)) {
					String guid = null;
					String prefix = ""; //$NON-NLS-1$
					for (int i = 0; i < attributes.getLength(); i++) {
						String name = attributes.getQName(i);
						if ("GUID".equalsIgnoreCase(name)) { //$NON-NLS-1$
							guid = attributes.getValue(i);
						} else if ("Prefix".equalsIgnoreCase(name)) { //$NON-NLS-1$
							prefix = attributes.getValue(i);
						}
					}
					// An element without a GUID is skipped, and one without a Prefix maps to "". A
					// repeated GUID keeps its first position but takes the last prefix.
					if (guid != null) {
						prefixes.put(guid, prefix);
					}
				}
			}
		});
		return prefixes;
	}
}
