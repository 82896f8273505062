package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.internal.ReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;

import java.net.URI;

/**
 * Makes the references a link joins: to an item, or to a URI; with an optional comment (shown
 * for the end) and extra information.
 */
public interface IReferenceFactory {

	/**
	 * A shared factory. The shorter overloads pass null for the comment and extra info, which then
	 * stay unset. A null item or URI is rejected with IllegalArgumentException.
	 */
	IReferenceFactory INSTANCE = new ReferenceFactory();

	IItemReference createReferenceToItem(IItemHandle item);

	IItemReference createReferenceToItem(IItemHandle item, String comment);

	IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo);

	IURIReference createReferenceFromURI(URI uri);

	IURIReference createReferenceFromURI(URI uri, String comment);

	IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo);
}
