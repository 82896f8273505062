package com.ibm.rdm.collection.ui.export;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.util.CollectionSnapshotUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.export.word.model.CSVDocument;
import com.ibm.rdm.ui.export.word.provider.CSVExportProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 *         Writes a collection to a .csv file
 * 
 */
public class CollectionCSVWriter extends CSVExportProvider {

	@Override
	public void writeResourceContents(Entry entry, CSVDocument document, IProgressMonitor monitor) {
		// load the artifact collection
		DocumentRoot root = (DocumentRoot) createResource(getURI(entry)).getContents().get(0);
		ArtifactCollection collection = root.getRDF().getCollection();
		// Keyed by attribute name, then by row index (cnt), to the quoted value. HashMap order
		// decides the column order, so header and body must iterate the same unchanged map.
		Map<String, Map<Integer,String>> attributeColumnMap =  new HashMap<String, Map<Integer,String>>();
		List<Pair<String, List<String>>> constantAttributeMap = new ArrayList<Pair<String,List<String>>>();

		String name = ExplorerMessages.EntryHeaderFigure_0;
		String modifiedBy = ExplorerMessages.EntryHeaderFigure_1;
		String lastModified = ExplorerMessages.EntryHeaderFigure_2;
		String id = "ID"; //$NON-NLS-1$
		String type = ExplorerMessages.DashboardFilter_5;

		// The five fixed columns come first, in this order. The loop below fills them by position
		// 0 to 4, so reordering these adds breaks that mapping.
		constantAttributeMap.add(new Pair<String,List<String>>(inQuotes(name),new ArrayList<String>()));
		constantAttributeMap.add(new Pair<String,List<String>>(inQuotes(modifiedBy),new ArrayList<String>()));
		constantAttributeMap.add(new Pair<String,List<String>>(inQuotes(lastModified),new ArrayList<String>()));
		constantAttributeMap.add(new Pair<String,List<String>>(inQuotes(id),new ArrayList<String>()));
		constantAttributeMap.add(new Pair<String,List<String>>(inQuotes(type),new ArrayList<String>()));


		// Counts artifacts that produced no row, so the body loop writes size minus exceptions
		// rows, which equals cnt.
		int exceptions = 0;
		int cnt = 0;
		/*
		 * First iteration: Gather the Ordered Constants (Name,Last Modified..etc and other attributes)
		 * 
		 * I use cnt to store each attributes index, so i can build columns!
		 */
		for (Artifact artifact : collection.getArtifacts()) {
			try {
				// A null entry is skipped and gets no row. Its values are never added to any
				// column list.
				Entry artifactEntry = CollectionSnapshotUtil.getCorrectEntryVersion(collection,artifact.getUri().toString(), null);
				if (artifactEntry == null) {
					exceptions++;
					continue;
				}
				// All values, attributes included, are read before any list is filled, so a
				// NullPointerException from one of the getters leaves the columns in step with cnt.
				String entryName = inQuotes(artifactEntry.getName());
				String entryModifiedBy = inQuotes(artifactEntry.getLastModifiedBy());
				String entryLastModified = inQuotes(artifactEntry.getLastModifiedDate().toString());
				String entryId = inQuotes(artifactEntry.getArtifactId());
				String entryType = inQuotes(MimeTypeRegistry.findMimeTypeForMimeTypeString(artifactEntry.getMimeType()).getDisplayName());
				//GET THE ATTRIBUTES! (not constant!)
				Map<String,String> artifactAttributeMap = getAttributes(artifactEntry);
				constantAttributeMap.get(0).right.add(entryName);
				constantAttributeMap.get(1).right.add(entryModifiedBy);
				constantAttributeMap.get(2).right.add(entryLastModified);
				constantAttributeMap.get(3).right.add(entryId);
				constantAttributeMap.get(4).right.add(entryType);

				for (Map.Entry<String, String> attr :artifactAttributeMap.entrySet()) {
					if (!attributeColumnMap.containsKey(attr.getKey()))
						attributeColumnMap.put(attr.getKey(),new HashMap<Integer, String>());

					// cnt is the row index. An artifact that lacks an attribute leaves a gap that
					// the body loop fills with an empty cell.
					attributeColumnMap.get(attr.getKey()).put(cnt,inQuotes(attr.getValue()));
				}
				// This is only reached when the row succeeded, so skipped artifacts do not advance
				// the row index.
				cnt++;
			} catch (NullPointerException err) {
				RDMPlatform.log("com.ibm.rdm.ui.export.word", err); //$NON-NLS-1$
				// if there is a problem getting the artifact, just move forward.
				exceptions++;
			}
		}

		// write the top line to csv
		StringBuilder line = new StringBuilder();

		// Each cell is followed by a comma, so every line ends with a trailing comma.
		for (Pair<String,List<String>> header : constantAttributeMap ) {
			String lineEntry = header.left;

			line.append(lineEntry);
			line.append(RDMConstants.COMMA);
		}

		// Attribute names are written as-is, not through inQuotes, unlike the fixed headers.
		for (Map.Entry<String,Map<Integer,String>> attrEntry :attributeColumnMap.entrySet()) {
			String lineEntry = attrEntry.getKey();
			line.append(lineEntry);
			line.append(RDMConstants.COMMA);
		}

		document.addLine(line);

		// write the other lines of csv
		for (int ind = 0; ind < collection.getArtifacts().size() - exceptions; ind++) {
			line = new StringBuilder();

			for (Pair<String,List<String>> header : constantAttributeMap ) {
				String lineEntry = header.right.get(ind); 
				line.append(lineEntry);
				line.append(RDMConstants.COMMA);
			}
			
			for (Map.Entry<String,Map<Integer,String>> attrEntry :attributeColumnMap.entrySet()) {
				// A missing value for this row becomes an empty cell, which keeps the columns
				// aligned.
				String lineEntry = attrEntry.getValue().get(ind) == null ? "" : attrEntry.getValue().get(ind); //$NON-NLS-1$
				line.append(lineEntry);
				line.append(RDMConstants.COMMA);
			}
			document.addLine(line);
		}
	}

	private String inQuotes(String str) {
		// Wraps the value in double quotes and doubles any quotes inside it. A null value is
		// written as an empty quoted cell.
		String value = str == null ? "" : str.replace("\"", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new StringBuilder("\"").append(value).append("\"").toString();
	}


}
