package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a GUID map document as MigrationTasksUtil.getGuidsMapXMLBytes writes it: one GUIDMapEntry
 * element per migrated ReqPro object, with its reqproGUID and the rrcUrl it was migrated to.
 */
public class ReqProMigrationGuidsMapSAXHandler extends DefaultHandler {

	private final Map<String, String> guidsMap = new HashMap<String, String>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser without namespace processing may leave localName empty, so the qualified name
		// is used instead.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("GUIDMapEntry".equals(name)) { //$NON-NLS-1$
			// A GUID listed twice keeps its last URL. A missing attribute is stored as null.
			guidsMap.put(attributes.getValue("reqproGUID"), attributes.getValue("rrcUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return the RRC URL of each ReqPro GUID read
	 */
	public Map<String, String> getGuidsMap() {
		return guidsMap;
	}
}
