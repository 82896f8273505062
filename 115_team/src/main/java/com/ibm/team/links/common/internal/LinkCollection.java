package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Links found by a query, in the order found.
 */
public class LinkCollection extends ArrayList<ILink> implements ILinkCollection {

	private static final long serialVersionUID = 1L;

	public LinkCollection() {
		super();
	}

	public LinkCollection(ILink[] links) {
		// The array's contents are copied into the list, so later changes to the array do not show
		// in the collection.
		super(Arrays.asList(links));
	}
}
