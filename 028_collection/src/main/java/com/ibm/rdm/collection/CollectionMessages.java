package com.ibm.rdm.collection;

import org.eclipse.osgi.util.NLS;

/**
 * Each public static String is filled from the "messages" bundle at class load, so field names
 * must match bundle keys.
 */
public class CollectionMessages extends NLS {
	/*
	 * Strings
	 */
	/**
	 * Associate Project Snapshot Action
	 */
	public static String AssociateProjectSnapshotAction_Header;
	/**
	 * error message
	 */
	public static String AssociateProjectSnapshotAction_NotInSnapshot;

	static {
		// load message values from bundle file
		NLS.initializeMessages("com.ibm.rdm.collection.messages", CollectionMessages.class); //$NON-NLS-1$
	}

	/**
	 * Only static fields are used, so instances are never created.
	 */
	private CollectionMessages() {
	}
}
