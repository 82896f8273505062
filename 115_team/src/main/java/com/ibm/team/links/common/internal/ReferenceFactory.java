/*
 * Creates link references as Reference objects, with item and URI variants. The shorter overloads
 * pass null for the comment and extra information, and the full overloads reject a null item or
 * URI before building the reference. A shared helper then sets the optional fields.
 */
package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.LinksFactory;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItemHandle;

import java.net.URI;

/**
 * Makes references as {@link Reference} helpers. An item reference keeps a handle of the item
 * (its id and state id), not the item itself.
 */
public class ReferenceFactory implements IReferenceFactory {

	public IItemReference createReferenceToItem(IItemHandle item) {
		return createReferenceToItem(item, null, null);
	}

	public IItemReference createReferenceToItem(IItemHandle item, String comment) {
		return createReferenceToItem(item, comment, null);
	}

	public IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo) {
		if (item == null) {
			throw new IllegalArgumentException("item must not be null"); //$NON-NLS-1$
		}
		Reference reference = LinksFactory.eINSTANCE.createReference();
		// Builds a fresh handle from the item's type with its item id and state id, so the
		// reference holds no reference to the given object.
		reference.setReferencedItem(item.getItemType().createItemHandle(item.getItemId(), item.getStateId()));
		set(reference, comment, extraInfo);
		return reference;
	}

	public IURIReference createReferenceFromURI(URI uri) {
		return createReferenceFromURI(uri, null, null);
	}

	public IURIReference createReferenceFromURI(URI uri, String comment) {
		return createReferenceFromURI(uri, comment, null);
	}

	public IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo) {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		Reference reference = LinksFactory.eINSTANCE.createReference();
		// The URI is kept as its string form.
		reference.setUri(uri.toString());
		set(reference, comment, extraInfo);
		return reference;
	}

	/**
	 * A null comment or extra information leaves that field unset rather than setting it to null.
	 */
	private static void set(Reference reference, String comment, String extraInfo) {
		if (comment != null) {
			reference.setComment(comment);
		}
		if (extraInfo != null) {
			reference.setExtraInfo(extraInfo);
		}
	}
}
