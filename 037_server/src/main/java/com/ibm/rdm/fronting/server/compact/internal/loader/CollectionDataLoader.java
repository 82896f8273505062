/*
 * Extends the artifact loader for collections. After the common attribute load, it walks the
 * collection's member statements, counts all of them, builds compact summaries for at most
 * MAX_CONTAINED_ARTIFACTS of them, and stores both the count and the summaries on the collection
 * info.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.CollectionCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactResourceInfoProvider;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class CollectionDataLoader extends ArtifactDataLoader {

	private int MAX_CONTAINED_ARTIFACTS = 5;

	CollectionDataLoader(CollectionCompactInfo info) {
		super(info);
	}
	
	public ArtifactCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
		// The base load runs first, so the attributes are in place before the members are added.
		super.load(context);
		
		loadContainedArtifacts(context);
		
		return info;
	}

	private void loadContainedArtifacts(IInternalHttpServiceExecutionContext context) throws Exception {
        String baseline = CompactRenderer.getBaseline(context);
		List<ArtifactCompactInfo> containedArtifacts = new ArrayList<ArtifactCompactInfo>();
		
		Resource resource = info.getResource();
		StmtIterator listProperties = resource.listProperties(RRMCollection.artifact);
		int i = 0;
		// i is incremented for every member, so after the loop it holds the total count. Only the
		// first five members trigger a summary lookup. With 8 members, 5 lookups run and the count
		// is 8. The summary list can be shorter than 5 when a lookup returns something other than
		// an ArtifactCompactInfo.
		for (Statement artifactStmt : listProperties.toList()) {
			String resourceUri = artifactStmt.getResource().getURI();

			if (i++ < MAX_CONTAINED_ARTIFACTS) {
				ICompactResourceInfo containedInfo = CompactResourceInfoProvider.getCompactInfo(true, false, context, resourceUri, baseline);
				if (containedInfo instanceof ArtifactCompactInfo)
					containedArtifacts.add((ArtifactCompactInfo) containedInfo);
			}
		}
		
		// The cast holds because the only constructor accepts a CollectionCompactInfo.
		CollectionCompactInfo collectionInfo = (CollectionCompactInfo)info;
		collectionInfo.setNumContainedArtifacts(i);
		collectionInfo.setContainedArtifactSummary(containedArtifacts);
	}
}
