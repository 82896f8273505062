package com.ibm.team.apt.internal.service.utils;

import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializationContext;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.net.URI;

public class ReferenceUtils {

	/**
	 * Resolve a reference to an IWorkItemHandle.
	 * 
	 * Returns null if the reference does not resolve to a work item handle.
	 */
	public static IWorkItemHandle resolveReferenceToWorkItemHandle(final IReference reference,
			WebUISerializationContext serializationContext) {
		// Only a work item handle is returned; any other item type, or a failed resolution, yields
		// null.
		final IItemHandle itemHandle = resolveReference(reference, serializationContext);
		if (itemHandle instanceof IWorkItemHandle) {
			return (IWorkItemHandle) itemHandle;
		}
		return null;
	}

	/**
	 * Resolve a reference to an IItemHandle.
	 * 
	 * URI references that do not resolve directly are looked up through the location service
	 * when they point into this repository. Returns null if nothing could be resolved.
	 */
	public static IItemHandle resolveReference(final IReference reference,
			final WebUISerializationContext serializationContext) {
		IItemHandle itemHandle = null;
		try {
			Object resolved = null;

			// Item references carry their target directly. URI references may need the fallback
			// lookup below.
			if (reference.isItemReference()) {
				resolved = ((IItemReference) reference).getReferencedItem();

			} else if (reference.isURIReference()) {
				IURIReference uriReference = (IURIReference) reference;
				resolved = uriReference.resolve();
				// The location service fallback is used only when direct resolution produced
				// nothing.
				if (resolved == null){
					URI uri = uriReference.createURI();
					// Only URIs that start with this repository's URL are looked up. Foreign URIs
					// stay unresolved and yield null.
					if (uri.toString().startsWith(serializationContext.getRepositoryUrl())) {
						Location location = Location.location(uri);
						ILocationService locationService = (ILocationService) serializationContext
								.getService(ILocationService.class);
						resolved = locationService.resolveItemHandle(location);
					}
				}
			}
			

			// Any resolved object that is not an item handle is dropped, so the result is either
			// an item handle or null.
			if (resolved instanceof IItemHandle)
				itemHandle = (IItemHandle) resolved;
		} catch (Exception e) {
			// unresolvable references yield null
		}
		// Any exception during resolution leaves this null rather than reaching the caller.
		return itemHandle;
	}
}
