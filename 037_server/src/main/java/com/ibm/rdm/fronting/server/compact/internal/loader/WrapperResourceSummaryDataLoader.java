/*
 * Artifact summary loader for wrapper resources. At construction it copies the wrapped resource's
 * MIME type from the info's resource onto the info, or null when the property is absent.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.compact.internal.info.WrapperResourceCompactInfo;

public class WrapperResourceSummaryDataLoader extends ArtifactSummaryDataLoader {

    WrapperResourceSummaryDataLoader(WrapperResourceCompactInfo info) {
        super(info);
        // Runs right after super(info), so the MIME type is read from the resource already on the
        // info, before any load call.
        info.setWrappedResourceMimeType(getWrappedResourceMimeType());
    }

	private String getWrappedResourceMimeType() {
		Resource resource = info.getResource();
		if (resource.hasProperty(RRMWrapperResource.wrappedResourceMimeType)) {
			return resource.getProperty(RRMWrapperResource.wrappedResourceMimeType).getString();
		}
		return null;
	}
}
