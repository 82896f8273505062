/*
 * Event holding its source EditModel and one type value; each type is a distinct bit from 1 to 64.
 */
package com.ibm.rdm.ui.gef.editmodel;

public class EditModelEvent {
	public final EditModel document;
	public final int type;
	public static final int DIRTY = 1<<0;
	public static final int STALE = 1<<1;
	public static final int EDIT_BEGIN = 1<<2;
	public static final int EDIT_END = 1<<3;
	public static final int EDIT_COMPLETE = 1<<4;
	public static final int MERGE_BEGIN = 1<<5;
	public static final int MERGE_END = 1<<6;
	
	public EditModelEvent(EditModel document, int type) {
		this.document = document;
		this.type = type;
	}
}
