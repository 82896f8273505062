/*
 * Lists the highlight kinds, each tied to the action id that triggers it; getHighlight maps an id
 * back to its constant.
 */
package com.ibm.rdm.ui.gef.highlight;

public enum Highlight {
	COMMENT		("com.ibm.rdm.commenting.editcomment"),
	DIAGRAMCOMMENT ("com.ibm.rdm.commenting.editdiagramcomment"),
	LINK			("com.ibm.rdm.linking.actions.managelinks"),
	DIAGRAMLINK ("com.ibm.rdm.linking.actions.managediagramlinks"),
	REQUIREMENT("com.ibm.rdm.editpart.requirement"),
	DIAGRAMREQUIREMENT("com.ibm.rdm.editpart.diagramrequirement");

	private final String id;

	Highlight(String id) {
		this.id = id;
	}

	public String getActionId() {
		return id;
	}
	
	/**
	 * Linear search over the constants; returns null when no id matches, including for a null id.
	 */
	public static Highlight getHighlight(String id) {
		Highlight highlight = null;
		for(Highlight h: values()) {
			if (h.getActionId().equals(id)) {
				highlight = h;
				break;
			}
		}
		return highlight;
	}
}
