/*
 * Mutable record of a single token: its type, its text s and, for BYTE_SEQUENCE, the raw bytes
 * with the count actually read. The name constants are the tags that follow '<'; the builder
 * matches Node, TreeData and End against them.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal;

public class Token {

	static final public String NODE_TNAME = "Node"; //$NON-NLS-1$
	static final public String TREEDATA_TNAME = "TreeData"; //$NON-NLS-1$
	static final public String END_TNAME = "End"; //$NON-NLS-1$
	
	static final public String ACL_TNAME = "AccessControl"; //$NON-NLS-1$
	static final public String BROTHER_TNAME = "LastBrother"; //$NON-NLS-1$
	static final public String PARENT_TNAME = "Parent"; //$NON-NLS-1$
	static final public String MODIFIED_TNAME = "Modified"; //$NON-NLS-1$
	static final public String ATTRRICH_TNAME = "AttrRich"; //$NON-NLS-1$
	static final public String SPECATTR_TNAME = "SpecialAttribute"; //$NON-NLS-1$
	static final public String LINK_TNAME = "Link"; //$NON-NLS-1$
	static final public String LINK2_TNAME = "Link2"; //$NON-NLS-1$
	static final public String NUMBER_TNAME = "Number"; //$NON-NLS-1$
	static final public String SOFTDELETED_TNAME = "SoftDeleted"; //$NON-NLS-1$
	static final public String ASSOCLIST_TNAME = "AssociationList"; //$NON-NLS-1$

	
	public String s;
	public TokenType type;

	/**
	 * Can be less than bytes.length when the stream ended before the requested length.
	 */
	public int byteSequenceLength;
	public byte[] bytes;
	
	public String toString() {
		// Shows only the type and the text, so "<Node" prints as NEW_TOKEN:'Node'.
		String result = type +":'" + s + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}
}
