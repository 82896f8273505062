package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;

/**
 * Checks of link references.
 */
public class ReferenceUtils {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	public static final ReferenceUtils INSTANCE = new ReferenceUtils();

	/**
	 * A valid reference refers to exactly one thing: an item (with an item id) or an absolute URI.
	 * @throws IllegalArgumentException when the reference is not valid
	 */
	public void checkValidity(IReference reference) {
		if (reference == null) {
			throw new IllegalArgumentException("The reference must not be null"); //$NON-NLS-1$
		}
		// Equal flags mean the reference claims both kinds or neither. Rejecting that here means
		// each cast below matches the one kind the reference claims.
		if (reference.isItemReference() == reference.isURIReference()) {
			throw new IllegalArgumentException("A reference must refer to either an item or a URI"); //$NON-NLS-1$
		}
		if (reference.isItemReference()) {
			IItemReference itemReference = (IItemReference) reference;
			if (itemReference.getReferencedItem() == null || itemReference.getReferencedItem().getItemId() == null) {
				throw new IllegalArgumentException("An item reference must refer to an item"); //$NON-NLS-1$
			}
		} else {
			IURIReference uriReference = (IURIReference) reference;
			// A relative URI is rejected as well as a null one. A null URI appears in the message
			// as "null".
			if (uriReference.getURI() == null || !uriReference.getURI().isAbsolute()) {
				throw new IllegalArgumentException("A URI reference must refer to an absolute URI: " + uriReference.getURI()); //$NON-NLS-1$
			}
		}
	}
}
