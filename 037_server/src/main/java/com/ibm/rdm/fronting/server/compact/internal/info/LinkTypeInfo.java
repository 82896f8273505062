/*
 * Maps link-type labels to icon file names and builds full icon URLs from them. A static table is
 * filled once when the class loads. getLinkTypeIcon looks up a label, falls back to a generic icon
 * for any label not in the table, and prefixes the shared images URL.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import java.util.HashMap;
import java.util.Map;

public class LinkTypeInfo {
	private static final String DEFAULT_LINK_TYPE_ICON = "generic-link.gif";
	/**
	 * Keys are the exact label strings, so lookup is case-sensitive: "Constrained by" and
	 * "Constrained By" would be different keys.
	 */
	private static Map<String, String> labelIconMap = new HashMap<String, String>();
	
	static{
		// Static initialization completes before any static method of the class runs, so the table
		// is full before the first lookup.
		initIconMapping();
	}
	
	private static void initIconMapping(){
		addLinkTypeIcon("Implemented By", "collection-implementedby-dev-plan.gif");
		addLinkTypeIcon("Implements", "dev-pl-implements-collection.gif");
		addLinkTypeIcon("Validated By", "test-verifiedby-requirement.gif");
		addLinkTypeIcon("Validates", "requirement-verifies.gif");
		addLinkTypeIcon("Child Of", "child-link.gif");
		addLinkTypeIcon("Parent Of", "parent-link.gif");
		addLinkTypeIcon("Embeds", "embeds_rltnshp.gif");
		addLinkTypeIcon("Embedded In", "embedded-in.gif");
		addLinkTypeIcon("External Link To", "external-url.gif");
		addLinkTypeIcon("External Link From", "ex-link-from.gif");
		addLinkTypeIcon("Extracted", "extracted.gif");
		addLinkTypeIcon("Extracted From", "extracted-from.gif");
		addLinkTypeIcon("Defined in Glossary", "defined-in.gif");
		addLinkTypeIcon("Defines Term", "defines-term.gif");
		// Several labels share one icon file; a repeated label would overwrite the earlier entry,
		// because put keeps only the last value.
		addLinkTypeIcon("Glossary Term", "defines-term.gif");
		addLinkTypeIcon("Term Used In", "defined-in.gif");
		addLinkTypeIcon("Link To", "link-to.gif");
		addLinkTypeIcon("Link From", "link-from.gif");
		addLinkTypeIcon("Affected By", "affected-by.gif");
		addLinkTypeIcon("Affects", "requirement-affects-defect.gif");
		addLinkTypeIcon("Elaborated By", "elaborated-by.gif");
		addLinkTypeIcon("Elaborates", "elaborates.gif");
		addLinkTypeIcon("Related To", "related-to.gif");
		addLinkTypeIcon("Specified By", "specified-by.gif");
		addLinkTypeIcon("Specifies", "specified.gif");
		addLinkTypeIcon("Tracked By", "tracked-by.gif");
		addLinkTypeIcon("Tracks", "workitem-tracks-requirement.gif");
		addLinkTypeIcon("Constrained by", "constrained-by.gif");
		addLinkTypeIcon("Constrains", "constrains.gif");
		addLinkTypeIcon("Realized By", "realized-by.gif");
		addLinkTypeIcon("Realizes", "realizes.gif");
		addLinkTypeIcon("Satisfied by", "satisfied-by.gif");
		addLinkTypeIcon("Satisfies", "satisfies.gif");
	}
	
	private static void addLinkTypeIcon(String label, String icon){
		labelIconMap.put(label, icon);
	}
	
	/**
	 * Example: "Tracks" gives the images URL plus "/workitem-tracks-requirement.gif"; an unknown
	 * label, or null, which HashMap accepts as a key, gives the generic icon.
	 */
	public static String getLinkTypeIcon(String label) throws Exception{
		String icon = labelIconMap.get(label);
		if (icon == null){
			icon = DEFAULT_LINK_TYPE_ICON;
		}
		
		// String.valueOf turns a null images URL into the text "null" rather than throwing.
		return new StringBuilder(String.valueOf(CompactInfoBean.getImagesUrl())).append("/").append(icon).toString();
	}
}
